/*
 * Tests kiosk mode on the terminal: the settings toggle and its home-app hint, and choosing
 * allowed apps and starting them from the main screen. It also covers the sleep timer, the window
 * overlay while in kiosk mode, AppDenialService bringing MainActivity back in front of an app that
 * is not allowed, and the usage-access prompt. Before each test Terminal is reset and set up
 * against a new StubServer and fine location is granted. A camera package with a launcher activity
 * is installed, and the static app list in Einstellungen is cleared. Helpers fake the app in front
 * through usage stats and tick apps in the selection dialog.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import de.DORMETRO.erfasstterminal.util.AppDenialService;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** Kiosk mode, allowed apps and sleep mode. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

	/**
	 * The one installed app, used as the allowed app; stored as the package followed by ";".
	 */
	private static final String KAMERA = "com.example.kamera";

	private StubServer server;
	private Context context;

	@Before
	public void startTerminal() throws Exception {
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
		Terminal.reset();
		Terminal.setUp(context, server);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PackageInfo kamera = new PackageInfo();
		kamera.packageName = KAMERA;
		shadowOf(context.getPackageManager()).installPackage(kamera);
		ComponentName launcher = new ComponentName(KAMERA, KAMERA + ".Start");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		// Appauswahl is static and outlives each activity, so entries from an earlier test would
		// otherwise remain.
		Einstellungen.Appauswahl.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theKioskToggleAsksForTheHomeApp() {
		Einstellungen settings = Terminal.openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
		// The first click switches kiosk mode on and shows the home-app hint; the second click
		// switches it off again.
		settings.findViewById(R.id.cbKioskModeEnabled).performClick();

		assertTrue(CustomSettings.getKioskModusEnabled(context));
		Terminal.awaitAlert("Um den Kiosk-Modus komplett zu aktivieren, drücken Sie den Home-Button, wählen Sie diese Anwendung und klicken anschließend auf 'Immer'.");
		settings.findViewById(R.id.cbKioskModeEnabled).performClick();
		assertFalse(CustomSettings.getKioskModusEnabled(context));
	}

	@Test
	public void anAllowedAppIsChosenAndStartedFromTheMainScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		chooseApp(Terminal.openSettings(main), KAMERA);
		// The stored list is each package followed by a semicolon, here exactly one entry.
		assertEquals(KAMERA + ";", CustomSettings.getErlaubteApps(context));

		main.findViewById(R.id.bAppStarten).performClick();
		ListView start = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvAppStart);
		// Tapping the first row starts the app for a result with request code 99.
		shadowOf(start).performItemClick(0);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(KAMERA, started.intent.getComponent().getPackageName());
		assertEquals(99, started.requestCode);
	}

	@Test
	public void withoutChosenAppsAppStartenAsksForThem() {
		CustomSettings.setErlaubteApps(context, KAMERA + ";");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// untick the only app; the settings opened with the tap pattern hand back no result that
		// would hide the button
		chooseApp(Terminal.tapPattern(main), KAMERA);
		// The button stays visible with no apps chosen, and its click then only shows a toast and
		// starts nothing.
		assertEquals(View.VISIBLE, main.findViewById(R.id.bAppStarten).getVisibility());
		main.findViewById(R.id.bAppStarten).performClick();

		assertEquals("Bitte in den Einstellungen Apps hinzufügen!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void theScreenSleepsAfterTheSetMinutes() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Einstellungen settings = Terminal.openSettings(main.get());
		((EditText) settings.findViewById(R.id.etSleepTimer)).setText("1");
		settings.findViewById(R.id.bSleepTimer).performClick();
		// The pause and resume come after the setting is saved, and resumed marks when the timing
		// starts.
		main.pause().resume();
		long resumed = System.nanoTime();

		assertTrue(keepsScreenOn(main.get()));
		// The keep-on flag must clear, but not before 59 s after resume, which allows one second
		// of slack below the one-minute setting.
		Terminal.await(() -> !keepsScreenOn(main.get()), 75);
		assertTrue(System.nanoTime() - resumed >= 59_000_000_000L);
	}

	@Test
	public void inKioskModeAnOverlayCoversTheStatusBar() {
		CustomSettings.setKioskModusEnabled(context, true);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));

		// The overlay is a DenialView in the window manager while the screen is resumed, and is
		// removed on pause.
		assertTrue(windows.getViews().stream().anyMatch(view -> view instanceof DenialView));
		main.pause();
		assertFalse(windows.getViews().stream().anyMatch(view -> view instanceof DenialView));
	}

	@Test
	public void theDenialServiceBringsTheTerminalBackInFrontOfAnAppNotAllowed() throws InterruptedException {
		CustomSettings.setKioskModusEnabled(context, true);
		CustomSettings.setErlaubteApps(context, KAMERA + ";");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.pause();
		// Pausing in kiosk mode starts AppDenialService; the test builds the service from that
		// same intent and runs its start command.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AppDenialService.class.getName(), service.getComponent().getClassName());
		ServiceController<AppDenialService> denial = Robolectric.buildService(AppDenialService.class, service).create().startCommand(0, 1);
		try {
			// With the allowed app in front, ten 200 ms checks must start nothing. With any other
			// package, up to fifty checks may run before MainActivity is started.
			inFront(KAMERA);
			assertFalse(monitorBringsBack(denial.get(), 10));
			inFront("com.example.spiel");
			assertTrue(monitorBringsBack(denial.get(), 50));
			assertEquals(MainActivity.class.getName(), shadowOf(denial.get()).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Destroyed in finally, so the service's thread stops even when an assertion fails.
			denial.destroy();
		}
	}

	@Test
	public void afterAnAllowedAppOpenedWithoutResultThePauseStillStartsTheDenialService() {
		CustomSettings.setKioskModusEnabled(context, true);
		CustomSettings.setErlaubteApps(context, KAMERA + ";");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().startActivity(new Intent(Intent.ACTION_MAIN).setClassName(KAMERA, KAMERA + ".Start"));
		// The full lifecycle back to resumed; clearing started services makes the next pause's
		// start the one that is checked.
		main.pause().stop().restart().start().resume(); // the user comes back from the app
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		main.pause();

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AppDenialService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void withoutUsageAccessTheKioskModeAsksForIt() {
		CustomSettings.setKioskModusEnabled(context, true);
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		// Usage access is set to ignored for this app's uid and package.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.pause();

		Terminal.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Zugriff auf Nutzungsdaten nicht gewährt", shadowOf(alert).getTitle().toString());
		// The negative button switches kiosk mode off, and idling the main looper first runs the
		// work it posted.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(CustomSettings.getKioskModusEnabled(context));
	}

	private static boolean keepsScreenOn(MainActivity main) {
		// Only the FLAG_KEEP_SCREEN_ON bit of the window flags is tested.
		return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * Lets the service's checks run until it starts an activity: its thread posts one every 200 ms,
	 * delayed by 200 ms on the main looper's clock.
	 */
	private static boolean monitorBringsBack(AppDenialService service, int checks) throws InterruptedException {
		// Each round sleeps 200 ms so the service's thread can post, then advances the main looper
		// by 200 ms so the delayed check runs. The loop ends early once an activity has started.
		for (int i = 0; i < checks && shadowOf(service).peekNextStartedActivity() == null; i++) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		return shadowOf(service).peekNextStartedActivity() != null;
	}

	/** The app the usage stats show as used last, so in front. */
	private void inFront(String pkg) {
		// The package's usage runs from one second ago until now, making it the most recently used
		// package and so the one in front.
		long now = System.currentTimeMillis();
		UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
	}

	/** "Apps auswählen": taps the app (ticking or unticking it) and confirms. */
	private static void chooseApp(Einstellungen settings, String pkg) {
		// The app list loads asynchronously; the wait is until the package appears in it.
		Terminal.await(() -> Einstellungen.Appauswahl.stream().anyMatch(app -> pkg.equals(app.packageName)));
		settings.findViewById(R.id.bEinstellungenAppwahl).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Rows in the dialog follow the order of Appauswahl, so each index holding the package is
		// clicked.
		for (int i = 0; i < Einstellungen.Appauswahl.size(); i++) {
			if (pkg.equals(Einstellungen.Appauswahl.get(i).packageName)) {
				shadowOf((ListView) dialog.findViewById(R.id.lvMain)).performItemClick(i);
			}
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted by the confirmation finish before the test reads the
		// settings.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
