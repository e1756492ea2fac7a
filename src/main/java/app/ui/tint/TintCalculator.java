/*
 * Reads a tint switch, a blend target color (alphaLevel) and a highlight color from preferences
 * once, at construction. tintIfEnabled returns a color unchanged unless tinting is on and the
 * color's RGB matches the highlight color. A matching color is blended toward alphaLevel by a
 * fraction that grows with a vertical pixel offset, and it keeps its own alpha.
 */
package app.ui.tint;

import android.content.Context;
import android.graphics.Color;

import app.attrs.ResKeys;

import prefs.PrefReader;

import preftools.PrefUtil;

import androidx.core.graphics.ColorUtils;

public class TintCalculator {
    private final float density;
    private final boolean enabled;
    private final int alphaLevel;
    private final int highlightColor;

    public TintCalculator(Context context) {
        this.enabled = PrefReader.readBoolean(context, ResKeys.tintEnabledAttr, false);
        this.alphaLevel = PrefUtil.readColor(context, ResKeys.alphaLevelAttr, 0);
        this.highlightColor = PrefUtil.readColor(context, ResKeys.highlightColorAttr, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Only the input's alpha is forced to 255, so a highlight of any transparency matches;
     * highlightColor is compared exactly as read, alpha included.
     */
    private boolean matchesHighlight(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == this.highlightColor;
    }

    // Grows logarithmically with yPx in density-independent units, capped at 1.
    public float computeScale(float yPx) {
        if (density <= 0 || yPx <= 0) {
            return 0;
        }
        // Example: density 2 and yPx 2 give 1 dp, log1p(1) ≈ 0.693, so (2 + 3.12) / 100 ≈ 0.051.
        // The cap of 1 applies only once log1p exceeds about 21.8.
        return Math.min((2.0f + 4.5f * (float) Math.log1p(yPx / density)) / 100.0f, 1.0f);
    }

    public int applyTint(int color, float yPx) {
        float t = computeScale(yPx);
        int alpha = Color.alpha(color);
        // The color is made opaque for the blend and its alpha is restored afterwards, so tinting
        // never changes transparency.
        int c2 = ColorUtils.setAlphaComponent(color, 255);
        return ColorUtils.setAlphaComponent(ColorUtils.blendARGB(c2, alphaLevel, t), alpha);
    }

    public int tintIfEnabled(int color, float yPx) {
        if (!enabled || !matchesHighlight(color)) return color;
        return applyTint(color, yPx);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
