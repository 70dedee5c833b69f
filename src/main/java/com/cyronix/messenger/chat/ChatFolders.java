package com.cyronix.messenger.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** User-made folders of chats, kept in the device's shared preferences. */
public final class ChatFolders {

    private static final String FILE = "chat_prefs", KEY = "folders";

    private ChatFolders() {}

    /**
     * Every stored folder as a fresh list the caller may change. Missing preferences read as an
     * empty array; unreadable JSON yields what was parsed before the failure, possibly nothing.
     */
    static List<JSONObject> all(android.content.Context c) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(c.getSharedPreferences(FILE, 0).getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        } catch (JSONException ignored) {}
        return out;
    }

    /**
     * Replaces the whole stored array; apply() writes in the background, so a read right after
     * sees the new value in memory.
     */
    static void save(android.content.Context c, List<JSONObject> folders) {
        c.getSharedPreferences(FILE, 0).edit()
                .putString(KEY, new JSONArray(folders).toString()).apply();
    }

    /** The folder with this id, or null if there is none. */
    static JSONObject find(android.content.Context c, long id) {
        for (JSONObject f : all(c)) if (f.optLong("id") == id) return f;
        return null;
    }

    /** Inserts {@code f} in place of its twin, or appends it if it is new. */
    static void put(android.content.Context c, JSONObject f) {
        List<JSONObject> all = all(c);
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            // The loop does not stop at the first hit: every folder sharing the id is replaced by
            // f, so duplicates become copies of it.
            if (all.get(i).optLong("id") == f.optLong("id")) { all.set(i, f); replaced = true; }
        }
        if (!replaced) all.add(f);
        save(c, all);
    }

    static void remove(android.content.Context c, long id) {
        List<JSONObject> all = all(c);
        // Drops every folder with this id, duplicates included; an unknown id only rewrites the
        // list unchanged.
        all.removeIf(f -> f.optLong("id") == id);
        save(c, all);
    }

    /** Whether {@code chat} belongs to {@code folder}: it matches the folder's kind
     *  or is in the picked list, and it passes the unread filter. */
    static boolean contains(JSONObject folder, JSONObject chat) {
        // A folder flag "groups" takes in all group chats, "private" all others; a chat with no
        // kind counts as private.
        boolean match = folder.optBoolean("group".equals(chat.optString("kind"))
                ? "groups" : "private");
        JSONArray picked = folder.optJSONArray("chats");
        if (!match && picked != null) {
            for (int i = 0; !match && i < picked.length(); i++) {
                if (picked.optLong(i) == chat.optLong("id")) match = true;
            }
        }
        // With the folder's unread flag on, even a picked chat is left out until it has at least
        // one unread message.
        return match && (!folder.optBoolean("unread") || chat.optInt("unread") > 0);
    }

    /** Number of the given chats that are in the folder. */
    static int count(JSONObject folder, List<JSONObject> chats) {
        int n = 0;
        for (JSONObject c : chats) if (contains(folder, c)) n++;
        return n;
    }
}
