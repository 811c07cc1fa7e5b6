package channels;

import android.app.NotificationManager;
import android.content.Context;

/**
 * A notification channel that a push message is posted on.
 */
public interface NotificationChannelInfo {

	String getId();

	/**
	 * Registers the channel with the system; registering it again only updates it.
	 */
	void createChannel(Context context, NotificationManager notificationManager);
}
