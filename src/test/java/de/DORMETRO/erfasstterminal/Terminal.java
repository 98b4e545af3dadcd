package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.GPSHelper;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;
import static org.junit.Assert.assertEquals;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.widget.TimePicker;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import de.DORMETRO.erfasstterminal.util.TimepickerButton;
import android.nfc.tech.Ndef;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Proxy;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import de.DORMETRO.erfasstterminal.util.TagEditor;

/**
 * What the app tests share: the terminal set up against the stub web service, a chip as Android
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
		reset();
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
		await(condition, 10);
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
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Forgets the card readers of earlier tests: the reader singletons (each keeps the activity it
	 * was made with) and the cards left on the stand-in readers.
	 */
	public static void resetReaders() {
		for (Class<?> singleton : new Class<?>[] { de.DORMETRO.erfasstterminal.util.ACR122U.class, de.DORMETRO.erfasstterminal.util.ACR1255U.class,
				de.DORMETRO.erfasstterminal.util.ACR1255UBLE.class, com.obvario.smartcardio.BluetoothSmartCard.class }) {
			org.robolectric.util.ReflectionHelpers.setStaticField(singleton, "instance", null);
		}
		com.obvario.smartcard.Reader.removeCard();
		com.obvario.bluetooth.Acr1255uj1Reader.removeCard();
	}

	/**
	 * Sets the device's clock to show hour:minute (and 1 s) now, through its time zone, as the app
	 * reads the time with new Date(). From 06:00 to 18:00 the day stays the UTC date, so moving the
	 * clock keeps the day. Set it before the stub server starts, which dates its data by today.
	 */
	public static void clockAt(int hour, int minute) {
		long offset = (hour * 60 + minute) * 60000L + 1000 - System.currentTimeMillis() % 86400000L;
		long minutes = Math.abs(offset) / 60000;
		String id = String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60);
		TimeZone.setDefault(new SimpleTimeZone((int) offset, id));
	}


	/** Awaits the next screen of the given class that the activity starts for a result; other starts are passed over. */
	public static ShadowActivity.IntentForResult started(Activity activity, Class<?> screen) {
		ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		await(() -> {
			while ((next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null) {
				if (screen.getName().equals(next[0].intent.getComponent() == null ? null : next[0].intent.getComponent().getClassName())) {
					return true;
				}
			}
			return false;
		});
		return next[0];
	}

	/**
	 * The app keeps its database helper and its GPSHelper in statics, which outlive a test in the
	 * sandbox. Each test gets its own: a database helper of this test's application (set at once,
	 * so work left running from an earlier test can't make one of its old application) and no
	 * GPSHelper, so no listener or fix of an earlier activity carries over.
	 */
	private static void freshSingletons(Context context) {
		try {
			Field database = SQLiteAdapterBase.class.getDeclaredField("sInstance");
			database.setAccessible(true);
			if (database.get(null) != null) {
				((SQLiteAdapterBase) database.get(null)).close();
			}
			database.set(null, new SQLiteAdapterBase(context.getApplicationContext()));
			Field gps = GPSHelper.class.getDeclaredField("instance");
			gps.setAccessible(true);
			gps.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Grants the location permission, with GPS on and no fix yet. */
	public static void locationAllowed(Context context) {
		shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** A person's bookings of today in the app, by start, as "Beginn-Ende TaetigkeitIdent" and " Pause" for a pause. */
	public static List<String> bookings(Context context, String personIdent) {
		String today = SQLiteAdapterBase.getDateFormatter().format(new Date());
		return times(context, personIdent).stream().filter(row -> today.equals(row.getAsString("Datum")))
				.sorted(Comparator.comparing(row -> row.getAsString("Beginn")))
				.map(row -> row.getAsString("Beginn") + "-" + row.getAsString("Ende") + " " + row.getAsString("TaetigkeitIdent")
						+ (row.getAsInteger("Pause") == 1 ? " Pause" : ""))
				.collect(Collectors.toList());
	}

	/** A GPS fix of the device, taken now, at lat/lng with the accuracy in meters; the location stand-in passes it on. */
	public static void deviceAt(Context context, double lat, double lng, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(accuracy);
		fix.setTime(new Date().getTime());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * An employee holds the chip to MainActivity in front; returns once checkIn has built the
	 * booking screen and wired its buttons (its "Bitte warten..." dialog is dismissed).
	 */
	public static MainActivity scanIn(ActivityController<MainActivity> main, String hexId) {
		return scanIn(main, chip(hexId));
	}

	/** As scanIn, with a given chip. */
	public static MainActivity scanIn(ActivityController<MainActivity> main, Intent chip) {
		int before = ShadowDialog.getShownDialogs().size();
		main.newIntent(chip);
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
	 * block gets this window, so it suits tests that do not book by the calendar's blocks.
	 */
	public static void clock(Context context, String hhmm) {
		SQLiteDatabase db = SQLiteAdapterBase.getInstance(context).getWritableDatabase();
		String today = SQLiteAdapterBase.getDateFormatter().format(new Date());
		db.execSQL("UPDATE PL_AZBloecke SET FruehesterBeginn = ?, SpaetestesEnde = ?", new Object[] { hhmm + ":00", hhmm + ":59" });
		db.execSQL("DELETE FROM PL_AZPlan WHERE Datum = ?", new Object[] { today });
		db.execSQL("INSERT INTO PL_AZPlan (Datum, KalenderIdent, ZeitblockIdent) SELECT ?, KalenderIdent, Ident FROM PL_AZBloecke", new Object[] { today });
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

	/** A chip carrying the terminal's data block (TagEditor's NDEF record: admin key, flags). */
	public static Intent chip(String hexId, byte[] block) {
		return chip(hexId, new NdefMessage[] { new NdefMessage(NdefRecord.createMime("application/vnd.de.eins.zwei.drei.erfasst.terminal", block)) });
	}

	/**
	 * Robolectric's clock (the framework's now, e.g. for DateUtils.isToday) set to the host's, which
	 * the app's java.util dates use: on a device both are one.
	 */
	public static void hostClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/** The activity the given one started last, built as Android would. */
	public static <T extends Activity> T buildStarted(Activity from, Class<T> cls) {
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

	/** The applications of the tests that used this harness, and the main screens they started. */
	private static final List<Application> apps = new ArrayList<>();
	private static final List<MainActivity> mains = new ArrayList<>();

	/**
	 * Undoes what a previous test in the same sandbox left behind: it stops the auto sync and API
	 * check of that test's main screens, lets that test's background work end (two syncs at once
	 * on one database can deadlock), and drops the database singleton (so this test gets a fresh
	 * database) and the sync flag. Then it keeps track of this test's main screens.
	 */
	public static void reset() {
		Application current = RuntimeEnvironment.getApplication();
		for (MainActivity main : mains) {
			if (main.getApplication() == current) {
				continue;
			}
			((ExecutorService) field(main, "scheduleTaskExecutor")).shutdownNow();
			Timer apiCheck = field(main, "apiCheckTimer");
			if (apiCheck != null) {
				apiCheck.cancel();
			}
		}
		mains.removeIf(main -> main.getApplication() != current);
		for (Application app : apps) {
			if (app == current) {
				continue;
			}
			ThreadPoolExecutor pool = field(app, "pool");
			pool.shutdownNow();
			try {
				pool.awaitTermination(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		apps.removeIf(app -> app != current);
		freshSingletons(current);
		MainActivity.busySyncing = false;
		track(RuntimeEnvironment.getApplication());
	}

	private static void track(Application app) {
		if (apps.contains(app)) {
			return;
		}
		apps.add(app);
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle state) {
				if (activity instanceof MainActivity) {
					mains.add((MainActivity) activity);
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * Waits until the app's background pool (AnalyticsApplication.submitRunnableTask) is idle at
	 * two looks in a row (a task just handed to a new thread is briefly neither queued nor active).
	 */
	public static void awaitBackground(Context context) {
		ThreadPoolExecutor pool = field(context.getApplicationContext(), "pool");
		int[] idle = { 0 };
		await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? ++idle[0] > 1 : (idle[0] = 0) > 0);
	}

	/** The value of a private field of the object (or its superclasses). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/**
	 * A chip with NDEF memory, as the intent Android delivers for it: memory[0] is the message on
	 * the chip (null: empty); the tag's service reads and writes it there, as the NFC service
	 * would for a real tag. Robolectric's BasicTagTechnology shadow only flags connect(), so the
	 * tag counts as connected through Ndef from the start.
	 */
	public static Intent chip(String hexId, NdefMessage[] memory) {
		Intent intent = chip(hexId);
		Tag mock = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "ndefRead":
						return memory[0];
					case "ndefWrite":
						memory[0] = (NdefMessage) args[1];
						return 0;
					case "isNdef":
					case "isPresent":
					case "isTagUpToDate":
						return true;
					default:
						return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
					}
				});
		Bundle ndef = new Bundle();
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 716);
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		Tag tag = new Tag(mock.getId(), new int[] { TagTechnology.NFC_A, TagTechnology.NDEF },
				new Bundle[] { mock.getTechExtras(TagTechnology.NFC_A), ndef }, 1, 0L, service);
		tag.setConnectedTechnology(TagTechnology.NDEF);
		return intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	/**
	 * A booking 07:00-16:00 of the person at the site (activity TA-1) on the given day, stored as
	 * the terminal stores one (EZ_Personalzeiten, new ClientID); synced: as if already uploaded (it
	 * then has a server Ident). Returns its ClientID.
	 */
	public static String booking(Context context, String person, String site, Date day, boolean synced) {
		ContentValues row = new ContentValues();
		row.put("Datum", SQLiteAdapterBase.getDateFormatter().format(day));
		row.put("PersonalIdent", person);
		row.put("ErfasserIdent", person);
		row.put("BaustelleIdent", site);
		row.put("TaetigkeitIdent", "TA-1");
		row.put("Beginn", "07:00:00");
		row.put("Ende", "16:00:00");
		row.put("ErZeitpunkt", day.getTime());
		row.put("LstChg", day.getTime());
		String clientId = UUID.randomUUID().toString();
		row.put("ClientID", clientId);
		row.put("Synced", synced ? 1 : 0);
		if (synced) {
			row.put("Ident", "PZ-" + clientId);
		}
		SQLiteAdapterBase.getInstance(context).getWritableDatabase().insert("EZ_Personalzeiten", null, row);
		return clientId;
	}

	/**
	 * Stands in for MainActivity's scheduler (scheduleTaskExecutor): it keeps the repeating tasks
	 * with their first delay and period in minutes instead of timing them; a test runs them.
	 */
	public static final class Schedule extends ScheduledThreadPoolExecutor {
		public final List<Runnable> tasks = new ArrayList<>();
		public final List<long[]> minutes = new ArrayList<>();

		public Schedule() {
			super(1);
		}

		@Override
		public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long delay, long period, TimeUnit unit) {
			tasks.add(task);
			minutes.add(new long[] { unit.toMinutes(delay), unit.toMinutes(period) });
			return schedule(() -> { }, 1, TimeUnit.DAYS);
		}
	}

	/** MainActivity set up with the schedule in place of its scheduler, so no sync runs by itself. */
	public static ActivityController<MainActivity> main(Schedule schedule) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		try {
			Field f = MainActivity.class.getDeclaredField("scheduleTaskExecutor");
			f.setAccessible(true);
			f.set(main.get(), schedule);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return main.setup();
	}

	/** A new, empty chip that carries data (NDEF next to NfcA); delivering the same intent again scans it again. */
	public static Intent dataChip(String hexId) {
		return chip(hexId, new NdefMessage[1]);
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
	 * written onto another chip by TagEditor, as "Erstellen" does.
	 */
	public static Intent adminChip(Context context) {
		CustomSettings.setAdminKey(context, "0123456789abcdef0123456789abcdef");
		CustomSettings.setAdminKeyID(context, "0A0B0C0D");
		Intent chip = dataChip("0E0F1011");
		assertTrue("admin key written", new TagEditor(context, chip, true).createAdminKey());
		return chip;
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
