package com.evrivel.ue4.ui;

/**
 *  Interface for a class that helps convert between different dimension systems
 */
public interface UIHelperBase {
	
	/**
	 * Helper to convert dp into pixel using device res / game res
	 * @param dp value to convert
	 * @param resolution ue4 resolution (width or height)
	 * @param isWidth if true, uses the width of the resolution to convert the pixels
	 *  
	 * @return pixels
	 */
    public float convertDpToPixel(float dp, float resolution, boolean isWidth);

	/**
	 * Helper to convert pixels into dp using device res / game res
	 * @param pixels value to convert
	 * @param resolution ue4 resolution (width or height)
	 * @param isWidth if true, uses the width of the resolution to convert the pixels
	 * 
	 * @return dp
	 */
    public float convertPixelsToDp(float pixels, float resolution, boolean isWidth);
}
