/*
 * Turns incoming push payloads into PushMessage objects and loads the sender avatar images shown
 * with them. buildNotification reads the payload's type and hands it to one builder per type; each
 * builder parses a payload class and fills a PushMessage. For social types, getAvatarQueryContext
 * and buildAvatarQueryUrl pick a query endpoint from shared preferences. fetchSenderAvatarBitmap
 * or fetchGroupAvatarBitmaps then resolves avatar urls through that endpoint, caching them in a
 * static map shared by all instances, and downloads the images within one time budget. Static
 * helpers report channel states, create channels and moderate chat text over HTTP.
 */
package com.evrivel.unreal.notifications;

import resources.DrawableResources;
import resources.StringResources;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evrivel.unreal.LocalNotificationReceiver;
import com.evrivel.unreal.TaggedLogger;
import com.evrivel.unreal.DateFormatter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.services.AuthStore;

import app.services.NotificationChannelType;

import payloads.DefaultPayload;
import payloads.FriendAcceptedPayload;
import payloads.FriendInviteAcceptedPayload;
import payloads.FriendInvitePayload;
import payloads.MarketingPayload;
import payloads.NewInvitePayload;
import payloads.NewMessagePayload;
import payloads.NewsPayload;
import payloads.PartyInvitePayload;
import payloads.PartyPingPayload;
import payloads.PartyPingV1Payload;
import payloads.PingPayload;
import payloads.PresencePayload;
import payloads.RtjPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only a Context; the avatar cache and formatter are static, so every instance
 * reads and writes the same cached urls.
 */
public class NotificationHelper {
    private static final TaggedLogger logger = new TaggedLogger("UE", "NotificationHelper");

    /**
     * Used for shared preferences, string resources and the auth store; never reassigned after
     * construction.
     */
    private final Context context;

    // Social notification types
    static final Set notificationTypes = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "com.evrivel.social.friends.notifications.v1.FRIEND_INVITE_SENT",
            "com.evrivel.social.friends.notifications.v2.FRIEND_INVITE_SENT",
            "com.evrivel.social.friends.notifications.v1.FRIEND_ACCEPTED",
            "com.evrivel.social.party.notification.v0.INITIAL_INVITE",
            "com.evrivel.social.party.v1.notification.v2.PING",
            "com.evrivel.social.party.notification.v0.PING",
            "com.evrivel.social.presence.notification.v1.SUBSCRIPTIONS_BROADCAST",
            "social.chat.v1.NEW_MESSAGE",
            "social.chat.v1.NEW_INVITE",
            "com.evrivel.social.party.v2.notification.v1.INVITE",
            "com.evrivel.social.party.v2.notification.v1.RTJ"
    )));

    /**
     * Each key is lower-cased when the set is built, so a membership test matches only lower-case
     * keys.
     */
    private static final Set filterPreferenceKeys = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList(
            "notification.user.enabled.friends.FRIEND_INVITE".toLowerCase(),
            "notification.user.enabled.party.INVITE".toLowerCase(),
            "notification.user.enabled.friends.FRIEND_SUBSCRIPTION".toLowerCase())
    ));

    private static final Boolean trueValue = Boolean.TRUE;

    /**
     * One formatter shared by every instance; the news, new-message and new-invite builders pass
     * their payload timestamps through it.
     */
    private static final DateFormatter timestampFormatter = new DateFormatter();

    /**
     * Cache entry for one sender at one query url; the group member url is "" when the entry came
     * from a single-sender query.
     */
    private static final class CachedAvatar {
        final String avatarUrl;
        final String groupMemberAvatarUrl;
        final long cachedAtMillis;

        CachedAvatar(String avatarUrl, String groupMemberAvatarUrl, long cachedAtMillis) {
            this.avatarUrl = avatarUrl;
            this.groupMemberAvatarUrl = groupMemberAvatarUrl;
            this.cachedAtMillis = cachedAtMillis;
        }
    }

    /**
     * Holds at most 50 entries. The map keeps insertion order, so once a 51st key is put the entry
     * inserted earliest is dropped, even if it was read recently. Every access goes through a
     * synchronized block on this map.
     */
    private static final Map<String, CachedAvatar> avatarCache = new LinkedHashMap<String, CachedAvatar>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CachedAvatar> eldest) {
            return size() > 50;
        }
    };

    // Avatar lookup timing limits, in milliseconds.
    private static final long AVATAR_CACHE_MILLIS = 300000L;
    /**
     * One budget covers the url query and every image download for a single fetch call; each
     * network step caps its own timeouts by what is left of it.
     */
    private static final long AVATAR_TOTAL_BUDGET_MILLIS = 4000L;
    /**
     * Connect and read timeouts below are min(constant, remaining budget), so with 1200 ms left
     * the connect timeout is 1200, not 2000.
     */
    private static final long CONNECT_TIMEOUT_MILLIS = 2000L;
    private static final long READ_TIMEOUT_MILLIS = 3000L;
    /**
     * Upper bound on waiting for the decode task; with a 4000 ms total budget the remaining time
     * is usually the smaller value and wins.
     */
    private static final long BITMAP_DECODE_TIMEOUT_MILLIS = 5000L;

    /**
     * Result of an avatar query: the sender's url and, for groups, one other member's url, or ""
     * when there is none.
     */
    private static final class AvatarUrls {
        final String avatarUrl;
        final String groupMemberAvatarUrl;

        AvatarUrls(String avatarUrl, String groupMemberAvatarUrl) {
            this.avatarUrl = avatarUrl;
            this.groupMemberAvatarUrl = groupMemberAvatarUrl;
        }
    }

    /**
     * Either bitmap may be null when its download failed, ran out of time or was never attempted.
     */
    static final class AvatarBitmaps {
        final Bitmap avatarImage;
        final Bitmap groupMemberImage;

        AvatarBitmaps(Bitmap avatarImage, Bitmap groupMemberImage) {
            this.avatarImage = avatarImage;
            this.groupMemberImage = groupMemberImage;
        }
    }

    /**
     * Returns null for an empty url, an exhausted deadline, a non-200 response, a decode timeout
     * or any exception, so callers treat null as the one failure signal.
     */
    private Bitmap downloadAvatarImage(String urlString, long deadlineMillis) {
        if (TextUtils.isEmpty(urlString)) {
            logger.info("NotificationHelper DownloadAvatarImage - no avatar image url");
            return null;
        }

        // Example: a deadline 4000 ms after the start, reached here after 1500 ms, leaves 2500 ms,
        // which then caps both connection timeouts.
        long remainingMillis = deadlineMillis - SystemClock.elapsedRealtime();
        if (remainingMillis <= 0) {
            logger.info("NotificationHelper DownloadAvatarImage - no time left, skipping avatar image");
            return null;
        }

        // A fresh single-thread executor per download; the finally block shuts it down whatever
        // path returns.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout((int) Math.min(CONNECT_TIMEOUT_MILLIS, remainingMillis));
            connection.setReadTimeout((int) Math.min(READ_TIMEOUT_MILLIS, remainingMillis));

            // Calling getResponseCode sends the request and waits for the headers, bounded by the
            // connect and read timeouts set above.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }

            // Decodes on a worker thread so the wait can be bounded by the deadline
            Future<Bitmap> task = executor.submit(() -> {
                try (InputStream stream = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(stream);
                }
            });

            // Remaining time is read again because the request took part of the budget; the decode
            // wait gets only what is left.
            remainingMillis = deadlineMillis - SystemClock.elapsedRealtime();
            // Waits at most min(5000, remaining) ms. If the decode does not finish in that time a
            // TimeoutException is caught below and null is returned.
            return task.get(Math.min(BITMAP_DECODE_TIMEOUT_MILLIS, remainingMillis), TimeUnit.MILLISECONDS);
        } catch (TimeoutException exception) {
            logger.error(String.format("NotificationHelper Timeout when decoding avatar with exception : %s", exception.toString()));
            return null;
        } catch (Exception exception) {
            logger.error(String.format("NotificationHelper Failed to download avatar with exception : %s", exception.toString()));
            return null;
        } finally {
            // shutdownNow interrupts the worker, so a decode still running after a timeout is
            // asked to stop instead of being left waiting.
            executor.shutdownNow();
        }
    }

    /**
     * Keys by both the query url and the sender, so one sender queried through two endpoints gets
     * two separate entries, e.g. "base|id".
     */
    private static String buildCacheKey(String serviceUrl, String senderAccountId) {
        return serviceUrl + "|" + senderAccountId;
    }

    // Fills the height placeholder of the avatar url template
    private static String normalizeAvatarUrl(String url) {
        // A url without the literal "height={}" is returned unchanged; one with it asks for a
        // 128-pixel height.
        return url.replace("height={}", "height=128");
    }

    /**
     * Entries older than AVATAR_CACHE_MILLIS are removed on read, so a stale entry never outlives
     * the lookup that finds it.
     */
    private static CachedAvatar getCachedAvatar(String serviceUrl, String senderAccountId) {
        synchronized (avatarCache) {
            String cacheKey = buildCacheKey(serviceUrl, senderAccountId);
            CachedAvatar cached = avatarCache.get(cacheKey);
            if (cached != null) {
                // elapsedRealtime does not jump with wall-clock changes. Example: cached at
                // 1,000,000 and read at 1,300,001 gives 300,001 > 300,000, so the entry is
                // dropped; at exactly 300,000 it is still returned.
                if (SystemClock.elapsedRealtime() - cached.cachedAtMillis > AVATAR_CACHE_MILLIS) {
                    avatarCache.remove(cacheKey);
                } else {
                    return cached;
                }
            }
        }
        return null;
    }

    /**
     * Stores the time of caching, not of the query; a later put for the same key replaces the
     * entry and restarts its five-minute life.
     */
    private static void cacheAvatar(String serviceUrl, String senderAccountId, String avatarUrl, String groupMemberAvatarUrl) {
        synchronized (avatarCache) {
            avatarCache.put(buildCacheKey(serviceUrl, senderAccountId), new CachedAvatar(avatarUrl, groupMemberAvatarUrl, SystemClock.elapsedRealtime()));
        }
    }

    // Removes a suspect cache entry so the next attempt re-queries instead of loading from cache.
    private static void evictCachedAvatar(String serviceUrl, String senderAccountId) {
        // Called by both bitmap loaders when the cached or queried url yields no image.
        synchronized (avatarCache) {
            avatarCache.remove(buildCacheKey(serviceUrl, senderAccountId));
        }
    }

    // Avatar query endpoint family; each names the preference holding its url
    enum AvatarQueryContext {
        /**
         * Each value's string is the shared-preferences key, in the "PushNotificationService"
         * file, holding that endpoint's query url.
         */
        FRIENDS("AvatarServiceFriendsQueryUrl"),
        GROUPS("AvatarServiceGroupsQueryUrl"),
        PARTIES("AvatarServicePartiesQueryUrl");

        /**
         * Read by buildAvatarQueryUrl; an empty preference value there means no avatar is fetched
         * for that context.
         */
        final String prefKey;

        AvatarQueryContext(String prefKey) {
            this.prefKey = prefKey;
        }
    }

    /**
     * Returns null for types with no avatar query, such as presence, marketing, news and unknown
     * types; buildAvatarQueryUrl then returns "".
     */
    AvatarQueryContext getAvatarQueryContext(PushMessage notification) {
        switch (notification.getType()) {
            case "social.chat.v1.NEW_INVITE":
                return AvatarQueryContext.GROUPS;

            case "com.evrivel.social.friends.notifications.v2.FRIEND_INVITE_SENT":
            case "com.evrivel.social.friends.notifications.v1.FRIEND_INVITE_SENT":
            case "com.evrivel.social.friends.notifications.v1.FRIEND_ACCEPTED":
                return AvatarQueryContext.FRIENDS;

            case "com.evrivel.social.party.v2.notification.v1.INVITE":
                return AvatarQueryContext.PARTIES;

            case "social.chat.v1.NEW_MESSAGE":
                // A chat message uses the groups endpoint only when payload.conversation.type is
                // "group"; unparsable payloads fall back to the friends endpoint.
                return isGroupConversation(notification.getPayload()) ? AvatarQueryContext.GROUPS : AvatarQueryContext.FRIENDS;

            case "com.evrivel.social.party.v2.notification.v1.RTJ":
            case "com.evrivel.social.party.notification.v0.INITIAL_INVITE":
            case "com.evrivel.social.party.notification.v0.PING":
            case "com.evrivel.social.party.v1.notification.v2.PING":
                return AvatarQueryContext.FRIENDS;

            // Null here is the "no avatar" signal, not an error.
            default:
                return null;
        }
    }

    /*
     * Reads the query url for the context from the preferences and appends the
     * conversation or party id where the context needs one.
     */
    String buildAvatarQueryUrl(PushMessage notification, AvatarQueryContext queryContext) {
        // Returns "" whenever no query can be made; callers take "" to mean skip the sender
        // avatar.
        String senderAccountId = nullToPlaceholder(notification.getFrom());
        // nullToPlaceholder turns a null sender into "<null>", so both a null from field and a
        // literal "<null>" count as missing.
        if (TextUtils.isEmpty(senderAccountId) || senderAccountId.equals(nullToPlaceholder(null))) {
            logger.info("NotificationHelper getAvatarQueryUrl - no sender account id, type=" + notification.getType() + " from=" + notification.getFrom());
            return "";
        }
        if (queryContext == null) {
            logger.info("NotificationHelper getAvatarQueryUrl - no avatar query context, type=" + notification.getType());
            return "";
        }

        // The base url comes straight from preferences; nothing here adds a separator before the
        // appended id.
        String baseUrl = context.getSharedPreferences("PushNotificationService", Context.MODE_PRIVATE).getString(queryContext.prefKey, "");
        if (TextUtils.isEmpty(baseUrl)) {
            logger.info("NotificationHelper Avatar Service has no query url for context " + queryContext + ", skipping sender avatar");
            return "";
        }

        // For groups the conversation id is appended directly, e.g. base "…/groups/" plus id "c1"
        // gives "…/groups/c1"; with no id the bare base url is used and only a warning is logged.
        if (queryContext == AvatarQueryContext.GROUPS) {
            String conversationId = getConversationId(notification.getPayload());
            if (TextUtils.isEmpty(conversationId)) {
                logger.warn("NotificationHelper getAvatarQueryUrl - no conversation id, type=" + notification.getType());
            }
            // An empty conversation id yields the bare base url rather than "", so the query still
            // runs.
            return TextUtils.isEmpty(conversationId) ? baseUrl : baseUrl + conversationId;
        }
        if (queryContext == AvatarQueryContext.PARTIES) {
            String partyId = parsePartyId(notification.getPayload());
            if (TextUtils.isEmpty(partyId)) {
                logger.warn("NotificationHelper getAvatarQueryUrl - no party id, type=" + notification.getType());
            }
            return TextUtils.isEmpty(partyId) ? baseUrl : baseUrl + partyId;
        }
        return baseUrl;
    }

    /**
     * Resolves the sender avatar url via the Avatar Service at the given endpoint url for single conversations.
     * Falls back to the fallback avatar url if the sender is not eligible or the query fails.
     */
    private String fetchSenderAvatarUrl(String senderAccountId, String queryUrlBase, long deadlineMillis) {
        // A cache hit skips both the auth check and the network; only successful lookups are ever
        // cached, so a hit is never the fallback url.
        CachedAvatar cached = getCachedAvatar(queryUrlBase, senderAccountId);
        if (cached != null) {
            logger.info("NotificationHelper Avatar Image URL from cache : " + cached.avatarUrl);
            return cached.avatarUrl;
        }

        try {
            // Without a user token no request is sent and the fallback url is returned, which may
            // itself be "".
            String userAuthToken = AuthStore.getUserAuthToken(context);
            if (TextUtils.isEmpty(userAuthToken)) {
                logger.info("NotificationHelper No user auth token, using the fallback avatar");
                return getFallbackAvatarUrl();
            }

            // The deadline is shared with the later image download, so a slow query leaves less
            // time for the image.
            long remainingMillis = deadlineMillis - SystemClock.elapsedRealtime();
            if (remainingMillis <= 0) {
                logger.info("NotificationHelper No time left for the sender avatar request, using the fallback avatar");
                return getFallbackAvatarUrl();
            }

            // Sends only the sender's accountId to the query endpoint
            String separator = queryUrlBase.contains("?") ? "&" : "?";
            // Uses "&" when the base url already has a query string, else "?". Example: base
            // "…/friends" and id "a b" give "…/friends?accountId=a+b", as URLEncoder encodes
            // spaces as "+".
            URL url = new URL(queryUrlBase + separator + "accountId=" + URLEncoder.encode(senderAccountId, "UTF-8"));
            logger.info("NotificationHelper Request URL : " + url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + userAuthToken);
            // The same min(constant, remaining) rule as the image download; remaining is at most
            // the 4000 ms budget, so the int cast cannot overflow.
            connection.setConnectTimeout((int) Math.min(CONNECT_TIMEOUT_MILLIS, remainingMillis));
            connection.setReadTimeout((int) Math.min(READ_TIMEOUT_MILLIS, remainingMillis));

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The "\\A" delimiter makes the whole body one token. An empty body makes next()
                // throw, which the catch below turns into the fallback. Closing the scanner closes
                // the response stream.
                String responseBody;
                try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                    responseBody = scanner.useDelimiter("\\A").next();
                }

                // Gets the sender avatar data from the returned list
                JSONObject response = new JSONObject(responseBody);
                // A response without an "assignments" array throws, and the catch below returns
                // the fallback url.
                JSONArray assignments = response.getJSONArray("assignments");
                for (int i = 0; i < assignments.length(); i++) {
                    JSONObject assignment = assignments.getJSONObject(i);
                    // Only the entry whose accountId equals the sender counts; other accounts'
                    // entries are skipped.
                    if (!senderAccountId.equals(assignment.optString("accountId"))) {
                        continue;
                    }

                    // getJSONObject throws when the matching entry has no "avatar" object, which
                    // also ends in the fallback url.
                    String avatarImageUrl = assignment.getJSONObject("avatar").optString("url", "");
                    if (TextUtils.isEmpty(avatarImageUrl)) {
                        // A matching entry with an empty url stops the search at once; a later
                        // duplicate entry for the same sender is not tried.
                        break;
                    }

                    avatarImageUrl = normalizeAvatarUrl(avatarImageUrl);
                    logger.info("NotificationHelper Avatar Image URL : " + avatarImageUrl);
                    // Cached with "" as the member url, since this endpoint returns no group
                    // member.
                    cacheAvatar(queryUrlBase, senderAccountId, avatarImageUrl, "");
                    return avatarImageUrl;
                }
                logger.info("NotificationHelper Sender not returned by the Avatar Service (not eligible), using the fallback avatar");
            } else {
                logger.warn(String.format("NotificationHelper Avatar Service returned %d for sender avatar", responseCode));
            }
        } catch (Exception exception) {
            logger.error(String.format("NotificationHelper Avatar query failed with exception : %s", exception.toString()));
            // Fall back below on error or ineligibility.
        }

        // Reached on a non-200 code, an exception, or a sender absent from the response; none of
        // these is cached, so the next call queries again.
        return getFallbackAvatarUrl();
    }

    /**
     * Queries the groups endpoint and returns the sender's avatar URL and one other member's avatar URL.
     * If the sender is not returned, the fallback avatar url is used and no member avatar.
     */
    private AvatarUrls fetchGroupAvatarUrls(String senderAccountId, String queryUrl, long deadlineMillis) {
        // Shares the static cache with fetchSenderAvatarUrl, keyed on the full group url including
        // the appended conversation id.
        CachedAvatar cached = getCachedAvatar(queryUrl, senderAccountId);
        if (cached != null) {
            logger.info("NotificationHelper Avatar Image URL from cache : " + cached.avatarUrl + ", group member Avatar Image URL : " + cached.groupMemberAvatarUrl);
            return new AvatarUrls(cached.avatarUrl, cached.groupMemberAvatarUrl);
        }

        try {
            // As in the single-sender path, a missing token or exhausted deadline gives the
            // fallback url with no member avatar.
            String userAuthToken = AuthStore.getUserAuthToken(context);
            if (TextUtils.isEmpty(userAuthToken)) {
                logger.info("NotificationHelper No user auth token, using the fallback avatar");
                return new AvatarUrls(getFallbackAvatarUrl(), "");
            }

            long remainingMillis = deadlineMillis - SystemClock.elapsedRealtime();
            if (remainingMillis <= 0) {
                logger.info("NotificationHelper No time left for the group avatars request, using the fallback avatar");
                return new AvatarUrls(getFallbackAvatarUrl(), "");
            }

            // The account list is already chosen by the selected query
            URL url = new URL(queryUrl);
            // No accountId parameter is added here; the conversation or party id in the url
            // already selects the accounts.
            logger.info("NotificationHelper Group Request URL : " + url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + userAuthToken);
            connection.setConnectTimeout((int) Math.min(CONNECT_TIMEOUT_MILLIS, remainingMillis));
            connection.setReadTimeout((int) Math.min(READ_TIMEOUT_MILLIS, remainingMillis));

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String responseBody;
                try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                    responseBody = scanner.useDelimiter("\\A").next();
                }

                // Picks from the returned data by fixed rules so the response order doesn't change the pick
                JSONObject response = new JSONObject(responseBody);
                JSONArray assignments = response.getJSONArray("assignments");

                // Sender avatar image when present
                String avatarImageUrl = "";
                // Single other member avatar, chosen by the lowest account id
                String groupMemberAvatarUrl = "";
                String groupMemberAccountId = "";
                // Entries without a url are skipped before either check, so a member with no
                // avatar can never be picked.
                for (int i = 0; i < assignments.length(); i++) {
                    JSONObject assignment = assignments.getJSONObject(i);
                    String accountId = assignment.optString("accountId");
                    JSONObject avatar = assignment.optJSONObject("avatar");
                    String assignedAvatarUrl = avatar != null ? avatar.optString("url", "") : "";
                    // optJSONObject returns null for a missing avatar, so such entries are skipped
                    // instead of throwing as in the single-sender loop.
                    if (TextUtils.isEmpty(assignedAvatarUrl)) {
                        continue;
                    }
                    // If the sender appears more than once, the last entry with a url wins.
                    if (senderAccountId.equals(accountId)) {
                        avatarImageUrl = normalizeAvatarUrl(assignedAvatarUrl);
                    } else if (groupMemberAccountId.isEmpty() || accountId.compareTo(groupMemberAccountId) < 0) {
                        // The pick is the lexicographically lowest account id among other members.
                        // Example: sender "c1" with others "b7" then "a3": "b7" is taken first,
                        // then replaced by "a3" since "a3".compareTo("b7") < 0.
                        groupMemberAccountId = accountId;
                        groupMemberAvatarUrl = normalizeAvatarUrl(assignedAvatarUrl);
                    }
                }
                // Only a found sender url is cached; a response with only member urls falls
                // through to the fallback and caches nothing.
                if (!TextUtils.isEmpty(avatarImageUrl)) {
                    logger.info("NotificationHelper Avatar Image URL : " + avatarImageUrl + ", group member Avatar Image URL : " + groupMemberAvatarUrl);
                    cacheAvatar(queryUrl, senderAccountId, avatarImageUrl, groupMemberAvatarUrl);
                    return new AvatarUrls(avatarImageUrl, groupMemberAvatarUrl);
                }
                logger.info("NotificationHelper Sender not returned by the Avatar Service (not eligible), using the fallback avatar");
            } else {
                logger.warn(String.format("NotificationHelper Avatar Service returned %d for group avatars", responseCode));
            }
        } catch (Exception exception) {
            logger.error(String.format("NotificationHelper Group avatar query failed with exception : %s", exception.toString()));
            // Fall back below on error or ineligibility.
        }

        return new AvatarUrls(getFallbackAvatarUrl(), "");
    }

    /**
     * Loads the sender's and one member's avatar images for a group conversation within a shared time budget.
     */
    AvatarBitmaps fetchGroupAvatarBitmaps(String senderAccountId, String queryUrl) {
        // A single deadline is set here and passed to the query and to each download.
        long deadlineMillis = SystemClock.elapsedRealtime() + AVATAR_TOTAL_BUDGET_MILLIS;
        AvatarUrls avatarUrls = fetchGroupAvatarUrls(senderAccountId, queryUrl, deadlineMillis);
        Bitmap avatarImage = downloadAvatarImage(avatarUrls.avatarUrl, deadlineMillis);
        long remainingMillis = deadlineMillis - SystemClock.elapsedRealtime();
        Bitmap groupMemberImage = null;
        // The member image is tried only when the sender image loaded from the first url; after a
        // fallback the result has no member image.
        if (avatarImage == null && remainingMillis > 0) {
            evictCachedAvatar(queryUrl, senderAccountId);
            String fallbackUrl = getFallbackAvatarUrl();
            // The fallback is skipped when it is empty or is the url that just failed, so one bad
            // url is not downloaded twice.
            if (!TextUtils.isEmpty(fallbackUrl) && !fallbackUrl.equals(avatarUrls.avatarUrl)) {
                logger.info("NotificationHelper Group sender avatar image failed to load, using the fallback avatar");
                avatarImage = downloadAvatarImage(fallbackUrl, deadlineMillis);
            }
        } else if (avatarImage != null && !TextUtils.isEmpty(avatarUrls.groupMemberAvatarUrl)) {
            // Uses whatever budget is left after the sender image; a null member bitmap does not
            // affect the sender bitmap.
            groupMemberImage = downloadAvatarImage(avatarUrls.groupMemberAvatarUrl, deadlineMillis);
        }
        return new AvatarBitmaps(avatarImage, groupMemberImage);
    }

    /**
     * Loads the sender's avatar image within the time budget, trying the fallback avatar if it fails.
     */
    Bitmap fetchSenderAvatarBitmap(String senderAccountId, String queryUrl) {
        // Same steps as the group loader without the member image: query or cache, download, then
        // one fallback attempt if time remains.
        long deadlineMillis = SystemClock.elapsedRealtime() + AVATAR_TOTAL_BUDGET_MILLIS;
        String avatarUrl = fetchSenderAvatarUrl(senderAccountId, queryUrl, deadlineMillis);
        Bitmap avatarImage = downloadAvatarImage(avatarUrl, deadlineMillis);
        long remainingMillis = deadlineMillis - SystemClock.elapsedRealtime();
        // Evicting first makes the next notification from this sender query again instead of
        // reusing a url that gave no image.
        if (avatarImage == null && remainingMillis > 0) {
            evictCachedAvatar(queryUrl, senderAccountId);
            String fallbackUrl = getFallbackAvatarUrl();
            // When the fallback equals the url just tried, or is empty, the null result is
            // returned as is.
            if (!TextUtils.isEmpty(fallbackUrl) && !fallbackUrl.equals(avatarUrl)) {
                logger.info("NotificationHelper Sender avatar image failed to load, using the fallback avatar");
                return downloadAvatarImage(fallbackUrl, deadlineMillis);
            }
        }
        return avatarImage;
    }

    /**
     * Whether the payload's conversation is a group conversation
     */
    private static boolean isGroupConversation(String messagePayload) {
        try {
            // Expects the chat layout root.payload.conversation.type; any missing level gives
            // false rather than an exception.
            JSONObject root = new JSONObject(messagePayload);
            JSONObject payload = root.optJSONObject("payload");
            JSONObject conversation = payload != null ? payload.optJSONObject("conversation") : null;
            // The comparison is exact and case-sensitive, so only "group" selects the groups
            // endpoint.
            return conversation != null && "group".equals(conversation.optString("type"));
        } catch (JSONException exception) {
            logger.logException("Unable to check the conversation type", exception);
            return false;
        }
    }

    /**
     * Reads the conversation id from the payload's conversation, else from the payload itself.
     */
    private static String getConversationId(String messagePayload) {
        try {
            // A null payload string makes the JSONObject constructor throw before the catch for
            // JSONException can help.
            JSONObject root = new JSONObject(messagePayload);
            JSONObject payload = root.optJSONObject("payload");
            JSONObject conversation = payload != null ? payload.optJSONObject("conversation") : null;
            // When a conversation object exists its conversationId is used even if empty;
            // payload.conversationId is read only when there is no conversation object.
            if (conversation != null) {
                return conversation.optString("conversationId", "");
            }
            // Returns "" when neither place has an id, which buildAvatarQueryUrl treats as no id.
            return payload != null ? payload.optString("conversationId", "") : "";
        } catch (JSONException exception) {
            logger.logException("Unable to read the conversation id", exception);
            return "";
        }
    }

    /**
     * Maps null to "<null>"
     */
    public static String nullToPlaceholder(String value) {
        // Callers compare against nullToPlaceholder(null) rather than the literal, so the
        // placeholder text is kept in this one place.
        return Objects.toString(value, "<null>");
    }

    private String getFallbackAvatarUrl() {
        // Read fresh from preferences on every call, so a changed fallback url takes effect
        // without restarting.
        String fallbackUrl = context.getSharedPreferences("PushNotificationService", Context.MODE_PRIVATE).getString("AvatarServiceFallbackImageUrl", "");
        if (TextUtils.isEmpty(fallbackUrl)) {
            logger.info("NotificationHelper Avatar Service has no fallback avatar image url, skipping sender avatar");
        }
        return fallbackUrl;
    }

    NotificationHelper(Context ctx) {
        // Keeps the given context as is; the static helpers that need the application context get
        // it themselves.
        context = ctx;
    }

    public static boolean areNotificationsEnabled(Context context) {
        // Passes the application context, so an activity context given by the caller is not held
        // by the provider.
        return settings.NotificationSettingsProvider.from(context.getApplicationContext()).areNotificationsEnabled();
    }

    /*
     * Extracts the payload's type
     */
    public static String parseNotificationType(String messagePayload) throws JSONException {
        // optString returns "" for a missing type, while malformed JSON throws JSONException to
        // the caller.
        return new JSONObject(messagePayload).optString("type");
    }

    public static int getSmallIconResId() {
        return DrawableResources.notification_small_icon;
    }

    public static Bitmap getNotificationIcon(Context context) {
        // decodeResource returns null when the id is 0 or the resource is not a bitmap, for
        // example a vector drawable, which triggers the drawable path below.
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), getNotificationIconId(context));
        // The fallback loads a separate large-icon drawable and rasterises it with
        // drawableToBitmap.
        if (largeIconBitmap == null) {
            Drawable largeIcon = context.getResources().getDrawable(DrawableResources.notification_large_icon);
            if (largeIcon != null) {
                largeIconBitmap = drawableToBitmap(largeIcon);
            }
        }
        return largeIconBitmap;
    }

    /*
     * Notification icon if defined in the package, else the local notification icon
     */
    private static int getNotificationIconId(Context context) {
        // getIdentifier returns 0 when the package has no "ic_notification" drawable, which
        // triggers the local notification icon lookup.
        int id = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        if (id == 0) {
            id = LocalNotificationReceiver.getNotificationIconID(context);
        }
        return id;
    }

    private static String getAppName(Context context) {
        return context.getString(StringResources.app_name);
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned directly rather than a new one.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        } else {
            // Draws into a new ARGB_8888 bitmap at the drawable's intrinsic size;
            // Bitmap.createBitmap rejects a width or height of zero or less, so the drawable needs
            // a positive intrinsic size.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }
    }

    /**
     * Snapshot of channel id -> effective enabled state, including the app-wide notification toggle.
     */
    public static String[] getChannelStates(Context context) {
        try {
            // Every known channel type starts with the app-wide state, so a channel the system has
            // not created yet is still reported.
            boolean appEnabled = areNotificationsEnabled(context);
            Map<String, Boolean> channels = new LinkedHashMap<>();
            // LinkedHashMap keeps the enum order first; system channels not in the enum are
            // appended after, and putting an existing id keeps its position.
            for (NotificationChannelType channel : NotificationChannelType.values()) {
                channels.put(channel.getId(), appEnabled);
            }
            try {
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    // Any failure while reading system channels is caught by the inner catch,
                    // leaving the app-wide defaults in place.
                    List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
                    if (notificationChannels != null) {
                        for (NotificationChannel notificationChannel : notificationChannels) {
                            // A channel is off when the app is off or its importance is
                            // IMPORTANCE_NONE.
                            boolean enabled = appEnabled && notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                            // Group blocking is checked only on Android P and later and only for a
                            // channel still enabled that belongs to a group.
                            if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !TextUtils.isEmpty(notificationChannel.getGroup())) {
                                NotificationChannelGroup group = notificationManager.getNotificationChannelGroup(notificationChannel.getGroup());
                                enabled = group == null || !group.isBlocked();
                            }
                            // Overwrites the default for known ids and adds entries for
                            // system-only ids.
                            channels.put(notificationChannel.getId(), enabled);
                        }
                    }
                }
            } catch (Exception exception) {
                logger.error(String.format("Failed to enumerate notification channels : %s", exception.toString()));
            }
            // Flat id/state pairs, the state as "1" or "0"
            String[] states = new String[channels.size() * 2];
            // Fills pairs in order, e.g. {"chat","1","party","0"} for two channels; the array
            // length is always twice the map size.
            int index = 0;
            for (Map.Entry<String, Boolean> channelState : channels.entrySet()) {
                states[index++] = channelState.getKey();
                states[index++] = channelState.getValue() ? "1" : "0";
            }
            return states;
        } catch (Exception exception) {
            logger.error(String.format("Failed to query notification channel states : %s", exception.toString()));
            // An outer failure returns an empty array, so callers must handle zero pairs.
            return new String[0];
        }
    }

    public static void createNotificationChannels(Context context) {
        try {
            // The try wraps the whole loop, so an exception from one channel leaves the later
            // channels in enum order uncreated.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                for (NotificationChannelType channel : NotificationChannelType.values()) {
                    // Each channel type decides via shouldCreate whether it is created here.
                    if (channel.shouldCreate()) {
                        channel.createChannel(context, notificationManager);
                    }
                }
            }
        } catch (Exception exception) {
            logger.error(String.format("Failed to create notification channels : %s", exception.toString()));
        }
    }

    /*
     * Builds a push message instance representing the payload.
     */
    PushMessage buildNotification(String messageId, String messagePayload) throws JSONException {
        if (messagePayload != null) {
            // Gets the type and routes it to the appropriate processor
            String type = parseNotificationType(messagePayload);
            // A payload from getPayloadJson's "{}" default reaches this branch with an empty type
            // and yields null.
            if (!TextUtils.isEmpty(type)) {
                logger.info("Message Received ( " + messageId + ") type = " + type + " : " + messagePayload);
                PushMessage notification;
                // Each case passes the type string along so the PushMessage records it; unknown
                // types still produce a notification through the default builder.
                switch (type) {
                    case "com.evrivel.social.friends.notifications.v2.FRIEND_INVITE_SENT":
                        notification = buildFriendInviteSentV2(messageId, messagePayload, type);
                        break;

                    case "com.evrivel.social.friends.notifications.v1.FRIEND_INVITE_SENT":
                        notification = buildFriendInviteSentV1(messageId, messagePayload, type);
                        break;

                    case "com.evrivel.social.friends.notifications.v1.FRIEND_ACCEPTED":
                        notification = buildFriendAcceptedNotification(messageId, messagePayload, type);
                        break;

                    case "com.evrivel.social.presence.notification.v1.SUBSCRIPTIONS_BROADCAST":
                        notification = buildPresenceSubscriptions(messageId, messagePayload, type);
                        break;

                    case "com.evrivel.social.party.notification.v0.INITIAL_INVITE":
                        notification = buildPartyInviteNotificationV1(messageId, messagePayload, type);
                        break;

                    case "com.evrivel.social.party.v2.notification.v1.INVITE":
                        notification = buildPartyInviteNotificationV2(messageId, messagePayload, type);
                        break;

                    case "social.chat.v1.NEW_MESSAGE":
                        notification = buildNewMessageNotification(messageId, messagePayload, type);
                        break;

                    case "social.chat.v1.NEW_INVITE":
                        notification = buildNewInviteNotification(messageId, messagePayload, type);
                        break;

                    case "com.evrivel.social.party.notification.v0.PING":
                        notification = buildPartyPingNotification(messageId, messagePayload, type);
                        break;

                    case "com.evrivel.social.party.v1.notification.v2.PING":
                        notification = buildPartyPingV1Notification(messageId, messagePayload, type);
                        break;

                    case "com.evrivel.social.party.v2.notification.v1.RTJ":
                        notification = buildRtjNotification(messageId, messagePayload, type);
                        break;

                    case "com.evrivel.marketing.notification.v1.NOTIFICATION":
                        notification = buildMarketingNotification(messageId, messagePayload, type);
                        break;

                    case "com.evrivel.marketing.notification.v1.NEWS":
                        notification = buildNewsNotification(messageId, messagePayload, type);
                        break;

                    default:
                        // Builders may throw JSONException from their payload classes, which
                        // propagates to the caller; only the news builder can return null itself.
                        logger.warn("Firebase message received unknown type and handled as default push notification");
                        notification = buildDefaultNotification(messageId, messagePayload, type);
                        break;
                }
                return notification;
            } else {
                logger.info("Message Received ( " + messageId + ") with no type!");
            }
        } else {
            logger.warn("Firebase message received ( " + messageId + ") - NO PAYLOAD");
        }
        return null;
    }

    private PushMessage buildDefaultNotification(String messageId, String messagePayload, String type) throws JSONException {
        // Uses the current wall-clock time as the timestamp and keeps the payload's image url,
        // group key, deep link and extras.
        DefaultPayload defaultPayload = new DefaultPayload(messagePayload);
        return new PushMessage(messageId, "Default", getSmallIconResId(), "", "", "", type, messagePayload, defaultPayload
                .getChannel(), defaultPayload.getCategory(), Long.toString(System.currentTimeMillis()), "", defaultPayload.getImageUrl(), defaultPayload.getGroupKey(),
                defaultPayload.getDeepLink(), defaultPayload.getExtras());
    }

    private String resolveAcceptedName(String displayName) {
        // An empty or null display name picks the no-name string; otherwise the name is formatted
        // into the with-name string.
        return TextUtils.isEmpty(displayName)
                ? context.getString(StringResources.friend_accepted_no_name)
                : context.getString(StringResources.friend_accepted_with_name, displayName);
    }

    /*
     * Builds a push message instance representing a friend accepted invite.
     */
    private PushMessage buildFriendAcceptedNotification(String messageId, String messagePayload, String type) throws JSONException {
        // The body is built from the display name, so an empty name still produces readable text.
        FriendAcceptedPayload friendAcceptedPayload = new FriendAcceptedPayload(messagePayload);
        String body = resolveAcceptedName(friendAcceptedPayload.getDisplayName());
        return new PushMessage(messageId, friendAcceptedPayload.getDisplayName(), getSmallIconResId(), getAppName(context), "", body, type, messagePayload, friendAcceptedPayload.getChannel(),
                friendAcceptedPayload.getCategory(), friendAcceptedPayload.getTimestamp(), friendAcceptedPayload.getSenderAccountId(), null, null, friendAcceptedPayload.getDeepLink(),
                friendAcceptedPayload.getExtras());
    }

    private String resolveInviterName(String displayName) {
        return TextUtils.isEmpty(displayName)
                ? context.getString(StringResources.friend_invite_no_name)
                : context.getString(StringResources.friend_invite_with_name, displayName);
    }

    /**
     * Builds a push message instance representing a received V1 friend invite.
     */
    private PushMessage buildFriendInviteSentV1(String messageId, String messagePayload, String type) throws JSONException {
        // Same shape as the accepted builder, but the body uses the invite strings.
        FriendInviteAcceptedPayload friendInviteSentV1 = new FriendInviteAcceptedPayload(messagePayload);
        String body = resolveInviterName(friendInviteSentV1.getDisplayName());
        return new PushMessage(messageId, friendInviteSentV1.getDisplayName(), getSmallIconResId(), getAppName(context), "", body, type, messagePayload,
                friendInviteSentV1.getChannel(), friendInviteSentV1.getCategory(), friendInviteSentV1.getTimestamp(), friendInviteSentV1.getSenderAccountId(), null, null, friendInviteSentV1.getDeepLink(),
                friendInviteSentV1.getExtras());
    }

    /**
     * Builds a push message instance representing a received V2 friend invite.
     */
    private PushMessage buildFriendInviteSentV2(String messageId, String messagePayload, String type) throws JSONException {
        FriendInvitePayload friendInviteSent = new FriendInvitePayload(messagePayload);
        // Carries no display text of its own; only the app name, type, payload and sender id are
        // filled.
        return new PushMessage(messageId, "", getSmallIconResId(), getAppName(context), "", "", type, messagePayload, friendInviteSent
                .getChannel(), friendInviteSent.getCategory(), friendInviteSent.getTimestamp(), friendInviteSent.getSenderAccountId(), null, null, friendInviteSent.getDeepLink(),
                friendInviteSent.getExtras());
    }

    private String resolveDisplayName(String displayName) {
        // Same empty-name rule as the other resolvers, using the presence strings.
        return !TextUtils.isEmpty(displayName)
                ? context.getString(StringResources.presence_with_name, displayName)
                : context.getString(StringResources.presence_no_name);
    }

    /*
     * Builds a push message instance representing received presence subscriptions.
     */
    private PushMessage buildPresenceSubscriptions(String messageId, String messagePayload, String type) throws JSONException {
        PresencePayload presenceReceived = new PresencePayload(messagePayload);
        // The display name fills both the name slot and, formatted, the body text.
        String body = resolveDisplayName(presenceReceived.getDisplayName());
        return new PushMessage(messageId, presenceReceived.getDisplayName(), getSmallIconResId(), getAppName(context), "", body, type, messagePayload,
                presenceReceived.getChannel(), presenceReceived.getCategory(), presenceReceived.getTimestamp(), presenceReceived.getDisplayName(), null, null,
                presenceReceived.getDeepLink(), presenceReceived.getExtras());
    }

    /**
     * Builds a push message instance representing a received request to join message.
     */
    private PushMessage buildRtjNotification(String messageId, String messagePayload, String type) throws JSONException {
        // getNickname must not return null, since isEmpty is called on it directly.
        RtjPayload rtjPayload = new RtjPayload(messagePayload);
        String name = rtjPayload.getDisplayName();
        // A non-empty nickname replaces the display name in both the name slot and the body.
        if (!rtjPayload.getNickname().isEmpty()) {
            name = rtjPayload.getNickname();
        }
        String body = getPartyPingBody(name);
        PushMessage pm = new PushMessage(messageId, name, getSmallIconResId(), getAppName(context), "", body, type, messagePayload,
                rtjPayload.getChannel(), rtjPayload.getCategory(), rtjPayload.getTimestamp(), rtjPayload.getSenderAccountId(), null, rtjPayload.getGroupKey(), rtjPayload.getDeepLink(),
                rtjPayload.getExtras());
        // Party info is set after construction, so the message exists before its party details are
        // attached.
        pm.setPartyInfo(rtjPayload.getPartyInfo());
        return pm;
    }

    private PushMessage buildNewsNotification(String messageId, String messagePayload, String type) throws JSONException {
        // The locale comes from the current resource configuration, so the body follows the device
        // language at build time.
        NewsPayload newsPayload = new NewsPayload(messagePayload);
        // Gets the text for the current locale
        String body = newsPayload.getLocalizedText(context.getResources().getConfiguration().locale);

        // Returns null when the payload has no text for the locale, and buildNotification passes
        // that null on, so no notification is built.
        return !TextUtils.isEmpty(body)
                ? new PushMessage(messageId,
                "News",
                getSmallIconResId(),
                getAppName(context),
                "",
                body,
                type,
                messagePayload,
                newsPayload.getChannel(),
                newsPayload.getCategory(),
                timestampFormatter.format(newsPayload.getTimestamp()),
                "",
                null,
                null,
                newsPayload.getDeepLink(),
                newsPayload.getExtras())
                : null;
    }

    private PushMessage buildMarketingNotification(String messageId, String messagePayload, String type) throws JSONException {
        // The payload's title goes in the slot other builders fill with the app name.
        MarketingPayload marketingPayload = new MarketingPayload(messagePayload);
        String title = marketingPayload.getTitle();
        String summary = marketingPayload.getBody();

        // Timestamp is the build time, not a payload value; image url and group key come from the
        // payload.
        return new PushMessage(messageId, "Marketing", getSmallIconResId(), title, "", summary, type, messagePayload, marketingPayload
                .getChannel(), marketingPayload.getCategory(), Long.toString(System.currentTimeMillis()), "", marketingPayload.getImageUrl(),
                marketingPayload.getGroupKey(), marketingPayload.getDeepLink(), marketingPayload.getExtras());
    }

    private PushMessage buildNewMessageNotification(String messageId, String messagePayload, String type) throws JSONException {
        // The message text is passed through the moderation filter
        NewMessagePayload newMessagePayload = new NewMessagePayload(messagePayload, this::moderateMessageText);
        // getMessageText is the text after moderateMessageText ran inside the payload constructor,
        // so it can be "" when moderation fails.
        String title = newMessagePayload.getTitle();
        String body = newMessagePayload.getMessageText();

        return new PushMessage(messageId,
                "",
                getSmallIconResId(),
                getAppName(context),
                title,
                body,
                type,
                messagePayload,
                newMessagePayload.getChannel(),
                newMessagePayload.getCategory(),
                timestampFormatter.format(newMessagePayload.getTimestamp()),
                newMessagePayload.getSenderAccountId(),
                null,
                newMessagePayload.getGroupKey(),
                newMessagePayload.getDeepLink(),
                newMessagePayload.getExtras());
    }

    /**
     * Adapter passed as a callback to NewMessagePayload; it does network I/O, so building this
     * message must not run on the main thread, where Android rejects network calls.
     */
    private String moderateMessageText(String messageText) {
        return moderateText(messageText);
    }

    private PushMessage buildNewInviteNotification(String messageId, String messagePayload, String type) throws JSONException {
        // Carries no text of its own; the sender id, group key and formatted timestamp come from
        // the payload.
        NewInvitePayload newInvitePayload = new NewInvitePayload(messagePayload);
        return new PushMessage(messageId,
                "",
                getSmallIconResId(),
                getAppName(context),
                "",
                "",
                type,
                messagePayload,
                newInvitePayload.getChannel(),
                newInvitePayload.getCategory(),
                timestampFormatter.format(newInvitePayload.getTimestamp()),
                newInvitePayload.getSenderAccountId(),
                null,
                newInvitePayload.getGroupKey(),
                newInvitePayload.getDeepLink(),
                newInvitePayload.getExtras());
    }

    private String getPartyPingBody(String name) {
        // Wraps the name, if any, with the party emoji before and after
        String eyes = getStringSafe(context, StringResources.party_emoji);
        // With an empty name the emoji fill both placeholders; otherwise they surround the name,
        // e.g. emoji E and name N fill E, N, E into the with-name string.
        return TextUtils.isEmpty(name) ? context.getString(StringResources.party_ping_no_name, eyes, eyes) : context.getString(StringResources.party_ping_with_name, eyes, name, eyes);
    }

    private PushMessage buildPartyPingV1Notification(String messageId, String messagePayload, String type) throws JSONException {
        // The body is left empty and the timestamp is the build time.
        PartyPingV1Payload partyPingV1Payload = new PartyPingV1Payload(messagePayload);
        return new PushMessage(messageId,
                "",
                getSmallIconResId(),
                getAppName(context),
                "",
                "",
                type,
                messagePayload,
                partyPingV1Payload.getChannel(),
                partyPingV1Payload.getCategory(),
                Long.toString(System.currentTimeMillis()),
                partyPingV1Payload.getSenderAccountId(),
                null,
                null,
                partyPingV1Payload.getDeepLink(),
                partyPingV1Payload.getExtras());
    }

    private PushMessage buildPartyInviteNotificationV1(String messageId, String messagePayload, String type) throws JSONException {
        // The name is wrapped with emoji
        PartyPingPayload pingPayload = new PartyPingPayload(messagePayload);
        // The body wraps the display name in the party emoji; no nickname is read for this
        // version.
        String body = getPartyPingBody(pingPayload.getDisplayName());

        return new PushMessage(messageId,
                pingPayload.getDisplayName(),
                getSmallIconResId(),
                getAppName(context),
                "",
                body,
                type,
                messagePayload,
                pingPayload.getChannel(),
                pingPayload.getCategory(),
                Long.toString(System.currentTimeMillis()),
                pingPayload.getSenderAccountId(),
                null,
                null,
                pingPayload.getDeepLink(),
                pingPayload.getExtras());
    }

    private PushMessage buildPartyInviteNotificationV2(String messageId, String messagePayload, String type) throws JSONException {
        // The name is wrapped with emoji, preferring the nickname when present
        PartyInvitePayload invitePayload = new PartyInvitePayload(messagePayload);
        // Starts from the display name and switches to the nickname only when the nickname is
        // non-empty.
        String name = invitePayload.getDisplayName();

        // getNickname must not return null, since isEmpty is called on it directly.
        if (!invitePayload.getNickname().isEmpty()) {
            name = invitePayload.getNickname();
        }
        String body = getPartyPingBody(name);

        PushMessage pm = new PushMessage(messageId,
                name,
                getSmallIconResId(),
                getAppName(context),
                "",
                body,
                type,
                messagePayload,
                invitePayload.getChannel(),
                invitePayload.getCategory(),
                invitePayload.getTimestamp(),
                invitePayload.getSenderAccountId(),
                null,
                invitePayload.getGroupKey(),
                invitePayload.getDeepLink(),
                invitePayload.getExtras());
        // As in the request-to-join builder, party info is attached after construction.
        pm.setPartyInfo(invitePayload.getPartyInfo());
        return pm;
    }

    /*
     * Builds a push message instance representing a received
     * party ping message.
     */
    private PushMessage buildPartyPingNotification(String messageId, String messagePayload, String type) throws JSONException {
        // The name is wrapped with emoji
        PingPayload pingPayload = new PingPayload(messagePayload);
        // Prefers the nickname when present
        String name = pingPayload.getDisplayName();
        // A non-empty nickname wins over the display name for both the name slot and the body.
        if (!pingPayload.getNickname().isEmpty()) {
            name = pingPayload.getNickname();
        }
        // The body uses the same emoji-wrapped text as the party invite builders.
        String body = getPartyPingBody(name);

        return new PushMessage(messageId,
                name,
                getSmallIconResId(),
                getAppName(context),
                "",
                body,
                type,
                messagePayload,
                pingPayload.getChannel(),
                pingPayload.getCategory(),
                pingPayload.getTimestamp(),
                pingPayload.getSenderAccountId(),
                null,
                null,
                pingPayload.getDeepLink(),
                pingPayload.getExtras());
    }

    public static String getStringSafe(Context context, int id) {
        try {
            // Only a missing resource is caught; it yields "" so the party body still formats,
            // just without emoji.
            return context.getString(id);
        } catch (Resources.NotFoundException e) {
            logger.logException("Unable to get emoji string", e);
            return "";
        }
    }

    static String getPayloadJson(Map<String, String> message) {
        // The payload JSON travels under the "p" key of the message data.
        String messagePayload = message.get("p");
        // Missing or empty payloads become "{}", which parses but has no type, so
        // buildNotification returns null for them.
        return TextUtils.isEmpty(messagePayload) ? "{}" : messagePayload;
    }

    /**
     * Pulls the account id from the analytics block of a push message
     */
    static String getAnalyticsAccountId(Map<String, String> message) {
        // The "analytics" value is itself a JSON string nested in the message map.
        String analytics = message.get("analytics");
        if (TextUtils.isEmpty(analytics)) {
            return "";
        }
        try {
            // Returns "" when accountId is absent, and also when the analytics text is not valid
            // JSON.
            return new JSONObject(analytics).optString("accountId", "");
        } catch (JSONException e) {
            logger.error("Cannot get JSON object from analytics: " + analytics + "\nError: " + e);
            return "";
        }
    }

    private static String parsePartyId(String messagePayload) {
        try {
            // party_id is read from the payload root, not from a nested "payload" object as the
            // conversation helpers do.
            JSONObject root = new JSONObject(messagePayload);
            // Returns "" when absent, which leaves buildAvatarQueryUrl with the bare parties url.
            return root.optString("party_id", "");
        } catch (JSONException e) {
            logger.logException("Unable to read the party id", e);
            return "";
        }
    }

    /**
     * Routes message text through the moderation text filter
     */
    private String moderateText(String messageText) {
        // Returns the filtered text, the original text when both filters are off, or "" for a
        // missing token, a non-2xx code or any exception.
        try {
            // Reads the user's PII and mature language filter switches
            SharedPreferences preferences =
                    context.getSharedPreferences("PushNotificationService", Context.MODE_PRIVATE);
            // Both switches default to "True" and match only the exact, case-sensitive "True", so
            // "true" turns a filter off.
            boolean filterPii = preferences.getString("FilterPII", "True").contentEquals("True");
            boolean filterMatureLanguage = preferences.getString("FilterMatureLanguage", "True").contentEquals("True");

            // Picks the screening query for the current settings
            String screenQuery;
            // Both switches pick the combined query, one switch picks its own query, and neither
            // skips the network and returns the text unchanged.
            if (filterPii && filterMatureLanguage) {
                screenQuery = "social_overlay_text_chat_toxicity_and_personal_information";
            } else if (filterPii) {
                screenQuery = "social_overlay_text_chat_personal_information";
            } else if (filterMatureLanguage) {
                screenQuery = "social_overlay_text_chat_toxicity";
            } else {
                // No filtering requested
                return messageText;
            }

            // Uses AuthStore's access token, not the per-context user token used for avatars; with
            // no token the text is blanked rather than sent unfiltered.
            String userAuthToken = AuthStore.getAccessToken();
            if (TextUtils.isEmpty(userAuthToken)) {
                return "";
            }

            // The query name chosen above is appended as the last path segment.
            URL url = new URL("https://moderation.example/v4/moderate/screen/" + screenQuery);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + userAuthToken);
            // Fixed timeouts here, not a shared deadline, so a slow call can hold up building the
            // message for several seconds.
            connection.setConnectTimeout((int) CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout((int) READ_TIMEOUT_MILLIS);
            // setDoOutput lets the body below be written; getOutputStream then switches the
            // request to send that body.
            connection.setDoOutput(true);

            // The request body is {"text": messageText} encoded as UTF-8, and the stream is closed
            // before the response is read.
            try (OutputStream stream = connection.getOutputStream()) {
                byte[] input = new JSONObject().put("text", messageText).toString().getBytes("utf-8");
                stream.write(input, 0, input.length);
            }
            // Reads the whole response body
            int responseCode = connection.getResponseCode();
            // Any 2xx code counts as success, from 200 up to but not including 300.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                String response;
                try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                    response = scanner.useDelimiter("\\A").next();
                }
                JSONObject jsonObject = new JSONObject(response);
                // A missing text_response or filtered_text throws, and the catch below turns it
                // into "".
                return jsonObject.getJSONObject("text_response").getString("filtered_text");
            }
        } catch (Exception e) {
            logger.error(String.format("Text moderation failed with exception : %s", e.toString()));
        }
        // Any failure yields empty text
        return "";
    }
}
