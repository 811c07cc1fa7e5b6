/*
 * Handles the Accept button on party notifications. It forwards the tapping intent's extras and
 * data URI to the splash activity as a fort.notificationAction launch. It then dismisses the
 * accepted notification, with its summary when that child was the group's last, and finishes
 * without showing a layout.
 */
package com.evrivel.unreal.notifications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evrivel.unreal.SplashActivity;
import com.evrivel.unreal.TaggedLogger;

public class NotificationAcceptActivity extends Activity
{
    private static final TaggedLogger logger = new TaggedLogger("UE", "NotificationAcceptActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int notificationId = -1;
        Intent intent = this.getIntent();
        if (intent != null)
        {
            Intent splashIntent = new Intent(this, SplashActivity.class)
                .setAction("fort.notificationAction")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                splashIntent.putExtras(extras);
            }

            Uri uri = intent.getData();
            if (uri != null)
            {
                splashIntent.setData(uri);
            }

            this.startActivity(splashIntent);

            notificationId = intent.getIntExtra("fort.notificationId", -1);
        }

        logger.info("Epic party invite accepted from notification, id=" + notificationId);

        // -1 means no id arrived, so nothing is cancelled.
        if (notificationId != -1)
        {
            FortFirebaseMessagingService.cancelGroupNotification(this, notificationId);
        }

        this.finish();
    }
}
