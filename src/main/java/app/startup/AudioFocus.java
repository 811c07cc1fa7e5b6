package app.startup;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Audio focus for the startup movie: focus is requested for the movie, and the movie's sound is
 * gated off whenever the focus is lost.
 */
public abstract class AudioFocus {
	/**
	 * Process-wide state: one focus request is shared by every caller.
	 */
	private static android.media.AudioManager audioManager;
	private static android.media.AudioFocusRequest focusRequest;

	private static boolean focusGranted;

	/**
	 * Only a permanent loss clears focusGranted. Transient losses just close the sound gate, so
	 * abandonFocus can still release the request afterwards.
	 */
	private static final android.media.AudioManager.OnAudioFocusChangeListener focusListener = new android.media.AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case android.media.AudioManager.AUDIOFOCUS_LOSS:
				// Permanent loss: the focus is no longer held for this session.
				focusGranted = false;
				SoundGate.setEnabled(false);
				break;
			// Because the request sets willPauseWhenDucked, the system sends CAN_DUCK here instead
			// of lowering the volume itself, and the movie goes silent.
			case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				SoundGate.setEnabled(false);
				break;
			case android.media.AudioManager.AUDIOFOCUS_GAIN:
				SoundGate.setEnabled(true);
				break;
			default:
				break;
			}
		}
	};

	/** Release the focus if it is held. */
	public static void abandonFocus() {
		// Nothing is abandoned when focus was never granted or was lost for good.
		if (focusGranted && audioManager != null) {
			if (focusRequest != null) {
				audioManager.abandonAudioFocusRequest(focusRequest);
			}
			focusGranted = false;
		}
	}

	/** Request audio focus. True = granted, now or previously. */
	public static boolean requestFocus(Context context) {
		// While focus is held, no new request is made and the first request is kept.
		if (focusGranted) {
			return true;
		}

		// The application context keeps the manager from holding on to an activity.
		audioManager = (android.media.AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) {
			return false;
		}

		android.media.AudioAttributes attributes = new android.media.AudioAttributes.Builder()
			.setUsage(android.media.AudioAttributes.USAGE_GAME)
			.setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
			.build();

		focusRequest = new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
			.setAudioAttributes(attributes)
			.setOnAudioFocusChangeListener(focusListener)
			.setWillPauseWhenDucked(true)
			.build();

		int result = audioManager.requestAudioFocus(focusRequest);
		// Any result other than GRANTED counts as denied.
		focusGranted = (result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		return focusGranted;
	}
}
