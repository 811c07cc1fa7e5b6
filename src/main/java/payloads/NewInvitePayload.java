package payloads;

import org.json.JSONException;

import app.services.NotificationChannelType;

/** An invite to a chat conversation. */
public class NewInvitePayload extends Payload {

	public NewInvitePayload(String json) throws JSONException {
		super(json, NotificationChannelType.CHAT);
	}

	/** Epoch milliseconds. */
	public long getTimestamp() {
		return root.optLong("timestamp");
	}

	/** The inviter is the sender. */
	@Override
	public String getSenderAccountId() {
		return getInner().optString("inviter", null);
	}
}
