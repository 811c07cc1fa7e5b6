/*
 * Parses payload JSON into a FRIENDS-channel message; getTimestamp gives the raw "timestamp"
 * string, or "".
 */
package payloads;

import org.json.JSONException;

import app.services.NotificationChannelType;

/** A friend request was received (v2). */
public class FriendInvitePayload extends Payload {

	public FriendInvitePayload(String json) throws JSONException {
		super(json, NotificationChannelType.FRIENDS);
	}

	public String getTimestamp() {
		return root.optString("timestamp", "");
	}
}
