package com.evrivel.ue4.touch;

/**
 * A position that TouchHelper.getLastLocation gives (-1, -1 when there is none); the
 * TouchHelper it belongs to comes first, as to an inner class
 */
public final class TouchHelper$Location
{
	public final float x;
	public final float y;

	public TouchHelper$Location(TouchHelper touchHelper, float x, float y) {
		this.x = x;
		this.y = y;
	}
}
