package com.cyronix.messenger.admin;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The admin token this device holds once the admin trusted it (POST /api/admin/trust). Admin calls then
 * carry it in the X-Admin-Token header instead of a login and password.
 */
public final class AdminAccess {
    private AdminAccess() {
    }

    private static final String PREFS = "admin";
    private static final String KEY_TOKEN = "token";

    /** The saved token, null when this is not an admin device. */
    public static String token(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
    }

    public static boolean isAdminDevice(Context context) {
        return token(context) != null;
    }

    /** Saves the token; null or empty forgets it. */
    public static void setToken(Context context, String token) {
        if (token == null || token.isEmpty()) {
            forget(context);
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
    }

    public static void forget(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply();
    }

    /** Headers that sign admin calls with the token. */
    public static Map<String, String> tokenHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Admin-Token", token);
        return headers;
    }
}
