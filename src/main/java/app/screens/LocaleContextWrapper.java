/*
 * Wraps a context after switching its configuration to a given language, choosing the locale
 * setter and the update path by API level.
 */
package app.screens;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper
{
    public LocaleContextWrapper(Context base)
    {
        super(base);
    }

    /**
     * Configuration.setLocale is used from API 24 on; older versions assign the deprecated locale
     * field in setLocaleLegacy.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void setLocaleApi24(Configuration config, Locale locale) { config.setLocale(locale); }

    @SuppressWarnings("deprecation")
    public static void setLocaleLegacy(Configuration config, Locale locale)
    {
        config.locale = locale;
    }

    public static ContextWrapper wrapContext(Context context, String language)
    {
        Configuration config = context.getResources().getConfiguration();

        // An empty language only wraps the context and leaves it otherwise unchanged. Otherwise,
        // Locale.setDefault also changes the process-wide default locale, so formatting outside
        // this context follows it too.
        if (!language.equals(""))
        {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);

            if (Build.VERSION.SDK_INT >= 24)
                setLocaleApi24(config, locale);
            else
                setLocaleLegacy(config, locale);

            // From API 17 on, the layout direction follows the locale and a new configuration
            // context replaces the one passed in. Before that, the existing resources are updated
            // in place.
            if (Build.VERSION.SDK_INT >= 17)
            {
                config.setLayoutDirection(locale);
                context = context.createConfigurationContext(config);
            }
            else
            {
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            }
        }

        return new LocaleContextWrapper(context);
    }
}
