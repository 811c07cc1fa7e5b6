package app.startup;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.widget.ImageView;

import com.evrivel.unreal.StartupMovie.MoviePlayer;
import com.evrivel.unreal.TaggedLogger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The ImageView that shows the native player's held frame: a wrap of the held HardwareBuffer
 * where available, otherwise a copy of the frame's pixels.
 */
public abstract class HeldFrameView {
	private static final TaggedLogger log = new TaggedLogger("UE", "StartupMovie");

	/** Apply the fit mode reported by the native player. */
	public static void applyScaleType(ImageView imageView) {
		if (imageView != null) {
			// A reported fit of 1 crops to fill; any other value letterboxes.
			imageView.setScaleType(
				MoviePlayer.nativeHeldFit() == 1
					? ImageView.ScaleType.CENTER_CROP
					: ImageView.ScaleType.FIT_CENTER);
		}
	}

	/** Copy the held frame into a new ARGB bitmap; null when the copy fails. */
	private static Bitmap copyHeldFrame(int width, int height) {
		// 4 bytes per ARGB_8888 pixel, for example 1920x1080 needs 8,294,400 bytes. The buffer is
		// direct because native code fills it.
		ByteBuffer staging = ByteBuffer.allocateDirect(width * height * 4);
		if (!MoviePlayer.nativeCopyHeldFrame(staging)) {
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		((Buffer) staging).rewind();
		// copyPixelsFromBuffer reads from the current position, so the buffer is rewound first.
		// The cast to Buffer keeps that call valid on every runtime.
		bitmap.copyPixelsFromBuffer(staging);
		return bitmap;
	}

	/** Build the held-frame ImageView, or null when no frame is held yet. */
	public static ImageView createHeldFrameView(Context context) {
		if (!MoviePlayer.nativeHeldFrameReady()) {
			return null;
		}

		int width = MoviePlayer.nativeHeldWidth();
		int height = MoviePlayer.nativeHeldHeight();
		// A non-positive size means there is no usable frame; no view is built.
		if (width <= 0 || height <= 0) {
			return null;
		}

		// Wrapping avoids a pixel copy. The copy is only the fallback.
		Bitmap wrapped = wrapHeldHardwareBuffer();
		Bitmap bitmap = wrapped != null ? wrapped : copyHeldFrame(width, height);
		if (bitmap == null) {
			return null;
		}

		ImageView imageView = new ImageView(context);
		imageView.setImageBitmap(bitmap);
		applyScaleType(imageView);
		log.info("held frame: " + width + "x" + height + " via " + (wrapped != null ? "hardware buffer" : "copy"));
		return imageView;
	}

	/** Wrap the held HardwareBuffer in a bitmap; null below API 29 or when that fails. */
	private static Bitmap wrapHeldHardwareBuffer() {
		// Bitmap.wrapHardwareBuffer needs API 29.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return null;
		}
		try {
			HardwareBuffer hardwareBuffer = MoviePlayer.nativeHeldHardwareBuffer();
			if (hardwareBuffer != null) {
				try {
					// A null colour space means sRGB. The handle is closed in finally whether or
					// not the wrap succeeds.
					return Bitmap.wrapHardwareBuffer(hardwareBuffer, null);
				} finally {
					hardwareBuffer.close();
				}
			}
			return null;
		} catch (Throwable e) {
			log.warn("held frame: could not wrap the hardware buffer: " + e);
			return null;
		}
	}
}
