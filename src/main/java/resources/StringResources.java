/*
 * Copies notification string resource ids from the generated R class into named constants, so
 * notification code can refer to them through this class.
 */
package resources;

import com.evrivel.unreal.R;

/** The ids of the notification strings. */
public final class StringResources {
	public static final int app_name = R.string.app_name;
	public static final int accept = R.string.accept;
	public static final int decline = R.string.decline;
	/**
	 * Friend-accepted, friend-invite, presence and party-ping texts each have two ids, one ending
	 * in no_name and one in with_name.
	 */
	public static final int friend_accepted_no_name = R.string.friend_accepted_no_name;
	public static final int friend_accepted_with_name = R.string.friend_accepted_with_name;
	public static final int friend_invite_no_name = R.string.friend_invite_no_name;
	public static final int friend_invite_with_name = R.string.friend_invite_with_name;
	public static final int presence_no_name = R.string.presence_no_name;
	public static final int presence_with_name = R.string.presence_with_name;
	public static final int party_emoji = R.string.party_emoji;
	public static final int party_ping_no_name = R.string.party_ping_no_name;
	public static final int party_ping_with_name = R.string.party_ping_with_name;

	/**
	 * The private constructor keeps the class from being instantiated; it holds only constants.
	 */
	private StringResources() {
	}
}
