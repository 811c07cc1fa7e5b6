/*
 * Parses a PARTY-channel payload with the same two extra keys as PartyInvitePayload, timestamp and
 * party_id, each read as a string or "".
 */
package payloads;

import org.json.JSONException;

import app.services.NotificationChannelType;

/** A request to join the party. */
public class RtjPayload extends Payload {

	public RtjPayload(String json) throws JSONException {
		super(json, NotificationChannelType.PARTY);
	}

	public String getTimestamp() {
		return root.optString("timestamp", "");
	}

	public String getPartyInfo() {
		return root.optString("party_id", "");
	}
}
