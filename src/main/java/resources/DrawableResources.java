/*
 * Copies the two notification icon drawable ids from the generated R class into constants.
 */
package resources;

import com.evrivel.unreal.R;

/** The ids of the notification icons. */
public final class DrawableResources {
	public static final int notification_small_icon = R.drawable.notification_small_icon;
	public static final int notification_large_icon = R.drawable.notification_large_icon;

	private DrawableResources() {
	}
}
