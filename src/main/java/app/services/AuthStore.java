package app.services;

import android.content.Context;

/**
 * Stand-in for the sign-in service, which is not rebuilt here: it only gives back the tokens that
 * the game stored, null when there is none.
 */
public final class AuthStore {

	/** The signed-in user's access token, set by the game. */
	public static volatile String accessToken;

	private AuthStore() {
	}

	/** The user auth token that the game keeps in the "PushNotificationService" preferences. */
	public static String getUserAuthToken(Context context) {
		return context.getSharedPreferences("PushNotificationService", Context.MODE_PRIVATE).getString("UserAuthToken", null);
	}

	public static String getAccessToken() {
		return accessToken;
	}
}
