/*
 * Drives FirstTimeSetup through its steps against a StubServer: login, admin key, threshold, site
 * mode, default site and admin e-mail. It then checks what CustomSettings and the SQLite master
 * tables hold, and which alert each step shows for bad input. Before each test the Terminal helper
 * is reset, a server is started and the activity is built. After each test background work is
 * awaited before the server stops. The helpers build on each other: login leaves the first screen
 * and submits the service form, and toThreshold also registers a key from a chip and presses
 * Weiter once more.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.DatabaseUtils;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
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

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import de.DORMETRO.erfasstterminal.data.BaustellenErfassung;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** The first-time setup, step by step, against the stub service. */
@RunWith(RobolectricTestRunner.class)
public class FirstTimeSetupTest {

	/**
	 * MIME type of the NDEF record on the chips; chipWithKey puts the key in as the payload.
	 */
	private static final String MIME = "application/vnd.de.eins.zwei.drei.erfasst.terminal";
	/**
	 * A 32-character key; after registering it from a chip, CustomSettings must hold exactly this
	 * string.
	 */
	private static final String KEY = "0123456789abcdef0123456789abcdef";

	private StubServer server;
	private Context context;
	private ActivityController<FirstTimeSetup> controller;
	private FirstTimeSetup setup;

	@Before
	public void start() throws Exception {
		Terminal.reset();
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(FirstTimeSetup.class).setup();
		setup = controller.get();
	}

	@After
	public void stopServer() {
		// Work that the test started in the background finishes before its server goes away.
		Terminal.awaitBackground(context);
		server.stop();
	}

	private void type(int id, String text) {
		((EditText) setup.findViewById(id)).setText(text);
	}

	private void next() {
		setup.findViewById(R.id.bSetupVor).performClick();
	}

	private boolean shown(int id) {
		return setup.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The message of the alert the step shows, once it is up. */
	private String alert() {
		// A step may show its alert only after background work, such as the login request, so this
		// polls before it reads the message.
		Terminal.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void login(String password) {
		next();
		setup.findViewById(R.id.ibSetupServiceUrl).performClick();
		type(R.id.etSetupServiceurl, server.baseUrl());
		type(R.id.etSetupUsername, server.user());
		type(R.id.etSetupPassword, password);
		next();
	}

	private NdefMessage[] chipWithKey(String key) {
		// One message holding one MIME record whose payload is the key's UTF-8 bytes.
		return new NdefMessage[] { new NdefMessage(NdefRecord.createMime(MIME, key.getBytes(StandardCharsets.UTF_8))) };
	}

	/** Login, admin key registered from a chip, then "Weiter": the threshold step is open. */
	private void toThreshold() {
		login(server.password());
		Terminal.await(() -> shown(R.id.llSetupAdminKey));
		setup.findViewById(R.id.bSetupKeyRegister).performClick();
		// newIntent hands the chip to the running activity as a scan; the register button pressed
		// just before decides what the scan does.
		controller.newIntent(Terminal.chip("04AABBCC", chipWithKey(KEY)));
		next();
	}

	private long rows(String table) {
		// Counts rows through the same SQLiteAdapterBase instance the app uses, so the count sees
		// what the sync wrote.
		return DatabaseUtils.queryNumEntries(SQLiteAdapterBase.getInstance(context).getReadableDatabase(), table);
	}

	@Test
	public void readerChoiceIsStored() {
		// Bluetooth is on with exactly one bonded device, so the reader list has one entry, at
		// index 0, which is clicked below.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));

		setup.findViewById(R.id.bRegisterExternalReader).performClick();
		android.app.AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// Turned while the list is open: the new screen's button opens the list again.
		setup = controller.recreate().get();
		setup.findViewById(R.id.bRegisterExternalReader).performClick();
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("00:11:22:33:44:55", CustomSettings.getBluetoothReaderAddress(context));
		// Choosing a classic reader leaves experimental BLE off, and switching BLE on then clears
		// the stored address, so only one of the two is set at a time.
		assertFalse(CustomSettings.getUseExperimentalBle(context));

		setup.findViewById(R.id.bExperimentalBLE).performClick();
		assertTrue(CustomSettings.getUseExperimentalBle(context));
		assertNull(CustomSettings.getBluetoothReaderAddress(context));
	}

	@Test
	public void loginStoresTheAccountAndTheFirstSyncFillsTheMasterTables() {
		// A role with an empty rights map; the ST_Rollen count below expects the sync to leave it
		// out.
		Map<String, Object> role = new HashMap<>();
		role.put("Ident", "R-OHNE-MOBIL");
		role.put("Rechte", new HashMap<String, Object>());
		server.put("rollen", role);
		// The first device row is changed and put back, so the row count stays the same while one
		// field differs.
		Map<String, Object> device = server.rows("stammdaten/geraete").get(0);
		device.put("Herstellername", "Kubota");
		server.put("stammdaten/geraete", device);
		login(server.password());

		Terminal.await(() -> shown(R.id.llSetupAdminKey));
		assertEquals(server.baseUrl(), CustomSettings.getServiceURL(context));
		assertEquals(server.user(), CustomSettings.getUsername(context));
		// The account is checked as soon as the admin-key step shows, but the tables only after
		// background work ends, since the sync fills them afterwards.
		Terminal.awaitBackground(context);
		assertEquals(server.rows("stammdaten/baustellen").size(), rows("ST_Baustellen"));
		assertEquals(server.rows("stammdaten/personal").size(), rows("ST_Personal"));
		assertEquals(server.rows("stammdaten/taetigkeiten").size(), rows("ST_Taetigkeiten"));
		assertEquals(server.rows("rollen").size() - 1, rows("ST_Rollen")); // all but the role without mobile rights
		assertEquals(server.rows("stammdaten/geraete").size(), rows("ST_Geraete"));
	}

	@Test
	public void loginWithAnEmptyFieldIsRefused() {
		// Only the username is typed; URL and password stay empty, which is enough for the
		// refusal.
		next();
		type(R.id.etSetupUsername, server.user());
		next();

		assertEquals("WebService-URL, Benutzername und Passwort angeben.", alert());
		assertTrue(shown(R.id.llSetupLogin));
	}

	@Test
	public void loginWithAWrongPasswordIsRefused() {
		login("falsch");

		assertTrue(alert().startsWith("Verbindung zum Webservice konnte nicht hergestellt werden."));
		assertTrue(shown(R.id.llSetupLogin));
		// A refused login stores no username.
		assertNull(CustomSettings.getUsername(context));
	}

	@Test
	public void adminKeyIsWrittenToAChipOrRegisteredFromOne() {
		login(server.password());
		Terminal.await(() -> shown(R.id.llSetupAdminKey));
		TextView info = setup.findViewById(R.id.tvSetupInfoMasterKey);

		// A single null slot; the test reads the written message back from slot 0 afterwards.
		NdefMessage[] blank = { null };
		setup.findViewById(R.id.bSetupKeyCreate).performClick();
		controller.newIntent(Terminal.chip("04AABBCC", blank));
		assertTrue(info.getText().toString().startsWith("Admin-Key erfolgreich erstellt"));
		String created = CustomSettings.getAdminKey(context);
		// The first 32 payload bytes must equal the key stored in the settings, so chip and
		// terminal hold the same key.
		assertEquals(created, new String(blank[0].getRecords()[0].getPayload(), 0, 32, StandardCharsets.UTF_8));
		assertEquals("04AABBCC", CustomSettings.getAdminKeyID(context));

		setup.findViewById(R.id.bSetupKeyRegister).performClick();
		// Registering from a second chip replaces both the key and the chip ID from the first
		// step.
		controller.newIntent(Terminal.chip("04DDEEFF", chipWithKey(KEY)));
		assertTrue(info.getText().toString().startsWith("Admin-Key erfolgreich registriert"));
		assertEquals(KEY, CustomSettings.getAdminKey(context));
		assertEquals("04DDEEFF", CustomSettings.getAdminKeyID(context));

		next();
		assertTrue(shown(R.id.llSetupSchwellwertFrame));
	}

	@Test
	public void withoutAnAdminKeyWeiterIsRefused() {
		login(server.password());
		Terminal.await(() -> shown(R.id.llSetupAdminKey));

		next();

		assertEquals("Erstellen oder registrieren Sie bitte einen Admin-Key", alert());
		assertTrue(shown(R.id.llSetupAdminKey));
	}

	@Test
	public void lastStepsStoreTheSettingsAndFertigTurnsKioskOn() {
		toThreshold();
		type(R.id.etSetupSchwellwertInterval, "10");
		next();
		RadioGroup mode = setup.findViewById(R.id.rbSetupBaustellen);
		// The second radio button; the assertions further down expect it to store
		// BaustellenErfassung.Standard.
		mode.check(mode.getChildAt(1).getId());
		next();
		Spinner sites = setup.findViewById(R.id.sSetupDefaultBaustelle);
		// The site list fills asynchronously. The wait is for both entries, and index 1 is the one
		// later expected as "B-2".
		Terminal.await(() -> sites.getAdapter() != null && sites.getAdapter().getCount() == 2);
		sites.setSelection(1);
		next();
		// The spaces around the address must be trimmed, as the stored value below shows.
		type(R.id.etSetupAdminEmail, " admin@musterbau.de ");
		next();
		// On the last step the forward button reads Fertig, and the next click finishes the
		// activity with RESULT_OK.
		assertEquals("Fertig", ((TextView) setup.findViewById(R.id.bSetupVor)).getText().toString());
		next();

		assertEquals(10f, CustomSettings.getSchwellwert(context), 0f);
		assertEquals(BaustellenErfassung.Standard, CustomSettings.getMitarbeiterOhneBaustelle(context));
		assertEquals("B-2", CustomSettings.getDefaultBaustelle(context));
		assertEquals("admin@musterbau.de", CustomSettings.getAdminEmail(context));
		assertFalse(CustomSettings.getFirstTime(context));
		assertTrue(CustomSettings.getKioskModusEnabled(context));
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		assertTrue(setup.isFinishing());
	}

	@Test
	public void thresholdMustBeGivenAndAtMost24Hours() {
		toThreshold();

		// Three refusals in a row: an empty field, 24.5 (above 24), and "." (no digits), which
		// gets the same answer as empty. The step stays open after each one.
		next();
		assertEquals("Bitte geben Sie eine Zeit an.", alert());
		type(R.id.etSetupSchwellwertInterval, "24.5");
		next();
		assertEquals("Bitte geben Sie keinen Wert höher als 24 an.", alert());
		type(R.id.etSetupSchwellwertInterval, ".");
		next();
		assertEquals("Bitte geben Sie eine Zeit an.", alert());
		assertTrue(shown(R.id.llSetupSchwellwertFrame));
	}

	@Test
	public void withoutASiteWeiterIsRefused() {
		toThreshold();
		type(R.id.etSetupSchwellwertInterval, "10");
		next();
		next();
		Spinner sites = setup.findViewById(R.id.sSetupDefaultBaustelle);
		Terminal.await(() -> sites.getAdapter() != null && sites.getAdapter().getCount() == 2);
		// back and forth, then a search that is cleared again shows the whole list
		setup.findViewById(R.id.bSetupZurueck).performClick();
		next();
		Terminal.await(() -> sites.getAdapter().getCount() == 2);
		type(R.id.etSetupBaustelleSearch, "Schule");
		assertEquals(1, sites.getAdapter().getCount());
		type(R.id.etSetupBaustelleSearch, "");
		assertEquals(2, sites.getAdapter().getCount());

		// With this search no site ends up chosen, so Weiter is refused and no default site is
		// stored.
		type(R.id.etSetupBaustelleSearch, "Flughafen");
		next();

		assertEquals("Wählen Sie bitte eine Baustelle aus.", alert());
		assertNull(CustomSettings.getDefaultBaustelle(context));
	}

	@Test
	public void anInvalidEmailIsRefused() {
		toThreshold();
		type(R.id.etSetupSchwellwertInterval, "10");
		next();
		next();
		Spinner sites = setup.findViewById(R.id.sSetupDefaultBaustelle);
		Terminal.await(() -> sites.getAdapter() != null && sites.getAdapter().getCount() == 2);
		// The default selection is kept; this click only moves on to the e-mail step.
		next();

		// An address with no domain after the @ is refused, and the e-mail step stays shown.
		type(R.id.etSetupAdminEmail, "admin@");
		next();

		assertEquals("Bitte gültige Email-Adresse angeben.", alert());
		assertTrue(shown(R.id.llSetupAdminEmail));
	}
}
