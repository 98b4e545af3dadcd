/*
 * Checks the forced sign-off. A worker begins at 07:00 and scans again at 12:00, past a four-hour
 * limit. The terminal then shows the forced-logout alert, books a pause ending at 11:00, and sends
 * a personnel-time row with that end to the StubServer. The clock is set before the server starts,
 * and the default time zone is saved in a field and restored after the test.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** P-1011 has the right Terminal.AutomatischePausenstempelung with a limit of 4 hours. */
@RunWith(RobolectricTestRunner.class)
public class ForcedPauseTest {

	private final TimeZone zone = TimeZone.getDefault();
	private StubServer server;
	private Context context;

	@Before
	public void startServer() throws Exception {
		Terminal.clockAt(7, 0);
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void pastTheHourLimitAPauseIsBookedAtTheForcedEnd() {
		Terminal.setUp(context, server);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Terminal.scanIn(controller, "04110011");
		main.findViewById(R.id.bBeginn).performClick();
		// Beginn must open DailyOverview before the clock moves on, or the second scan would not
		// find a running booking.
		Terminal.started(main, DailyOverview.class);

		Terminal.clockAt(12, 0);
		Terminal.scanIn(controller, "04110011");

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sie wurden zwangsabgemeldet", shadowOf(alert).getMessage().toString());
		// 07:00 plus the four-hour limit gives 11:00 as the end, not the 12:00 of the second scan.
		assertEquals(Collections.singletonList("07:00:00-11:00:00 TA-2 Pause"), Terminal.bookings(context, "P-1011"));
		// The upload runs in the background, so the test polls the server's rows until one has
		// this person and an 11:00 end.
		Terminal.await(() -> server.rows("erfassungsdaten/personalzeiten").stream()
				.anyMatch(row -> "P-1011".equals(row.get("PersonalIdent")) && "11:00:00".equals(row.get("Ende"))));
	}
}
