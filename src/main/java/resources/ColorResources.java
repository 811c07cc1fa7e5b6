package resources;

import com.evrivel.unreal.R;

/** The ids of the notification colours. */
public final class ColorResources {
	public static final int notificationColor = R.color.notificationColor;

	private ColorResources() {
	}
}
