package resources;

import com.evrivel.unreal.R;

/** The ids of the notification sounds (resource file names are lower case). */
public final class SoundResources {
	public static final int partyInvite = R.raw.party_invite;
	public static final int presenceBroadcast = R.raw.presence_broadcast;

	private SoundResources() {
	}
}
