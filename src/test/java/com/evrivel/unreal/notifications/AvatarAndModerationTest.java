/*
 * Runs a local HTTP server as the avatar service, points the messaging service's stored URLs and
 * token at it, and pushes social messages through PushNotificationsTest's helpers. Each test reads
 * the recorded request paths and their Authorization header to see which lookups and downloads
 * happened. It then reads the active notification for its layout and conversation shortcut. The
 * moderation test instead routes HTTPS through a silent local proxy to show that a moderation call
 * that gets no answer leaves the chat text empty.
 */
package com.evrivel.unreal.notifications;

import static com.evrivel.unreal.notifications.PushNotificationsTest.FRIENDS;
import static com.evrivel.unreal.notifications.PushNotificationsTest.p;
import static com.evrivel.unreal.notifications.PushNotificationsTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import app.services.AuthStore;

/** Avatars from an avatar service on 127.0.0.1, and chat text moderation. */
@RunWith(RobolectricTestRunner.class)
public class AvatarAndModerationTest {
	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager manager = app.getSystemService(NotificationManager.class);
	/**
	 * Each entry is the request URI plus the Authorization header, or null when none was sent; the
	 * list is concurrent because the server's thread adds to it while the test thread reads it.
	 */
	final List<String> requests = new CopyOnWriteArrayList<>();
	HttpServer server;
	String base;

	@Before
	public void startAvatarService() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_large_icon.png"));
		// Port 0 lets the system pick a free port, which is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			String request = exchange.getRequestURI().toString();
			requests.add(request + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = png;
			// Any path starting with /missing is answered with 404 and the PNG body; every other
			// path gets 200.
			int status = request.startsWith("/missing") ? 404 : 200;
			// Lookups under /friends and /groups get a JSON list of avatar assignments instead of
			// the image: the sender first, then m2 without a height placeholder, then m1.
			if (request.startsWith("/friends") || request.startsWith("/groups")) {
				// For /friends the sender is whatever follows accountId=, so /friends?accountId=s1
				// gives s1; group lookups always answer for s3.
				String sender = request.startsWith("/friends") ? request.substring(request.indexOf("accountId=") + 10) : "s3";
				// Sender s2's avatar URL points at /missing so that its download fails; the {} in
				// height={} comes back filled in as height=128 in the recorded requests.
				body = ("{\"assignments\":[{\"accountId\":\"" + sender + "\",\"avatar\":{\"url\":\"" + base
					+ (sender.equals("s2") ? "/missing" : "/avatar/" + sender) + "?height={}\"}},"
					+ "{\"accountId\":\"m2\",\"avatar\":{\"url\":\"" + base + "/avatar/m2\"}},"
					+ "{\"accountId\":\"m1\",\"avatar\":{\"url\":\"" + base + "/avatar/m1\"}}]}").getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The service reads its avatar URLs and bearer token from these preferences, and commit
		// writes them before the first push is made.
		app.getSharedPreferences("PushNotificationService", 0).edit()
			.putString("AvatarServiceFriendsQueryUrl", base + "/friends")
			.putString("AvatarServiceGroupsQueryUrl", base + "/groups/")
			.putString("AvatarServiceFallbackImageUrl", base + "/fallback")
			.putString("UserAuthToken", "tok")
			.commit();
	}

	@After
	public void stopAvatarService() {
		server.stop(0);
	}

	/**
	 * Asserts that exactly one notification is showing and returns it.
	 */
	Notification only() {
		assertEquals(1, manager.getActiveNotifications().length);
		return manager.getActiveNotifications()[0].getNotification();
	}

	/**
	 * True when a dynamic shortcut with this id has been published.
	 */
	boolean shortcutPublished(String id) {
		return app.getSystemService(ShortcutManager.class).getDynamicShortcuts().stream().anyMatch(s -> s.getId().equals(id));
	}

	@Test
	public void senderAvatarGivesTheConversationLayoutAndIsCachedFiveMinutes() {
		String invite = p(FRIENDS + "v1.FRIEND_INVITE_SENT", ",\"from_id\":\"s1\"");
		push("p", invite);
		Notification n = only();
		assertEquals(Notification.MessagingStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("SocialConversation_s1", n.getShortcutId());
		assertTrue(shortcutPublished("SocialConversation_s1"));
		// A friend invite makes one authorized lookup for the sender, then one download of the
		// avatar without a token.
		assertEquals(List.of("/friends?accountId=s1 Bearer tok", "/avatar/s1?height=128 null"), requests);

		// The second push within the cache time adds only one request, three in all; once the
		// clock is past five minutes, the next push looks the sender up again.
		push("p", invite);
		assertEquals(3, requests.size());
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusMillis(1));
		push("p", invite);
		assertEquals("/friends?accountId=s1 Bearer tok", requests.get(3));
	}

	@Test
	public void aFailedAvatarIsReplacedByTheFallback() {
		push("p", p(FRIENDS + "v1.FRIEND_INVITE_SENT", ",\"from_id\":\"s2\""));
		// s2's avatar answers 404, so after the lookup and the failed download the third request
		// goes to the fallback image, and the notification still gets its conversation shortcut.
		assertEquals("/fallback null", requests.get(2));
		assertEquals("SocialConversation_s2", only().getShortcutId());
		manager.cancelAll();

		requests.clear();
		// Without a stored token, the friends lookup is skipped and only the fallback image is
		// fetched.
		app.getSharedPreferences("PushNotificationService", 0).edit().remove("UserAuthToken").commit();
		push("p", p(FRIENDS + "v1.FRIEND_ACCEPTED", ",\"from_id\":\"s4\""));
		assertEquals(List.of("/fallback null"), requests);
	}

	@Test
	public void groupChatsFetchTheSenderAndOneMember() {
		app.getSharedPreferences("PushNotificationService", 0).edit()
			.putString("FilterPII", "False").putString("FilterMatureLanguage", "False").commit();
		push("p", p("social.chat.v1.NEW_MESSAGE", ",\"from_id\":\"s3\",\"group_key\":\"c9\",\"payload\":{\"text\":\"hi\","
			+ "\"conversation\":{\"type\":\"group\",\"conversationId\":\"c9\",\"title\":\"Squad\"}}"));
		// The group c9 is looked up, then the sender s3's avatar and m1's are downloaded; m2's is
		// not.
		assertEquals(List.of("/groups/c9 Bearer tok", "/avatar/s3?height=128 null", "/avatar/m1 null"), requests);
		// Skips the group summary, whose id is the hash of the group key c9.
		Notification n = Arrays.stream(manager.getActiveNotifications()).filter(s -> s.getId() != "c9".hashCode()).findFirst().get().getNotification();
		assertEquals("Squad", text(n, Notification.EXTRA_CONVERSATION_TITLE));
		assertEquals("SocialConversation_c9", n.getShortcutId());
		assertTrue(shortcutPublished("SocialConversation_c9"));
	}

	static String text(Notification n, String key) {
		return String.valueOf(n.extras.getCharSequence(key));
	}

	/**
	 * Cancels whatever is showing, pushes a chat message with the text hi, and returns the text
	 * that the notification shows.
	 */
	String chatText() {
		manager.cancelAll();
		push("p", p("social.chat.v1.NEW_MESSAGE", ",\"payload\":{\"text\":\"hi\"}"));
		return text(only(), Notification.EXTRA_TEXT);
	}

	@Test
	public void chatTextModeration() throws Exception {
		SharedPreferences preferences = app.getSharedPreferences("PushNotificationService", 0);
		preferences.edit().putString("FilterPII", "False").putString("FilterMatureLanguage", "False").commit();
		assertEquals("hi", chatText());

		// With PII filtering on and no access token, the text comes back empty.
		preferences.edit().putString("FilterPII", "True").commit();
		AuthStore.accessToken = null;
		assertEquals("", chatText());

		// The moderation host is fixed in the code: a proxy on 127.0.0.1 takes the request and
		// never answers, so it times out here and nothing leaves the machine.
		AuthStore.accessToken = "access";
		List<String> proxied = new CopyOnWriteArrayList<>();
		// Backlog of one on loopback: the accept thread records the first request line, then holds
		// the socket open for ten seconds without replying.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread thread = new Thread(() -> {
				try (Socket socket = proxy.accept()) {
					proxied.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
					Thread.sleep(10000);
				} catch (Exception ignored) {
				}
			});
			thread.start();
			// The JVM's HTTPS connections go through this proxy while these properties are set;
			// the finally block clears them so that later tests connect directly.
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
			long start = System.nanoTime();
			assertEquals("", chatText());
			// The moderation call gives up well before the proxy's ten-second sleep ends, and the
			// text is empty.
			assertTrue(System.nanoTime() - start < 9_000_000_000L);
			// Interrupting ends the sleep, so join returns at once.
			thread.interrupt();
			thread.join();
			// The proxy saw a CONNECT tunnel request, which shows that the moderation call went
			// out over HTTPS.
			assertTrue(proxied.get(0).startsWith("CONNECT "));
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			AuthStore.accessToken = null;
		}
	}
}
