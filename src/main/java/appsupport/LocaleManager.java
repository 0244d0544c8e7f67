/*
 * Singleton that sets the JVM default locale from a language code and applies the same locale to
 * the given context's resources, so later lookups through those resources use it.
 */
package appsupport;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies a language code (for example "en") to the default locale and to the app's resources.
 */
public final class LocaleManager {

    private static final LocaleManager INSTANCE = new LocaleManager();

    private LocaleManager() {
    }

    public static LocaleManager getInstance() {
        return INSTANCE;
    }

    public void applyLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy, so the live configuration is not edited in place; updateConfiguration then
        // applies the copy with the current display metrics.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
