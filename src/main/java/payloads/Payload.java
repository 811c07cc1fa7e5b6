package payloads;

import org.json.JSONException;
import org.json.JSONObject;

import channels.NotificationChannelInfo;

/**
 * The parsed payload JSON of a push message, with the keys that most kinds of message share. Each
 * subclass is one kind of message, posted on its own channel.
 */
public abstract class Payload {

	protected final JSONObject root;
	private final NotificationChannelInfo channel;

	Payload(String json, NotificationChannelInfo channel) throws JSONException {
		this.root = new JSONObject(json);
		this.channel = channel;
	}

	/** The channel that this kind of message is posted on. */
	public NotificationChannelInfo getChannel() {
		return channel;
	}

	public String getCategory() {
		return root.optString("category", "");
	}

	public String getDeepLink() {
		return root.optString("deep_link", "");
	}

	/** The "extras" object, null when there is none. */
	public JSONObject getExtras() {
		return root.optJSONObject("extras");
	}

	/** The sender's account id, null when there is none. */
	public String getSenderAccountId() {
		return root.optString("from_id", null);
	}

	public String getDisplayName() {
		return root.optString("display_name", "");
	}

	public String getNickname() {
		return root.optString("nickname", "");
	}

	public String getGroupKey() {
		return root.optString("group_key", "");
	}

	/** The object under "payload", empty when there is none. */
	protected JSONObject getInner() {
		JSONObject inner = root.optJSONObject("payload");
		return inner != null ? inner : new JSONObject();
	}
}
