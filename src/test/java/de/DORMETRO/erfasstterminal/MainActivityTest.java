/*
 * Checks how the main screen starts in two states. With fresh settings it launches first-time
 * setup for a result. After Terminal.setUp against a stub server it shows the idle clock and the
 * welcome text. Each test starts its own server and stops it afterwards.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private StubServer server;
	private Context context;

	@Before
	public void startServer() throws Exception {
		// A new stub server for each test means rows changed by one test are not seen by the next
		// one.
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void firstStartAsksForTheFirstTimeSetup() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Without Terminal.setUp, MainActivity starts FirstTimeSetup for a result instead of
		// showing its idle screen, and the test pins that request code to 3.
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FirstTimeSetup.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(3, next.requestCode);
	}

	@Test
	public void withTheSetupDoneTheIdleScreenShowsClockAndWelcome() {
		Terminal.setUp(context, server);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The clock text appears only after the activity is set up, so the test waits until it is
		// non-empty before reading the other views.
		Terminal.await(() -> ((TextView) main.findViewById(R.id.tvClock)).length() > 0);

		assertEquals("Willkommen", ((TextView) main.findViewById(R.id.tvNFCInfo)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvClock).getVisibility());
		// A finished setup leaves the first-time flag in CustomSettings false.
		assertFalse(CustomSettings.getFirstTime(context));
	}
}
