package com.cyronix.messenger.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.cyronix.messenger.R;

/** The look chosen in Settings: dark, light or black (dark on pure black); without a choice it follows the phone. */
public final class AppTheme {
    private AppTheme() {
    }

    /** In the Settings order: dark, light, black. */
    public static final String[] TAGS = {"dark", "light", "black"};

    private static final String PREFS = "prefs";
    private static final String KEY = "theme";

    /** The chosen theme; without a choice "dark" or "light" as the phone's night mode is. */
    public static String current(Context context) {
        String chosen = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        if (chosen != null) return chosen;
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
    }

    /**
     * Stores the choice and applies it. AppCompat recreates the screens when the night mode changes;
     * between dark and black it does not, so the activity is recreated here.
     */
    public static void set(Context context, String tag) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, tag).apply();
        int before = AppCompatDelegate.getDefaultNightMode();
        applyNightMode(context);
        if (before == AppCompatDelegate.getDefaultNightMode() && context instanceof Activity) {
            ((Activity) context).recreate();
        }
    }

    /** Called by every screen before its views are made: night mode, and the black overlay. */
    public static void apply(Activity activity) {
        applyNightMode(activity);
        if ("black".equals(current(activity))) {
            activity.getTheme().applyStyle(R.style.ThemeOverlay_Schedule_Black, true);
        }
    }

    private static void applyNightMode(Context context) {
        String chosen = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        int mode = chosen == null ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                : "light".equals(chosen) ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES;
        if (AppCompatDelegate.getDefaultNightMode() != mode) AppCompatDelegate.setDefaultNightMode(mode);
    }
}
