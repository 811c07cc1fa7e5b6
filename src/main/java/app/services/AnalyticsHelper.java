package app.services;

import android.content.Context;

import com.evrivel.unreal.TaggedLogger;

import org.json.JSONObject;

/**
 * Stand-in for the analytics service, which is not rebuilt here: an event is only logged, with the
 * account id and its data, on a thread of its own.
 */
public final class AnalyticsHelper {

	private static final TaggedLogger logger = new TaggedLogger("UE", "Analytics");

	/** The account that the events are sent for. */
	public static volatile String accountId = "";

	private AnalyticsHelper() {
	}

	/** Starts the thread that sends the event and returns it, so the caller can wait for it. */
	public static Thread sendEvent(Context context, String eventName, JSONObject data) {
		final String account = accountId;
		Thread thread = new Thread(() -> logger.info("Analytics event " + eventName + " account=" + account + " data=" + data));
		thread.start();
		return thread;
	}
}
