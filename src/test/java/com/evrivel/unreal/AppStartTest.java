/*
 * Robolectric tests of app start, in which the launcher SplashActivity passes its launch intent's
 * data and extras on to GameActivity and GameApplication's background flag follows the started
 * activities. The flag reads true before any activity runs, false while either activity is
 * started, and true again once both are stopped. A second test checks that LocalNotificationGetID
 * gives a different id on two calls in a row.
 */
package com.evrivel.unreal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void splashStartsTheGameWhichShowsItsScreenAndTheAppLeavesTheBackground() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
		assertTrue(GameApplication.isAppInBackground());

		// The deep link and the extra are set here so the forwarded intent can be checked for
		// both.
		Intent launch = new Intent(Intent.ACTION_MAIN).setData(Uri.parse("game://party/7")).putExtra("from", "push");
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
		assertFalse(GameApplication.isAppInBackground());

		Intent game = Shadows.shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("game://party/7", game.getDataString());
		assertEquals("push", game.getStringExtra("from"));

		ActivityController<GameActivity> gameActivity = Robolectric.buildActivity(GameActivity.class, game).setup();
		// Stopping the splash while GameActivity is still started must leave the app in the
		// foreground; only stopping the last started activity sets the flag back to true.
		splash.pause().stop();
		assertFalse(GameApplication.isAppInBackground());
		ViewGroup content = gameActivity.get().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof FrameLayout);
		gameActivity.pause().stop();
		assertTrue(GameApplication.isAppInBackground());
	}

	@Test
	public void localNotificationIdIsNewOnEachCall() {
		Context context = RuntimeEnvironment.getApplication();
		assertNotEquals(GameActivity.LocalNotificationGetID(context), GameActivity.LocalNotificationGetID(context));
	}
}
