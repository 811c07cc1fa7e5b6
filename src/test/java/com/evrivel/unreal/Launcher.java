package com.evrivel.unreal;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as the system would: the Application, the launcher
 * SplashActivity, the GameActivity that it starts, with the main looper run on. Prints what the
 * app logged. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Logger.setCallback((level, tag, message) -> System.out.println(level + tag + ": " + message));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("started " + splash.getClass().getSimpleName());
		Intent game = Shadows.shadowOf(splash).getNextStartedActivity();
		Robolectric.buildActivity(GameActivity.class, game).setup();
		System.out.println("started " + game.getComponent().getShortClassName());
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}
}
