/*
 * Robolectric tests of the correction flow reached from the daily overview. Setup stores two
 * bookings for Anna for today on the stub server. correction() then sets up the terminal, scans
 * her in and opens the overview and the ZeitenBearbeitenList. The helpers tap, longPress and apply
 * move between the list and the detail screen, each screen built from the intent its parent
 * started. Tests check what the service receives after her next scan. They also check the toasts
 * that refuse invalid input, and, through the local EZ_Personalzeiten table, that refused or
 * cancelled changes are not saved. Server rows are changed before correction() so that the
 * terminal's setup loads them.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** An employee corrects today's times from the daily overview ("Korrektur"). */
@RunWith(RobolectricTestRunner.class)
public class CorrectionTest {

	private static final String TIMES = "erfassungsdaten/personalzeiten";

	private StubServer server;
	private Context context;
	/**
	 * Set in correction() and reused by the first test for the scan that uploads the corrections.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void startServer() throws Exception {
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
		// Anna (P-1001, all correction rights) worked 07:00-09:00 and 09:00-11:00 today on B-1.
		booking("PZ-7", "07:00:00", "09:00:00");
		booking("PZ-8", "09:00:00", "11:00:00");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void editedDeletedAndAddedTimesReachTheService() throws InterruptedException {
		// The edits made below are: PZ-7's end moves from 09:00 to 08:30, PZ-8 is deleted,
		// 10:00-12:00 is added, and a second time is added.
		ZeitenBearbeitenList list = correction();
		ZeitenBearbeitenDetail detail = tap(list, 0);
		Terminal.pickTime(detail.findViewById(R.id.time_end), 8, 30);
		apply(list, detail);
		longPress(list, 1, 1); // "Löschen"
		list.findViewById(R.id.btn_add_time).performClick();
		detail = Terminal.buildStarted(list, ZeitenBearbeitenDetail.class);
		Terminal.pickTime(detail.findViewById(R.id.time), 10, 0);
		Terminal.pickTime(detail.findViewById(R.id.time_end), 12, 0);
		apply(list, detail);
		Thread.sleep(2100); // the add button takes one tap per 2 s
		list.findViewById(R.id.btn_add_time).performClick();
		detail = Terminal.buildStarted(list, ZeitenBearbeitenDetail.class);
		// Only the end is picked for this time. The assertion expects its begin to be 12:00, the
		// end of the time added just before.
		Terminal.pickTime(detail.findViewById(R.id.time_end), 13, 0);
		apply(list, detail);
		// a sync reading the times meanwhile can go on reading
		Cursor reading = SQLiteAdapterBase.getInstance(context).getReadableDatabase().rawQuery("SELECT Ident FROM EZ_Personalzeiten", null);
		list.findViewById(R.id.btn_ok).performClick();
		// The list finishes only when the corrections were accepted.
		assertTrue(list.isFinishing());
		assertTrue(reading.moveToFirst());
		reading.close();

		// Her next scan syncs her times, and with that uploads the corrections.
		Terminal.scanIn(main, "04A1B2C3");
		// The edited row keeps its Ident and carries the new end. The deleted row shows up in the
		// server's deleted rows with its old end. The added rows have no Ident from the server, so
		// they are recognised by their ClientID and times.
		assertEquals("08:30:00", row(server.rows(TIMES), "PZ-7").get("Ende"));
		assertEquals("11:00:00", row(server.deletedRows(TIMES), "PZ-8").get("Ende"));
		assertTrue(server.rows(TIMES).stream().anyMatch(r -> r.get("ClientID") != null
				&& "10:00:00".equals(r.get("Beginn")) && "12:00:00".equals(r.get("Ende")) && "P-1001".equals(r.get("PersonalIdent"))));
		assertTrue(server.rows(TIMES).stream().anyMatch(r -> r.get("ClientID") != null
				&& "12:00:00".equals(r.get("Beginn")) && "13:00:00".equals(r.get("Ende")) && "P-1001".equals(r.get("PersonalIdent"))));
	}

	@Test
	public void withoutASiteOfHerOwnTheCorrectionAsksForOne() {
		// B-1 no longer lists her, and nothing plans her there.
		change("stammdaten/baustellen", "B-1", "PersonalIdents", Collections.singletonList("P-1002"));
		// The site manager and team links go too, so no path leaves her assigned to B-1.
		change("stammdaten/baustellen", "B-1", "BauleiterIdents", Collections.emptyList());
		change("stammdaten/baustellen", "B-1", "TeamIdents", Collections.emptyList());
		change("stammdaten/teams", "T-1", "BaustellenIdents", Collections.emptyList());
		server.delete("planung", "PL-1");
		server.delete("v2/plannings", "VP-1");
		ZeitenBearbeitenList list = correction();
		ZeitenBearbeitenDetail detail = tap(list, 0);

		// With no site of her own, OK is refused and the detail screen stays open.
		detail.findViewById(R.id.btn_ok).performClick();

		assertEquals("Wählen sie eine Baustelle!", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
	}

	@Test
	public void aSiteWithoutActivitiesAsksForOne() {
		// She is also on B-2, which has no activities, and no activity is a special one.
		change("stammdaten/baustellen", "B-2", "PersonalIdents", Arrays.asList("P-1003", "P-1001"));
		change("stammdaten/baustellen", "B-2", "TaetigkeitenIdents", Collections.emptyList());
		// With TA-3 no longer special, no activity at all is left for B-2.
		change("stammdaten/taetigkeiten", "TA-3", "Sondertaetigkeit", false);
		ZeitenBearbeitenList list = correction();
		ZeitenBearbeitenDetail detail = tap(list, 0);
		((Spinner) detail.findViewById(R.id.spin_baustelle)).setSelection(1); // Sanierung Rathaus Süd
		// Runs the tasks posted by the selection, so the detail screen has switched to B-2 before
		// OK is pressed.
		shadowOf(Looper.getMainLooper()).idle();

		detail.findViewById(R.id.btn_ok).performClick();

		assertEquals("Wählen sie eine Tätigkeit!", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
	}

	@Test
	public void anEndBeforeTheBeginIsRefused() {
		ZeitenBearbeitenDetail detail = tap(correction(), 0);
		// 06:00 lies before PZ-7's begin of 07:00.
		Terminal.pickTime(detail.findViewById(R.id.time_end), 6, 0);

		detail.findViewById(R.id.btn_ok).performClick();

		// The service (4.27) allows an end after midnight, so only 00:00 may lie before the begin.
		assertEquals("Das Ende darf nur bis 00:00 Uhr gehen! Bitte korrigieren!", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
	}

	@Test
	public void overlappingTimesAreNotSaved() {
		ZeitenBearbeitenList list = correction();
		ZeitenBearbeitenDetail detail = tap(list, 0);
		// An end of 10:00 overlaps PZ-8 at 09:00-11:00. The detail screen accepts it, but the list
		// refuses on OK.
		Terminal.pickTime(detail.findViewById(R.id.time_end), 10, 0);
		apply(list, detail);

		list.findViewById(R.id.btn_ok).performClick();

		assertEquals("Es sind Zeitüberschneidungen vorhanden!", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
		// The refused change never reached the database: PZ-7 still ends at 09:00.
		assertEquals("09:00:00", end("PZ-7"));
	}

	@Test
	public void leavingWithUnsavedChangesAsksAndKeepsTheTimes() {
		ZeitenBearbeitenList list = correction();
		// A deletion of PZ-8 is left pending, so leaving the list counts as leaving with changes.
		longPress(list, 1, 1); // "Löschen"

		list.onBackPressed();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Es sind Änderungen vorhanden. Wollen Sie trotzdem abbrechen?", shadowOf(question).getMessage());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the dialog click, so the list has finished before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		assertEquals("11:00:00", end("PZ-8"));
		// Cancelling also leaves every one of her rows without a BauteilIdent.
		for (ContentValues row : Terminal.times(context, "P-1001"))
			assertNull(row.getAsString("BauteilIdent"));
	}

	/** Anna scans in, opens the daily overview and taps "Korrektur". */
	private ZeitenBearbeitenList correction() {
		// Setup runs here, not in @Before, so changes a test made to the server rows are loaded.
		Terminal.setUp(context, server);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Terminal.scanIn(main, "04A1B2C3");
		main.get().findViewById(R.id.bCheckInOverview).performClick();
		DailyOverview overview = Terminal.buildStarted(main.get(), DailyOverview.class);
		overview.findViewById(R.id.bKorrektur).performClick();
		return Terminal.buildStarted(overview, ZeitenBearbeitenList.class);
	}

	/** The list takes the place of the scroll view, after the site spinner. */
	private static ListView listView(ZeitenBearbeitenList list) {
		// Index 1 is hard-wired; if the layout order changes, the cast fails.
		return (ListView) ((ViewGroup) list.findViewById(R.id.spin_baustelle).getParent()).getChildAt(1);
	}

	private static ZeitenBearbeitenDetail tap(ZeitenBearbeitenList list, int position) {
		// The click passes no view and id 0, so the list's listener gets only the position.
		listView(list).performItemClick(null, position, 0);
		return Terminal.buildStarted(list, ZeitenBearbeitenDetail.class);
	}

	private static void longPress(ZeitenBearbeitenList list, int position, int item) {
		ListView view = listView(list);
		// Calls the long-click listener directly, then picks the entry by its index in the dialog
		// that opens.
		view.getOnItemLongClickListener().onItemLongClick(view, null, position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** "Übernehmen" in the detail screen, back in the list. */
	private static void apply(ZeitenBearbeitenList list, ZeitenBearbeitenDetail detail) {
		detail.findViewById(R.id.btn_ok).performClick();
		// Hands the detail screen's result back to the list, as returning to it would.
		Terminal.returnTo(list, detail);
	}

	private void booking(String ident, String begin, String end) {
		// Takes the stub's PZ-1 row as the template for every field not set below.
		Map<String, Object> row = row(server.rows(TIMES), "PZ-1");
		row.put("Ident", ident);
		// Today's date in the default time zone, so the booking counts as today's in the overview.
		row.put("Datum", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
		row.put("Beginn", begin);
		row.put("Ende", end);
		row.put("PersonalIdent", "P-1001");
		row.put("Feierabend", null);
		server.put(TIMES, row);
	}

	private void change(String table, String ident, String field, Object value) {
		Map<String, Object> row = row(server.rows(table), ident);
		row.put(field, value);
		server.put(table, row);
	}

	private static Map<String, Object> row(List<Map<String, Object>> rows, String ident) {
		// get() throws if no row has that Ident, which fails the test at once.
		return rows.stream().filter(r -> ident.equals(r.get("Ident"))).findFirst().get();
	}

	/** The end of a booking, not deleted, in the app's database. */
	private String end(String ident) {
		// stringForQuery throws if no row matches, so a missing or deleted booking fails the test.
		return DatabaseUtils.stringForQuery(SQLiteAdapterBase.getInstance(context).getReadableDatabase(),
				"SELECT Ende FROM EZ_Personalzeiten WHERE Ident = ? AND Geloescht = 0", new String[] { ident });
	}
}
