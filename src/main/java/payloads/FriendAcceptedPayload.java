/*
 * Parses payload JSON for the FRIENDS channel; its timestamp is read as a string, "" when absent.
 */
package payloads;

import org.json.JSONException;

import app.services.NotificationChannelType;

/** A friend request was accepted. */
public class FriendAcceptedPayload extends Payload {

	public FriendAcceptedPayload(String json) throws JSONException {
		super(json, NotificationChannelType.FRIENDS);
	}

	public String getTimestamp() {
		return root.optString("timestamp", "");
	}
}
