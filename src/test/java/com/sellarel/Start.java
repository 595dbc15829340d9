/*
 * start() makes sure the local server is up, picks a graphics mode by CPU architecture and runs
 * one of two nested Robolectric classes through JUnitCore, rethrowing their failures as an
 * AssertionError. Both inherit show() from Screen, which builds the activity on a 360x640dp
 * configuration and prints its view tree. The subclasses differ only in graphics mode and in
 * whether png() asks for the image.
 */
package com.sellarel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the manifest's MAIN/LAUNCHER activity under Robolectric through the
 * launcher intent, prints the visible views and writes target/screen.png. Run by the README's
 * start command (mvn test -Dtest=Start), left out of the default test run.
 */
public class Start {

	@Test
	public void start() throws Exception {
		TestSupport.ensureServer();
		String arch = System.getProperty("os.arch");
		// Only amd64 and x86_64 get native graphics mode; elsewhere legacy mode runs, which prints
		// the views but writes no image.
		boolean x86 = "amd64".equals(arch) || "x86_64".equals(arch);
		if (!x86) {
			System.out.println("No native graphics library on " + arch + ": printing the views without a PNG.");
		}
		Result result = JUnitCore.runClasses(x86 ? NativeScreen.class : LegacyScreen.class);
		if (!result.wasSuccessful()) {
			throw new AssertionError(result.getFailures().toString());
		}
	}

	@Config(qualifiers = "w360dp-h640dp")
	public abstract static class Screen {
		abstract boolean png();

		@Test
		public void show() throws Exception {
			// The launch intent comes from the package manager, so the activity built is whichever
			// one the manifest marks as launcher; its component names the class to build.
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.sellarel.activity");
			Activity activity = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.setup().get();
			// A condition that is already true makes waitFor idle the main looper exactly once,
			// running work posted during setup before the views are read.
			TestSupport.waitFor(() -> true);
			View root = activity.getWindow().getDecorView();
			System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
			print(root, "  ");
			if (png()) {
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("Wrote target/screen.png");
			}
		}

		private static void print(View v, String indent) {
			// A hidden view is skipped along with all its children; each printed line shows the
			// id's entry name or "-", the class name, and a TextView's text in quotes.
			if (!v.isShown()) {
				return;
			}
			String id = "-";
			if (v.getId() != View.NO_ID) {
				id = v.getResources().getResourceEntryName(v.getId());
			}
			String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
			System.out.println(indent + id + " " + v.getClass().getSimpleName() + text);
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					print(g.getChildAt(i), indent + "  ");
				}
			}
		}
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class NativeScreen extends Screen {
		boolean png() {
			return true;
		}
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public static class LegacyScreen extends Screen {
		boolean png() {
			return false;
		}
	}
}
