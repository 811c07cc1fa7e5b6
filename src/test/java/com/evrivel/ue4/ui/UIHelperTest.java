/*
 * Checks UIHelper's dp-to-pixel conversion and its inverse against a 1920x1080 game size, once
 * with true and 1280, once with false and 720.
 */
package com.evrivel.ue4.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UIHelperTest {

	@Test
	public void dpBecomePixelsAndBackAtTheGameResolution() {
		UIHelper ui = new UIHelper();
		ui.UEWidth = 1920;
		ui.UEHeight = 1080;
		// The expected values equal 10 × 1920 / 1280 = 15 and 20 × 1080 / 720 = 30.
		assertEquals(15f, ui.convertDpToPixel(10f, 1280f, true), 0f);
		assertEquals(10f, ui.convertPixelsToDp(15f, 1280f, true), 0f);
		assertEquals(30f, ui.convertDpToPixel(20f, 720f, false), 0f);
		assertEquals(20f, ui.convertPixelsToDp(30f, 720f, false), 0f);
	}
}
