package com.evrivel.unreal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import app.startup.StartupMovie;

/**
 * The launcher: starts the startup movie and shows it while the game starts, then hands its
 * intent's extras and data on to GameActivity.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout splash = new FrameLayout(this);
		setContentView(splash);

		if (StartupMovie.start(this)) {
			View movie = StartupMovie.attachStandaloneMovie(this);
			if (movie != null) {
				splash.addView(movie, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
		}

		Intent game = new Intent(this, GameActivity.class);
		Intent launch = getIntent();
		if (launch.getExtras() != null) {
			game.putExtras(launch.getExtras());
		}
		game.setData(launch.getData());
		startActivity(game);
	}
}
