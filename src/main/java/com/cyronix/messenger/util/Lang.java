package com.cyronix.messenger.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Arrays;
import java.util.Locale;

/** The app's language, chosen in Settings; without a choice the phone's language (or English) is used. */
public final class Lang {
    private Lang() {
    }

    /** The offered languages, in the Settings order. */
    public static final String[] TAGS = {"ru", "en", "udm", "kk", "tt"};

    private static final String PREFS = "prefs";
    private static final String KEY = "lang";

    /** The chosen language; without a choice the phone's language when offered, otherwise "en". */
    public static String current(Context context) {
        String chosen = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        if (chosen != null) return chosen;
        String system = Locale.getDefault().getLanguage();
        return Arrays.asList(TAGS).contains(system) ? system : "en";
    }

    /** Stores the choice; an activity is recreated to show it (BaseActivity recreates the others on return). */
    public static void set(Context context, String tag) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, tag).apply();
        if (context instanceof Activity) ((Activity) context).recreate();
    }

    /** A context whose resources speak the chosen language (for notifications and widgets, and every screen). */
    public static Context localized(Context context) {
        Locale locale = Locale.forLanguageTag(current(context));
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (locale.equals(config.getLocales().get(0))) return context;
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
