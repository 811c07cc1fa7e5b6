/*
 * Builds RemoteMessage bundles by hand, hands each one to a newly created
 * FortFirebaseMessagingService, and reads back the notifications, channels, started activities and
 * broadcasts from Robolectric's shadows. The static p and push helpers are shared with
 * AvatarAndModerationTest. push gives every message a new google.message_id from the counter sent
 * and takes its data as key and value pairs. The tests cover channel and text per message type,
 * foreground suppression, accept and decline actions, group summaries, cancel messages, payload
 * images, messages without a payload, channel state queries, analytics logging and the service's
 * manifest binding.
 */
package com.evrivel.unreal.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.evrivel.unreal.LocalNotificationReceiver;
import com.evrivel.unreal.Logger;
import com.evrivel.unreal.SplashActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push messages delivered to FortFirebaseMessagingService as the push service delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
	static final String FRIENDS = "com.evrivel.social.friends.notifications.";
	static final String PARTY = "com.evrivel.social.party.";
	/**
	 * One supplementary character, written as a surrogate pair, that brackets the party texts.
	 */
	static final String EYES = "\uD83D\uDC40";

	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager manager = app.getSystemService(NotificationManager.class);

	/** The payload JSON of a type, with more fields after it. */
	static String p(String type, String more) {
		// For example, p("x", ",\"a\":1") gives {"type":"x","a":1}.
		return "{\"type\":\"" + type + "\"" + more + "}";
	}

	/**
	 * Static, so message ids keep rising across tests in one run and no two pushed messages share
	 * one.
	 */
	static int sent;

	/** A message with its notification part and its data as the push service delivers them. */
	static void push(Bundle part, String... data) {
		// Copies part so the caller's bundle stays unchanged; null starts an empty message.
		Bundle message = part == null ? new Bundle() : new Bundle(part);
		message.putString("google.message_id", "m" + ++sent);
		// data holds key and value pairs; an odd count fails on the last key with an index out of
		// bounds.
		for (int i = 0; i < data.length; i += 2) {
			message.putString(data[i], data[i + 1]);
		}
		// A new service instance for each message, so no instance field carries over between
		// pushes.
		Robolectric.buildService(FortFirebaseMessagingService.class).create().get()
			.onMessageReceived(new RemoteMessage(message));
	}

	static void push(String... data) {
		push(null, data);
	}

	StatusBarNotification[] active() {
		return manager.getActiveNotifications();
	}

	/**
	 * Asserts that exactly one notification is showing and returns it.
	 */
	Notification only() {
		assertEquals(1, active().length);
		return active()[0].getNotification();
	}

	static String text(Notification n, String key) {
		return String.valueOf(n.extras.getCharSequence(key));
	}

	@Test
	public void eachTypeBecomesANotificationOnItsChannelInTheBackgroundOnly() {
		// Both filters are off, so the chat case expects its text hi unchanged.
		app.getSharedPreferences("PushNotificationService", 0).edit()
			.putString("FilterPII", "False").putString("FilterMatureLanguage", "False").commit();
		// Rows of type, extra payload fields, expected channel, title and text; for example, a v1
		// friend invite with display_name Ann shows "Ann sent you a friend request" on friends,
		// while the v2 invite shows empty text.
		String[][] cases = {
			{FRIENDS + "v2.FRIEND_INVITE_SENT", ",\"from_id\":\"a1\"", "friends", "Game", ""},
			{FRIENDS + "v1.FRIEND_INVITE_SENT", ",\"from_id\":\"a2\",\"display_name\":\"Ann\"", "friends", "Game", "Ann sent you a friend request"},
			{FRIENDS + "v1.FRIEND_ACCEPTED", "", "friends", "Game", "Your friend request was accepted"},
			{"com.evrivel.social.presence.notification.v1.SUBSCRIPTIONS_BROADCAST", ",\"display_name\":\"Ann\"", "presence", "Game", "Ann is online"},
			{PARTY + "notification.v0.INITIAL_INVITE", ",\"display_name\":\"Ann\"", "party", "Game", EYES + " Ann wants to party " + EYES},
			{PARTY + "v2.notification.v1.INVITE", ",\"display_name\":\"Ann\",\"nickname\":\"Nic\"", "party", "Game", EYES + " Nic wants to party " + EYES},
			{PARTY + "notification.v0.PING", "", "party", "Game", EYES + " Party time! " + EYES},
			{PARTY + "v1.notification.v2.PING", "", "party", "Game", ""},
			{PARTY + "v2.notification.v1.RTJ", ",\"display_name\":\"Ann\"", "party", "Game", EYES + " Ann wants to party " + EYES},
			{"social.chat.v1.NEW_MESSAGE", ",\"payload\":{\"text\":\"hi\"}", "chat", "Game", "hi"},
			{"social.chat.v1.NEW_INVITE", ",\"payload\":{\"conversationId\":\"c1\"}", "chat", "Game", ""},
			{"com.evrivel.marketing.notification.v1.NOTIFICATION", ",\"title\":\"Sale\",\"body\":\"Now\"", "marketing", "Sale", "Now"},
			{"com.evrivel.marketing.notification.v1.NEWS", ",\"texts\":{\"en\":\"Hello\"},\"timestamp\":1", "news", "Game", "Hello"},
			{"some.UNKNOWN", "", "default", "", ""},
		};
		// cancelAll after each case keeps only() seeing exactly one notification.
		for (String[] c : cases) {
			push("p", p(c[0], c[1]));
			Notification n = only();
			assertEquals(c[0], c[2], n.getChannelId());
			assertEquals(c[0], c[3], text(n, Notification.EXTRA_TITLE));
			assertEquals(c[0], c[4], text(n, Notification.EXTRA_TEXT));
			manager.cancelAll();
		}

		// A title and body given as message data replace the type's title Game and its empty text.
		push("p", p(FRIENDS + "v2.FRIEND_INVITE_SENT", ""), "title", "T", "body", "B");
		assertEquals("T", text(only(), Notification.EXTRA_TITLE));
		assertEquals("B", text(only(), Notification.EXTRA_TEXT));
		manager.cancelAll();

		// While any activity is started, the app counts as in the foreground and nothing is
		// posted.
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		push("p", p(FRIENDS + "v2.FRIEND_INVITE_SENT", ""));
		assertEquals(0, active().length);
		activity.pause().stop();

		// With notifications disabled for the app, nothing is posted either.
		shadowOf(manager).setNotificationsEnabled(false);
		push("p", p(FRIENDS + "v2.FRIEND_INVITE_SENT", ""));
		assertEquals(0, active().length);
	}

	@Test
	public void partyInviteAndRequestToJoinGetAcceptAndDecline() throws Exception {
		String invite = p(PARTY + "v2.notification.v1.INVITE", ",\"party_id\":\"pt1\",\"deep_link\":\"game://party/pt1\"");
		push("p", invite);
		Notification n = only();
		assertEquals("Accept", n.actions[0].title.toString());
		assertEquals("Decline", n.actions[1].title.toString());

		// The accept action's PendingIntent opens NotificationAcceptActivity, which starts
		// SplashActivity with the deep link, the raw payload and the push flag, and removes the
		// notification.
		Intent accept = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		NotificationAcceptActivity activity = Robolectric.buildActivity(NotificationAcceptActivity.class, accept).create().get();
		Intent splash = shadowOf(activity).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		assertEquals("game://party/pt1", splash.getDataString());
		assertEquals(invite, splash.getStringExtra("fort.body"));
		assertTrue(splash.getBooleanExtra("fort.push", false));
		assertEquals(0, active().length);

		push("p", p(PARTY + "v2.notification.v1.RTJ", ""));
		n = only();
		assertEquals("Accept", n.actions[0].title.toString());
		// Sending the decline PendingIntent and running the main looper removes the
		// request-to-join notification.
		n.actions[1].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, active().length);
	}

	@Test
	public void groupKeyPostsASummaryAndCancelPushesFindTheirId() {
		String grouped = p("com.evrivel.marketing.notification.v1.NOTIFICATION", ",\"group_key\":\"g\"");
		// Two grouped marketing messages post two notifications plus a summary, whose id is the
		// hash of the group key g.
		push("notification-id", "n1", "p", grouped);
		push("notification-id", "n2", "p", grouped);
		assertEquals(3, active().length);
		Notification summary = Arrays.stream(active()).filter(s -> s.getId() == "g".hashCode()).findFirst().get().getNotification();
		assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);

		// A cancel message names its target by notification-id; after n1 goes, n2 and the summary
		// remain, and cancelling n2 removes both.
		push("action", "cancel", "notification-id", "n1");
		assertEquals(2, active().length);
		push("action", "cancel", "notification-id", "n2");
		assertEquals(0, active().length);

		String invite = p(FRIENDS + "v1.FRIEND_INVITE_SENT", ",\"from_id\":\"u7\"");
		// Without a notification-id, a friend invite is keyed by the hash of the sender's id, and
		// a cancel message with the same payload finds it that way.
		push("p", invite);
		assertEquals("u7".hashCode(), active()[0].getId());
		push("action", "cancel", "p", invite);
		assertEquals(0, active().length);

		String chatInvite = p("social.chat.v1.NEW_INVITE", ",\"payload\":{\"conversationId\":\"c1\",\"inviter\":\"u8\"}");
		// A chat invite's id is the hash of conversationId and inviter joined by a colon, here
		// c1:u8.
		push("p", chatInvite);
		assertEquals("c1:u8".hashCode(), active()[0].getId());
		push("action", "cancel", "p", chatInvite);
		assertEquals(0, active().length);
	}

	@Test
	public void thePayloadImageShowsAsABigPicture() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_large_icon.png"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/image.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			// Counts the pool threads before the push, so the test can see the download's thread
			// end afterwards.
			long threads = poolThreads();
			push("p", p("some.UNKNOWN", ",\"image_url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/image.png\""));
			assertEquals(Notification.BigPictureStyle.class.getName(), only().extras.getString(Notification.EXTRA_TEMPLATE));
			assertNotNull(only().extras.getParcelable(Notification.EXTRA_PICTURE));
			// The image's decode thread ends with the download.
			for (int i = 0; i < 100 && poolThreads() > threads; i++) {
				Thread.sleep(10);
			}
			assertTrue(poolThreads() <= threads);
		} finally {
			server.stop(0);
		}
	}

	static long poolThreads() {
		// Counts live threads named pool-N-thread-M, the form used by the default thread factory
		// in java.util.concurrent.Executors.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches("pool-\\d+-thread-\\d+")).count();
	}

	@Test
	public void aMessageWithoutAPayloadGoesToLocalNotificationReceiver() {
		// The gcm.n. keys form the message's notification part, with title Hi and body There; the
		// data has no p key.
		Bundle part = new Bundle();
		part.putString("gcm.n.e", "1");
		part.putString("gcm.n.title", "Hi");
		part.putString("gcm.n.body", "There");
		part.putString("gcm.n.click_action", "OPEN");
		push(part, "k", "v");
		// The message goes out as a broadcast to LocalNotificationReceiver; idling the main looper
		// delivers it, and afterwards one notification with that title and body is showing.
		shadowOf(Looper.getMainLooper()).idle();
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(LocalNotificationReceiver.class.getName(), broadcast.getComponent().getClassName());
		Notification n = only();
		assertEquals("Hi", text(n, Notification.EXTRA_TITLE));
		assertEquals("There", text(n, Notification.EXTRA_TEXT));
	}

	@Test
	public void cancelChannelAndSettingCalls() {
		String grouped = p("com.evrivel.marketing.notification.v1.NOTIFICATION", ",\"group_key\":\"g\"");
		push("notification-id", "n1", "p", grouped);
		push("notification-id", "n2", "p", grouped);
		push("notification-id", "n3", "p", p("some.UNKNOWN", ""));
		push("notification-id", "n4", "p", p("some.UNKNOWN", ""));
		// Each of the four messages opens the app with its own extras; the summary with n2's.
		assertEquals(4, Arrays.stream(active())
			.map(s -> shadowOf(s.getNotification().contentIntent).getSavedIntent().getStringExtra("fort.messageId")).distinct().count());
		// Cancelling n1 by id leaves n2 and the summary; cancelling n3 then leaves only n4, whose
		// id is the hash of "n4".
		FortFirebaseMessagingService.cancelPushNotificationById(app, "n1");
		assertEquals(2, active().length);
		FortFirebaseMessagingService.cancelPushNotificationById(app, "n3");
		assertEquals(1, active().length);
		assertEquals("n4".hashCode(), active()[0].getId());
		FortFirebaseMessagingService.cancelAllNotifications(app);
		assertEquals(0, active().length);

		// Seven channels: friends, party, presence, chat, marketing, news and default.
		NotificationHelper.createNotificationChannels(app);
		assertEquals(7, manager.getNotificationChannels().size());
		// getChannelStates lists pairs of channel id and state, with 0 for news now that it is
		// created with IMPORTANCE_NONE and 1 for the rest.
		manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_NONE));
		assertArrayEquals(new String[] {"friends", "1", "party", "1", "presence", "1", "chat", "1", "marketing", "1", "news", "0", "default", "1"},
			NotificationHelper.getChannelStates(app));
		assertTrue(NotificationHelper.areNotificationsEnabled(app));

		// With the app's notifications off, the friends channel reads 0 as well.
		shadowOf(manager).setNotificationsEnabled(false);
		assertFalse(NotificationHelper.areNotificationsEnabled(app));
		assertEquals("0", NotificationHelper.getChannelStates(app)[1]);
	}

	@Test
	public void knownSocialTypesSendTheAnalyticsEventBeforeReturning() {
		List<String> lines = new CopyOnWriteArrayList<>();
		Logger.setCallback((level, tag, message) -> {
			if (message.contains("Analytics event")) {
				// Late on purpose: only a join makes push() wait for this line.
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			lines.add(message);
		});
		// The analytics data carries the account id that the logged event shows, acc1.
		push("p", p(FRIENDS + "v2.FRIEND_INVITE_SENT", ""), "analytics", "{\"accountId\":\"acc1\"}");
		assertTrue(lines.stream().anyMatch(l -> l.contains("Analytics event eos.social.notification-sent account=acc1")));
		lines.clear();
		push("p", p("some.UNKNOWN", ""));
		assertFalse(lines.stream().anyMatch(l -> l.contains("Analytics event")));
		// Clears the shared static callback so that later tests log without it.
		Logger.setCallback(null);
	}

	@Test
	public void thePushServiceActionResolvesToTheMessagingService() {
		// resolveService finds the service through the manifest's intent filter for this action in
		// the app's package.
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		assertEquals(FortFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
	}
}
