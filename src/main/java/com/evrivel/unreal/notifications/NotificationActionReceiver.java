/*
 * Handles broadcasts sent by notification action buttons. For the two decline actions it reads the
 * "fort.notificationId" extra and passes it through dismissNotification to
 * FortFirebaseMessagingService.cancelGroupNotification. Any other action is only logged.
 */
package com.evrivel.unreal.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrivel.unreal.Logger;

public class NotificationActionReceiver extends BroadcastReceiver
{
	private static final Logger log = new Logger("UE", NotificationActionReceiver.class.getSimpleName());

	private static void dismissNotification(final Context context, final int notificationId)
	{
		log.logVerbose("dismissNotification : " + notificationId);

		// -1 is the default that onReceive passes to getIntExtra, so an intent with no id extra
		// dismisses nothing.
		if (notificationId == -1)
		{
			return;
		}

		FortFirebaseMessagingService.cancelGroupNotification(context, notificationId);
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		log.logVerbose("onReceive getAction : " + intent.getAction());
		// Calling equals on the constant means a null action simply matches neither branch.
		if ("com.evrivel.unreal.notifications.DECLINE_EPIC_PARTY_INVITE".equals(intent.getAction()))
		{
			log.logVerbose("Epic party invite declined from notification");
			dismissNotification(context, intent.getIntExtra("fort.notificationId", -1));
		}
		else if ("com.evrivel.unreal.notifications.DECLINE_EPIC_PARTY_RTJ".equals(intent.getAction()))
		{
			log.logVerbose("Epic party RTJ declined from notification");
			dismissNotification(context, intent.getIntExtra("fort.notificationId", -1));
		}
	}
}
