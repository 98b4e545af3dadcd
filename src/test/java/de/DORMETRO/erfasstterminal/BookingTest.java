/*
 * Tests the booking screen of MainActivity for employee P-1001, whose chip is ANNA. start() sets
 * up the terminal against the StubServer, starts MainActivity with a Schedule whose tasks are
 * never run and sets the booking clock to 07:07; any server data a test adds must be in place
 * before start(). Each test changes rights and clock, scans the chip, taps buttons through the
 * helpers and checks the local rows from Terminal.times, the visible views or the server's rows.
 * book() returns the intent of the DailyOverview confirmation each booking opens.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** Anna (all rights, Standard mode) books on the booking screen: Beginn, Pause, Ende, text, upload. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

	/**
	 * Chip UID that scanIn uses; the tests expect it to identify P-1001.
	 */
	private static final String ANNA = "04A1B2C3";

	private StubServer server;
	private Context context;
	private ActivityController<MainActivity> main;

	@Before
	public void startServer() throws Exception {
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
	}

	/** The terminal set up and started, its booking time at 07:07. */
	private void start() {
		// The terminal is set up before MainActivity is built, and the clock is set after it
		// starts.
		Terminal.setUp(context, server);
		main = Terminal.main(new Terminal.Schedule());
		Terminal.clock(context, "07:07");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Taps a booking button and returns the confirmation (DailyOverview) it opens. */
	private Intent book(int button) {
		main.get().findViewById(button).performClick();
		// The intent of the DailyOverview started by the tap; it fails the test if no such screen
		// was started.
		return Terminal.started(main.get(), DailyOverview.class).intent;
	}

	/** Picks the hour and the quarter (0 to 3) in the booking screen's time picker. */
	private void pickTime(int hour, int quarter) {
		main.get().findViewById(R.id.bUhrzeit).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) shadowOf(picker).getView()).setCurrentHour(hour);
		((TimePicker) shadowOf(picker).getView()).setCurrentMinute(quarter);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the dialog's confirm handler has taken effect before the next
		// step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the 2 s double-tap guard of Beginn pass, as between two real bookings. */
	private static void laterOn() throws InterruptedException {
		// The guard measures real time, so the test has to really sleep for more than 2 s.
		Thread.sleep(2100);
	}

	/** Types the text into the "Text" dialog of the booking screen and confirms it. */
	private void enterText(String text) {
		main.get().findViewById(R.id.bTextEingabe).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int visible(int id) {
		return main.get().findViewById(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) main.get().findViewById(id)).getText().toString();
	}

	@Test
	public void bookingScreenRoundsTheTimeAndShowsButtonsAndPickerByStatusAndRights() throws Exception {
		start();
		// a setting this version does not know is skipped, the others still apply
		Terminal.rights(context, "P-1001", "Terminal.Zeitvorgabe=UNBEKANNT", "Terminal.Runden=AUFRUNDEN", "Terminal.Intervall=15", "Terminal.Anmelden.ZeitAenderbar");
		Terminal.scanIn(main, ANNA);
		assertEquals("07:15", text(R.id.bUhrzeit));
		assertEquals(View.VISIBLE, visible(R.id.bUhrzeit));
		assertEquals(View.VISIBLE, visible(R.id.bBeginn));
		assertEquals(View.GONE, visible(R.id.bEnde));
		assertEquals(View.GONE, visible(R.id.bBaubereiche)); // both settings are off by default
		assertEquals(View.GONE, visible(R.id.bBauteile));
		// The picked 06:45 replaces the rounded 07:15 as the booked begin.
		pickTime(6, 3); // the fourth quarter, :45
		book(R.id.bBeginn);
		assertEquals("06:45:00", Terminal.times(context, "P-1001").get(0).getAsString("Beginn"));

		Terminal.clock(context, "09:52");
		Terminal.scanIn(main, ANNA);
		// With a booking open and no right to change the time of later bookings, the picker and
		// Beginn are hidden while Pause and Ende are shown.
		assertEquals("10:00:00", text(R.id.tvUhrzeit));
		assertEquals(View.GONE, visible(R.id.bUhrzeit));
		assertEquals(View.GONE, visible(R.id.bBeginn));
		assertEquals(View.VISIBLE, visible(R.id.bPause));
		assertEquals(View.VISIBLE, visible(R.id.bEnde));
	}

	@Test
	public void aPickedTimeIsBookedAlsoInAFriendlyRoundingMode() throws Exception {
		start();
		// Both time-change rights are granted, so both picked times are booked unchanged under
		// this rounding mode: 06:45 as begin and, at 11:37, 12:45 as end.
		Terminal.rights(context, "P-1001", "Terminal.Runden=ARBEITGEBERFREUNDLICH", "Terminal.Intervall=15",
				"Terminal.Anmelden.ZeitAenderbar", "Terminal.Folgebuchungen.ZeitAenderbar");
		Terminal.scanIn(main, ANNA);
		pickTime(6, 3);
		book(R.id.bBeginn);
		assertEquals("06:45:00", Terminal.times(context, "P-1001").get(0).getAsString("Beginn"));

		laterOn();
		Terminal.clock(context, "11:37");
		Terminal.scanIn(main, ANNA);
		pickTime(12, 3);
		book(R.id.bEnde);
		assertEquals("12:45:00", Terminal.times(context, "P-1001").get(0).getAsString("Ende"));
	}

	@Test
	public void siteActivityAreaAndPartAreChosenInSelectBaustelleTaetigkeit() {
		Map<String, Object> site = server.rows("stammdaten/baustellen").get(0);
		// Site i lies at 50.0 + i × 0.01 N, so B-X10 lies exactly at the simulated position 50.1 N
		// 8.0 E and sorts first by distance.
		for (int i = 1; i <= 10; i++) {
			// Ten more sites like Anna's B-1, site i about i km north of 50 N 8 E.
			site.putAll(Map.of("Ident", "B-X" + i, "Name", String.format("Baustelle %02d", i), "GeoLat", 50.0 + i * 0.01, "GeoLong", 8.0));
			server.put("stammdaten/baustellen", site);
		}
		shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		CustomSettings.setProjectSortByDistance(context, true);
		CustomSettings.setShowBaubereiche(context, true);
		CustomSettings.setShowBauteile(context, true);
		start();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(50.1);
		here.setLongitude(8.0);
		here.setTime(System.currentTimeMillis());
		// The GPS fix is stamped with the current time.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Terminal.scanIn(main, ANNA);
		assertEquals(List.of(View.VISIBLE, View.VISIBLE), List.of(visible(R.id.bBaubereiche), visible(R.id.bBauteile)));
		assertEquals(List.of("Erdgeschoss", "Dach"), List.of(text(R.id.bBaubereiche), text(R.id.bBauteile)));

		SelectBaustelleTaetigkeit select = Terminal.select(main.get(), R.id.bBaustelle);
		GridView grid = select.findViewById(R.id.gvBST);
		assertEquals("Baustelle 10", grid.getItemAtPosition(0));
		// The grid shows 9 sites per page, and the next page shows 3.
		assertEquals(9, grid.getCount());
		select.findViewById(R.id.ibSelectVor).performClick();
		assertEquals(3, grid.getCount());
		select.findViewById(R.id.bSwapSortOrder).performClick();
		// Swapping the order puts the farthest of the added sites first.
		assertEquals("Baustelle 01", grid.getItemAtPosition(0));
		((EditText) select.findViewById(R.id.etSearchSelection)).setText("10");
		// The search filter is awaited until a single site matches "10".
		Terminal.await(() -> grid.getCount() == 1);
		Terminal.choose(select, "Baustelle 10", main.get());
		assertEquals("Baustelle 10", text(R.id.bBaustelle));
		Terminal.choose(main.get(), R.id.bTaetigkeit, "Mauern");
		Terminal.choose(main.get(), R.id.bBaubereiche, "Obergeschoss");
		Terminal.choose(main.get(), R.id.bBauteile, "Dach");
		book(R.id.bBeginn);

		ContentValues row = Terminal.times(context, "P-1001").get(0);
		// The row stores the chosen site, activity, area and part as idents.
		assertEquals(List.of("B-X10", "TA-1", "BB-2", "BT-2"), List.of(row.getAsString("BaustelleIdent"),
				row.getAsString("TaetigkeitIdent"), row.getAsString("BaubereichIdent"), row.getAsString("BauteilIdent")));
	}

	@Test
	public void beginnOpensARowAndAChangedActivityClosesItAndOpensTheNext() throws Exception {
		start();
		Terminal.scanIn(main, ANNA);
		book(R.id.bBeginn);
		ContentValues first = Terminal.times(context, "P-1001").get(0);
		// Beginn writes a row whose end equals its begin, 07:07, and marks the person as signed
		// in.
		assertEquals("07:07:00", first.getAsString("Ende"));
		assertEquals(1, (int) first.getAsInteger("Angemeldet"));

		laterOn();
		Terminal.clock(context, "19:07"); // twelve hours on, which is not the same time
		Terminal.scanIn(main, ANNA);
		Terminal.choose(main.get(), R.id.bTaetigkeit, "Mauern");
		// Once the activity has been changed, Pause is hidden.
		assertEquals(View.GONE, visible(R.id.bPause));
		book(R.id.bBeginn);

		List<ContentValues> rows = Terminal.times(context, "P-1001");
		assertEquals(2, rows.size());
		// Beginn with another activity closes the first row at 19:07 and clears its signed-in
		// flag, then opens a second row at 19:07 with TA-1.
		assertEquals("19:07:00", rows.get(0).getAsString("Ende"));
		assertEquals(0, (int) rows.get(0).getAsInteger("Angemeldet"));
		assertEquals("TA-1", rows.get(1).getAsString("TaetigkeitIdent"));
		assertEquals("19:07:00", rows.get(1).getAsString("Beginn"));
	}

	@Test
	public void beginnInVorgabeModeBooksTheDefaultHours() throws Exception {
		start();
		Terminal.rights(context, "P-1001", "Terminal.Zeitvorgabe=STUNDENZAHL");
		Terminal.scanIn(main, ANNA);
		book(R.id.bBeginn);
		ContentValues row = Terminal.times(context, "P-1001").get(0);
		assertEquals("07:07:00", row.getAsString("Beginn"));
		// In STUNDENZAHL mode the end is eight hours after the begin: 07:07 gives 15:07.
		assertEquals("15:07:00", row.getAsString("Ende"));
	}

	@Test
	public void aSecondTapOnBeginnWithinTwoSecondsIsIgnored() {
		start();
		Terminal.scanIn(main, ANNA);
		// The first tap is made directly, and book() makes the second one right after it.
		main.get().findViewById(R.id.bBeginn).performClick();
		book(R.id.bBeginn);
		// Lets pending work settle before counting rows.
		Terminal.await(() -> true);
		assertEquals(1, Terminal.times(context, "P-1001").size());
		// No second confirmation screen was started.
		assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
	}

	@Test
	public void freeTextGoesWithTheNextBeginnAndEmptyTextMeansNone() throws Exception {
		start();
		CustomSettings.setShowTextEingabe(context, true);
		Terminal.scanIn(main, ANNA);
		enterText("");
		book(R.id.bBeginn);
		// Confirming empty text stores no text at all rather than an empty string.
		assertNull(Terminal.times(context, "P-1001").get(0).getAsString("Text"));

		laterOn();
		Terminal.clock(context, "09:00");
		Terminal.scanIn(main, ANNA);
		enterText("Keller aufräumen");
		// With text entered, Beginn stays visible and Ende hidden even though a row is open.
		assertEquals(View.VISIBLE, visible(R.id.bBeginn));
		assertEquals(View.GONE, visible(R.id.bEnde));
		book(R.id.bBeginn);
		assertEquals("Keller aufräumen", Terminal.times(context, "P-1001").get(1).getAsString("Text"));
	}

	@Test
	public void pauseSetsTheEndAndPauseOnTheOpenRow() {
		start();
		Terminal.scanIn(main, ANNA);
		book(R.id.bBeginn);
		Terminal.clock(context, "11:30");
		Terminal.scanIn(main, ANNA);
		Intent confirmation = book(R.id.bPause);

		ContentValues row = Terminal.times(context, "P-1001").get(0);
		// Pause closes the open row at 11:30, sets its pause flag and passes "Pause" to the
		// confirmation as pStatus.
		assertEquals("11:30:00", row.getAsString("Ende"));
		assertEquals(1, (int) row.getAsInteger("Pause"));
		assertEquals("Pause", String.valueOf(confirmation.getSerializableExtra("pStatus")));
	}

	@Test
	public void endeClosesTheRowsOfTheDayAndTakesThePersonOffTheList() throws Exception {
		start();
		Terminal.scanIn(main, ANNA);
		book(R.id.bBeginn);
		Terminal.clock(context, "11:30");
		Terminal.scanIn(main, ANNA);
		book(R.id.bPause);
		laterOn();
		Terminal.clock(context, "12:00");
		Terminal.scanIn(main, ANNA);
		book(R.id.bBeginn);
		// After Pause and a new Beginn, Anna is on the list of people present.
		assertEquals("Anna Vorarbeiterin", CustomSettings.getMitarbeiterList(context).get(0).Name);

		Terminal.clock(context, "16:00");
		Terminal.scanIn(main, ANNA);
		book(R.id.bEnde);
		List<ContentValues> rows = Terminal.times(context, "P-1001");
		// Ende closes the second row at 16:00, marks every row of the day as Feierabend and takes
		// Anna off the list.
		assertEquals("16:00:00", rows.get(1).getAsString("Ende"));
		for (ContentValues row : rows) {
			assertEquals(1, (int) row.getAsInteger("Feierabend"));
		}
		assertTrue(CustomSettings.getMitarbeiterList(context).isEmpty());
	}

	@Test
	public void theOverviewAfterABookingListsTodaysRowsWithTheTotalAndClosesItself() throws Exception {
		String today = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date());
		Map<String, Object> earlier = server.rows("erfassungsdaten/personalzeiten").get(0);
		// A finished server booking from 06:00 to 07:00 today, with its Feierabend record, appears
		// in the overview above the new booking.
		earlier.putAll(Map.of("Ident", "PZ-2", "Datum", today, "PersonalIdent", "P-1001", "Beginn", "06:00:00", "Ende", "07:00:00",
				"Feierabend", Map.of("Zeitpunkt", today + " 07:00:00", "ErfasserIdent", "P-1001")));
		server.put("erfassungsdaten/personalzeiten", earlier);
		start();
		Terminal.scanIn(main, ANNA);
		Intent confirmation = book(R.id.bBeginn);

		DailyOverview overview = Robolectric.buildActivity(DailyOverview.class, confirmation).setup().get();
		assertEquals("Sie haben sich angemeldet.", ((TextView) overview.findViewById(R.id.tvOverviewInfo)).getText().toString());
		LinearLayout rows = overview.findViewById(R.id.llOverviewMain);
		assertEquals("06:00 - 07:00", ((TextView) rows.getChildAt(0)).getText().toString());
		assertEquals("07:07", ((TextView) rows.getChildAt(2)).getText().toString());
		// The total is 60 minutes from the earlier booking plus 0 from the new row, whose end
		// still equals its 07:07 begin.
		assertEquals("01:00", ((TextView) overview.findViewById(R.id.tvDailyOverviewGesamt)).getText().toString());
		Thread.sleep(9000); // the overview's 10 s timer runs on the wall clock
		Terminal.await(overview::isFinishing);
		// Delivers the overview's result to MainActivity, which must then show the NFC hint again.
		shadowOf(main.get()).receiveResult(confirmation, shadowOf(overview).getResultCode(), shadowOf(overview).getResultIntent());
		Terminal.await(() -> visible(R.id.tvNFCInfo) == View.VISIBLE);
	}

	@Test
	public void eachBookingIsUploadedAndTheRowGetsItsIdent() {
		start();
		Terminal.scanIn(main, ANNA);
		book(R.id.bBeginn);
		// The upload runs in the background, so the test waits until the row is marked synced.
		Terminal.await(() -> Terminal.times(context, "P-1001").get(0).getAsInteger("Synced") == 1);
		ContentValues row = Terminal.times(context, "P-1001").get(0);
		Map<String, Object> stored = server.rows("erfassungsdaten/personalzeiten").stream()
				.filter(r -> row.getAsString("ClientID").equals(r.get("ClientID"))).findFirst().get();
		// The local row takes over the Ident the server assigned.
		assertEquals(stored.get("Ident"), row.getAsString("Ident"));
		assertEquals("07:07:00", stored.get("Beginn"));
	}

	@Test
	public void offlineTheBookingStaysForLater() {
		start();
		Terminal.scanIn(main, ANNA);
		// A null active network makes the terminal treat itself as offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		book(R.id.bBeginn);
		assertTrue(ShadowToast.showedToast("Keine Internetverbindung, bitte Daten später synchronisieren"));
		// The booking stays local and unsynced, and nothing for P-1001 reaches the server.
		assertEquals(0, (int) Terminal.times(context, "P-1001").get(0).getAsInteger("Synced"));
		assertTrue(server.rows("erfassungsdaten/personalzeiten").stream().noneMatch(r -> "P-1001".equals(r.get("PersonalIdent"))));
	}
}
