package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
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
		track((Application) context.getApplicationContext());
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
		for (MainActivity main : mains) {
			((ExecutorService) field(main, "scheduleTaskExecutor")).shutdownNow();
			Timer apiCheck = field(main, "apiCheckTimer");
			if (apiCheck != null) {
				apiCheck.cancel();
			}
		}
		mains.clear();
		for (Application app : apps) {
			ThreadPoolExecutor pool = field(app, "pool");
			pool.shutdownNow();
			try {
				pool.awaitTermination(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		apps.clear();
		try {
			Field db = SQLiteAdapterBase.class.getDeclaredField("sInstance");
			db.setAccessible(true);
			db.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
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
}
