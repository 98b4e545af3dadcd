/*
 * Checks the enterprise button that shows on the main screen after a chip scan. When Robolectric's
 * package manager holds a launcher activity for the target package, a click starts that component;
 * when it does not, a toast reports the app missing. Each test starts a new StubServer and stops
 * it afterwards, and enterpriseScan sets the terminal up against that server before it builds
 * MainActivity.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** A chip with the enterprise authorization opens the company's other app. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseAppTest {

	private StubServer server;
	private Context context;

	@Before
	public void startServer() throws Exception {
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theEnterpriseButtonStartsTheInstalledApp() {
		// The assertion compares the whole ComponentName, so both package and class here must
		// match what the click starts.
		ComponentName app = new ComponentName("de.erfasst.v3", "de.erfasst.v3.Start");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The activity is registered with a MAIN/LAUNCHER filter; the second test registers
		// neither and expects the not-installed toast instead.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, launcher);
		MainActivity main = enterpriseScan();

		main.findViewById(R.id.bEnterprise).performClick();

		assertEquals(app, shadowOf(main).getNextStartedActivity().getComponent());
	}

	@Test
	public void withoutTheAppItSaysSo() {
		MainActivity main = enterpriseScan();

		main.findViewById(R.id.bEnterprise).performClick();

		assertEquals("Musterfirma-App nicht installiert", ShadowToast.getTextOfLatestToast());
	}

	/** Anna scans in with a chip whose data block carries the enterprise flag (TagEditor: byte 32, bit 1). */
	private MainActivity enterpriseScan() {
		Terminal.setUp(context, server);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Forty-eight zero bytes with index 32 set to 1. The visibility check below makes setup
		// fail early if the button does not appear for this block.
		byte[] block = new byte[48];
		block[32] = 1;
		Terminal.scanIn(main, Terminal.chip("04A1B2C3", block));
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.bEnterprise).getVisibility());
		return main.get();
	}
}
