/*
 * Covers the request screens reached from a chip scan. The overview list groups requests under day
 * headers and month headers, and tapping a request opens a detail dialog. A new request is saved
 * locally and uploaded by the sync of the next scan. A second test opens the request screen
 * directly with holidays in hours and expects an end before the begin to be refused. Server rows
 * are changed before Terminal.setUp, and Terminal.hostClock runs in the setup before each test.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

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

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** An employee's requests (Anträge): the overview, one request shown, a new one. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

	/**
	 * Server table path for requests, shared by the ticket helper and the upload lookup.
	 */
	private static final String TICKETS = "lohndaten/tickets";

	private StubServer server;
	private Context context;

	@Before
	public void startServer() throws Exception {
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
		Terminal.hostClock();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void requestsAreListedByDayAndMonthShownAndANewOneIsUploaded() {
		// Besides TK-1 (changed today), one request was decided yesterday and one 60 days ago.
		ticket("TK-2", "Arzttermin", -1);
		// Offsets of -1 and -60 days put these under the Gestern header and under a month header.
		ticket("TK-3", "Schulung", -60);
		Terminal.setUp(context, server);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Terminal.scanIn(main, "04A1B2C3");
		main.get().findViewById(R.id.bAntraege).performClick();
		AntragUebersicht overview = Terminal.buildStarted(main.get(), AntragUebersicht.class);

		List<String> rows = rows(overview.findViewById(R.id.lvTicketList));
		Calendar older = Calendar.getInstance();
		older.add(Calendar.DATE, -60);
		assertEquals("Heute", rows.get(0));
		assertTrue(rows.get(1).endsWith("Sommerurlaub"));
		assertEquals("Gestern", rows.get(2));
		assertTrue(rows.get(3).endsWith("Arzttermin"));
		// The month header is the default locale's month name for the date 60 days back. For
		// example, 60 days before 15 March is 14 January, so the header reads that month's name.
		assertEquals(new DateFormatSymbols().getMonths()[older.get(Calendar.MONTH)], rows.get(4));
		assertTrue(rows.get(5).endsWith("Schulung"));
		// Six rows means three headers, each followed by one request, newest first.
		assertEquals(6, rows.size());

		((ListView) overview.findViewById(R.id.lvTicketList)).performItemClick(null, 1, 0);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Urlaub", shadowOf(shown).getTitle());
		assertTrue(shadowOf(shown).getMessage().toString().startsWith("Status: Genehmigt"));

		overview.findViewById(R.id.bNewTicket).performClick();
		Antrag request = Terminal.buildStarted(overview, Antrag.class);
		Spinner types = request.findViewById(R.id.spinnerTicketType);
		assertEquals(2, types.getCount()); // the ticket wage types: Krankheit, Urlaub
		((EditText) request.findViewById(R.id.etTicketText)).setText("Zahnarzt");
		request.findViewById(R.id.bSaveTicket).performClick();
		assertEquals("Erfolgreich gespeichert", ShadowToast.getTextOfLatestToast());
		// A successful save finishes the screen at once, and the upload waits for the next sync.
		assertTrue(request.isFinishing());

		// Her next scan syncs, and with that uploads the request.
		Terminal.scanIn(main, "04A1B2C3");
		// get() throws NoSuchElementException if the request never reached the server.
		Map<String, Object> uploaded = server.rows(TICKETS).stream().filter(r -> "Zahnarzt".equals(r.get("Text"))).findFirst().get();
		assertEquals("P", uploaded.get("Status"));
		// The type spinner was left on its first entry, so the uploaded wage type is L-KRANK.
		assertEquals("L-KRANK", uploaded.get("LohnartIdent"));
		assertEquals("P-1001", uploaded.get("PersonalIdent"));
	}

	@Test
	public void anEndBeforeTheBeginIsNotSaved() {
		// With holidays kept in hours, a request takes a begin and an end time.
		((Map<String, Object>) server.config("benutzerinfo")).put("HolidayFormat", "H");
		Terminal.setUp(context, server);
		Antrag request = Robolectric.buildActivity(Antrag.class,
				new Intent(context, Antrag.class).putExtra("personalIdent", "P-1001")).setup().get();
		// Ticking the hours box enables the begin and end times. A begin of 18:00 then lies an
		// hour after the 17:00 end.
		request.findViewById(R.id.cbTicketWithHours).performClick();
		Terminal.pickTime(request.findViewById(R.id.bTicketTimeBegin), 18, 0); // end stays 17:00

		request.findViewById(R.id.bSaveTicket).performClick();

		assertEquals("Ende darf nicht vor dem Beginn liegen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A refused save keeps the screen open.
		assertFalse(request.isFinishing());
	}

	/** A copy of TK-1 with its own text, changed the given number of days ago. */
	private void ticket(String ident, String text, int days) {
		// The server's first tickets row is the template, with its ident, FID and text rewritten.
		Map<String, Object> row = server.rows(TICKETS).get(0);
		row.put("Ident", ident);
		row.put("FID", ident);
		row.put("Text", text);
		Calendar changed = Calendar.getInstance();
		changed.add(Calendar.DATE, days);
		// The third argument sets the row's change date, and the overview groups rows by that
		// date.
		server.put(TICKETS, row, changed.getTime());
	}

	/** The list's rows: a header's title or a request's text. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView header = row.findViewById(R.id.tvTicketListHeader);
			// A header row contains tvTicketListHeader. Any other row is cast to a TextView
			// itself, and the cast throws if it is not one.
			rows.add((header != null ? header : (TextView) row).getText().toString());
		}
		return rows;
	}
}
