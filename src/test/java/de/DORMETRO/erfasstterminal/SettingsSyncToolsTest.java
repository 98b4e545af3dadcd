/*
 * Tests the sync tools of the settings screen, reached by passing the admin chip to a main screen.
 * A full sync downloads a new site and uploads a local booking. A sync reset reloads the master
 * data. A database upload sends the SQLite file, or is refused when there is no network. Teardown
 * waits for background work before stopping the server.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** The sync tools of the settings, opened with the admin chip from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSyncToolsTest {

	private StubServer server;
	private Context context;
	private Einstellungen settings;

	@Before
	public void openSettings() throws Exception {
		Terminal.reset();
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
		Terminal.setUp(context, server);
		// The stored admin key matches the chip given to main as a new intent, which makes main
		// start the settings for a result.
		CustomSettings.setAdminKeyID(context, "04AABBCC");
		ActivityController<MainActivity> main = Terminal.main(new Terminal.Schedule());
		main.newIntent(Terminal.chip("04AABBCC"));
		// The test waits for the start request to appear before taking its intent.
		Terminal.await(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
		settings = Robolectric.buildActivity(Einstellungen.class, shadowOf(main.get()).getNextStartedActivityForResult().intent).setup().get();
	}

	@After
	public void stopServer() {
		// Background work is awaited first, so no sync is still running when the server stops.
		Terminal.awaitBackground(context);
		server.stop();
	}

	/**
	 * Counts local rows in a table that match the where clause. A null where counts every row.
	 */
	private long rows(String table, String where) {
		return DatabaseUtils.queryNumEntries(SQLiteAdapterBase.getInstance(context).getReadableDatabase(), table, where);
	}

	@Test
	public void synchronisierenDownloadsAndUploads() {
		Map<String, Object> site = server.rows("stammdaten/baustellen").get(0);
		site.put("Ident", "B-3");
		site.put("Name", "Halle Ost");
		server.put("stammdaten/baustellen", site);
		// The returned booking id is matched against ClientID in the server's rows.
		String booking = Terminal.booking(context, "P-1001", "B-1", new Date(), false);

		settings.findViewById(R.id.bSynchronisieren).performClick();
		// The sync button is enabled again once the sync has ended.
		Terminal.await(() -> settings.findViewById(R.id.bSynchronisieren).isEnabled());

		assertEquals(1, rows("ST_Baustellen", "Ident = 'B-3'"));
		assertTrue(server.rows("erfassungsdaten/personalzeiten").stream().anyMatch(r -> booking.equals(r.get("ClientID"))));
		// No local booking is left unsynced after the upload.
		assertEquals(0, rows("EZ_Personalzeiten", "Synced = 0"));
	}

	@Test
	public void syncZuruecksetzenLoadsEverythingAgain() {
		// Emptying the local sites first shows that the reset reloads them from the server.
		SQLiteAdapterBase.getInstance(context).getWritableDatabase().delete("ST_Baustellen", null, null);

		settings.findViewById(R.id.bSyncReset).performClick();
		Terminal.await(() -> "Synchronisation zurückgesetzt".equals(ShadowToast.getTextOfLatestToast()));
		// Background work is awaited as well before the rows are counted.
		Terminal.awaitBackground(context);

		assertEquals(server.rows("stammdaten/baustellen").size(), rows("ST_Baustellen", null));
	}

	@Test
	public void dbUploadSendsTheDatabaseFile() {
		settings.findViewById(R.id.bDbUpload).performClick();
		Terminal.await(() -> "Upload abgeschlossen".equals(ShadowToast.getTextOfLatestToast()));

		byte[] upload = server.lastDbUpload();
		// An SQLite file begins with a header string, and its first 15 bytes are read as ASCII.
		assertEquals("SQLite format 3", new String(upload, 0, 15, StandardCharsets.US_ASCII));
		assertTrue(settings.findViewById(R.id.bDbUpload).isEnabled());
	}

	@Test
	public void dbUploadWithoutNetworkIsRefused() {
		// With a null active network, the terminal sees no connection.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		settings.findViewById(R.id.bDbUpload).performClick();

		assertEquals("Keine Internetverbindung - Upload nicht möglich", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastDbUpload());
	}
}
