package com.evrivel.unreal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;

import app.startup.StartupMovie;

/** The game screen: a full-screen container that the startup movie goes over while it runs. */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		setContentView(container);
		StartupMovie.attachMovieToGame(this, container);
	}

	/** A new local notification id on each call, kept across runs. */
	public static synchronized int LocalNotificationGetID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("LocalNotificationPreferences", Context.MODE_PRIVATE);
		int id = prefs.getInt("notificationID", 0) + 1;
		prefs.edit().putInt("notificationID", id).apply();
		return id;
	}
}
