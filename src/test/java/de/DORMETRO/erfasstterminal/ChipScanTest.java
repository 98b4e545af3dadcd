/*
 * Robolectric tests of what the idle main screen does when an NFC intent arrives. A known chip
 * gets the greeting and the booking buttons, and the configured admin chip opens the settings. An
 * unknown chip and an unreadable intent get toasts. After a timeout the screen returns to idle and
 * lists the staff who began work. Each test gets a fresh stub server and a MainActivity built
 * after Terminal.setUp; the tests push new intents into that same controller.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** A chip held to the idle terminal: who it is, and the idle screen the terminal returns to. */
@RunWith(RobolectricTestRunner.class)
public class ChipScanTest {

	private StubServer server;
	private Context context;
	private ActivityController<MainActivity> main;

	@Before
	public void startTerminal() throws Exception {
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
		Terminal.setUp(context, server);
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Reads the text of a view in the layout currently shown; the cast fails if the id is not a
	 * TextView.
	 */
	private String text(int id) {
		return ((TextView) main.get().findViewById(id)).getText().toString();
	}

	@Test
	public void aKnownEmployeeGetsTheBookingScreen() {
		Terminal.scanIn(main, "04A1B2C3");
		assertEquals("Hallo Anna Vorarbeiterin", text(R.id.tvHallo));
		assertEquals("Neubau Schule Nord", text(R.id.bBaustelle));
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.bBeginn).getVisibility());
		assertEquals(View.GONE, main.get().findViewById(R.id.tvNFCInfo).getVisibility());
	}

	@Test
	public void theAdminChipOpensTheSettings() {
		// The admin key id is stored before the chip arrives, so the scan is matched against it.
		CustomSettings.setAdminKeyID(context, "04C0FFEE");
		main.newIntent(Terminal.chip("04C0FFEE"));
		// The settings screen is started for a result, and the test pins that result's request
		// code.
		assertEquals(7, Terminal.started(main.get(), Einstellungen.class).requestCode);
	}

	@Test
	public void anUnknownChipIsRefused() {
		main.newIntent(Terminal.chip("04BADBAD"));
		Terminal.await(() -> ShadowToast.showedToast("unbekannter Chip"));
		assertEquals("Willkommen", text(R.id.tvNFCInfo));
	}

	@Test
	public void aReadErrorAsksToScanAgain() {
		// A bare tech-discovered intent carries no tag, which the screen handles as a read error.
		main.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
		Terminal.await(() -> ShadowToast.showedToast("Lesefehler. Versuchen Sie es erneut."));
	}

	@Test
	public void theIdleScreenReturnsAfterTheTimeoutAndListsTheLoggedInStaff() {
		CustomSettings.setShowMitarbeiterList(context, true);
		// Anna begins at 07:07, so she counts as logged in when the idle list is built.
		Terminal.clock(context, "07:07");
		Terminal.scanIn(main, "04A1B2C3").findViewById(R.id.bBeginn).performClick();
		Terminal.started(main.get(), DailyOverview.class);
		// The timeout is changed after Anna's Beginn and before the second scan, so it applies to
		// Bernd's booking screen.
		CustomSettings.setDefaultTimeout(context, 3000);
		Terminal.scanIn(main, "04D5E6F7");

		// The greeting view disappears once the booking layout has been replaced by the idle one.
		Terminal.await(() -> main.get().findViewById(R.id.tvHallo) == null);
		assertEquals("Willkommen", text(R.id.tvNFCInfo));
		ListView staff = main.get().findViewById(R.id.lvMitarbeiter);
		assertEquals(View.VISIBLE, staff.getVisibility());
		// Only Anna tapped Beginn; Bernd only scanned, and the first list entry is hers.
		assertEquals("Anna Vorarbeiterin", staff.getAdapter().getItem(0));
	}
}
