package com.evrivel.ue4.touch;

/**
 * Receives the motion events of touch commands; the engine hands it in
 */
public interface CustomTouchEventHandler {

	void handleCustomTouchEvent(int deviceId, int pointerId, int action, int source, float x, float y);
}
