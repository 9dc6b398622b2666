/*
 * Robolectric test of the launch path. SplashActivity must finish after starting SchemaService and
 * HomeActivity. HomeActivity, opened with that same intent, must show the greeting built from the
 * saved user_name, a zero-day count, and a picture wall of two children whose first slot shows
 * image_new.
 */
package com.mm999.meiriyifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm999.meiriyifa.frame.RI;
import com.mm999.meiriyifa.service.SchemaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherStartOpensHomeWithGreetingAndWall() {
		// Saved before launch so HomeActivity has a name to greet with.
		RI.savePrefs(RuntimeEnvironment.getApplication(), "user_name", "小美");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.isFinishing());
		assertEquals(SchemaService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

		// Reusing the captured intent builds the home screen just as the splash asked for it.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		Settle.settle();
		assertEquals("亲爱的: 小美", ((TextView) home.findViewById(R.id.main_nameTV)).getText().toString());
		assertEquals("学习美发: 0 天", ((TextView) home.findViewById(R.id.main_durationTV)).getText().toString());
		ViewGroup wall = (ViewGroup) home.findViewById(R.id.main_pictures_flowview);
		assertEquals(2, wall.getChildCount());
		ImageView firstSlot = (ImageView) ((ViewGroup) wall.getChildAt(0)).getChildAt(0).findViewById(R.id.home_grid_image);
		// getCreatedFromResId tells which drawable resource the slot's image came from.
		assertEquals(R.drawable.image_new, shadowOf(firstSlot.getDrawable()).getCreatedFromResId());
	}
}
