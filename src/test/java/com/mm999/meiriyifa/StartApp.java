/*
 * Follows the chain of started intents. Each activity is built and set up, every service it
 * started is created and sent one start command, and the next activity it started becomes the next
 * step. This stops when an activity starts no other. The last activity is left to run before its
 * decor view is drawn into an ARGB bitmap.
 */
package com.mm999.meiriyifa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric, as a launcher starts it: the package manager's MAIN/LAUNCHER
 * activity that bears the app's name, then each screen and service it opens, up to the home screen, saved to
 * target/home-screen.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Of the launcher's entries, the app's own is the one that bears the app's name.
		PackageManager pm = app.getPackageManager();
		Intent intent = null;
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : pm.queryIntentActivities(main, 0)) {
			// If several entries match the label, the last one wins. If none matches, intent and
			// activity stay null and the run fails at getWindow.
			if (entry.loadLabel(pm).equals(app.getApplicationInfo().loadLabel(pm))) {
				intent = new Intent(main).setClassName(app, entry.activityInfo.name);
			}
		}
		Activity activity = null;
		while (intent != null) {
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			for (Intent s; (s = shadowOf(activity).getNextStartedService()) != null;) {
				// startCommand(0, 1) passes no flags and start id 1.
				Robolectric.buildService(Class.forName(s.getComponent().getClassName())
						.asSubclass(Service.class), s).create().startCommand(0, 1);
			}
			intent = shadowOf(activity).getNextStartedActivity();
		}
		// Fifty rounds of a 100 ms real sleep plus 100 ms of looper time, about five seconds, so
		// loading threads and the screen updates they post are done before the picture is taken.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View screen = activity.getWindow().getDecorView();
		// The decor view must have been laid out by now, because a width or height of 0 makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		// The path is relative, so it resolves against the working directory, and the target
		// folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + activity.getClass().getSimpleName() + ", screen saved to target/home-screen.png");
	}
}
