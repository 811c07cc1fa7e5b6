/*
 * Turns a local-notification broadcast into a notification on the DEFAULT channel. The intent's
 * extras give the id, title and body, plus the action that a tap passes on to SplashActivity.
 */
package com.evrivel.unreal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.services.NotificationChannelType;
import resources.DrawableResources;

/**
 * Posts a local notification: the broadcast's id, title and body, opening the app with its action
 * when tapped.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	/** The app's notification icon. */
	public static int getNotificationIconID(Context context) {
		return DrawableResources.notification_small_icon;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id extra gives 0. The same id is used as the PendingIntent request code and as
		// the notification id, so a later broadcast with the same id replaces both.
		int id = intent.getIntExtra("local-notification-ID", 0);
		Intent open = new Intent(context, SplashActivity.class)
			.setAction(intent.getStringExtra("local-notification-action"))
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		// The channel is registered before every post, so it exists even if nothing else created
		// it first.
		NotificationChannelType.DEFAULT.createChannel(context, notificationManager);
		Notification notification = new Notification.Builder(context, NotificationChannelType.DEFAULT.getId())
			.setSmallIcon(getNotificationIconID(context))
			.setContentTitle(intent.getStringExtra("local-notification-title"))
			.setContentText(intent.getStringExtra("local-notification-body"))
			.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
			.setAutoCancel(true)
			.build();
		notificationManager.notify(id, notification);
	}
}
