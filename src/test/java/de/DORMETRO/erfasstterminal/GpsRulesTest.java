/*
 * Checks how GPS rules gate the Beginn and Ende buttons. scanAt optionally sets a device fix
 * through Terminal.deviceAt, builds the main screen and scans a chip. Each test then either books
 * or calls refusal, which reads the alert's reason and confirms nothing was booked. Refusals cover
 * no fix, too coarse an accuracy, too great a distance and a denied location permission. An
 * exception activity and warn-only settings let bookings through far from the site. Location is
 * allowed and the server started before each test, and the time zone is restored afterwards.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.TimeZone;

import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/**
 * P-1013 has the right Terminal.GpsStaffTimes.ForceGpsWithRadius with an accuracy of
 * 50 m; its site B-1 lies at 52.5321/13.3849 with a radius of 250 m. The device's fix comes
 * through the location stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsRulesTest {

	private static final double LAT = 52.5321;
	private static final double LNG = 13.3849;
	/**
	 * 0.0045 degrees of latitude is about 500 m, twice the 250 m radius, so this point always lies
	 * outside the site.
	 */
	private static final double FAR_LAT = LAT + 0.0045; // about 500 m north

	private final TimeZone zone = TimeZone.getDefault();
	private StubServer server;
	private Context context;

	@Before
	public void startServer() throws Exception {
		Terminal.clockAt(7, 0);
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
		Terminal.setUp(context, server);
		Terminal.locationAllowed(context);
	}

	@After
	public void stopServer() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	/** The booking screen after the chip, with the device's fix (if accuracy > 0) at lat. */
	private ActivityController<MainActivity> scanAt(String chip, double lat, float accuracy) {
		// An accuracy of 0 sets no fix at all; the no-fix and permission tests rely on this.
		if (accuracy > 0) {
			Terminal.deviceAt(context, lat, LNG, accuracy);
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Terminal.scanIn(controller, chip);
		return controller;
	}

	/** Taps the greyed Beginn and returns the reason shown; nothing is booked. */
	private String refusal(MainActivity main) {
		main.findViewById(R.id.bBeginn).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Buchung nicht möglich", shadowOf(alert).getTitle().toString());
		// An empty booking list shows the refused tap booked nothing.
		assertEquals(Collections.emptyList(), Terminal.bookings(context, "P-1013"));
		return shadowOf(alert).getMessage().toString();
	}

	@Test
	public void nearTheSiteBeginnIsBooked() {
		MainActivity main = scanAt("04130013", LAT, 10f).get();

		main.findViewById(R.id.bBeginn).performClick();

		Terminal.started(main, DailyOverview.class);
		// Begin and end are both 07:00 because the clock stands still at the time set in setup.
		assertEquals(Collections.singletonList("07:00:00-07:00:00 TA-2"), Terminal.bookings(context, "P-1013"));
	}

	@Test
	public void withoutAFixBookingIsRefused() {
		assertEquals("Kein GPS-Empfang", refusal(scanAt("04130013", LAT, 0).get()));
	}

	@Test
	public void aPoorFixIsRefused() {
		// A 100 m fix fails the required 50 m, and both values appear in the message.
		assertEquals("Unzureichende Genauigkeit: 100m\n\nGeforderte Genauigkeit: 50m", refusal(scanAt("04130013", LAT, 100f).get()));
	}

	@Test
	public void farFromTheSiteBookingIsRefused() {
		String reason = refusal(scanAt("04130013", FAR_LAT, 10f).get());

		// The regex leaves the last digit open, because the computed distance from 0.0045 degrees
		// is only about 500 m.
		assertTrue(reason, reason.matches("Abstand zur Baustelle: 50\\dm\n\nMaximaler Abstand: 250m"));
	}

	@Test
	public void withoutTheRightForTheLocationBookingIsRefused() {
		MainActivity main = scanAt("04130013", LAT, 0).get();
		// Permission is withdrawn after the scan but before the tap, so the check happens when
		// Beginn is pressed.
		shadowOf((Application) context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

		assertEquals("Kein Recht für den Standort", refusal(main));
	}

	@Test
	public void anExceptionActivityPassesFarFromTheSite() {
		MainActivity main = scanAt("04130013", FAR_LAT, 10f).get();

		// Choosing this activity lets Beginn book TA-3 even 500 m away, where TA-2 was refused.
		Terminal.choose(main, R.id.bTaetigkeit, "Fahrt zum Lager");
		main.findViewById(R.id.bBeginn).performClick();

		Terminal.started(main, DailyOverview.class);
		assertEquals(Collections.singletonList("07:00:00-07:00:00 TA-3"), Terminal.bookings(context, "P-1013"));
	}

	/** Awaits the alert whose message starts with the text and taps its button. */
	private void answer(String text, int button) {
		// The dialog is matched by the start of its message, since the latest alert may still be
		// an earlier one.
		Terminal.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(text));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	@Test
	public void farFromTheSiteBeginnAndEndeWarn() {
		// With both warnings on and P-1001's chip, a far booking is not refused. Beginn asks for
		// confirmation, and Ende only reports the distance and is acknowledged with the neutral
		// button.
		CustomSettings.setWarnDistanceBeginn(context, true);
		CustomSettings.setWarnDistanceEnde(context, true);
		ActivityController<MainActivity> controller = scanAt("04A1B2C3", FAR_LAT, 10f);
		MainActivity main = controller.get();

		main.findViewById(R.id.bBeginn).performClick();
		answer("Baustelle nicht in der Nähe, trotzdem beginnen?", AlertDialog.BUTTON_POSITIVE);
		Terminal.started(main, DailyOverview.class);
		assertEquals(1, Terminal.bookings(context, "P-1001").size());

		// Scanning again on the same controller reopens the booking screen for Ende.
		Terminal.scanIn(controller, "04A1B2C3");
		main.findViewById(R.id.bEnde).performClick();
		answer("Buchung erfolgte außerhalb der Baustelle.", AlertDialog.BUTTON_NEUTRAL);
		Terminal.started(main, DailyOverview.class);
	}
}
