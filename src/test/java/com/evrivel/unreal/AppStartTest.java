package com.evrivel.unreal;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void splashStartsTheGameWithItsExtrasAndData() {
		Intent launch = new Intent(Intent.ACTION_MAIN).setData(Uri.parse("game://party/7")).putExtra("from", "push");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

		Intent game = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("game://party/7", game.getDataString());
		assertEquals("push", game.getStringExtra("from"));
	}
}
