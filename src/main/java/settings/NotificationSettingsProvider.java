package settings;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The user's notification settings, as the system keeps them.
 */
public class NotificationSettingsProvider {

	private final Context context;

	private NotificationSettingsProvider(Context context) {
		this.context = context;
	}

	public static NotificationSettingsProvider from(Context context) {
		return new NotificationSettingsProvider(context);
	}

	/** False when the user has turned the app's notifications off. */
	public boolean areNotificationsEnabled() {
		return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
	}
}
