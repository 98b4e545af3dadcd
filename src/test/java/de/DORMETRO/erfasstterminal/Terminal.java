package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TimePicker;

import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.TimepickerButton;
import stubserver.StubServer;

/**
 * What the job tests share: the terminal set up against the stub web service, a chip as Android
 * delivers it, and waiting for the app's background work.
 */
public final class Terminal {

	private Terminal() {
	}

	/**
	 * Leaves the terminal as FirstTimeSetup does after its login step and "Fertig": the login is
	 * stored, the first full sync has filled the tables and the setup is off.
	 */
	public static void setUp(Context context, StubServer server) {
		// Statics of the last test in this sandbox: its app's database helper and its sync flag.
		ReflectionHelpers.setStaticField(SQLiteAdapterBase.class, "sInstance", null);
		MainActivity.busySyncing = false;
		CustomSettings.setUsername(context, server.user());
		CustomSettings.setPassword(context, server.password());
		CustomSettings.setServiceURL(context, server.baseUrl());
		assertTrue("first sync", new RESTSyncFactory(context).performSynchronization());
		CustomSettings.setFirstTime(context, false);
	}

	/** A chip held to the device's NFC reader, as the intent Android delivers to the activity in front. */
	public static Intent chip(String hexId) {
		byte[] id = new byte[hexId.length() / 2];
		for (int i = 0; i < id.length; i++) {
			id[i] = (byte) Integer.parseInt(hexId.substring(2 * i, 2 * i + 2), 16);
		}
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0);
		nfcA.putByteArray("atqa", new byte[] { 0x44, 0 });
		Tag tag = Tag.createMockTag(id, new int[] { TagTechnology.NFC_A }, new Bundle[] { nfcA }, 0L);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_ID, id);
	}

	/** Runs the main looper, while the background work goes on, until the condition holds (10 s at most). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * An employee holds their chip to the terminal (location permission granted); returns once
	 * the booking screen is built and its loading dialog closed.
	 */
	public static void scanIn(ActivityController<MainActivity> main, String hexId) {
		scanIn(main, chip(hexId));
	}

	/** As scanIn, with a given chip. */
	public static void scanIn(ActivityController<MainActivity> main, Intent chip) {
		shadowOf(main.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Dialog before = ShadowDialog.getLatestDialog();
		main.newIntent(chip);
		await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * A chip carrying the terminal's data block (TagEditor's NDEF record: admin key, flags), read
	 * and written through a stand-in of the device's NFC tag service. Robolectric's
	 * ShadowBasicTagTechnology.connect() connects only the technology object, so the tag is
	 * marked connected to NDEF as the framework's connect() does.
	 */
	public static Intent chip(String hexId, byte[] block) {
		NdefMessage[] content = { new NdefMessage(NdefRecord.createMime("application/vnd.de.eins.zwei.drei.erfasst.terminal", block)) };
		INfcTag service = new INfcTag.Default() {
			@Override
			public boolean isTagUpToDate(long cookie) {
				return true;
			}

			@Override
			public boolean isNdef(int handle) {
				return true;
			}

			@Override
			public NdefMessage ndefRead(int handle) {
				return content[0];
			}

			@Override
			public int ndefWrite(int handle, NdefMessage message) {
				content[0] = message;
				return 0;
			}
		};
		Intent intent = chip(hexId);
		Tag tag = new Tag(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), new int[] { TagTechnology.NDEF },
				new Bundle[] { new Bundle() }, 1, 0L, service);
		tag.setConnectedTechnology(TagTechnology.NDEF);
		return intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	/**
	 * Robolectric's clock (the framework's now, e.g. for DateUtils.isToday) set to the host's, which
	 * the app's java.util dates use: on a device both are one.
	 */
	public static void hostClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/** The activity the given one started last, built as Android would. */
	public static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The finished activity's result delivered to the one that started it. */
	public static void returnTo(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** A time picked with the button's time picker dialog and "OK" (minute interval 1). */
	public static void pickTime(TimepickerButton button, int hour, int minute) {
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) shadowOf(dialog).getView();
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
