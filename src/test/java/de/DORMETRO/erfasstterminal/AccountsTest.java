/*
 * Checks which time-account screen opens for employee P-1001 and what it shows. Each test starts a
 * StubServer with a given application version or with changed rights; account() then sets up the
 * terminal, scans P-1001's chip, taps the account button and checks the name header on the screen
 * of the expected class. total() reads one account's total from a V4 balance list. Every test must
 * assign server, because the @After method stops it.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** An employee's time account; the service's version and her rights choose the screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * The Robolectric application serves as context for Terminal.setUp.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private StubServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void fromVersion427TheNewAccountsRightShowsTheCurrentBalances() throws Exception {
		// With service version 4.27 the account button leads to CurrentAccountBalancesV4, which
		// shows vacation in days.
		server = new StubServer().applicationVersion("4.27.0.000001").start();

		Activity account = account(CurrentAccountBalancesV4.class);

		assertEquals("12.50 Stunden", total(account, "Überstunden"));
		assertEquals("23.00 Tage", total(account, "Resturlaub"));
	}

	@Test
	public void from424To427TheNewAccountsRightShowsTheWorkBalances() throws Exception {
		// With 4.24 the screen is WorkAccountBalancesV4, which shows vacation in hours.
		server = new StubServer().applicationVersion("4.24.0.000001").start();

		Activity account = account(WorkAccountBalancesV4.class);

		assertEquals("12.50 Stunden", total(account, "Überstunden"));
		assertEquals("23.00 Stunden", total(account, "Resturlaub"));
	}

	@Test
	public void withTheAccountsRightAloneTheAccountIsTheWorkTimeAccount() throws Exception {
		server = new StubServer().start();
		// Removes the NewAccounts right from P-1001's terminal rights in the stub's configuration
		// before account() calls Terminal.setUp, so the terminal only ever receives the reduced
		// list.
		List<Map<String, Object>> rights = (List<Map<String, Object>>) ((Map<String, Object>)
				((Map<String, Object>) server.config("rechte")).get("P-1001")).get("ListeTerminal");
		rights.removeIf(right -> "Terminal.Accounts.NewAccounts".equals(right.get("Name")));

		Activity account = account(Arbeitszeitkonto.class);

		assertEquals("23.00 Stunden", ((TextView) account.findViewById(R.id.tvUrlaubRest)).getText().toString());
		assertEquals("12.50 Stunden", ((TextView) account.findViewById(R.id.tvUeberstundenGesamt)).getText().toString());
	}

	/** Anna (P-1001) scans in and taps the account button. */
	private <T extends Activity> T account(Class<T> screen) {
		// The terminal must be set up before MainActivity is built.
		Terminal.setUp(context, server);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Terminal.scanIn(main, "04A1B2C3");
		main.get().findViewById(R.id.bAZKonto).performClick();
		// Builds the screen that MainActivity started after the tap, as an instance of the given
		// class.
		T account = Terminal.buildStarted(main.get(), screen);
		assertEquals("Anna Vorarbeiterin", ((TextView) account.findViewById(
				screen == Arbeitszeitkonto.class ? R.id.tvAZKStatusName : R.id.tvAZKv4StatusName)).getText().toString());
		return account;
	}

	/** The total of the named account in a V4 balance list. */
	private static String total(Activity account, String name) {
		ViewGroup list = account.findViewById(R.id.lvTimeAccountList);
		// Searches only the rows the list has created as child views; returns null when no row has
		// the name, which then fails the caller's assertEquals.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvAccountName)).getText().toString()))
				return ((TextView) list.getChildAt(i).findViewById(R.id.tvTotal)).getText().toString();
		}
		return null;
	}
}
