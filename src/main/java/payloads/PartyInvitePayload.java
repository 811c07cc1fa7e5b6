/*
 * Parses a PARTY-channel payload and reads two extra top-level strings, timestamp and party_id,
 * each "" when absent.
 */
package payloads;

import org.json.JSONException;

import app.services.NotificationChannelType;

/** A party invite (party v2). */
public class PartyInvitePayload extends Payload {

	public PartyInvitePayload(String json) throws JSONException {
		super(json, NotificationChannelType.PARTY);
	}

	public String getTimestamp() {
		return root.optString("timestamp", "");
	}

	public String getPartyInfo() {
		return root.optString("party_id", "");
	}
}
