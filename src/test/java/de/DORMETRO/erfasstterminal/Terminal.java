package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.TagEditor;
import de.eins.zwei.drei.erfasst.terminal.R;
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
	 * A chip that carries data (a tag with NDEF next to NfcA). Robolectric's tags have no tag
	 * service, so the chip's memory is {@link ChipMemory}, a shadow of Ndef: a test that reads or
	 * writes chip data runs with {@code @Config(shadows = Terminal.ChipMemory.class)}. Each call is
	 * a new, empty chip; delivering the same intent again scans it again. The app's own TagEditor
	 * writes to it.
	 */
	public static Intent dataChip(String hexId) {
		Intent intent = chip(hexId);
		Tag nfcA = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		Bundle ndef = new Bundle();
		ndef.putInt("ndefmaxlength", 1024);
		ndef.putInt("ndefcardstate", 2);
		ndef.putInt("ndeftype", 2);
		Tag tag = Tag.createMockTag(nfcA.getId(), new int[] { TagTechnology.NFC_A, TagTechnology.NDEF },
				new Bundle[] { nfcA.getTechExtras(TagTechnology.NFC_A), ndef }, 0L);
		return intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	/** The NDEF memory of the chips from {@link #dataChip}. */
	@Implements(Ndef.class)
	public static class ChipMemory extends ShadowBasicTagTechnology {
		private static final Map<Tag, NdefMessage> messages = Collections.synchronizedMap(new WeakHashMap<>());

		@RealObject
		private Ndef ndef;

		@Implementation
		protected NdefMessage getNdefMessage() {
			return messages.get(ndef.getTag());
		}

		@Implementation
		protected void writeNdefMessage(NdefMessage message) {
			messages.put(ndef.getTag(), message);
		}
	}

	/** Like {@link #await(BooleanSupplier)}, for the app's longer timers (at most the given seconds). */
	public static void await(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in " + seconds + " s");
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The settings opened from the main screen with the admin password (the "Admin" button's prompt). */
	public static Einstellungen openSettings(MainActivity main) {
		main.findViewById(R.id.bAdminMenu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.etAdminPrompt)).setText(CustomSettings.getAdminPassword(main));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return Robolectric.buildActivity(Einstellungen.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Waits for the alert with this message. */
	public static void awaitAlert(String message) {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/**
	 * A spare admin chip: the terminal's admin key (FirstTimeSetup stored it with chip 0A0B0C0D)
	 * written onto another chip by TagEditor, as "Erstellen" does. Needs ChipMemory.
	 */
	public static Intent adminChip(Context context) {
		CustomSettings.setAdminKey(context, "0123456789abcdef0123456789abcdef");
		CustomSettings.setAdminKeyID(context, "0A0B0C0D");
		Intent chip = dataChip("0E0F1011");
		assertTrue("admin key written", new TagEditor(context, chip, true).createAdminKey());
		return chip;
	}

	/**
	 * Drops the database singleton an earlier test of the same sandbox left open, so the app opens
	 * this test's own (empty) database. Call before {@link #setUp}.
	 */
	public static void freshDatabase() throws ReflectiveOperationException {
		Field instance = SQLiteAdapterBase.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * The settings opened with the secret tap pattern on the main screen (the default 20 taps,
	 * "Oben-Unten-Rechts-..."), each tap in the middle of its region.
	 */
	public static Einstellungen tapPattern(MainActivity main) {
		View screen = main.findViewById(R.id.llMain);
		DisplayMetrics display = main.getResources().getDisplayMetrics();
		for (char c : "OURRLUURORURUUOULOUU".toCharArray()) {
			int x = c == 'L' ? 15 : c == 'R' ? 85 : 50;
			int y = c == 'O' ? 15 : c == 'U' ? 85 : 50;
			screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * display.widthPixels / 100f, y * display.heightPixels / 100f, 0));
		}
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Einstellungen.class.getName(), settings.getComponent().getClassName());
		return Robolectric.buildActivity(Einstellungen.class, settings).setup().get();
	}
}
