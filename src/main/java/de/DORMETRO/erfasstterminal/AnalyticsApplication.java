/*
 * Application object that sets up crash and event reporting through one shared Google Analytics
 * tracker, plus a pool of five threads for background work. onCreate creates the tracker and puts
 * an ExceptionReporter in front of the existing uncaught-exception handler, then builds the pool.
 * submitRunnableTask falls back to a plain thread when the pool is shut down or busy. error and
 * send post exception and event hits, and onTerminate shuts the pool down.
 */
package de.DORMETRO.erfasstterminal;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.DORMETRO.erfasstterminal.util.AnalyticsExceptionParser;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AnalyticsApplication extends MultiDexApplication {
	private static Tracker tracker;
	private ThreadPoolExecutor pool;

	private static SimpleDateFormat getDateTimeFormat() {
		// The quoted '000' is literal text, so the three millisecond digits are padded to six,
		// e.g. 14:03:07.123 is written as 14:03:07.123000. A new formatter per call means no
		// SimpleDateFormat instance, which is not thread-safe, is shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'", Locale.getDefault());
	}

	private static SimpleDateFormat getDateHourFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH", Locale.getDefault());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The previous default handler is handed to the reporter so that it can pass each crash on
		// after reporting it. Calling getTracker here creates the shared tracker at startup.
		ExceptionReporter reporter = new ExceptionReporter(getTracker(), Thread.getDefaultUncaughtExceptionHandler(), this);
		reporter.setExceptionParser(new AnalyticsExceptionParser(this, null));
		Thread.setDefaultUncaughtExceptionHandler(reporter);

		pool = (ThreadPoolExecutor)Executors.newFixedThreadPool(5);
	}

	/**
	 * The pool only exists after onCreate has run, so tasks can be submitted only from then on.
	 */
	public void submitRunnableTask(Runnable task) {
		if (pool.isShutdown() || pool.getActiveCount() == pool.getMaximumPoolSize()) {
			// When the pool is shut down or all its threads are busy, start a new thread
			new Thread(task).start();
		} else {
			pool.submit(task);
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one tracker. The field is static, so
	 * every caller shares that one tracker. Its own exception reporting is off because the
	 * ExceptionReporter installed in onCreate handles crashes.
	 */
	synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.enableAutoActivityReports(this);
			tracker = analytics.newTracker(R.xml.app_tracker_config);
			tracker.enableAdvertisingIdCollection(true);
			tracker.enableExceptionReporting(false);
		}
		return tracker;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (!pool.isShutdown()) {
			pool.shutdown();
		}
	}

	public void error(String message) {
		Tracker t = getTracker();
		t.send(new HitBuilders.ExceptionBuilder().setDescription(message).build());
	}

	/**
	 * The event category is the current username, and the label is additiv, a semicolon and the
	 * formatted current time, e.g. "sync; 14:03:07.123000" after the date part.
	 */
	public void send(String action, String additiv) {
		Tracker t = getTracker();
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
										   .setCategory(CustomSettings.getUsername(this))
										   .setAction(action)
										   .setLabel(additiv + "; " + getDateTimeFormat().format(new Date()));
		t.send(builder.build());
	}
}
