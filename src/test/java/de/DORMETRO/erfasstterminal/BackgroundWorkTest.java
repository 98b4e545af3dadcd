/*
 * Covers what the terminal does on its own. Terminal.main(schedule) starts the app and records its
 * periodic tasks in the Schedule instead of running them; run() executes one task and waits for
 * the background work it starts. The tests check the full and the small sync, the clean-up of old
 * bookings, the one-time repair of bookings recorded by version 3.8.1, the network and service
 * monitor, and analytics events. Each test starts from a reset terminal and a new StubServer, and
 * checks results both in the local SQLite tables and in the server's rows.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import de.DORMETRO.erfasstterminal.data.Personalzeiten381Fixer;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** What the terminal does by itself in the background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

	private StubServer server;
	private Context context;
	/**
	 * Holds each scheduled task with a pair of minutes, judged by the assertions as the first
	 * delay and the period; {0, 15} means at once and then every 15 minutes.
	 */
	private final Terminal.Schedule schedule = new Terminal.Schedule();

	@Before
	public void start() throws Exception {
		Terminal.reset();
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
		Terminal.setUp(context, server);
	}

	@After
	public void stopServer() {
		// Waits for background work first, so that no job is still talking to the server when it
		// stops.
		Terminal.awaitBackground(context);
		server.stop();
	}

	private long rows(String table, String where) {
		// Counts matching rows in the terminal's local database.
		return DatabaseUtils.queryNumEntries(SQLiteAdapterBase.getInstance(context).getReadableDatabase(), table, where);
	}

	private boolean uploaded(String clientId) {
		// True once the server has stored a booking with this ClientID.
		return server.rows("erfassungsdaten/personalzeiten").stream().anyMatch(r -> clientId.equals(r.get("ClientID")));
	}

	/** A site and a planning entry that the terminal has not seen yet. */
	private void newOnServer() {
		// Puts a site B-3 and a planning entry PL-4 on the server, each built from the first
		// stored row, so that a sync which downloads them adds one local row each.
		Map<String, Object> site = server.rows("stammdaten/baustellen").get(0);
		site.put("Ident", "B-3");
		server.put("stammdaten/baustellen", site);
		Map<String, Object> plan = server.rows("planung").get(0);
		plan.put("Ident", "PL-4");
		server.put("planung", plan);
	}

	private void run(int task) {
		// Waits for the background work the task started, so the assertions see its finished
		// result.
		schedule.tasks.get(task).run();
		Terminal.awaitBackground(context);
	}

	@Test
	public void autoSyncIsAFullSyncEvery15Minutes() {
		Terminal.main(schedule);
		// Without the small-sync setting there is exactly one task: the full sync, at once and
		// then every 15 minutes.
		assertEquals(1, schedule.tasks.size());
		assertArrayEquals(new long[] { 0, 15 }, schedule.minutes.get(0));
		newOnServer();
		// An unsynced local booking, which the sync must upload.
		String booking = Terminal.booking(context, "P-1001", "B-1", new Date(), false);

		run(0);

		assertEquals(1, rows("ST_Baustellen", "Ident = 'B-3'"));
		assertEquals(1, rows("PL_Personalplanung", "Ident = 'PL-4'"));
		assertTrue(uploaded(booking));
	}

	@Test
	public void smallSyncUploadsAndPlansAndAFullSyncFollowsAt22() {
		CustomSettings.setSmallSync(context, true);
		Terminal.main(schedule);
		Calendar at = Calendar.getInstance();
		// Adds the first delay plus one minute to now and expects 22:00 or 22:01, which allows for
		// a minute passing; at 21:10, for example, a delay of 49 or 50 minutes lands there. The
		// period of 1440 minutes repeats it daily.
		at.add(Calendar.MINUTE, (int) schedule.minutes.get(0)[0] + 1);
		assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
		assertTrue(at.get(Calendar.MINUTE) <= 1);
		assertEquals(24 * 60, schedule.minutes.get(0)[1]);
		assertArrayEquals(new long[] { 0, 15 }, schedule.minutes.get(1));
		newOnServer();
		String booking = Terminal.booking(context, "P-1001", "B-1", new Date(), false);

		// The 15-minute task uploads bookings and fetches planning but no sites; only the daily
		// full sync in task 0 brings B-3.
		run(1);
		assertTrue(uploaded(booking));
		assertEquals(1, rows("PL_Personalplanung", "Ident = 'PL-4'"));
		assertEquals(0, rows("ST_Baustellen", "Ident = 'B-3'"));

		run(0);
		assertEquals(1, rows("ST_Baustellen", "Ident = 'B-3'"));
	}

	@Test
	public void housekeepingDeletesSyncedBookingsOlderThanTwoDays() {
		Calendar day = Calendar.getInstance();
		// P-1003 gets synced bookings today, one day back and three days back, plus an unsynced
		// one three days back; P-1009 gets two synced bookings four days back.
		Terminal.booking(context, "P-1003", "B-2", day.getTime(), true);
		day.add(Calendar.DATE, -1);
		Terminal.booking(context, "P-1003", "B-2", day.getTime(), true);
		day.add(Calendar.DATE, -2);
		String old = Terminal.booking(context, "P-1003", "B-2", day.getTime(), true);
		String unsynced = Terminal.booking(context, "P-1003", "B-2", day.getTime(), false);
		// of someone else's two bookings on his last day, the later one stays
		day.add(Calendar.DATE, -1);
		String early = Terminal.booking(context, "P-1009", "B-2", day.getTime(), true);
		String late = Terminal.booking(context, "P-1009", "B-2", day.getTime(), true);
		// Both P-1009 bookings carry the same time, so giving one a 12:30 begin makes it the later
		// of the two.
		SQLiteAdapterBase.getInstance(context).getWritableDatabase().execSQL(
				"UPDATE EZ_Personalzeiten SET Beginn = '12:30:00' WHERE ClientID = ?", new Object[] { late });
		Terminal.main(schedule);

		run(0);

		// After the sync the synced booking from three days back is gone, and of P-1009's last day
		// only the later booking remains.
		assertEquals(0, rows("EZ_Personalzeiten", "ClientID = '" + old + "'"));
		assertEquals(0, rows("EZ_Personalzeiten", "ClientID = '" + early + "'"));
		assertEquals(1, rows("EZ_Personalzeiten", "ClientID = '" + late + "'"));
		// the unsynced one went up first, then counted as synced
		assertEquals(2, rows("EZ_Personalzeiten", "PersonalIdent = 'P-1003'"));
		assertTrue(uploaded(unsynced));
	}

	/** PZ-81 from 07:00 to the given end and PZ-82 from 10:00 to 16:00, both recorded by version 3.8.1. */
	@SuppressWarnings("unchecked")
	private void bookingsOfVersion381(String firstEnd) {
		// Stores PZ-81 and PZ-82 on the server, marked as recorded by application 3.8.1; an end of
		// 12:00 overlaps PZ-82's 10:00 begin, an end of 09:00 does not.
		for (String[] b : new String[][] { { "PZ-81", "07:00:00", firstEnd }, { "PZ-82", "10:00:00", "16:00:00" } }) {
			Map<String, Object> row = server.rows("erfassungsdaten/personalzeiten").get(0);
			row.put("Ident", b[0]);
			row.put("Beginn", b[1]);
			row.put("Ende", b[2]);
			((Map<String, Object>) row.get("Erfassung")).put("Anwendung", "Terminal/3.8.1 (WS)");
			server.put("erfassungsdaten/personalzeiten", row);
		}
	}

	@Test
	public void repairOfVersion381CutsOverlappingBookingsOnce() {
		bookingsOfVersion381("12:00:00");
		Terminal.main(schedule);

		run(0);
		// Waits until the repair marks itself done before checking its result.
		Terminal.await(() -> CustomSettings.getVersion381Fixed(context));

		Map<String, Object> first = server.rows("erfassungsdaten/personalzeiten").stream().filter(r -> "PZ-81".equals(r.get("Ident"))).findFirst().get();
		// The overlapping booking is cut back to the next booking's begin, both on the server and
		// in the local synced row.
		assertEquals("10:00:00", first.get("Ende"));
		assertEquals(1, rows("EZ_Personalzeiten", "Ident = 'PZ-81' AND Ende = '10:00:00' AND Synced = 1"));
	}

	@Test
	public void repairOfVersion381EndsABookingAtItsChangeTimeButNotPastTheNextBegin() {
		bookingsOfVersion381("09:00:00");
		Terminal.main(schedule);
		run(0);
		Terminal.await(() -> CustomSettings.getVersion381Fixed(context));
		// PZ-81 was last changed at 11:00 on its day, an hour into PZ-82
		Calendar changed = Calendar.getInstance();
		// Sets PZ-81's change time to 11:00 yesterday, in milliseconds, which lies after PZ-82's
		// 10:00 begin.
		changed.add(Calendar.DATE, -1);
		changed.set(Calendar.HOUR_OF_DAY, 11);
		changed.set(Calendar.MINUTE, 0);
		changed.set(Calendar.SECOND, 0);
		SQLiteAdapterBase.getInstance(context).getWritableDatabase().execSQL(
				"UPDATE EZ_Personalzeiten SET AeZeitpunkt = ? WHERE Ident = 'PZ-81'", new Object[] { changed.getTimeInMillis() });
		// Clearing the flag makes the next sync run the repair again.
		CustomSettings.setVersion381Fixed(context, false);

		run(0);
		Terminal.await(() -> CustomSettings.getVersion381Fixed(context));

		// The end would become the change time, 11:00, but it is capped at the next begin, 10:00.
		assertEquals(1, rows("EZ_Personalzeiten", "Ident = 'PZ-81' AND Ende = '10:00:00'"));
	}

	@Test
	public void repairOfVersion381IsNotMarkedDoneWhenTheServerRefusesIt() {
		bookingsOfVersion381("12:00:00");
		Terminal.main(schedule);
		// A wrong password makes the server refuse the repair's requests.
		CustomSettings.setPassword(context, "falsch");

		run(0);
		// The repair is finished once no live thread has a Personalzeiten381Fixer frame on its
		// stack; only then is the flag checked.
		Terminal.await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(Personalzeiten381Fixer.class.getName()))));

		assertFalse(CustomSettings.getVersion381Fixed(context));
	}

	/** The network as the system reports it, and the broadcast it sends on a change. */
	private void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets the active Wi-Fi network as connected or disconnected and sends the connectivity
		// broadcast the system would send on that change.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private int icon(MainActivity main) {
		// The resource id of the connectivity icon, which the monitor test compares with rot, gelb
		// and gruen.
		return shadowOf(((ImageView) main.findViewById(R.id.ivConnectivity)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void monitorShowsNetworkAndServiceStateAndSyncsWhenTheServiceIsBack() throws Exception {
		CustomSettings.setShowNetworkState(context, true);
		CustomSettings.setShowNoSyncedData(context, true);
		String booking = Terminal.booking(context, "P-1001", "B-1", new Date(), false);
		MainActivity main = Terminal.main(schedule).get();
		View hint = main.findViewById(R.id.layoutSyncInfo);

		// No network gives the red icon, and the unsynced booking shows the sync hint.
		network(false);
		Terminal.await(() -> icon(main) == R.drawable.rot && hint.getVisibility() == View.VISIBLE);

		int port = server.port();
		server.stop();
		// Network without a reachable service gives the yellow icon.
		network(true);
		Terminal.await(() -> icon(main) == R.drawable.gelb);
		Terminal.awaitBackground(context); // the failed ping has also marked the service as down

		// Restarts on the same port, so the terminal's configured address reaches the new server.
		server = new StubServer().port(port).start();
		// RunAPITest is private, so it is called through reflection.
		Method tick = MainActivity.class.getDeclaredMethod("RunAPITest", boolean.class);
		tick.setAccessible(true);
		tick.invoke(main, false); // what the 60-second timer runs next
		// With the service back the icon turns green, the pending booking is uploaded and the hint
		// disappears.
		Terminal.await(() -> icon(main) == R.drawable.gruen && hint.getVisibility() != View.VISIBLE);
		assertTrue(uploaded(booking));
	}

	/** The label of the newest analytics event whose label contains the text, or null. */
	private String event(String text) {
		// Reads the tracker's recorded hits and streams them while holding the list's lock; reduce
		// keeps the last match, the newest event of the server's user.
		List<Map<String, String>> sent = Terminal.field(((AnalyticsApplication) context).getTracker(), "sent");
		synchronized (sent) {
			return sent.stream().filter(h -> h.get("label") != null && h.get("label").contains(text))
					.filter(h -> server.user().equals(h.get("category"))).reduce((a, b) -> b).map(h -> h.get("label")).orElse(null);
		}
	}

	@Test
	public void chipScansBeginnAndOpenedScreensReachTheAnalytics() {
		shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<MainActivity> controller = Terminal.main(schedule);
		MainActivity main = controller.get();

		// A new intent carrying the chip stands in for a scan of P-1001's chip.
		controller.newIntent(Terminal.chip("04A1B2C3"));
		Terminal.awaitBackground(context);
		main.findViewById(R.id.bCheckInOverview).performClick();
		// Builds the DailyOverview that MainActivity started for a result, so the screen is opened
		// and recorded.
		Robolectric.buildActivity(DailyOverview.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
		assertTrue(event("Employee 'P-1001' scanned his Chip at").contains(" and opened 'DailyOverview' at "));

		controller.newIntent(Terminal.chip("04A1B2C3"));
		Terminal.awaitBackground(context);
		main.findViewById(R.id.bBeginn).performClick();
		// The Begin event is awaited because it may be sent after the click returns.
		Terminal.await(() -> event(" and pressed Begin at ") != null);
		assertTrue(event(" and pressed Begin at ").startsWith("Employee 'P-1001' scanned his Chip at"));
	}
}
