/*
 * Android service that repeats synchronization on a timer. The first start command registers a
 * repeating wakeup alarm whose PendingIntent starts this same service again, and every start
 * command launches a background sync. Each perform method starts a new thread that calls a hook
 * (onPerformSynchronization or onPerformGPSUpdate); these hooks have empty bodies here. Components
 * that bind get a SyncBinder that hands back this service instance, so they can call the perform
 * methods directly.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

/**
 * Eine sehr abstrakte Implementation vom SyncService, der regelmäßig auftretende Synchronisationen verwaltet.
 * 
 */
public class SyncService extends Service {
	public static int LOGIN_FAILED_NOTIFICATION = 292;
	private SyncBinder mBinder = null;
	private long mLastSynchronization = 0, mLastDataCleanup = 0;
	private Object mSynchronizationLock = new Object(), 	mGPSLock = new Object();

	/**
	 * Repeat interval of the alarm: 15 * 60 * 1000 = 900,000 ms.
	 */
	private final long mDelay = 15 * 60 * 1000;

	private boolean mAlertTimerStarted = false;
	private static final int gpsWaitDelay = 30 * 1000;

	private PendingIntent pIntent = null;

	@Override
	public void onCreate() {
		super.onCreate();
		if (mBinder == null)
			mBinder = new SyncBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Wiederkehrenden Alarm zum Neustart des Service nur einmal einrichten
			if (!mAlertTimerStarted) {
				Intent i = new Intent(this, SyncService.class);
				pIntent = PendingIntent.getService(this, 0, i, 0);
				AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
				// The first alarm fires 90,000 ms from now on the elapsed-realtime clock, which
				// counts time since boot including sleep; the WAKEUP type wakes the device for it.
				long init = (90 * 1000L) + SystemClock.elapsedRealtime();

				alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, init, mDelay, pIntent);

				// Each alarm firing calls onStartCommand again, and this flag keeps those later
				// calls from registering a second alarm.
				mAlertTimerStarted = true;
			}

			performSynchronization();

		} catch (Exception ej) {
			Log.e("SyncService", "Alarm setup failed", ej);
			// performSynchronization handles its own exceptions, so only the alarm setup can land here.
			performSynchronization();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		try {
			if (mAlertTimerStarted) {
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				// Cancelling with the same PendingIntent removes the repeating alarm registered in
				// onStartCommand.
				alarmManager.cancel(pIntent);

			}
			mBinder = null;
			mLastSynchronization = 0;
			mSynchronizationLock = null;
			mAlertTimerStarted = false;
			Toast.makeText(this, "123erfasst: SyncService beendet.", Toast.LENGTH_SHORT).show();
			super.onDestroy();
		} catch (Exception e) {
		}
	}

	public void performSynchronization() {
		try {
			// The hook runs on a fresh thread so the caller, often the main thread in
			// onStartCommand, is not blocked; overlapping calls run their hooks concurrently.
			new Thread(new Runnable() {
				public void run() {
					onPerformSynchronization(true, true);
				}
			}).start();
		} catch (Exception e) {
		}
	}

	public void performCommitment() {
		try {
			new Thread(new Runnable() {
				public void run() {
					// Same as performSynchronization, but passes download = true and upload =
					// false.
					onPerformSynchronization(true, false);
				}
			}).start();
		} catch (Exception e) {
		}
	}

	public void performGPSUpdate() {
		try {
			new Thread(new Runnable() {
				public void run() {
					onPerformGPSUpdate();
				}
			}).start();
		} catch (Exception e) {

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Holds the service reference so a bound client can reach the service through getService().
	 */
	public static class SyncBinder extends Binder {
		private SyncService mService = null;

		public SyncBinder(SyncService service) {
			mService = service;
		}

		public SyncService getService() {
			return mService;
		}
	}

	public void onPerformSynchronization(boolean download, boolean upload) {
	}

	public void onPerformGPSUpdate() {
	}

	public void notifyInvalidLogin() {
	}
}
