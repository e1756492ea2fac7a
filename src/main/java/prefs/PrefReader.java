/*
 * Opens the same private preferences file the tests write to; a key that is absent returns
 * defaultValue.
 */
package prefs;

import android.content.Context;

/** Reads a flag from the app's preferences. */
public class PrefReader {

    public static boolean readBoolean(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }
}
