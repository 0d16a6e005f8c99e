/* Stand-in for the international app's com.ctrip.ibu.localization.site.IBULocaleManager (not part of this module): the current locale is the device's. */
package com.ctrip.ibu.localization.site;

import java.util.Locale;

public class IBULocaleManager {

    public static class IBULocale {
        private final Locale locale;

        IBULocale(Locale locale) {
            this.locale = locale;
        }

        public String getLocaleName() {
            return locale.getDisplayName(locale);
        }
    }

    private static final IBULocaleManager instance = new IBULocaleManager();

    public static IBULocaleManager getInstance() {
        return instance;
    }

    public IBULocale getCurrentLocale() {
        return new IBULocale(Locale.getDefault());
    }
}
