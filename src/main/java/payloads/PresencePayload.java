/*
 * Parses a PRESENCE-channel payload; unlike the chat and news payloads, its timestamp is read as a
 * string, "" when missing.
 */
package payloads;

import org.json.JSONException;

import app.services.NotificationChannelType;

/** A friend came online. */
public class PresencePayload extends Payload {

	public PresencePayload(String json) throws JSONException {
		super(json, NotificationChannelType.PRESENCE);
	}

	public String getTimestamp() {
		return root.optString("timestamp", "");
	}
}
