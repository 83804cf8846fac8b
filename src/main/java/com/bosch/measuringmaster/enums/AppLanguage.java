/*
 * Lists the languages the app can switch to, each with a fixed Locale, plus SYSTEM with none,
 * which resolves to the device locale. fromString maps a stored name back to a constant. toString
 * gives the label shown for each entry, localised through a Context set by setContext. Enum
 * constants are single shared instances, so a context set on a constant is seen by every caller of
 * that constant.
 */
package com.bosch.measuringmaster.enums;

import android.content.Context;
import android.content.res.Resources;

import com.bosch.measuringmaster.R;

import java.util.Locale;

public enum AppLanguage implements Comparable<AppLanguage> {
    SYSTEM(null),
    ARABIC(new Locale("ar", "")),
    BULGARIAN(new Locale("bg", "")),
    CZECH(new Locale("cs", "")),
    DANISH(new Locale("da", "")),
    GERMAN(new Locale("de", "")),
    GREEK(new Locale("el", "")),
    ENGLISH(new Locale("en", "")),
    FARSI(new Locale("fa", "")),
    SPANISH(new Locale("es", "")),
    ESTONIAN(new Locale("et", "")),
    FINNISH(new Locale("fi", "")),
    FRENCH(new Locale("fr", "")),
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
     * Upper-cases the name with the English locale before matching, so "german" gives GERMAN; null
     * or an unknown name gives SYSTEM.
     */
    public static AppLanguage fromString(String s) {
        AppLanguage environment = SYSTEM;
        if (s != null) {
            try {
                environment = valueOf(AppLanguage.class, s.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
            }
        }
        return environment;
    }

    /**
     * This runs once per constant during class initialisation and only keeps its locale.
     */
    AppLanguage(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        // SYSTEM has no locale of its own and reports the device's current configuration locale on
        // each call.
        return locale == null ? Resources.getSystem().getConfiguration().locale : locale;
    }

    /**
     * Only the context is kept on the shared constant; the constant itself is returned so the call
     * can be chained.
     */
    public AppLanguage setContext(Context mContext, Locale locale) {
        this.mContext = mContext;
        return this;
    }

    @Override
    public String toString() {
        if (locale != null) {
            if (mContext != null) {
                // Identity comparison works because getLocale on a non-SYSTEM constant returns its
                // own stored Locale. Both Chinese entries share the language code zh, so
                // getDisplayLanguage alone would give them the same name and they take string
                // resources instead.
                if (this.locale == AppLanguage.TRADITIONAL_CHINESE.getLocale()) {
                    return this.mContext.getResources().getString(R.string.lang_traditional_chinese);
                } else if (this.locale == AppLanguage.SIMPLIFIED_CHINESE.getLocale()) {
                    return this.mContext.getResources().getString(R.string.lang_simplified_chinese);
                }
            }
            // Every other language names itself in its own language, so GERMAN shows "Deutsch";
            // without a context the Chinese entries also end up here.
            return this.locale.getDisplayLanguage(this.locale);
        } else {
            // The literal "System" is used when no context has been set on SYSTEM yet.
            return (mContext != null) ? mContext.getString(R.string.system) : "System";
        }
    }
}
