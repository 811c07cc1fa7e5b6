package payloads;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Function;

import app.services.NotificationChannelType;

/** A chat message; its text goes through the moderation function it is given. */
public class NewMessagePayload extends Payload {

	private final Function<String, String> moderation;

	public NewMessagePayload(String json, Function<String, String> moderation) throws JSONException {
		super(json, NotificationChannelType.CHAT);
		this.moderation = moderation;
	}

	/** The conversation's title, "" for a conversation without one. */
	public String getTitle() {
		JSONObject conversation = getInner().optJSONObject("conversation");
		return conversation == null ? "" : conversation.optString("title", "");
	}

	/** The moderated text of the message. */
	public String getMessageText() {
		return moderation.apply(getInner().optString("text", ""));
	}

	/** Epoch milliseconds. */
	public long getTimestamp() {
		return root.optLong("timestamp");
	}
}
