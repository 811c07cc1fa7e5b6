/*
 * Defines the app's seven notification channels as enum constants, each holding a channel id, a
 * name shown to the user and an importance level. createChannel builds a NotificationChannel from
 * those three values and registers it with the given NotificationManager.
 */
package app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import channels.NotificationChannelInfo;

/**
 * The app's notification channels, one for each kind of push message.
 */
public enum NotificationChannelType implements NotificationChannelInfo {
	/**
	 * Friends, party and chat messages use IMPORTANCE_HIGH; the other four channels use
	 * IMPORTANCE_DEFAULT.
	 */
	FRIENDS("friends", "Friends", NotificationManager.IMPORTANCE_HIGH),
	PARTY("party", "Party", NotificationManager.IMPORTANCE_HIGH),
	PRESENCE("presence", "Presence", NotificationManager.IMPORTANCE_DEFAULT),
	CHAT("chat", "Chat", NotificationManager.IMPORTANCE_HIGH),
	MARKETING("marketing", "Offers", NotificationManager.IMPORTANCE_DEFAULT),
	NEWS("news", "News", NotificationManager.IMPORTANCE_DEFAULT),
	DEFAULT("default", "Other", NotificationManager.IMPORTANCE_DEFAULT);

	private final String id;
	private final String name;
	private final int importance;

	NotificationChannelType(String id, String name, int importance) {
		this.id = id;
		this.name = name;
		this.importance = importance;
	}

	@Override
	public String getId() {
		return id;
	}

	/** Every channel is created up front. */
	public boolean shouldCreate() {
		return true;
	}

	@Override
	public void createChannel(Context context, NotificationManager notificationManager) {
		// A notification is posted on this channel by passing the same id to Notification.Builder.
		notificationManager.createNotificationChannel(new NotificationChannel(id, name, importance));
	}
}
