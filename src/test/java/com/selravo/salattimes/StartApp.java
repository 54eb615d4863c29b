/*
 * Runs the app's start end to end against a stub of the geo services: Home is set up and made
 * visible, the run waits until the times appear, prints the city, date and each label with its
 * time, then draws the window into a bitmap saved as PNG.
 */
package com.selravo.salattimes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.stubs.GeoServicesStub;
import com.selravo.salattimes.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start example (mvn test -Dtest=StartApp): the app starts as on a device, Home shows the
 * times, they are printed and the window, on a common phone screen, is written to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	private static final int[] LABELS = { R.id.fajrLbl, R.id.sunriseLbl, R.id.dhuhrLbl, R.id.asrLbl, R.id.maghribLbl, R.id.ishaLbl };
	/**
	 * Kept in the same order as LABELS, so index i pairs each prayer's label with its time.
	 */
	private static final int[] TIMES = { R.id.fajr, R.id.sunrise, R.id.dhuhr, R.id.asr, R.id.maghrib, R.id.isha };

	@Test
	public void start() throws Exception {
		GeoServicesStub services = GeoServicesStub.start();
		// Done before anything starts, so the app talks to the stub from its first request.
		TestUtil.useServices(services);

		TestUtil.waitForLocations();
		// visible() attaches the window, so the decor view gets a size to draw at below.
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
		// The times are filled in after setup returns, so the run waits until the Fajr field has
		// text.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(home, R.id.fajr).length() > 0;
			}
		});

		System.out.println("City: " + text(home, R.id.city));
		System.out.println("Date: " + text(home, R.id.date));
		for (int i = 0; i < TIMES.length; i++) {
			System.out.println(text(home, LABELS[i]) + ": " + text(home, TIMES[i]));
		}

		View window = home.getWindow().getDecorView();
		// Sized from the decor view, which the qualifiers make a 360 by 640 dp screen.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory, normally the project root under Maven.
		FileOutputStream out = new FileOutputStream("target/home.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: target/home.png");
		services.stop();
	}

	private static String text(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}
}
