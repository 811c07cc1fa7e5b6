package com.evrivel.unreal;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.evrivel.unreal.notifications.FortFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import app.startup.StartupMovie;

/**
 * Starts the app in its host, Robolectric, as the system would: the Application, the launcher
 * SplashActivity, the GameActivity that it starts, with the main looper run on. Then the app goes
 * to the background and two push messages arrive as the push service would deliver them. Prints
 * what the app logged and the notifications that it posted. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws IOException {
		Logger.setCallback((level, tag, message) -> System.out.println(level + tag + ": " + message));
		feedClipToMediaPlayer();

		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		System.out.println("started SplashActivity");
		Intent game = Shadows.shadowOf(splash.get()).getNextStartedActivity();
		ActivityController<GameActivity> gameActivity = Robolectric.buildActivity(GameActivity.class, game).setup();
		System.out.println("started GameActivity");
		// The startup movie plays over the game until it ends, one frame at a time.
		ShadowChoreographer.setPaused(true);
		for (int frame = 0; frame < 300 && StartupMovie.isRunning(); frame++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}

		gameActivity.pause().stop();
		splash.pause().stop();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("the app is in the background");

		FortFirebaseMessagingService service = Robolectric.buildService(FortFirebaseMessagingService.class).create().get();
		service.onMessageReceived(message("msg-1",
			"{\"type\":\"com.evrivel.social.friends.notifications.v1.FRIEND_INVITE_SENT\",\"from_id\":\"u1\",\"display_name\":\"Ann\"}"));
		service.onMessageReceived(message("msg-2",
			"{\"type\":\"com.evrivel.social.party.v2.notification.v1.INVITE\",\"from_id\":\"u2\",\"display_name\":\"Bo\","
				+ "\"party_id\":\"p1\",\"deep_link\":\"game://party/p1\"}"));

		for (StatusBarNotification posted : service.getSystemService(NotificationManager.class).getActiveNotifications()) {
			Notification n = posted.getNotification();
			StringBuilder line = new StringBuilder("posted #" + posted.getId() + " on channel " + n.getChannelId() + ": "
				+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			if (n.actions != null) {
				for (Notification.Action action : n.actions) {
					line.append(" [").append(action.title).append(']');
				}
			}
			System.out.println(line);
		}
	}

	/** A data message with its id and payload p, as the push service delivers it. */
	private static RemoteMessage message(String id, String payload) {
		Bundle message = new Bundle();
		message.putString("google.message_id", id);
		message.putString("p", payload);
		return new RemoteMessage(message);
	}

	/**
	 * The host's part: MediaPlayer's media info for the shipped clip (1 s). Each openFd gives a new
	 * descriptor, so the clip is known by its offset in the package.
	 */
	private static void feedClipToMediaPlayer() throws IOException {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor clip = RuntimeEnvironment.getApplication().getAssets().openFd("test1080p.mp4")) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getFileDescriptor(),
				clip.getStartOffset(), clip.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}
}
