package payloads;

import org.json.JSONException;

import app.services.NotificationChannelType;

/** A message of a type that the app does not know. */
public class DefaultPayload extends Payload {

	public DefaultPayload(String json) throws JSONException {
		super(json, NotificationChannelType.DEFAULT);
	}

	public String getImageUrl() {
		return root.optString("image_url", "");
	}
}
