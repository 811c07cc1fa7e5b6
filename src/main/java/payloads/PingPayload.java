/*
 * Parses a PARTY-channel payload whose only added field is the string timestamp, "" when absent.
 */
package payloads;

import org.json.JSONException;

import app.services.NotificationChannelType;

/** A party ping (v0). */
public class PingPayload extends Payload {

	public PingPayload(String json) throws JSONException {
		super(json, NotificationChannelType.PARTY);
	}

	public String getTimestamp() {
		return root.optString("timestamp", "");
	}
}
