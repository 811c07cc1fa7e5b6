/*
 * Stand-in for the native startup movie player (libstartupmovie.so), a renderer that is not
 * rebuilt here. It keeps what nativeStart is given and reports the player's states: 1 while
 * playing, 5 while fading out after a dismiss, 6 when done. When the last entry holds, a small
 * solid-colour frame stands for the held last frame; there is no hardware buffer.
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_evrivel_unreal_StartupMovie_MoviePlayer_##name

enum { PL_IDLE = 0, PL_PLAYING = 1, PL_FADING = 5, PL_DONE = 6 };

#define HELD_WIDTH 16
#define HELD_HEIGHT 9

static int state = PL_IDLE;
static int lastLoopMode;
static int lastFit = -1;
static int fadeMs;
static long long dismissedAtMs;

static long long nowMs(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int lastInt(JNIEnv *env, jintArray values) {
	jsize count = values ? (*env)->GetArrayLength(env, values) : 0;
	jint value = -1;
	if (count > 0) (*env)->GetIntArrayRegion(env, values, count - 1, 1, &value);
	return value;
}

JNIEXPORT jint JNICALL FN(nativeStateSentinel)(JNIEnv *env, jclass cls) {
	return PL_DONE;
}

/* Arguments as StartupMovie passes them: apk, landscape files, portrait files, loop modes,
   landscape fits, portrait fits, 1, false, the fade in ms, landscape, muted. */
JNIEXPORT jboolean JNICALL FN(nativeStart)(JNIEnv *env, jclass cls, jstring apkPath,
	jobjectArray landscapeFiles, jobjectArray portraitFiles, jintArray loopModes, jintArray landscapeFits,
	jintArray portraitFits, jint crossfadeMs, jboolean audio, jint fade, jboolean landscape,
	jboolean muted) {
	lastLoopMode = lastInt(env, loopModes);
	lastFit = lastInt(env, landscape ? landscapeFits : portraitFits);
	fadeMs = fade;
	state = PL_PLAYING;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jclass cls) {
	state = PL_DONE;
}

JNIEXPORT void JNICALL FN(nativeDismiss)(JNIEnv *env, jclass cls) {
	if (state == PL_PLAYING) {
		state = fadeMs > 0 ? PL_FADING : PL_DONE;
		dismissedAtMs = nowMs();
	}
}

JNIEXPORT jint JNICALL FN(nativeGetState)(JNIEnv *env, jclass cls) {
	if (state == PL_FADING && nowMs() - dismissedAtMs >= fadeMs) state = PL_DONE;
	return state;
}

JNIEXPORT void JNICALL FN(nativeSetForeground)(JNIEnv *env, jclass cls, jboolean focused) {
}

JNIEXPORT void JNICALL FN(nativeClearSurface)(JNIEnv *env, jclass cls, jint slot) {
}

JNIEXPORT void JNICALL FN(nativeSetSurface)(JNIEnv *env, jclass cls, jobject surface, jint surfaceId) {
}

JNIEXPORT void JNICALL FN(nativeStillHandedOff)(JNIEnv *env, jclass cls) {
}

JNIEXPORT jboolean JNICALL FN(nativeHeldFrameReady)(JNIEnv *env, jclass cls) {
	return state != PL_IDLE && state != PL_DONE && lastLoopMode == 2;
}

JNIEXPORT jint JNICALL FN(nativeHeldWidth)(JNIEnv *env, jclass cls) {
	return HELD_WIDTH;
}

JNIEXPORT jint JNICALL FN(nativeHeldHeight)(JNIEnv *env, jclass cls) {
	return HELD_HEIGHT;
}

JNIEXPORT jint JNICALL FN(nativeHeldFit)(JNIEnv *env, jclass cls) {
	return lastFit;
}

/* Fills dest with the held frame as RGBA bytes, one opaque colour throughout. */
JNIEXPORT jboolean JNICALL FN(nativeCopyHeldFrame)(JNIEnv *env, jclass cls, jobject dest) {
	unsigned char *pixels = (*env)->GetDirectBufferAddress(env, dest);
	jlong size = (*env)->GetDirectBufferCapacity(env, dest);
	if (pixels == NULL || size < HELD_WIDTH * HELD_HEIGHT * 4) return JNI_FALSE;
	for (int i = 0; i < HELD_WIDTH * HELD_HEIGHT; i++) {
		pixels[i * 4] = 0x20;
		pixels[i * 4 + 1] = 0x60;
		pixels[i * 4 + 2] = 0xC0;
		pixels[i * 4 + 3] = 0xFF;
	}
	return JNI_TRUE;
}

JNIEXPORT jobject JNICALL FN(nativeHeldHardwareBuffer)(JNIEnv *env, jclass cls) {
	return NULL;
}
