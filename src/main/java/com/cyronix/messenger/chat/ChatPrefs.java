package com.cyronix.messenger.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The chat settings of this device: how messages look (text size, corners, wallpaper), which
 * notifications come and how, what downloads by itself, and which animations run. Kept in the
 * same preferences file as ChatFolders, under keys of their own.
 */
public final class ChatPrefs {

    private static final String FILE = "chat_prefs";

    static final int TEXT_SIZE = 16, CORNERS = 16;
    /** The wallpaper ChatWallpaper draws when nothing is chosen: the first doodle. */
    static final String WALLPAPER = "doodle:0";

    private static final String[] LOOK = {"text_size", "corners", "wallpaper"};
    private static final String[] NOTIFICATIONS = {"n_private", "n_groups", "n_sound",
            "n_vibrate", "n_text"};

    private ChatPrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // ── Look ──────────────────────────────────────────────────────

    /** Message text size in sp, 12–24. */
    public static int textSize(Context c) {
        return prefs(c).getInt("text_size", TEXT_SIZE);
    }

    public static void setTextSize(Context c, int sp) {
        prefs(c).edit().putInt("text_size", sp).apply();
    }

    /** Bubble corner radius in dp, 4–22. */
    public static int corners(Context c) {
        return prefs(c).getInt("corners", CORNERS);
    }

    public static void setCorners(Context c, int dp) {
        prefs(c).edit().putInt("corners", dp).apply();
    }

    /** The wallpaper key: doodle:i, gradient:i, color:#AARRGGBB or photo. Never null. */
    public static String wallpaper(Context c) {
        String key = prefs(c).getString("wallpaper", null);
        return key == null ? WALLPAPER : key;
    }

    public static void setWallpaper(Context c, String key) {
        prefs(c).edit().putString("wallpaper", key).apply();
    }

    /** Where a picked wallpaper photo is copied: under files, out of reach of Clear cache. */
    public static File wallpaperPhoto(Context c) {
        return new File(c.getFilesDir(), "chat_wallpaper");
    }

    /** Text size, corners and wallpaper back to their defaults. */
    public static void resetLook(Context c) {
        remove(c, LOOK);
    }

    // ── Notifications ─────────────────────────────────────────────

    /** Whether messages of private chats, or of groups, are notified. */
    public static boolean notify(Context c, boolean groups) {
        return prefs(c).getBoolean(groups ? "n_groups" : "n_private", true);
    }

    public static void setNotify(Context c, boolean groups, boolean on) {
        set(c, groups ? "n_groups" : "n_private", on);
    }

    public static boolean sound(Context c) { return prefs(c).getBoolean("n_sound", true); }

    public static boolean vibrate(Context c) { return prefs(c).getBoolean("n_vibrate", true); }

    /** Whether a notification shows the message text or only who wrote. */
    public static boolean previewText(Context c) { return prefs(c).getBoolean("n_text", true); }

    public static void resetNotifications(Context c) {
        remove(c, NOTIFICATIONS);
    }

    // ── Data ──────────────────────────────────────────────────────

    public static boolean downloadMobile(Context c) { return prefs(c).getBoolean("dl_mobile", true); }

    public static boolean downloadWifi(Context c) { return prefs(c).getBoolean("dl_wifi", true); }

    /**
     * Whether photos download by themselves on the network in use now: a metered network counts
     * as mobile, any other as Wi-Fi.
     */
    public static boolean autoDownload(Context c) {
        android.net.ConnectivityManager connectivity =
                c.getSystemService(android.net.ConnectivityManager.class);
        boolean metered = connectivity != null && connectivity.isActiveNetworkMetered();
        return metered ? downloadMobile(c) : downloadWifi(c);
    }

    // ── Animations ────────────────────────────────────────────────

    /** Whether Clodik walks and plays his scenes on the chats page. */
    public static boolean clodikMoves(Context c) { return prefs(c).getBoolean("a_clodik", true); }

    public static boolean chatAnimations(Context c) { return prefs(c).getBoolean("a_chat", true); }

    // ── Switches ──────────────────────────────────────────────────

    /** Sets one of the on/off settings by its key (n_sound, dl_wifi, a_clodik…). */
    public static void set(Context c, String key, boolean on) {
        prefs(c).edit().putBoolean(key, on).apply();
    }

    private static void remove(Context c, String[] keys) {
        SharedPreferences.Editor edit = prefs(c).edit();
        for (String key : keys) edit.remove(key);
        edit.apply();
    }
}
