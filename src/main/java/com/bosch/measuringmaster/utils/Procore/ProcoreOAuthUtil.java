package com.bosch.measuringmaster.utils.Procore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sign-in state of the document server and the addresses of its servers.
 * <p>
 * The access token and its expiry time are stored by the OAuth activity in the shared preferences
 * "procore_authtoken". The server addresses are settings: the system properties
 * "procore.login.url", "procore.api.url" and "procore.backend.url" replace the built-in addresses.
 */
public class ProcoreOAuthUtil {

    public static final String AUTH_LOGIN = "procore_auth_login";
    public static final String AUTH_REFRESH_TOKEN = "procore_auth_refresh_token";
    public static final String AUTH_AUTHENTICATED = "procore_auth_authenticated";

    private static final String DEFAULT_LOGIN_URL = "https://login.procore.com";
    private static final String DEFAULT_API_URL = "https://api.procore.com";
    private static final String DEFAULT_BACKEND_URL = "https://backend.example";

    /**
     * @return "procore_auth_login" when no token is stored, "procore_auth_refresh_token" when the
     * stored token has expired, else "procore_auth_authenticated"
     */
    public static String getPrcoreAuthenticationState(Activity activity) {
        // Missing keys read as null and 0, so an install that never signed in reports AUTH_LOGIN.
        SharedPreferences prefs = activity.getSharedPreferences("procore_authtoken", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("accessToken", null);
        long expires = prefs.getLong("expires", 0);
        // An empty token counts as none, even when an expiry is stored.
        if (accessToken == null || accessToken.isEmpty()) {
            return AUTH_LOGIN;
        }
        // expires is compared as epoch milliseconds; a token expiring at this very millisecond
        // already counts as expired.
        if (expires <= System.currentTimeMillis()) {
            return AUTH_REFRESH_TOKEN;
        }
        return AUTH_AUTHENTICATED;
    }

    /** Base address of the OAuth sign-in server. */
    public static String getLoginUrl() {
        return stripSlash(System.getProperty("procore.login.url", DEFAULT_LOGIN_URL));
    }

    /** Base address of the document server's API (companies, projects, folders). */
    public static String getApiUrl() {
        return stripSlash(System.getProperty("procore.api.url", DEFAULT_API_URL));
    }

    /** Base address of the backend that takes the uploads. */
    public static String getBackendUrl() {
        return stripSlash(System.getProperty("procore.backend.url", DEFAULT_BACKEND_URL));
    }

    private static String stripSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
