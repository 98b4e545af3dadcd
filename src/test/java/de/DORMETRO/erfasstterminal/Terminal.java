package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.GPSHelper;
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
		forgetEarlierTests();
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
	 * An employee holds the chip to MainActivity in front; returns once checkIn has built the
	 * booking screen and wired its buttons (its "Bitte warten..." dialog is dismissed).
	 */
	public static MainActivity scanIn(ActivityController<MainActivity> main, String hexId) {
		int before = ShadowDialog.getShownDialogs().size();
		main.newIntent(chip(hexId));
		await(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (Dialog d : shown.subList(before, shown.size())) {
				if (d instanceof ProgressDialog && !d.isShowing()
						&& "Bitte warten...".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))) {
					return main.get().findViewById(R.id.tvHallo) instanceof TextView;
				}
			}
			return false;
		});
		return main.get();
	}

	/**
	 * Pins the time the terminal books at to hh:mm today, whatever the wall clock: GetUhrzeit
	 * clamps it to today's work-time calendar window, here hh:mm:00 to hh:mm:59. Every calendar
	 * block gets this window, so it suits jobs that do not book by the calendar's blocks.
	 */
	public static void clock(Context context, String hhmm) {
		SQLiteDatabase db = SQLiteAdapterBase.getInstance(context).getWritableDatabase();
		String today = SQLiteAdapterBase.getDateFormatter().format(new Date());
		db.execSQL("UPDATE PL_AZBloecke SET FruehesterBeginn = ?, SpaetestesEnde = ?", new Object[] { hhmm + ":00", hhmm + ":59" });
		db.execSQL("DELETE FROM PL_AZPlan WHERE Datum = ?", new Object[] { today });
		db.execSQL("INSERT INTO PL_AZPlan (Datum, KalenderIdent, ZeitblockIdent) SELECT ?, KalenderIdent, Ident FROM PL_AZBloecke", new Object[] { today });
	}

	/**
	 * Waits until the activity starts the given one for a result and takes that request; other
	 * requests on the way (e.g. the location permission) are passed over.
	 */
	public static ShadowActivity.IntentForResult started(Activity activity, Class<? extends Activity> cls) {
		while (true) {
			await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
			ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(cls.getName())) {
				return next;
			}
		}
	}

	/** Taps a button that opens SelectBaustelleTaetigkeit and returns that screen once its grid is filled. */
	public static SelectBaustelleTaetigkeit select(Activity activity, int button) {
		activity.findViewById(button).performClick();
		SelectBaustelleTaetigkeit select = Robolectric.buildActivity(SelectBaustelleTaetigkeit.class,
				started(activity, SelectBaustelleTaetigkeit.class).intent).setup().get();
		await(() -> select.findViewById(R.id.gvBST) != null);
		return select;
	}

	/** Taps the entry named so in SelectBaustelleTaetigkeit and hands the choice back to the activity that opened it. */
	public static void choose(SelectBaustelleTaetigkeit select, String name, Activity opener) {
		GridView grid = select.findViewById(R.id.gvBST);
		shadowOf(grid).populateItems();
		for (int i = 0; i < grid.getCount(); i++) {
			if (name.equals(grid.getItemAtPosition(i))) {
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
		assertTrue(name + " chosen", select.isFinishing());
		shadowOf(opener).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses the entry named so in the SelectBaustelleTaetigkeit that the button opens. */
	public static void choose(Activity activity, int button, String name) {
		choose(select(activity, button), name, activity);
	}

	/** Gives the person just these terminal rights, each "Name" or "Name=Wert", as the sync stores them. */
	public static void rights(Context context, String personIdent, String... rights) throws Exception {
		JSONArray list = new JSONArray();
		for (String right : rights) {
			String[] nameValue = right.split("=", 2);
			list.put(new JSONObject().put("Name", nameValue[0]).put("Wert", nameValue.length > 1 ? nameValue[1] : JSONObject.NULL));
		}
		SQLiteAdapterBase.getInstance(context).getWritableDatabase().execSQL("UPDATE ST_Personal SET Rechte = ? WHERE Ident = ?",
				new Object[] { list.toString(), personIdent });
	}

	/** The person's EZ_Personalzeiten rows that are not deleted, in the order they were booked. */
	public static List<ContentValues> times(Context context, String personIdent) {
		List<ContentValues> rows = new ArrayList<>();
		try (Cursor cursor = SQLiteAdapterBase.getInstance(context).getReadableDatabase().rawQuery(
				"SELECT * FROM EZ_Personalzeiten WHERE PersonalIdent = ? AND Geloescht = 0 ORDER BY Datum, Beginn", new String[] { personIdent })) {
			while (cursor.moveToNext()) {
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, row);
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * The app's singletons outlive a test in the Robolectric sandbox; they are dropped so that this
	 * test's application gets its own database and location helper.
	 */
	public static void forgetEarlierTests() {
		try {
			for (Class<?> singleton : new Class<?>[] { SQLiteAdapterBase.class, GPSHelper.class }) {
				for (java.lang.reflect.Field field : singleton.getDeclaredFields()) {
					if (field.getType() == singleton && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
