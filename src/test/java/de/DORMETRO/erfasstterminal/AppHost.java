package de.DORMETRO.erfasstterminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The host's part, and no more: starts the stub web service, builds the launcher activity,
 * starts the activity that the app asks for (FirstTimeSetup on a first start) and writes a
 * screenshot of the window in front to target/screen.png. Run it with the README's start command;
 * it is left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer().port(Integer.getInteger("port", StubServer.MAIN_PORT)).start();
		System.out.println("Web service: " + server.baseUrl());
		try {
			Activity front = Robolectric.buildActivity(MainActivity.class).setup().get();
			Intent next = shadowOf(front).getNextStartedActivity();
			if (next != null) {
				front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
			System.out.println("In front: " + front.getClass().getName());
			View root = front.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 800, 1280);
			Bitmap bitmap = Bitmap.createBitmap(800, 1280, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/screen.png");
		} finally {
			server.stop();
		}
	}
}
