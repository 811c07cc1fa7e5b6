/*
 * Parses payload JSON on the PARTY channel and adds nothing beyond the keys shared by every
 * payload.
 */
package payloads;

import org.json.JSONException;

import app.services.NotificationChannelType;

/** A party invite (v0). */
public class PartyPingPayload extends Payload {

	public PartyPingPayload(String json) throws JSONException {
		super(json, NotificationChannelType.PARTY);
	}
}
