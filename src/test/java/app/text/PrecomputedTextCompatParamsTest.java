/*
 * Checks that the compat Params builder fills in defaults (break strategy 1, hyphenation 1,
 * FIRSTSTRONG_LTR) and wraps a platform PrecomputedText.Params with the same values. A Params
 * rebuilt from those platform params equals the original. equals and paramsEqualIgnoringDirection
 * tell apart text size, break strategy, font features, typeface and, for equals alone, direction.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.text.PrecomputedTextCompat.Params;

@RunWith(RobolectricTestRunner.class)
public class PrecomputedTextCompatParamsTest {

	/**
	 * Each call makes a new TextPaint, so equality has to come from compared values rather than a
	 * shared instance.
	 */
	private static TextPaint paint(float size) {
		TextPaint paint = new TextPaint();
		paint.setTextSize(size);
		return paint;
	}

	@Test
	public void builderMakesParamsWithTheSamePlatformParams() {
		TextPaint paint = paint(14);
		Params defaults = new Params.Builder(paint).build();
		// assertSame shows the builder keeps the given paint itself.
		assertSame(paint, defaults.getTextPaint());
		assertEquals(1, defaults.getBreakStrategy());
		assertEquals(1, defaults.getHyphenationFrequency());
		assertSame(TextDirectionHeuristics.FIRSTSTRONG_LTR, defaults.getTextDirection());

		Params params = new Params.Builder(paint).setBreakStrategy(2).setHyphenationFrequency(0)
				.setTextDirection(TextDirectionHeuristics.RTL).build();
		// platformParams is read as a field, so the test sees the platform object the compat
		// Params wraps.
		PrecomputedText.Params platform = params.platformParams;
		assertEquals(2, platform.getBreakStrategy());
		assertEquals(0, platform.getHyphenationFrequency());
		assertSame(TextDirectionHeuristics.RTL, platform.getTextDirection());
		// The size of 14 set on the paint reaches the platform params.
		assertEquals(14f, platform.getTextPaint().getTextSize(), 0f);
		// Wrapping the platform params again gives an equal compat Params, so both constructors
		// agree.
		assertEquals(params, new Params(platform));
	}

	@Test
	public void equalityWithAndWithoutDirectionAndHashCode() {
		Params params = new Params.Builder(paint(14)).build();
		Params same = new Params.Builder(paint(14)).build();
		assertEquals(params, same);
		assertEquals(params.hashCode(), same.hashCode());
		// Comparing with a String gives false rather than throwing.
		assertNotEquals(params, "text");

		Params rtl = new Params.Builder(paint(14)).setTextDirection(TextDirectionHeuristics.RTL).build();
		// Direction is the only difference here, so the direction-blind check passes while equals
		// fails.
		assertTrue(params.paramsEqualIgnoringDirection(rtl));
		assertNotEquals(params, rtl);

		// Each case changes one property of the 14 px default: size 15, break strategy 0, font
		// features "smcp", and a bold typeface.
		assertFalse(params.paramsEqualIgnoringDirection(new Params.Builder(paint(15)).build()));
		assertFalse(params.paramsEqualIgnoringDirection(new Params.Builder(paint(14)).setBreakStrategy(0).build()));
		TextPaint features = paint(14);
		features.setFontFeatureSettings("smcp");
		assertFalse(params.paramsEqualIgnoringDirection(new Params.Builder(features).build()));
		TextPaint bold = paint(14);
		bold.setTypeface(Typeface.DEFAULT_BOLD);
		Params boldParams = new Params.Builder(bold).build();
		assertFalse(params.paramsEqualIgnoringDirection(boldParams));
		// The check runs both ways, so the typeface comparison does not depend on which side is
		// bold.
		assertFalse(boldParams.paramsEqualIgnoringDirection(params));
	}
}
