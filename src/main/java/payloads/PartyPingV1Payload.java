package payloads;

import org.json.JSONException;

import app.services.NotificationChannelType;

/** A party ping (v2 of party v1). */
public class PartyPingV1Payload extends Payload {

	public PartyPingV1Payload(String json) throws JSONException {
		super(json, NotificationChannelType.PARTY);
	}
}
