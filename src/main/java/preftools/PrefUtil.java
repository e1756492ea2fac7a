/*
 * Reads an ARGB int from the same private preferences file; a key that is absent returns
 * defaultColor.
 */
package preftools;

import android.content.Context;

/** Reads a colour from the app's preferences. */
public class PrefUtil {

    public static int readColor(Context context, String key, int defaultColor) {
        return context.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE).getInt(key, defaultColor);
    }
}
