/*
 * Robolectric tests of the chip assignment screen, reached from the settings. They cover assigning
 * a free data chip to an employee, resetting a chip already assigned, and toggling the enterprise
 * authorization stored on a chip. They also cover three refusals: with no network, with no
 * employee selected, and for the admin chip. Setup resets the Terminal helper, sets up the
 * terminal, grants fine location and opens the settings from a main activity. Each test then opens
 * the assignment screen from the intent the settings started. The results are checked both on the
 * stub server and in the local ST_Personal table.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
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

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.TagEditor;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** Chips given to employees, reset, and the enterprise authorization on a chip. */
@RunWith(RobolectricTestRunner.class)
public class ChipZuweisungTest {

	private StubServer server;
	private Context context;
	/**
	 * Shared by the tests: chipZuweisung() and the network test click the assignment button on
	 * this settings activity.
	 */
	private Einstellungen settings;

	@Before
	public void openSettings() throws Exception {
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
		Terminal.reset();
		Terminal.setUp(context, server);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		settings = Terminal.openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void aFreeChipIsGivenToAnEmployee() {
		ActivityController<ChipZuweisung> screen = chipZuweisung();
		screen.newIntent(Terminal.dataChip("0A1B2C3D"));
		// A free chip shows the new-assignment panel; saving is only pressed once that panel is
		// visible.
		Terminal.await(() -> screen.get().findViewById(R.id.llCZNeu).getVisibility() == View.VISIBLE);
		// No employee is picked explicitly; the assertions expect the chip to go to P-1003.
		screen.get().findViewById(R.id.bCZChipSpeichern).performClick();

		Terminal.await(() -> "Chip zugewiesen".equals(ShadowToast.getTextOfLatestToast()));
		// The assignment has to reach both the server's personnel row and the local copy.
		assertEquals("0A1B2C3D", onServer("P-1003"));
		assertEquals("0A1B2C3D", ausweisnummer("P-1003"));
	}

	@Test
	public void anAssignedChipIsReset() {
		ActivityController<ChipZuweisung> screen = chipZuweisung();
		screen.newIntent(Terminal.chip("04D5E6F7"));
		Terminal.await(() -> screen.get().findViewById(R.id.llCZAlt).getVisibility() == View.VISIBLE);
		// The assertion shows that chip 04D5E6F7 belongs to Bernd Bauer, whose row the reset test
		// checks as P-1002.
		assertEquals("Chip (04D5E6F7) gehört Bernd Bauer", ((TextView) screen.get().findViewById(R.id.tvCZChipInfo)).getText().toString());
		screen.get().findViewById(R.id.bCZclear).performClick();

		Terminal.await(() -> "Erfolgreich zurückgesetzt".equals(ShadowToast.getTextOfLatestToast()));
		// A reset leaves no Ausweisnummer, which shows as null on the server and in the local
		// table.
		assertNull(onServer("P-1002"));
		assertNull(ausweisnummer("P-1002"));
	}

	@Test
	public void withEnterpriseTickedAScanTogglesTheAuthorization() {
		ActivityController<ChipZuweisung> screen = chipZuweisung();
		((CheckBox) screen.get().findViewById(R.id.cbEnterprise)).setChecked(true);
		// The same intent is reused, so both scans hit the same chip: the first adds the
		// authorization, the second removes it. A new TagEditor reads the chip again after each
		// scan.
		Intent chip = Terminal.dataChip("0A1B2C3D");

		screen.newIntent(chip);
		assertEquals("Enterprise-Autorisierung hinzugefügt", ShadowToast.getTextOfLatestToast());
		assertTrue(new TagEditor(context, chip, true).isEnterpriseAuthorized());
		screen.newIntent(chip);
		assertEquals("Enterprise-Autorisierung entfernt", ShadowToast.getTextOfLatestToast());
		assertFalse(new TagEditor(context, chip, true).isEnterpriseAuthorized());
	}

	@Test
	public void withoutNetworkNoChipIsAssigned() {
		ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection, so the settings refuse before starting the
		// assignment screen.
		shadowOf(network).setActiveNetworkInfo(null);
		settings.findViewById(R.id.bChipZuweisung).performClick();

		Terminal.awaitAlert("Bitte zuerst Internetverbindung herstellen");
		// Nothing was started, so the assignment screen never opened.
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void savingWithoutAnEmployeeIsRefused() {
		ActivityController<ChipZuweisung> screen = chipZuweisung();
		screen.newIntent(Terminal.dataChip("0A1B2C3D"));
		Terminal.await(() -> screen.get().findViewById(R.id.llCZNeu).getVisibility() == View.VISIBLE);
		((EditText) screen.get().findViewById(R.id.etCZSuche)).setText("Niemand");
		screen.get().findViewById(R.id.bCZChipSpeichern).performClick();

		Terminal.awaitAlert("Bitte Mitarbeiter auswählen");
		// P-1003 starts without a chip and still has none after the refusal.
		assertNull(ausweisnummer("P-1003"));
	}

	@Test
	public void anAdminChipIsRefused() {
		ActivityController<ChipZuweisung> screen = chipZuweisung();
		screen.newIntent(Terminal.adminChip(context));

		Terminal.awaitAlert("Dieser Chip ist ihr Admin-Key. Sie können diesen nicht für die Zuweisung zu Mitarbeitern verwenden.");
		// After the refusal, the screen is back at its scan prompt.
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.rlCZScanPls).getVisibility());
	}

	/**
	 * Clicks the button and waits until the settings have started an activity. The assignment
	 * screen is then built from that very intent, so whatever it carries reaches the screen.
	 */
	private ActivityController<ChipZuweisung> chipZuweisung() {
		settings.findViewById(R.id.bChipZuweisung).performClick();
		Terminal.await(() -> shadowOf(settings).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ChipZuweisung.class, shadowOf(settings).getNextStartedActivity()).setup();
	}

	/**
	 * Reads the local chip number of one person; the assertion fails if that person has no row.
	 * The try block closes the cursor.
	 */
	private String ausweisnummer(String person) {
		try (Cursor c = SQLiteAdapterBase.getInstance(context).getReadableDatabase()
				.rawQuery("SELECT Ausweisnummer FROM ST_Personal WHERE Ident = ?", new String[] { person })) {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
	}

	/**
	 * Returns the server's Ausweisnummer for one person, or null once it is cleared. get() throws
	 * if the person has no row.
	 */
	private Object onServer(String person) {
		return server.rows("stammdaten/personal").stream().filter(row -> person.equals(row.get("Ident"))).findFirst().get().get("Ausweisnummer");
	}
}
