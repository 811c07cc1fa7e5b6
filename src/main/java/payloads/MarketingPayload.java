package payloads;

import org.json.JSONException;

import app.services.NotificationChannelType;

/** A marketing message with its own title, body and image. */
public class MarketingPayload extends Payload {

	public MarketingPayload(String json) throws JSONException {
		super(json, NotificationChannelType.MARKETING);
	}

	public String getTitle() {
		return root.optString("title", "");
	}

	public String getBody() {
		return root.optString("body", "");
	}

	public String getImageUrl() {
		return root.optString("image_url", "");
	}
}
