/*
 * Bundles the text-layout settings (a TextPaint, a direction heuristic, a break strategy and a
 * hyphenation frequency) in the nested Params type, inside an abstract Spannable. Params is built
 * either from an existing platform PrecomputedText.Params or through its Builder, which starts
 * from fixed defaults. On API 29 and above each Params also holds a matching platform
 * PrecomputedText.Params, and below that the field is null. Equality is split in two steps: a
 * comparison of the paint attributes and settings that leaves out the direction, then an identity
 * check of the direction heuristic.
 */
package app.text;

import android.os.Build;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public abstract class PrecomputedTextCompat implements Spannable {

    public static final class Params {
        private final int breakStrategy;

        private final int hyphenationFrequency;

        final PrecomputedText.Params platformParams;

        private final TextDirectionHeuristic textDirection;

        private final TextPaint textPaint;

        public Params(PrecomputedText.Params params) {
            textPaint = params.getTextPaint();
            textDirection = params.getTextDirection();
            breakStrategy = params.getBreakStrategy();
            hyphenationFrequency = params.getHyphenationFrequency();
            // The platform object is kept only from API 29 on, so on older releases this field is
            // null even though a platform Params was passed in.
            platformParams = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? null : params;
        }

        Params(TextPaint textPaint, TextDirectionHeuristic textDirection, int breakStrategy, int hyphenationFrequency) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The platform Params is built from the same four values stored below, so both
                // forms describe one configuration.
                platformParams = new PrecomputedText.Params.Builder(textPaint).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDirection).build();
            } else {
                platformParams = null;
            }
            this.textPaint = textPaint;
            this.textDirection = textDirection;
            this.breakStrategy = breakStrategy;
            this.hyphenationFrequency = hyphenationFrequency;
        }

        /**
         * Compares the settings first, then the paint attributes one by one, and returns false at
         * the first difference. Paint properties not listed here, such as its color, are never
         * compared, so paints that differ only there count as equal.
         */
        public boolean paramsEqualIgnoringDirection(Params params) {
            if (this.breakStrategy != params.getBreakStrategy()) {
                return false;
            }
            if (this.hyphenationFrequency != params.getHyphenationFrequency()) {
                return false;
            }
            if (this.textPaint.getTextSize() != params.getTextPaint().getTextSize()) {
                return false;
            }
            if (this.textPaint.getTextScaleX() != params.getTextPaint().getTextScaleX()) {
                return false;
            }
            if (this.textPaint.getTextSkewX() != params.getTextPaint().getTextSkewX()) {
                return false;
            }
            if (this.textPaint.getLetterSpacing() != params.getTextPaint().getLetterSpacing()) {
                return false;
            }
            if (!TextUtils.equals(this.textPaint.getFontFeatureSettings(), params.getTextPaint().getFontFeatureSettings())) {
                return false;
            }
            if (this.textPaint.getFlags() != params.getTextPaint().getFlags()) {
                return false;
            }
            if (this.textPaint.isElegantTextHeight() != params.getTextPaint().isElegantTextHeight()) {
                return false;
            }
            // getTextLocales compares whole locale lists, so the same locales in a different order
            // do not match.
            if (!this.textPaint.getTextLocales().equals(params.getTextPaint().getTextLocales())) {
                return false;
            }
            // Two null typefaces match, while a null and a non-null typeface never do.
            if (this.textPaint.getTypeface() == null) {
                if (params.getTextPaint().getTypeface() != null) {
                    return false;
                }
            } else if (!this.textPaint.getTypeface().equals(params.getTextPaint().getTypeface())) {
                return false;
            }
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Params)) {
                return false;
            }
            Params other = (Params) obj;
            if (!paramsEqualIgnoringDirection(other)) {
                return false;
            }
            // Directions are compared by reference, so two heuristics match only when they are the
            // same instance, such as the shared TextDirectionHeuristics constants.
            return this.textDirection == other.getTextDirection();
        }

        public int getBreakStrategy() {
            return this.breakStrategy;
        }

        public int getHyphenationFrequency() {
            return this.hyphenationFrequency;
        }

        public TextDirectionHeuristic getTextDirection() {
            return this.textDirection;
        }

        public TextPaint getTextPaint() {
            return this.textPaint;
        }

        @Override
        public int hashCode() {
            // Hashes the paint attributes, direction and settings that equals compares, except the
            // font feature settings, which equals checks but the hash leaves out.
            return Objects.hash(this.textPaint.getTextSize(), this.textPaint.getTextScaleX(), this.textPaint.getTextSkewX(),
                    this.textPaint.getLetterSpacing(), this.textPaint.getFlags(), this.textPaint.getTextLocales(),
                    this.textPaint.getTypeface(), this.textPaint.isElegantTextHeight(), this.textDirection,
                    this.breakStrategy, this.hyphenationFrequency);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("textSize=" + this.textPaint.getTextSize());
            sb.append(", textScaleX=" + this.textPaint.getTextScaleX());
            sb.append(", textSkewX=" + this.textPaint.getTextSkewX());
            sb.append(", letterSpacing=" + this.textPaint.getLetterSpacing());
            sb.append(", elegantTextHeight=" + this.textPaint.isElegantTextHeight());
            sb.append(", textLocale=" + this.textPaint.getTextLocales());
            sb.append(", typeface=" + this.textPaint.getTypeface());
            // Variation settings are printed for inspection even though equals and hashCode ignore
            // them.
            sb.append(", variationSettings=" + this.textPaint.getFontVariationSettings());
            sb.append(", textDir=" + this.textDirection);
            sb.append(", breakStrategy=" + this.breakStrategy);
            sb.append(", hyphenationFrequency=" + this.hyphenationFrequency);
            sb.append("}");
            return sb.toString();
        }

        /**
         * Mutable and not tied to one result: each build() call makes a new Params from the
         * current values, so one builder can produce several Params.
         */
        public static class Builder {
            private int breakStrategy;

            private int hyphenationFrequency;

            private TextDirectionHeuristic textDirection;

            private final TextPaint textPaint;

            /**
             * Defaults: high-quality breaks, normal hyphenation, and first-strong direction with a
             * left-to-right fallback.
             */
            public Builder(TextPaint textPaint) {
                this.textPaint = textPaint;
                this.breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY;
                this.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL;
                this.textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
            }

            public Params build() {
                // Params stores this same TextPaint reference, so later changes to the paint show
                // up in getTextPaint, equals and hashCode of every Params built from it.
                return new Params(this.textPaint, this.textDirection, this.breakStrategy, this.hyphenationFrequency);
            }

            public Builder setBreakStrategy(int strategy) {
                this.breakStrategy = strategy;
                return this;
            }

            public Builder setHyphenationFrequency(int frequency) {
                this.hyphenationFrequency = frequency;
                return this;
            }

            /**
             * The heuristic is stored as given, and since equals compares it by identity, an
             * equivalent but distinct heuristic object makes otherwise identical Params unequal.
             */
            public Builder setTextDirection(TextDirectionHeuristic textDir) {
                this.textDirection = textDir;
                return this;
            }
        }
    }
}
