/*
 * Covers the ways into the settings and what each settings control stores in CustomSettings, on a
 * main screen built after Terminal.reset and setUp. The ways in are the admin chip, the admin
 * password prompt and a tap pattern. Login data, the admin email, thresholds, timeouts and
 * checkboxes are changed on the screen and read back. Helpers type into fields and click save
 * buttons, and saved checks that each action ends with the success toast. Refused input is checked
 * through alert texts and unchanged stored values.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.DORMETRO.erfasstterminal.data.BaustellenErfassung;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** Into the settings and what they store. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private StubServer server;
	private Context context;
	private ActivityController<MainActivity> main;

	@Before
	public void startTerminal() throws Exception {
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
		Terminal.reset();
		Terminal.setUp(context, server);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void anAdminChipOpensTheSettingsWhichCloseAfter30sIdle() {
		main.newIntent(Terminal.adminChip(context));
		Terminal.await(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
		// The settings start for a result with request code 7. After being left idle they finish
		// with RESULT_OK.
		assertEquals(7, next.requestCode);
		Einstellungen settings = Robolectric.buildActivity(Einstellungen.class, next.intent).setup().get();

		long opened = System.nanoTime();
		Terminal.await(settings::isFinishing, 40);
		// 29_000_000_000 ns is 29 s, a second of slack below the 30 s idle time.
		assertTrue(System.nanoTime() - opened >= 29_000_000_000L);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void theAdminPasswordFromTheServerOpensTheSettings() {
		// The expected password is already stored after Terminal.setUp.
		assertEquals("1234", CustomSettings.getAdminPassword(context));
		AlertDialog prompt = adminPrompt("1234");

		assertEquals(Einstellungen.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		// A correct password closes the prompt and starts the settings.
		assertFalse(prompt.isShowing());
	}

	@Test
	public void aWrongAdminPasswordIsRefused() {
		AlertDialog prompt = adminPrompt("4321");

		Terminal.await(() -> "Falsches Passwort".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password keeps the prompt open and starts nothing.
		assertTrue(prompt.isShowing());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void theTapPatternOpensTheSettings() {
		Einstellungen settings = Terminal.tapPattern(main.get());

		assertFalse(settings.isFinishing());
	}

	@Test
	public void loginUrlAndAdminEmailAreChanged() throws Exception {
		// A second server with its own user and password shows that the login switches servers. It
		// is stopped in the finally block.
		StubServer other = new StubServer().user("terminal2").password("neu").start();
		try {
			Einstellungen settings = Terminal.openSettings(main.get());
			login(settings, "terminal2", "neu", other.baseUrl() + " "); // typed with a blank after the slash
			// The stored URL equals baseUrl without the trailing blank, so the input is trimmed.
			// The test waits because the URL is not stored at once.
			Terminal.await(() -> other.baseUrl().equals(CustomSettings.getServiceURL(context)));
			assertEquals("terminal2", CustomSettings.getUsername(context));
			assertEquals("neu", CustomSettings.getPassword(context));
			assertEquals("Erfolgreich gespeichert", ShadowToast.getTextOfLatestToast());

			((EditText) settings.findViewById(R.id.etEinstellungenEmail)).setText(" chef@example.de ");
			settings.findViewById(R.id.bEinstellungenEmail).performClick();
			assertEquals("chef@example.de", CustomSettings.getAdminEmail(context));
		} finally {
			other.stop();
		}
	}

	@Test
	public void anEmptyUserOrPasswordIsRefused() {
		login(Terminal.openSettings(main.get()), "terminal", "", server.baseUrl());

		Terminal.awaitAlert("Benutzername und Passwort angeben.");
	}

	@Test
	public void aFailedConnectionStoresNothing() {
		login(Terminal.openSettings(main.get()), "terminal", "falsch", server.baseUrl());

		Terminal.awaitAlert("Verbindung zum Webservice konnte nicht hergestellt werden, trotzdem fortfahren");
		// After a failed login the stored password is still the stub server's own.
		assertEquals(server.password(), CustomSettings.getPassword(context));
	}

	@Test
	public void anInvalidEmailIsRefused() {
		Einstellungen settings = Terminal.openSettings(main.get());
		((EditText) settings.findViewById(R.id.etEinstellungenEmail)).setText("chef@");
		settings.findViewById(R.id.bEinstellungenEmail).performClick();

		Terminal.awaitAlert("Bitte gültige Email-Adresse angeben.");
		// An address with nothing after the @ is refused, and no email is stored.
		assertNull(CustomSettings.getAdminEmail(context));
	}

	@Test
	public void behaviourSettingsAreEachStored() {
		Einstellungen settings = Terminal.openSettings(main.get());
		saved(() -> enter(settings, R.id.etSchwellwert, "6.5", R.id.bSchwellwert));
		assertEquals(6.5f, CustomSettings.getSchwellwert(context), 0f);
		saved(() -> settings.findViewById(R.id.rbEinstellungenBaustellenKeine).performClick());
		assertEquals(BaustellenErfassung.Keine, CustomSettings.getMitarbeiterOhneBaustelle(context));
		saved(() -> enter(settings, R.id.etDefaultTimeout, "2.5", R.id.bDefaultTimeout));
		// The timeout is entered in seconds and stored in milliseconds, so 2.5 becomes 2500.
		assertEquals(2500, (int) CustomSettings.getDefaultTimeout(context));
		saved(() -> enter(settings, R.id.etSleepTimer, "5", R.id.bSleepTimer));
		assertEquals(5, (int) CustomSettings.getTimeToSleepMode(context));

		// The LinkedHashMap keeps click order. This matters because the employee-list box, clicked
		// after the sync-state box, switches sync-state off again.
		Map<Integer, BooleanSupplier> boxes = new LinkedHashMap<>();
		boxes.put(R.id.cbEinstellungenBaubereiche, () -> CustomSettings.getShowBaubereiche(context));
		boxes.put(R.id.cbEinstellungenBauteile, () -> CustomSettings.getShowBauteile(context));
		boxes.put(R.id.cbAlwaysShowLastProject, () -> CustomSettings.getAlwaysShowLastProject(context));
		boxes.put(R.id.cbEinstellungenSortByDistance, () -> CustomSettings.getProjectSortByDistance(context));
		boxes.put(R.id.cbSyncState, () -> CustomSettings.getShowNoSyncedData(context));
		boxes.put(R.id.cbWarnungBaustelleBeginn, () -> CustomSettings.getWarnDistanceBeginn(context));
		boxes.put(R.id.cbWarnungBaustelleEnde, () -> CustomSettings.getWarnDistanceEnde(context));
		boxes.put(R.id.cbTextEingabe, () -> CustomSettings.getShowTextEingabe(context));
		boxes.put(R.id.cbSyncScan, () -> CustomSettings.getSyncWhenChipIsScanned(context));
		boxes.put(R.id.cbShowNfcSettings, () -> CustomSettings.getShowNfcSettings(context));
		boxes.put(R.id.cbSmallSync, () -> CustomSettings.getSmallSync(context));
		boxes.put(R.id.cbMitarbeiterListe, () -> CustomSettings.getShowMitarbeiterList(context));
		boxes.forEach((box, setting) -> {
			// Each box is compared with its own value just before its click, so a flip caused by
			// an earlier box does not break the check.
			boolean before = setting.getAsBoolean();
			saved(() -> settings.findViewById(box).performClick());
			assertEquals(!before, setting.getAsBoolean());
		});
		// the employee list replaces the sync info
		assertFalse(CustomSettings.getShowNoSyncedData(context));
	}

	@Test
	public void anEmptyValueIsRefused() {
		// Boxed Float and Integer are read so that assertEquals compares the stored objects,
		// including null.
		Float before = CustomSettings.getSchwellwert(context);
		Integer timeout = CustomSettings.getDefaultTimeout(context);
		Einstellungen settings = Terminal.openSettings(main.get());
		enter(settings, R.id.etSchwellwert, "", R.id.bSchwellwert);

		Terminal.awaitAlert("Bitte Wert angeben");
		assertEquals(before, CustomSettings.getSchwellwert(context));
		// a lone decimal point is no value either
		enter(settings, R.id.etDefaultTimeout, ".", R.id.bDefaultTimeout);
		// The timeout field's alert says eingeben, while the threshold's says angeben.
		Terminal.awaitAlert("Bitte Wert eingeben");
		enter(settings, R.id.etSchwellwert, ".", R.id.bSchwellwert);
		Terminal.awaitAlert("Bitte Wert angeben");
		assertEquals(before, CustomSettings.getSchwellwert(context));
		assertEquals(timeout, CustomSettings.getDefaultTimeout(context));
	}

	private static void enter(Activity screen, int field, String value, int button) {
		((EditText) screen.findViewById(field)).setText(value);
		screen.findViewById(button).performClick();
	}

	private static void saved(Runnable action) {
		// Toasts are reset first, so a success toast from an earlier action cannot pass the check.
		ShadowToast.reset();
		action.run();
		assertEquals("Erfolgreich gespeichert", ShadowToast.getTextOfLatestToast());
	}

	private void login(Einstellungen settings, String user, String password, String url) {
		((EditText) settings.findViewById(R.id.etEinstellungenUsername)).setText(user);
		((EditText) settings.findViewById(R.id.etEinstellungenPassword)).setText(password);
		((EditText) settings.findViewById(R.id.etEinstellungenServiceurl)).setText(url);
		settings.findViewById(R.id.bEinstellungenLoginSave).performClick();
	}

	private AlertDialog adminPrompt(String password) {
		main.get().findViewById(R.id.bAdminMenu).performClick();
		// Idling the main looper lets the prompt dialog be shown before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.etAdminPrompt)).setText(password);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return prompt;
	}
}
