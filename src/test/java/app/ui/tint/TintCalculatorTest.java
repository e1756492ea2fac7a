/*
 * Writes the tint settings to preferences, builds a TintCalculator and checks three things: its
 * scale runs from exactly 0 at y 0 to exactly 1 for a huge y, other colours pass through
 * unchanged, and a tinted highlight keeps its own alpha.
 */
package app.ui.tint;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.attrs.ResKeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TintCalculatorTest {

    @Test
    public void onlyTheHighlightColourIsTintedByAScaleGrowingWithYUpToOne() {
        Context context = RuntimeEnvironment.getApplication();
        int highlight = 0xFF3366CC;
        // commit writes synchronously, so the calculator built next reads these values; the value
        // stored under alphaLevelAttr is Color.WHITE, and the last assertion expects a fully
        // scaled highlight to reach it.
        context.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE).edit()
                .putBoolean(ResKeys.tintEnabledAttr, true).putInt(ResKeys.alphaLevelAttr, Color.WHITE)
                .putInt(ResKeys.highlightColorAttr, highlight).commit();
        TintCalculator tint = new TintCalculator(context);
        // Distances are given as dp times density, so the same checks hold whatever density the
        // runner reports.
        float density = context.getResources().getDisplayMetrics().density;

        assertEquals(0f, tint.computeScale(0), 0);
        assertTrue(tint.computeScale(10 * density) < tint.computeScale(100 * density));
        assertEquals(1f, tint.computeScale(1e12f), 0);

        assertEquals(0xFF00FF00, tint.tintIfEnabled(0xFF00FF00, 100 * density));
        int tinted = tint.tintIfEnabled(highlight, 100 * density);
        assertNotEquals(highlight, tinted);
        assertEquals(0x80, Color.alpha(tint.tintIfEnabled(0x803366CC, 100 * density)));
        assertEquals(Color.WHITE, tint.tintIfEnabled(highlight, 1e12f));
    }
}
