/*
 * Robolectric tests that scan a chip on the main screen, tap Beginn and compare the rows booked
 * for one person with the expected blocks. Each test sets the terminal clock to 09:00 and starts a
 * fresh stub server. Each test then calls Terminal.setUp before building MainActivity, so any
 * master data or rights a test changes first are part of the setup. The third test also rewrites a
 * stored booking directly in SQLite, before the activity is built. After each test the server
 * stops and the default time zone goes back to the one captured when the test instance was
 * created.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/**
 * Beginn in the calendar modes books one row per remaining block of the work-time
 * calendar; a later Beginn with another activity switches. P-1012 books by its calendar AZK-2
 * (every day 07:00-12:00 and 12:30-16:00), P-1002 by the work times of its site B-1.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarModesTest {

	private final TimeZone zone = TimeZone.getDefault();
	private StubServer server;
	private Context context;

	@Before
	public void startServer() throws Exception {
		// Every test starts at 09:00, which is why each expected first block begins at 09:00:00
		// instead of at its calendar start.
		Terminal.clockAt(9, 0);
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void kalenderBeginnBooksTheRemainingBlocksAndAnotherActivitySwitches() throws Exception {
		// Setup runs inside each test, not in @Before, because the site test has to change the
		// server rows before the terminal loads them.
		Terminal.setUp(context, server);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Terminal.scanIn(controller, "04120012");
		main.findViewById(R.id.bBeginn).performClick();
		Terminal.started(main, DailyOverview.class);
		// 09:00 lies inside the first calendar block 07:00-12:00, so that block is booked from
		// 09:00. The 12:30-16:00 block lies ahead and is booked whole.
		assertEquals(Arrays.asList("09:00:00-12:00:00 TA-2", "12:30:00-16:00:00 TA-2"), Terminal.bookings(context, "P-1012"));

		Terminal.clockAt(10, 0);
		Terminal.scanIn(controller, "04120012");
		// During a running calendar booking, this second scan is not offered Pause; choosing
		// another activity brings Beginn back.
		assertFalse(main.findViewById(R.id.bPause).isShown());
		Terminal.choose(main, R.id.bTaetigkeit, "Mauern");
		assertTrue(main.findViewById(R.id.bBeginn).isShown());
		Thread.sleep(2100); // Beginn takes no second tap within 2 s.
		main.findViewById(R.id.bBeginn).performClick();
		Terminal.started(main, DailyOverview.class);

		// Switching at 10:00 cuts the running block to 09:00-10:00. The rest of that block,
		// 10:00-12:00, and the afternoon block are booked with the new activity, which the
		// assertion expects as TA-1.
		assertEquals(Arrays.asList("09:00:00-10:00:00 TA-2", "10:00:00-12:00:00 TA-1", "12:30:00-16:00:00 TA-1"),
				Terminal.bookings(context, "P-1012"));
	}

	@Test
	public void baustelleBeginnBooksTheRemainingWorkTimesOfTheSite() {
		// get() throws if the stub has no B-1 row, so the test fails before any setup.
		Map<String, Object> site = server.rows("stammdaten/baustellen").stream().filter(row -> "B-1".equals(row.get("Ident"))).findFirst().get();
		List<Object> workTimes = new ArrayList<>();
		// Each weekday value from 0 to 6 gets the same two blocks, so the expected times hold on
		// whatever day the test runs.
		for (long day = 0; day < 7; day++) {
			workTimes.add(workTime(day, "07:00:00", "12:00:00"));
			workTimes.add(workTime(day, "13:00:00", "16:00:00"));
		}
		site.put("Arbeitszeiten", workTimes);
		server.put("stammdaten/baustellen", site);
		Terminal.setUp(context, server);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();

		Terminal.scanIn(controller, "04D5E6F7");
		main.findViewById(R.id.bBeginn).performClick();
		Terminal.started(main, DailyOverview.class);

		// At 09:00 the morning block is cut to 09:00-12:00 and the 13:00-16:00 block is booked
		// whole, both with TA-1.
		assertEquals(Arrays.asList("09:00:00-12:00:00 TA-1", "13:00:00-16:00:00 TA-1"), Terminal.bookings(context, "P-1002"));
	}

	@Test
	public void beginnWhenTheCalendarTimeIsUsedUpBooksNoBlockEndingBeforeItsBegin() throws Exception {
		Terminal.setUp(context, server);
		Terminal.rights(context, "P-1012", "Terminal.Zeitvorgabe=PERSONALZEIT", "Terminal.SollzeitNachKalender");
		String id = Terminal.booking(context, "P-1012", "B-1", new Date(), true);
		// The calendar AZK-2 gives 5 h plus 3.5 h, which is 510 minutes a day. The rewritten
		// booking covers 00:00-08:40, which is 520 minutes, so the day's calendar time is already
		// used up.
		SQLiteAdapterBase.getInstance(context).getWritableDatabase().execSQL(
				"UPDATE EZ_Personalzeiten SET Beginn = '00:00:00', Ende = '08:40:00', FaZeitpunkt = 1 WHERE ClientID = ?", new Object[] { id });
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Terminal.scanIn(controller, "04120012");
		controller.get().findViewById(R.id.bBeginn).performClick();
		Terminal.started(controller.get(), DailyOverview.class);

		// With no calendar time left, no block is booked that would end before 09:00. Only a
		// zero-length 09:00-09:00 row follows the earlier booking.
		assertEquals(Arrays.asList("00:00:00-08:40:00 TA-1", "09:00:00-09:00:00 TA-1"), Terminal.bookings(context, "P-1012"));
	}

	/**
	 * Builds one work-time entry with the keys of the server's site rows. LinkedHashMap keeps the
	 * keys in the order they are put.
	 */
	private static Map<String, Object> workTime(long weekday, String begin, String end) {
		Map<String, Object> time = new LinkedHashMap<>();
		time.put("Wochentag", weekday);
		time.put("Beginn", begin);
		time.put("Ende", end);
		return time;
	}
}
