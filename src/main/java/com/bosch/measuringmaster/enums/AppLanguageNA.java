/*
 * Offers the same set of languages with the same behaviour as AppLanguage, except that English,
 * Spanish and French come right after SYSTEM. values() therefore lists those three first.
 * fromString, getLocale and toString work as they do there. A context stored through setContext
 * lives on the shared constant and affects every caller.
 */
package com.bosch.measuringmaster.enums;

import android.content.Context;
import android.content.res.Resources;

import com.bosch.measuringmaster.R;

import java.util.Locale;

public enum AppLanguageNA implements Comparable<AppLanguageNA> {
    SYSTEM(null),
    ENGLISH(new Locale("en", "")),
    SPANISH(new Locale("es", "")),
    FRENCH(new Locale("fr", "")),
    ARABIC(new Locale("ar", "")),
    BULGARIAN(new Locale("bg", "")),
    CZECH(new Locale("cs", "")),
    DANISH(new Locale("da", "")),
    GERMAN(new Locale("de", "")),
    GREEK(new Locale("el", "")),
    FARSI(new Locale("fa", "")),
    ESTONIAN(new Locale("et", "")),
    FINNISH(new Locale("fi", "")),
    CROATIAN(new Locale("hr", "")),
    HUNGARIAN(new Locale("hu", "")),
    INDONESIAN(new Locale("in", "")),
    ITALIAN(new Locale("it", "")),
    JAPANESE(new Locale("ja", "")),
    KOREAN(new Locale("ko", "")),
    LITHUANIAN(new Locale("lt", "")),
    LATVIAN(new Locale("lv", "")),
    MACEDONIA(new Locale("mk", "")),
    NORWEGIAN(new Locale("nb", "")),
    DUTCH(new Locale("nl", "")),
    POLISH(new Locale("pl", "")),
    PORTUGUESE(new Locale("pt", "")),
    ROMANIAN(new Locale("ro", "")),
    RUSSIAN(new Locale("ru", "")),
    SLOVAK(new Locale("sk", "")),
    SLOVENIAN(new Locale("sl", "")),
    SERBIAN(new Locale("sr", "")),
    SWEDISH(new Locale("sv", "")),
    THAI(new Locale("th", "")),
    TURKISH(new Locale("tr", "")),
    VIETNAMESE(new Locale("vi", "")),
    SIMPLIFIED_CHINESE(new Locale("zh", "CN")),
    TRADITIONAL_CHINESE(new Locale("zh", "TW"));
    private Locale locale;
    private Context mContext;

    /**
     * Upper-cases the name with the English locale before valueOf, so "spanish" gives SPANISH;
     * null or an unrecognised name gives SYSTEM.
     */
    public static AppLanguageNA fromString(String s) {
        AppLanguageNA environment = SYSTEM;
        if (s != null) {
            try {
                environment = valueOf(AppLanguageNA.class, s.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
            }
        }
        return environment;
    }

    /**
     * This runs once per constant during class initialisation and only keeps its locale.
     */
    AppLanguageNA(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        // A null locale marks SYSTEM, which reads the device configuration afresh on each call.
        return locale == null ? Resources.getSystem().getConfiguration().locale : locale;
    }

    /**
     * Only the context is stored, on the shared constant; returning this allows chaining into
     * toString.
     */
    public AppLanguageNA setContext(Context mContext, Locale locale) {
        this.mContext = mContext;
        return this;
    }

    @Override
    public String toString() {
        if (this.locale != null) {
            if (mContext != null) {
                // The reference comparison only matches the Chinese constants, because each other
                // constant holds a distinct Locale object; both use language zh and would
                // otherwise display the same name.
                if (this.locale == TRADITIONAL_CHINESE.getLocale()) {
                    return this.mContext.getResources().getString(R.string.lang_traditional_chinese);
                } else if (this.locale == SIMPLIFIED_CHINESE.getLocale()) {
                    return this.mContext.getResources().getString(R.string.lang_simplified_chinese);
                }
            }
            // Names the language in itself, so FRENCH shows "français".
            return this.locale.getDisplayLanguage(this.locale);
        } else {
            // Without a context, SYSTEM falls back to the literal "System".
            return (mContext != null) ? mContext.getString(R.string.system) : "System";
        }
    }
}
