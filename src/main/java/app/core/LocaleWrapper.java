/*
 * Builds a context whose resources use the chosen language and also makes that language the JVM
 * default locale, so formatting done outside the resources follows it too. The base context comes
 * back unchanged when no settings exist or no tag is set.
 */
package app.core;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives activities the language chosen in the settings ("appLanguage", a language tag); without
 * a choice the system language stays.
 */
public class LocaleWrapper {

    public static Context wrap(Context base) {
        if (!SettingManager.hasInstance()) {
            return base;
        }
        String tag = SettingManager.getInstance(base).getString("appLanguage", "");
        if (tag == null || tag.length() == 0) {
            return base;
        }
        Locale locale = Locale.forLanguageTag(tag);
        Locale.setDefault(locale);
        // The configuration is copied so the base context's own configuration stays as it was.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }
}
