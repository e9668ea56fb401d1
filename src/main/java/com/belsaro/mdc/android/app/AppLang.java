/*
 * Resolves the app language from the "langapps" parameter through a lazily created singleton.
 */
package com.belsaro.mdc.android.app;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class AppLang {

    private static AppLang me;

    private AppLang() { super(); }

    public static AppLang getInstance() {
        if (me==null) {
            me = new AppLang();
        }
        return me;
    }

    // app lang preferences (always uppercase)
    public String getLang() {
        String langApp = AppParams.getInstance().getStringValue("langapps");
        langApp = StringUtils.trim(langApp);
        // if value DEVICE / AUTO, return the device language
        if (langApp.equalsIgnoreCase("DEVICE") || langApp.equalsIgnoreCase("AUTO"))
        {
            // Takes the device locale's language code, trimmed and upper-cased, so "en" becomes
            // "EN"; any other stored value is only trimmed.
            langApp = Locale.getDefault().getLanguage();
            langApp = StringUtils.trim(langApp);
            langApp = langApp.toUpperCase();
        }
        return langApp;
    }
}
