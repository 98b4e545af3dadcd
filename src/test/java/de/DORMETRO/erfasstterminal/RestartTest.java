/*
 * Checks the scheduled restarts and the manual Bluetooth restart on a main screen. The screen is
 * built after a reset, a setup, a location permission grant and a stored reader address. Restart
 * times are entered through the settings dialogs. atClock then shifts the default time zone so the
 * terminal's clock reads the chosen time, and the test waits for the toasts, the relaunch, and
 * WLAN and Bluetooth coming back on. The manual test checks that the button disables and then
 * re-enables, and that a second tap inside 5 s does nothing.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** Restarts of the Bluetooth reader, the WLAN and the terminal. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {

	private StubServer server;
	private Context context;
	private MainActivity main;

	@Before
	public void startTerminal() throws Exception {
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
		Terminal.reset();
		Terminal.setUp(context, server);
		// The permission and the reader address are set before MainActivity is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		CustomSettings.setBluetoothReaderAddress(context, "00:11:22:AA:BB:CC");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void atTheSetTimeBluetoothWlanAndTheTerminalRestart() {
		Einstellungen settings = Terminal.openSettings(main);
		addRestartTime(settings, R.id.bRestartBluetoothTimeStatus, R.id.bRestartBluetoothTime);
		addRestartTime(settings, R.id.cbRestartWLanTimeStatus, R.id.bRestartWLanTime);
		addRestartTime(settings, R.id.cbTerminalSuicideStatus, R.id.bTerminalSuicideTime);
		// The terminal restart time is stored as a range from 00:00:00 up to the chosen 03:00:00.
		assertEquals("00:00:00-03:00:00", CustomSettings.getTerminalSuicideTime(context));
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// WLAN and Bluetooth are switched off first, so seeing them enabled later shows that the
		// restarts turned them back on.
		wifi.setWifiEnabled(false);
		BluetoothAdapter.getDefaultAdapter().disable();

		// The terminal restart finishes main, which ends the wait.
		atClock(3, 0, main::isFinishing);
		assertTrue(ShadowToast.showedToast("Bluetooth"));
		assertTrue(ShadowToast.showedToast("WLan wird neu gestartet"));
		assertTrue(ShadowToast.showedToast("Terminal wird neu gestartet"));
		// The restart starts a new MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Terminal.await(wifi::isWifiEnabled);
		Terminal.await(() -> main.findViewById(R.id.bBluetooth).isEnabled() && BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(ShadowToast.showedToast("Bluetooth wird neu gestartet"));
	}

	@Test
	public void theBluetoothButtonRestartsTheReaderOnceIn5s() throws InterruptedException {
		Button button = main.findViewById(R.id.bBluetooth);
		button.performClick();
		long tapped = System.nanoTime();
		assertFalse(button.isEnabled());
		Terminal.await(button::isEnabled);
		assertTrue(ShadowToast.showedToast("Bluetooth wird neu gestartet"));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// later than the usual 2 s guard, within 5 s
		Thread.sleep(Math.max(0, 2500 - (System.nanoTime() - tapped) / 1000000));
		button.performClick();
		// The button staying enabled shows that the second tap started no restart.
		assertTrue(button.isEnabled());
	}

	/** Ticks the checkbox and adds 03:00 through the time picker, as an admin does. */
	private static void addRestartTime(Einstellungen settings, int enable, int times) {
		settings.findViewById(enable).performClick();
		settings.findViewById(times).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(3, 0);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the terminal's clock to hh:mm:00 for the coming second, until done holds. The clock
	 * formats new Date() once a second in the default time zone, so a zone is set whose offset
	 * makes the coming second read hh:mm:00.
	 */
	private static void atClock(int hour, int minute, BooleanSupplier done) {
		TimeZone zone = TimeZone.getDefault();
		try {
			for (int i = 0; i < 5 && !done.getAsBoolean(); i++) {
				// Target time as milliseconds after midnight. For example, 03:00 is 10,800,000.
				long local = (hour * 60 + minute) * 60000L;
				// Current milliseconds into the UTC day, taken 100 ms ahead. At 14:00:00.000 UTC
				// this is 50,400,100, giving an offset of -39,600,100 ms, so local time reads
				// 02:59:59.900 and turns 03:00:00 100 ms later.
				long now = (System.currentTimeMillis() + 100) % 86400000L;
				TimeZone.setDefault(new SimpleTimeZone((int) (local - now), "Terminal"));
				// Each try lasts 1.5 s. As real time moves on, up to 5 tries compute a new offset.
				long end = System.currentTimeMillis() + 1500;
				while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
					Terminal.await(() -> true);
				}
			}
		} finally {
			// The finally block restores the original zone even if done throws, so later tests see
			// the real zone.
			TimeZone.setDefault(zone);
		}
		assertTrue("restart at " + hour + ":" + minute, done.getAsBoolean());
	}
}
