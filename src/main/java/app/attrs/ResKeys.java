/*
 * Three preference keys for the tint settings; the tint test stores its values under exactly these
 * keys.
 */
package app.attrs;

/** Keys of the tint settings in the app's preferences. */
public final class ResKeys {
    public static final String tintEnabledAttr = "key_tint_enabled";
    public static final String alphaLevelAttr = "key_tint_alpha_level";
    public static final String highlightColorAttr = "key_tint_highlight_color";
}
