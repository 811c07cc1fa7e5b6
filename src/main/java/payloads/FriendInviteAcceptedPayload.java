/*
 * Parses payload JSON for the FRIENDS channel and gives its timestamp as text, "" when the key is
 * missing.
 */
package payloads;

import org.json.JSONException;

import app.services.NotificationChannelType;

/** A friend request was received (v1). */
public class FriendInviteAcceptedPayload extends Payload {

	public FriendInviteAcceptedPayload(String json) throws JSONException {
		super(json, NotificationChannelType.FRIENDS);
	}

	public String getTimestamp() {
		return root.optString("timestamp", "");
	}
}
