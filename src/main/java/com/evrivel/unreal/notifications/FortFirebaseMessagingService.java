/*
 * Receives Firebase data messages and turns them into system notifications or cancellations.
 * onMessageReceived derives a notification id from "notification-id" or the payload JSON. It then
 * either cancels the matching notification when action is "cancel", or asks NotificationHelper to
 * build a PushMessage, fetching avatar bitmaps on a worker thread for at most five seconds.
 * showNotification creates the channel, an optional group summary and the notification itself,
 * adding accept/decline actions for two party types, and returns an analytics thread that the
 * receiver joins. If no payload can be built but notifications are enabled, the message's
 * notification block is re-broadcast locally.
 */
package com.evrivel.unreal.notifications;

import resources.ColorResources;
import resources.SoundResources;
import resources.StringResources;
import app.services.AnalyticsHelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.AudioManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.evrivel.unreal.GameActivity;
import com.evrivel.unreal.GameApplication;
import com.evrivel.unreal.LocalNotificationReceiver;
import com.evrivel.unreal.SplashActivity;
import com.evrivel.unreal.TaggedLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class FortFirebaseMessagingService extends FirebaseMessagingService
{
    private static final TaggedLogger logger = new TaggedLogger("UE", "FirebaseMessaging");
    private static String fallbackText = "";

    /**
     * Logs the message as one JSON line. It records the data map when there is no notification
     * block, otherwise the notification block's fields. The inner try blocks mean a failure part
     * way still logs the fields already put. Localization args are flattened by position, e.g.
     * body args ["a","b"] become bodyArg0=a and bodyArg1=b.
     */
    private void logNotificationData(RemoteMessage remoteMessage, Map<String, String> data)
    {
        try
        {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            JSONObject notificationData= new JSONObject();

            if(notification == null)
            {
                try
                {
                    //Log Other notifications
                    for (Map.Entry<String, String> pair : data.entrySet())
                    {
                        // nullToPlaceholder is applied to key and value because JSONObject needs a
                        // non-null name, and putting a null value removes the key instead of
                        // recording it.
                        notificationData.put(NotificationHelper.nullToPlaceholder(pair.getKey()), NotificationHelper.nullToPlaceholder(pair.getValue()));
                    }
                }
                catch(Exception e)
                {
                    logger.exception("Unable to log notification from data", e);
                }
            }
            else
            {
                try
                {
                    notificationData.put("title", NotificationHelper.nullToPlaceholder(notification.getTitle()));
                    notificationData.put("body", NotificationHelper.nullToPlaceholder(notification.getBody()));
                    notificationData.put("body_loc_key", NotificationHelper.nullToPlaceholder(notification.getBodyLocalizationKey()));
                    notificationData.put("click_action", NotificationHelper.nullToPlaceholder(notification.getClickAction()));
                    notificationData.put("color", NotificationHelper.nullToPlaceholder(notification.getColor()));
                    notificationData.put("icon", NotificationHelper.nullToPlaceholder(notification.getIcon()));
                    notificationData.put("sound", NotificationHelper.nullToPlaceholder(notification.getSound()));
                    notificationData.put("tag", NotificationHelper.nullToPlaceholder(notification.getTag()));
                    notificationData.put("title_loc_key", NotificationHelper.nullToPlaceholder(notification.getTitleLocalizationKey()));

                    int i = 0;
                    String[] bodyLocArgs = notification.getBodyLocalizationArgs();
                    if (bodyLocArgs != null)
                    {
                        for (String arg : bodyLocArgs)
                        {
                            notificationData.put("bodyArg" + i, NotificationHelper.nullToPlaceholder(arg));
                            i++;
                        }
                    }

                    Uri imageUrl = notification.getImageUrl();
                    if (imageUrl != null)
                    {
                        notificationData.put("image_url", NotificationHelper.nullToPlaceholder(imageUrl.toString()));
                    }

                    // The counter is reset so title args start again at titleArg0, independent of
                    // how many body args were written.
                    i = 0;
                    String[] titleLocArgs = notification.getTitleLocalizationArgs();
                    if (titleLocArgs != null)
                    {
                        for (String arg : titleLocArgs)
                        {
                            notificationData.put("titleArg" + i, NotificationHelper.nullToPlaceholder(arg));
                            i++;
                        }
                    }
                }
                catch(Exception e)
                {
                    logger.exception("Unable to log notification", e);
                }
            }
            // An empty data map still logs, as "{}".
            logger.info("Firebase Notification data " + NotificationHelper.nullToPlaceholder(notificationData.toString()));
        }
        catch(Exception e)
        {
            logger.exception("Unable to log Firebase Notification data", e);
        }
    }

    /**
     * Runs the callable on a fresh single-thread executor and blocks the caller for at most five
     * seconds. A timeout, an exception in the task or an interrupt all return null, so callers
     * treat any failure as "no avatar". The finally block shuts the executor down so its thread
     * can end once the task stops; shutdown does not wait for it.
     */
    private static <T> T runWithTimeout(Callable<T> callable)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<T> future = executor.submit(callable);
        try
        {
            return future.get(5, TimeUnit.SECONDS);
        }
        catch (TimeoutException e)
        {
            logger.warn("FN Firebase avatar step timed out, showing the notification without an avatar");
            // cancel(true) interrupts the worker; a task that ignores interrupts keeps running in
            // the background, but its result is discarded.
            future.cancel(true);
            return null;
        }
        catch (InterruptedException | ExecutionException e)
        {
            logger.exception("FN Firebase avatar step failed", e);
            return null;
        }
        finally
        {
            executor.shutdown();
        }
    }

    /**
     * Derives the notification id from the explicit notification id or, for some social
     * payload types, from fields of the payload. Returns {@code -1} when no id can be derived.
     */
    private static int reconstructNotificationId(String notificationId, String payloadJson)
    {
        // An explicit id wins and is hashed with String.hashCode, the same hashing
        // cancelPushNotificationById uses, so a later cancel carrying the same string hits the
        // same notification; e.g. "abc" gives 96354.
        if (!TextUtils.isEmpty(notificationId))
        {
            return notificationId.hashCode();
        }
        if (TextUtils.isEmpty(payloadJson))
        {
            return -1;
        }

        try
        {
            JSONObject payload = new JSONObject(payloadJson);
            // A missing type defaults to "" and matches no branch, so the method ends with -1.
            String type = payload.optString("type", "");
            String fallbackKey = null;

            if ("com.evrivel.social.friends.notifications.v1.FRIEND_INVITE_SENT".equals(type)
                || "com.evrivel.social.friends.notifications.v2.FRIEND_INVITE_SENT".equals(type))
            {
                // Friend invites are keyed by sender id, so a second invite from the same sender
                // replaces the first on screen instead of stacking.
                fallbackKey = payload.optString("from_id", null);
            }
            else if ("social.chat.v1.NEW_INVITE".equals(type))
            {
                JSONObject inviteInfo = payload.optJSONObject("payload");
                if (inviteInfo != null)
                {
                    String conversationId = inviteInfo.optString("conversationId", "");
                    String inviter = inviteInfo.optString("inviter", "");
                    if (!TextUtils.isEmpty(conversationId))
                    {
                        // Chat invites are keyed by conversation, plus inviter when present:
                        // conversationId "c1" and inviter "u2" give "c1:u2", and "c1" alone gives
                        // "c1". Without a conversationId no key is set and -1 is returned.
                        fallbackKey = TextUtils.isEmpty(inviter)
                            ? conversationId
                            : conversationId + ":" + inviter;
                    }
                }
            }
            else if ("social.chat.v1.NEW_MESSAGE".equals(type))
            {
                // New chat messages deliberately get no stable id, so each one is posted under a
                // random id by showNotification.
                return -1;
            }

            if (TextUtils.isEmpty(fallbackKey))
            {
                return -1;
            }

            logger.info("Using reconstructed notification id " + fallbackKey + " hash=" + fallbackKey.hashCode());
            return fallbackKey.hashCode();
        }
        catch (JSONException exception)
        {
            // Malformed payload JSON is treated like a payload with no id.
            logger.exception("Failed to reconstruct social notification id", exception);
            return -1;
        }
    }

    /**
     * Forwards only the notification block's title, body and click action to
     * LocalNotificationReceiver, under a fresh id from GameActivity. Data-only messages, whose
     * notification block is null, send nothing.
     */
    private void broadcastNotification(RemoteMessage remoteMessage)
    {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null)
        {
            Intent i = new Intent(this, LocalNotificationReceiver.class);
            // Unique ID
            i.putExtra("local-notification-ID", GameActivity.LocalNotificationGetID(this));
            i.putExtra("local-notification-title", notification.getTitle());
            i.putExtra("local-notification-body", notification.getBody());
            i.putExtra("local-notification-action", notification.getClickAction());
            sendBroadcast(i);
        }
    }

    /**
     * Posts the notification only when the app is in the background or force is true. It returns
     * the analytics thread for tracked types, and null when nothing is posted or the type is not
     * tracked. The summary, the child and the action buttons all share the same splash intent and
     * id scheme.
     */
    private static Thread showNotification(Context context, String messageId, PushMessage payload,
                                      boolean force, int notificationIdOverride, boolean iconIsAvatar,
                                      Bitmap senderAvatarBitmap, Bitmap groupMemberBitmap)
    {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null)
        {
            logger.error("Unable to instantiate notificationManager");
        }
        else if (!GameApplication.isAppInBackground() && !force)
        {
            // While the app is in the foreground, skip the notification unless forced
            logger.info("Push notification ignored - app in foreground");
        }
        else
        {
            // The app is in the background or the notification is forced, so display it
            setupNotificationChannel(context, payload);

            // The channel has just been created above because posting to a channel that does not
            // exist fails on newer Android versions. This intent is the tap target for the summary
            // and the child, and the base of any conversation shortcut.
            Intent intent = createSplashIntent(context, messageId, payload);

            if (!TextUtils.isEmpty(payload.getIntentData()))
            {
                try
                {
                    // A failure here is only logged; the notification is still posted, just
                    // without the data URI.
                    intent.setData(Uri.parse(payload.getIntentData()));
                }
                catch (Exception e)
                {
                    logger.error(String.format("Error trying to set intentData : %s With exception : %s", payload.getIntentData(), e.toString()));
                }
            }

            if(!TextUtils.isEmpty(payload.getGroup()))
            {
                // The summary is posted first under the group name's hash, so every message in one
                // group reuses and replaces a single summary. Built with isGroupSummary true, it
                // skips the big-picture image.
                NotificationCompat.Builder builder =
                    buildNotification(context, payload, intent, true, iconIsAvatar, senderAvatarBitmap, groupMemberBitmap);//Create the summary
                notificationManager.notify(payload.getGroup().hashCode(), builder.build());
            }

            // Without a derived id, a time-seeded random id keeps unrelated notifications from
            // replacing each other. The action intents below reuse this same id so accepting or
            // declining can cancel the notification.
            int idToUse = (notificationIdOverride != -1) ? notificationIdOverride : (new Random(System.currentTimeMillis()).nextInt());

            String payloadType = payload.getType();
            NotificationCompat.Builder builder = buildNotification(context, payload, intent, false/*IsSummary*/, iconIsAvatar, senderAvatarBitmap, groupMemberBitmap);//Create the notification
            // Two party types get Accept and Decline buttons. Accept opens
            // NotificationAcceptActivity and Decline broadcasts to NotificationActionReceiver,
            // both carrying idToUse.
            if ("com.evrivel.social.party.v2.notification.v1.INVITE".equals(payloadType))
            {
                PendingIntent acceptIntent = createAcceptPartyIntent(context, idToUse, messageId, payload);

                // Add the Accept/Decline button
                builder.addAction(0, context.getString(StringResources.accept), acceptIntent);
                builder.addAction(0, context.getString(StringResources.decline), createDeclinePartyIntent(context, idToUse));
            }
            else if ("com.evrivel.social.party.v2.notification.v1.RTJ".equals(payloadType))
            {
                PendingIntent acceptIntent = createAcceptRtjIntent(context, idToUse, messageId, payload);

                // Add the Accept/Decline button
                builder.addAction(0, context.getString(StringResources.accept), acceptIntent);
                builder.addAction(0, context.getString(StringResources.decline), createDeclineRtjIntent(context, idToUse));
            }

            // Posting under an id that is already showing replaces that notification in place.
            notificationManager.notify(idToUse, builder.build());
            logger.info("Push notification notify");

            // Analytics are sent only for types listed in NotificationHelper.notificationTypes.
            if (NotificationHelper.notificationTypes.contains(payloadType))
            {
                return AnalyticsHelper.sendEvent(context, "eos.social.notification-sent", payload.getAnalyticsData());
            }
        }
        return null;
    }

    @Keep
    public static void cancelAllNotifications(@NonNull Context context)
    {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null)
        {
            return;
        }

        notificationManager.cancelAll();
    }

    /**
     * Hashes the id the same way reconstructNotificationId does. If the matching active
     * notification belongs to an explicit group, every active notification with that group key is
     * cancelled, summary included. Otherwise cancelGroupNotification handles the single id.
     */
    @Keep
    public static void cancelPushNotificationById(@NonNull Context context, @NonNull String notificationId)
    {
        if (TextUtils.isEmpty(notificationId))
        {
            return;
        }

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null)
        {
            return;
        }

        int id = notificationId.hashCode();
        logger.info("cancelPushNotificationById " + notificationId + " hash=" + id);

        StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
        String groupKey = null;
        for (StatusBarNotification statusBarNotification : statusBarNotifications)
        {
            if (statusBarNotification.getId() != id)
            {
                continue;
            }

            String group = statusBarNotification.getNotification().getGroup();
            // getGroupKey returns a key even for ungrouped notifications, so the explicit group
            // set by setGroup decides whether the whole group is cleared.
            if (!TextUtils.isEmpty(group))
            {
                groupKey = statusBarNotification.getGroupKey();
                break;
            }
        }

        // This is reached when no active notification matches the id, or the match has no explicit
        // group; cancelGroupNotification then cancels the id alone.
        if (groupKey == null)
        {
            cancelGroupNotification(context, id);
            return;
        }

        for (StatusBarNotification statusBarNotification : statusBarNotifications)
        {
            if (groupKey.equals(statusBarNotification.getGroupKey()))
            {
                notificationManager.cancel(statusBarNotification.getId());
            }
        }
    }

    /**
     * The two party types get the party-invite sound on the notification stream, and the presence
     * broadcast type gets its own sound. Any other type keeps the channel's default. A null type
     * would make the string switch throw.
     */
    private static void applyNotificationSound(NotificationCompat.Builder builder, PushMessage payload)
    {
        String type = payload.getType();
        switch (type)
        {
            case "com.evrivel.social.party.notification.v0.INITIAL_INVITE":
            case "com.evrivel.social.party.notification.v0.PING":
                logger.info("Firebase: added custom sound to notification");
                builder.setSound(getSoundUri(SoundResources.partyInvite), AudioManager.STREAM_NOTIFICATION);
                break;
            case "com.evrivel.social.presence.notification.v1.SUBSCRIPTIONS_BROADCAST":
                builder.setSound(getSoundUri(SoundResources.presenceBroadcast));
                break;
            default:
                break;
        }
    }

    /**
     * Turns the notification into a MessagingStyle conversation with one message from the sender,
     * shown against a fixed "You" person. A direct-message type with a subtitle becomes a titled
     * group conversation. A long-lived dynamic shortcut is published for the conversation and
     * linked through setShortcutId; if that fails, the style is still applied.
     */
    private static void addSenderConversation(Context context,
                                              NotificationCompat.Builder builder,
                                              PushMessage payload,
                                              Intent baseIntent,
                                              Bitmap senderAvatarBitmap,
                                              Bitmap groupMemberBitmap)
    {
        boolean isDirectMessage = "social.chat.v1.NEW_MESSAGE".equals(payload.getType());
        String displayName = payload.getTitle();

        // senderAvatarBitmap must be non-null; buildNotification only calls this method when the
        // avatar bitmap is present.
        IconCompat notificationIcon = IconCompat.createWithBitmap(cropToCircle(senderAvatarBitmap));
        Person sender = new Person.Builder()
            .setName(displayName)
            .setKey(payload.getFrom())
            .setIcon(notificationIcon)
            .build();
        Person me = new Person.Builder()
            .setName("You")
            .build();

        NotificationCompat.MessagingStyle conversation = new NotificationCompat.MessagingStyle(me)
            .addMessage(payload.getMessage(), System.currentTimeMillis(), sender);

        boolean isChannel = isDirectMessage && !TextUtils.isEmpty(payload.getSubtitle());
        if (isChannel)
        {
            conversation.setConversationTitle(payload.getSubtitle()).setGroupConversation(true);
        }

        String conversationTitle = isChannel ? payload.getSubtitle() : displayName;
        // With a group member image, the shortcut shows both avatars combined, while the
        // message keeps only the sender's avatar.
        IconCompat shortcutIcon = (groupMemberBitmap != null)
                ? IconCompat.createWithBitmap(combineAvatars(senderAvatarBitmap, groupMemberBitmap))
                : notificationIcon;

        // Publish a conversation shortcut for the sender and link the notification to it
        try
        {
            // Direct messages are keyed by group, other types by sender id. For example, a direct
            // message in group "g1" gives "SocialConversation_g1", so every message in that group
            // reuses one shortcut.
            String shortcutId = "SocialConversation_" + (isDirectMessage ? payload.getGroup() : payload.getFrom());
            // The shortcut launches the same splash activity as the notification, through a copy
            // of its intent.
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, shortcutId)
                .setLongLived(true)
                .setShortLabel(conversationTitle)
                .setIcon(shortcutIcon)
                .setPerson(sender)
                .setIntent(new Intent(baseIntent))
                .build();
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut);
            builder.setShortcutId(shortcutId);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }
        catch (Exception exception)
        {
            logger.exception("FN Firebase failed to publish the sender conversation shortcut", exception);
        }

        // The style is applied after the shortcut attempt so a shortcut failure does not lose it.
        // buildNotification still replaces it with BigPictureStyle when the payload has an image.
        builder.setStyle(conversation);
    }

    /**
     * Cancels the notification, and also its group summary when that summary would otherwise be
     * left alone. For example, child 5 with summary 9 cancels both 5 and 9. Child 5 and child 6
     * with summary 9 count three, so only 5 is cancelled.
     */
    public static void cancelGroupNotification(Context context, int notificationId)
    {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null)
        {
            return;
        }

        StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();

        String groupKey = null;
        for(StatusBarNotification statusBarNotification : statusBarNotifications)
        {
            if(statusBarNotification.getId() == notificationId)
            {
                // The first match wins. An ungrouped notification still has a group key of its
                // own, so the count becomes 1 and only the id is cancelled.
                groupKey = statusBarNotification.getGroupKey();
                break;
            }
        }

        if (groupKey != null)
        {
            int notificationCountPerGroup = 0;
            int summaryNotificationId = -1;

            for (StatusBarNotification statusBarNotification : statusBarNotifications)
            {
                if(groupKey.equals(statusBarNotification.getGroupKey()))
                {
                    ++notificationCountPerGroup;

                    // The notification being cancelled is counted but never taken as the summary,
                    // even if it is one.
                    if(notificationId != statusBarNotification.getId())
                    {
                        if((statusBarNotification.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0)
                        {
                            summaryNotificationId = statusBarNotification.getId();
                        }
                    }
                }
            }

            if(notificationCountPerGroup == 2 && summaryNotificationId != -1)
            {
                notificationManager.cancel(notificationId);
                notificationManager.cancel(summaryNotificationId);
                return;
            }
        }

        notificationManager.cancel(notificationId);
    }

    /**
     * Setup a new NotificationChannel
     * A channel groups notifications into specific categories.
     */
    public static void setupNotificationChannel(Context context, PushMessage payload)
    {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // When the manager is unavailable no channel is created, and the later notify call is
        // skipped by showNotification's own null check.
        if (notificationManager != null)
        {
            payload.getChannel().createChannel(context, notificationManager);
        }
    }

    private Thread showNotificationInBackground(String messageId, PushMessage payload,
                                                int notificationIdOverride, boolean iconIsAvatar,
                                                Bitmap senderAvatarBitmap, Bitmap groupMemberBitmap)
    {
        // force is false, so messages arriving while the app is in the foreground are dropped.
        return showNotification(this, messageId, payload, false, notificationIdOverride, iconIsAvatar, senderAvatarBitmap, groupMemberBitmap);
    }

    /**
     * Call BroadcastReceiver to decline an Epic Party Invite
     */
    private static PendingIntent createDeclinePartyIntent(Context context, int notificationId)
    {
        // The request code ~notificationId differs from the accept intent's code. For example, id
        // 5 gives -6. This keeps the two pending intents from overwriting each other under
        // FLAG_UPDATE_CURRENT.
        Intent declinePartyInviteIntent = new Intent(context, NotificationActionReceiver.class)
            .setAction("com.evrivel.unreal.notifications.DECLINE_EPIC_PARTY_INVITE")
            .putExtra("fort.notificationId", notificationId);

        // Decline Event
        return PendingIntent.getBroadcast(context, ~notificationId, declinePartyInviteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Open NotificationAcceptActivity to accept an Epic Party Invite
     */
    private static PendingIntent createAcceptPartyIntent(Context context, int notificationId, String messageId, PushMessage payload)
    {
        // Carries the same extras as the splash intent plus the notification id, which
        // NotificationAcceptActivity uses to dismiss the notification after forwarding.
        Intent acceptIntent = new Intent(context, NotificationAcceptActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("fort.notificationId", notificationId)
            .putExtra("fort.messageId", messageId)
            .putExtra("fort.push", true)
            .putExtra("fort.type", payload.getType())
            .putExtra("fort.body", payload.getPayload());

        // Prefer the payload action as intent data, else the intent data of the payload
        String action = payload.getAction();
        if (!TextUtils.isEmpty(action))
        {
            acceptIntent.setData(Uri.parse(action));
        }
        else if (!TextUtils.isEmpty(payload.getIntentData()))
        {
            acceptIntent.setData(Uri.parse(payload.getIntentData()));
        }

        // Accept Event
        return PendingIntent.getActivity(context, notificationId, acceptIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Call BroadcastReceiver to Decline an RTJ Invite
     */
    private static PendingIntent createDeclineRtjIntent(Context context, int notificationId)
    {
        // Identical to the party decline intent apart from the action string, which lets
        // NotificationActionReceiver tell the two apart.
        Intent declineRtjIntent = new Intent(context, NotificationActionReceiver.class)
            .setAction("com.evrivel.unreal.notifications.DECLINE_EPIC_PARTY_RTJ")
            .putExtra("fort.notificationId", notificationId);

        // Decline Event
        return PendingIntent.getBroadcast(context, ~notificationId, declineRtjIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Open NotificationAcceptActivity to Accept an RTJ
     */
    private static PendingIntent createAcceptRtjIntent(Context context, int notificationId, String messageId, PushMessage payload)
    {
        // Same construction as createAcceptPartyIntent; the payload type extra is what
        // distinguishes the two for the splash activity.
        Intent acceptIntent = new Intent(context, NotificationAcceptActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("fort.notificationId", notificationId)
            .putExtra("fort.messageId", messageId)
            .putExtra("fort.push", true)
            .putExtra("fort.type", payload.getType())
            .putExtra("fort.body", payload.getPayload());

        // Prefer the payload action as intent data, else the intent data of the payload
        String action = payload.getAction();
        if (!TextUtils.isEmpty(action))
        {
            acceptIntent.setData(Uri.parse(action));
        }
        else if (!TextUtils.isEmpty(payload.getIntentData()))
        {
            acceptIntent.setData(Uri.parse(payload.getIntentData()));
        }

        // Accept Event
        return PendingIntent.getActivity(context, notificationId, acceptIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Intent createSplashIntent(Context context, String messageId, PushMessage payload)
    {
        // createContentIntent relies on the fort.messageId extra set here for its request code.
        return new Intent(context, SplashActivity.class)
            .setAction("fort.notificationAction")
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("fort.messageId", messageId)
            .putExtra("fort.push", true)
            .putExtra("fort.type", payload.getType())
            .putExtra("fort.body", payload.getPayload());
    }

    // Bitmap Utilities

    private static Bitmap combineAvatars(Bitmap senderAvatarBitmap, Bitmap groupMemberBitmap)
    {
        // The output is a square sized to the sender's shorter side. The member is drawn at the
        // top-left and the sender is drawn second at the bottom-right, so the sender overlaps. For
        // example, a 200x180 sender gives size 180, smallSize round(117.0)=117, and the sender is
        // placed at offset 63.
        final float ratio = 0.65f;
        final int size = Math.min(senderAvatarBitmap.getWidth(), senderAvatarBitmap.getHeight());
        // The member image is scaled to this same size whatever its own dimensions, so only the
        // sender decides the output size.
        final int smallSize = Math.round(size * ratio);

        Bitmap combined = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);

        Bitmap scaledGroupMember = Bitmap.createScaledBitmap(groupMemberBitmap, smallSize, smallSize, true);
        // Scaling to a square stretches a non-square image before the circle crop.
        canvas.drawBitmap(cropToCircle(scaledGroupMember), 0f, 0f, null);

        Bitmap scaledSender = Bitmap.createScaledBitmap(senderAvatarBitmap, smallSize, smallSize, true);
        Bitmap circleSender = cropToCircle(scaledSender);
        canvas.drawBitmap(circleSender, size - smallSize, size - smallSize, null);

        return combined;
    }

    /**
     * Returns a square of the shorter side with a transparent background outside an anti-aliased
     * circle. The shader maps the source from its top-left corner, so a 200x180 source gives a 180
     * square filled from its left 180 columns.
     */
    private static Bitmap cropToCircle(Bitmap source)
    {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(output);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    private static NotificationCompat.Builder buildNotification(Context context, PushMessage payload,
                                                                  Intent intent, boolean isGroupSummary,
                                                                  boolean iconIsAvatar, Bitmap avatarBitmap,
                                                                  Bitmap groupMemberBitmap)
    {
        // Conversation style needs both the flag and a fetched avatar. A timed-out fetch leaves
        // iconIsAvatar true but the bitmap null, so the plain layout with the app icon is used
        // instead.
        boolean useConversationStyle = iconIsAvatar && avatarBitmap != null;

        // Without an avatar, the app icon is used as the large icon
        Bitmap notificationIcon = useConversationStyle ? null : NotificationHelper.getNotificationIcon(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, payload.getChannel().getId())
            .setLargeIcon(notificationIcon)
            .setColor(context.getResources().getColor(ColorResources.notificationColor))
            .setSmallIcon(payload.getNotificationResId())
            .setContentTitle(payload.getTitle())
            .setContentText(payload.getMessage())
            .setContentIntent(createContentIntent(context, intent))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (useConversationStyle)
        {
            addSenderConversation(context, builder, payload, intent, avatarBitmap, groupMemberBitmap);
        }

        // A payload image overrides both the large icon and any conversation style, because
        // setStyle replaces the earlier style. Summaries never show it.
        if (payload.getImage() != null && !isGroupSummary)
        {
            builder.setLargeIcon(payload.getImage());

            // Show payload image as a big picture
            NotificationCompat.BigPictureStyle bigPictureStyle =
                new NotificationCompat.BigPictureStyle()
                    .bigPicture(payload.getImage())
                    .bigLargeIcon(null);
                    
            builder.setStyle(bigPictureStyle);
        }

        if (!TextUtils.isEmpty(payload.getGroup()))
        {
            builder.setGroup(payload.getGroup());
            // The summary flag is set only for grouped payloads, so an ungrouped payload never
            // produces a summary.
            builder.setGroupSummary(isGroupSummary);
        }

        if (!TextUtils.isEmpty(payload.getSubtitle()))
        {
            builder.setSubText(payload.getSubtitle());
        }

        applyNotificationSound(builder, payload);

        return builder;
    }

    /**
     * The request code comes from the message id, so each message keeps its own extras; with a
     * shared code, FLAG_UPDATE_CURRENT would give every earlier notification the newest extras.
     */
    private static PendingIntent createContentIntent(Context context, Intent launchIntent)
    {
        // The launch intent must carry fort.messageId; createSplashIntent always adds it, and
        // onMessageReceived passes it through nullToPlaceholder. The summary and child of one
        // message share this request code and open the same extras.
        return PendingIntent.getActivity(context, launchIntent.getStringExtra("fort.messageId").hashCode(), launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static Uri getSoundUri(int soundResId) {
        // Builds an android.resource URI from a fixed package name and the numeric resource id.
        return Uri.parse("android.resource://com.evrivel.fortnite/raw/" + soundResId);
    }

    /**
     * Entry point for each incoming message. It derives the notification id and type, then either
     * cancels the matching notification or builds, decorates and posts a new one. It waits for the
     * analytics thread before returning.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage)
    {
        logger.info("FN Firebase onMessageReceived");
        super.onMessageReceived(remoteMessage);

        // The placeholder keeps the message id non-null, since it is later used as an extra and
        // hashed for the content intent's request code.
        final String messageId = NotificationHelper.nullToPlaceholder(remoteMessage.getMessageId());

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        if (data != null)
        {
            logger.info(data.get("p"));

            String notificationId = data.get("notification-id");
            String action = data.get("action");
            String payloadJson = NotificationHelper.getPayloadJson(data);

            // Id used both to show and to cancel the notification; -1 when none can be derived
            int notificationIdOverride = reconstructNotificationId(notificationId, payloadJson);

            String type = null;
            try
            {
                // The type is only used for logging below; a parse failure leaves it null.
                type = NotificationHelper.parseNotificationType(payloadJson);
            }
            catch (JSONException exception)
            {
                logger.exception("FN Firebase unable to parse payload type", exception);
            }

            // The action "cancel" dismisses a previously received notification with the same id
            if(action != null && action.equals("cancel"))
            {
                logger.info("Received a cancellation for PN with notificationId : " + notificationId + ", notificationIdOverride : " + notificationIdOverride);
                // A cancellation with no derivable id is logged and otherwise ignored.
                if(notificationIdOverride != -1)
                {
                    cancelGroupNotification(this, notificationIdOverride);
                }
            }
            else
            {
                logNotificationData(remoteMessage, data);

                PushMessage notificationPayload = null;
                boolean iconIsAvatar = false;
                Bitmap senderAvatarBitmap = null;
                Bitmap groupMemberBitmap = null;

                boolean areNotificationsEnabled = false;
                try
                {
                    final NotificationHelper notificationHelper = new NotificationHelper(this);
                    // The static account id is set before showNotification can send an analytics
                    // event.
                    AnalyticsHelper.accountId = NotificationHelper.getAnalyticsAccountId(data);

                    areNotificationsEnabled = NotificationHelper.areNotificationsEnabled(this);
                    if (areNotificationsEnabled)
                    {
                        notificationPayload = notificationHelper.buildNotification(messageId, payloadJson);
                        // Avatars are fetched only when the app is in the background, which is
                        // also the only case in which showNotification posts a non-forced
                        // notification.
                        if (notificationPayload != null && GameApplication.isAppInBackground())
                        {
                            // Fetch the avatar images only while the app is in the background
                            final NotificationHelper.AvatarQueryContext avatarQueryContext = notificationHelper.getAvatarQueryContext(notificationPayload);
                            final String imageUrl = notificationHelper.buildAvatarQueryUrl(notificationPayload, avatarQueryContext);
                            if(!TextUtils.isEmpty(imageUrl))
                            {
                                iconIsAvatar = true;
                                final String senderId = notificationPayload.getFrom();

                                if(avatarQueryContext == NotificationHelper.AvatarQueryContext.GROUPS)
                                {
                                    NotificationHelper.AvatarBitmaps avatars =
                                        runWithTimeout(() -> notificationHelper.fetchGroupAvatarBitmaps(senderId, imageUrl));
                                    if(avatars != null)
                                    {
                                        senderAvatarBitmap = avatars.avatarImage;
                                        groupMemberBitmap = avatars.groupMemberImage;
                                        iconIsAvatar = true;
                                    }
                                }
                                else
                                {
                                    // Other contexts fetch only the sender's image. A null result
                                    // makes buildNotification fall back to the app-icon layout.
                                    senderAvatarBitmap =
                                        runWithTimeout(() -> notificationHelper.fetchSenderAvatarBitmap(senderId, imageUrl));
                                }
                            }
                        }
                    }
                    else
                    {
                        logger.warn("FN Firebase message received - user has not enabled notification " + NotificationHelper.nullToPlaceholder(type));
                    }
                }
                catch (JSONException exception)
                {
                    logger.exception("FN Firebase unable to parse payload", exception);
                    // A parse failure still falls back to the local broadcast below
                    areNotificationsEnabled = true;
                }

                Thread analyticsThread = null;
                if (notificationPayload != null)
                {
                    // The data map's subtitle only fills in a missing subtitle on avatar
                    // notifications. Non-empty title and body always override the payload's own.
                    if (iconIsAvatar && TextUtils.isEmpty(notificationPayload.getSubtitle()) && !TextUtils.isEmpty(data.get("subtitle")))
                    {
                        notificationPayload.setSubtitle(data.get("subtitle"));
                    }
                    
                    if(!TextUtils.isEmpty(data.get("title")))
                    {
                        notificationPayload.setTitle(data.get("title"));
                    }

                    if (!TextUtils.isEmpty(data.get("body")))
                    {
                        notificationPayload.setMessage(data.get("body"));
                    }

                    analyticsThread = showNotificationInBackground(messageId, notificationPayload, notificationIdOverride, iconIsAvatar, senderAvatarBitmap, groupMemberBitmap);
                }
                else if (areNotificationsEnabled)
                {
                    logger.debug("Unable to determine notification type");
                    // This branch is reached when the payload could not be built, or parsing
                    // failed, while notifications count as enabled.
                    broadcastNotification(remoteMessage);
                }
                if (analyticsThread != null)
                {
                    try
                    {
                        // Joining keeps the analytics event sending while the service is still
                        // handling this message, at the cost of blocking this callback until it
                        // ends.
                        analyticsThread.join();
                    }
                    catch (InterruptedException e)
                    {
                        logger.exception("Analytics thread join interrupted", e);
                    }
                }
            }
        }
        else
        {
            logger.debug("Firebase: No Data");
        }
    }
}
