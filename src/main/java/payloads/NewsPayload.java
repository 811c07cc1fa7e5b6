package payloads;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import app.services.NotificationChannelType;

/** News, with its text in several languages. */
public class NewsPayload extends Payload {

	public NewsPayload(String json) throws JSONException {
		super(json, NotificationChannelType.NEWS);
	}

	/** Epoch milliseconds. */
	public long getTimestamp() {
		return root.optLong("timestamp");
	}

	/**
	 * The text for the locale's language tag, else for its language; null when there is none.
	 */
	public String getLocalizedText(Locale locale) {
		JSONObject texts = root.optJSONObject("texts");
		if (texts == null) {
			return null;
		}
		String text = texts.optString(locale.toLanguageTag(), texts.optString(locale.getLanguage(), ""));
		return text.isEmpty() ? null : text;
	}
}
