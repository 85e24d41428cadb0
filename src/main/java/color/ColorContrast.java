/*
 * Mixes a color toward a stored text color by an amount that grows with a vertical distance in dp,
 * and can overlay a faint highlight. Settings come either from preferences, in the Context
 * constructor, or directly, in the second constructor. adjustIfNeeded changes a color only when
 * the feature is enabled and the color, made opaque, equals the stored default color.
 */
package color;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import i.PrefKeys;

import p.ColorHelper;

import y.PrefReader;

public class ColorContrast {
    /**
     * round(5.1) gives 5, which is used as the alpha of the highlight overlay.
     */
    private static final int SCALE_BASE = (int) Math.round(2.0 * 2.55);
    private final boolean enabled;
    private final int textColor;
    private final int highlightColor;
    private final int defaultColor;
    private final float density;

    public ColorContrast(Context context) {
        this(
                PrefReader.readBoolean(context, PrefKeys.ENABLED, false),
                ColorHelper.readInt(context, PrefKeys.TEXT_COLOR, 0),
                ColorHelper.readInt(context, PrefKeys.HIGHLIGHT_COLOR, 0),
                ColorHelper.readInt(context, PrefKeys.DEFAULT_COLOR, 0),
                context.getResources().getDisplayMetrics().density);
    }

    public ColorContrast(boolean enabled, int textColor, int highlightColor, int defaultColor, float density) {
        this.enabled = enabled;
        this.textColor = textColor;
        this.highlightColor = highlightColor;
        this.defaultColor = defaultColor;
        this.density = density;
    }

    private boolean matchesDefault(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == defaultColor;
    }

    /**
     * Uses a log curve: factor = (2 + 4.5 * ln(1 + deltaYDp / density)) / 100, capped at 1. For
     * example, deltaYDp 2 at density 2 gives x = 1, ln 2 ≈ 0.693, and a factor of about 0.051. A
     * zero or negative distance, or a density of zero or less, gives 0.
     */
    public float computeFactor(float deltaYDp) {
        if (density <= 0f || deltaYDp <= 0f) {
            return 0f;
        }
        float x = deltaYDp / density;
        float value = (float) Math.log1p(x);
        float mapped = 2.0f + (value * 4.5f);
        float factor = mapped / 100f;
        return Math.min(factor, 1.0f);
    }

    public int adjustColor(int color, float deltaYDp) {
        float factor = computeFactor(deltaYDp);
        // The input's alpha is set aside and reapplied at the end, so the mixing works on the
        // opaque color.
        int alpha = Color.alpha(color);
        int baseColor = ColorUtils.setAlphaComponent(color, 255);
        int adjusted = ColorHelper.mixWithRatio(baseColor, textColor, factor);
        if (factor > 0f && highlightColor != 0) {
            adjusted = ColorHelper.blend(adjusted, ColorUtils.setAlphaComponent(highlightColor, SCALE_BASE));
        }
        return ColorUtils.setAlphaComponent(adjusted, alpha);
    }

    public int adjustIfNeeded(int color, float deltaYDp) {
        if (!enabled || !matchesDefault(color)) {
            return color;
        }
        return adjustColor(color, deltaYDp);
    }

    public int adjustWithDefault(float deltaYDp) {
        return adjustIfNeeded(defaultColor, deltaYDp);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
