package com.evrivel.unreal.StartupMovie;

import android.hardware.HardwareBuffer;
import android.view.Surface;

import java.nio.ByteBuffer;

// JNI bridge to the native startup movie player.
public abstract class MoviePlayer
{
	static
	{
		// Must load before nativeStateSentinel runs; a missing library fails class initialization
		// with UnsatisfiedLinkError.
		System.loadLibrary("startupmovie");
		// The native library's last player state must be 6; fail the class load otherwise.
		int player_last = nativeStateSentinel();
		if (player_last != 6)
		{
			// Throwing here makes the class unusable: the first access fails with
			// ExceptionInInitializerError and later ones with NoClassDefFoundError.
			throw new IllegalStateException(
				"PlState mirror is out of sync: player.h's last state is " + player_last +
				" but MoviePlayer.PL_DONE is 6. Update the PL_* constants in " +
				"MoviePlayer.java.");
		}
	}

	// ---- player commands ----

	public static native boolean nativeStart(String apkPath, String[] landscapeFiles, String[] portraitFiles,
		int[] loopModes, int[] landscapeFits, int[] portraitFits, int crossfadeMs, boolean audio,
		int fadeMs, boolean landscape, boolean muted);

	public static native void nativeStop();
	public static native void nativeSetForeground(boolean focused);
	public static native void nativeDismiss();

	public static native void nativeClearSurface(int slot);

	public static native int nativeGetState();

	private static native int nativeStateSentinel();

	public static native void nativeStillHandedOff();

	// ---- held-frame accessors ----

	public static native boolean nativeHeldFrameReady();
	public static native int nativeHeldWidth();
	public static native int nativeHeldHeight();
	public static native int nativeHeldFit();
	// Copies the held frame into dest.
	public static native boolean nativeCopyHeldFrame(ByteBuffer dest);

	// ---- surface bridge ----
	public static native void nativeSetSurface(Surface surface, int surfaceId);
	public static native HardwareBuffer nativeHeldHardwareBuffer();
	
}
