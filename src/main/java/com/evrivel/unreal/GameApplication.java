package com.evrivel.unreal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.startup.ActivityTracker;

/**
 * The game's Application: registers the startup movie's ActivityTracker and counts started
 * Activities, so a push message can tell whether the game is in the background.
 */
public class GameApplication extends Application {

	private static int startedActivities = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		ActivityTracker.register(this);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity activity, Bundle bundle) {}
			@Override public void onActivityResumed(Activity activity) {}
			@Override public void onActivityPaused(Activity activity) {}
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
			@Override public void onActivityDestroyed(Activity activity) {}
			@Override public void onActivityStarted(Activity activity) {
				startedActivities++;
			}
			@Override public void onActivityStopped(Activity activity) {
				if (startedActivities > 0) startedActivities--;
			}
		});
	}

	/** True while no Activity is started, including before the first one starts. */
	public static boolean isAppInBackground() {
		return startedActivities == 0;
	}
}
