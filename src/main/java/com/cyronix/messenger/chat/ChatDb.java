/*
 * Keeps a local SQLite cache of users, chats, messages and key/value meta, sealing each stored
 * JSON string with AES-GCM under a local data key and opening it again on read. The data key is
 * made on first use as 32 random bytes, written to meta under "dk" after ChatSession.protect, and
 * read back through ChatSession.unprotect; if that fails, this instance stores plaintext from then
 * on. Sealed values carry the "E1:" prefix so older plaintext rows still read, and sealOldRows
 * converts those once. Opened values are memoised in an LRU cache keyed by the sealed text. Unsent
 * messages use negative ids, and most message queries filter on the sign of id.
 */
package com.cyronix.messenger.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LruCache;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/** The local cache database; stored JSON is sealed with a local data key. */
final class ChatDb extends SQLiteOpenHelper {

    /**
     * Must match the 'E1:%' pattern in sealOldRows; open treats anything without it as plaintext.
     */
    private static final String SEALED = "E1:";

    /** A 32-byte AES key kept in meta, protected through ChatSession; lazily created. */
    private SecretKey dataKey;
    /**
     * Set once loading or creating the key fails, so key() stops retrying until wipe clears it.
     */
    private boolean noKey;
    /** Decrypted copies of sealed values, keyed by the sealed text. */
    private final LruCache<String, String> opened = new LruCache<String, String>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, String value) {
            return key.length() + value.length();
        }
    };

    ChatDb(Context context) {
        // Schema version 2; onUpgrade handles databases created at version 1.
        super(context, "chat.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE chats (id INTEGER PRIMARY KEY, json TEXT NOT NULL, sort INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, chat INTEGER NOT NULL, "
                + "client TEXT, json TEXT NOT NULL)");
        // Serves the per-chat lookups ordered or aggregated by id in messages, newestId and
        // oldestId.
        db.execSQL("CREATE INDEX messages_chat ON messages(chat, id)");
        db.execSQL("CREATE TABLE meta (k TEXT PRIMARY KEY, v TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old, int next) {
        // Matches JSON as JSONObject.toString writes it, with no space after the colon.
        if (old < 2) {
            // Removes rows cached with deleted:true.
            db.execSQL("DELETE FROM messages WHERE json LIKE '%\"deleted\":true%'");
        }
    }

    void wipe() {
        // Resetting the key state under the same lock key() uses makes the next key() create a new
        // key, because the "dk" row is deleted below.
        synchronized (this) {
            dataKey = null;
            noKey = false;
        }
        // Drops memoised plaintext so nothing opened under the old key survives the wipe.
        opened.evictAll();
        SQLiteDatabase db = getWritableDatabase();
        db.delete("users", null, null);
        db.delete("chats", null, null);
        db.delete("messages", null, null);
        // Clearing meta also removes "dk" and the "sealed" flag, so sealOldRows will run again
        // after a wipe.
        db.delete("meta", null, null);
    }

    /**
     * Synchronized so two threads cannot both create a key and overwrite each other's "dk" row.
     */
    private synchronized SecretKey key() {
        if (dataKey == null && !noKey) {
            try {
                String wrapped = meta("dk", null);
                byte[] raw;
                if (wrapped != null) {
                    raw = ChatSession.unprotect(ChatCrypto.unb64(wrapped));
                } else {
                    raw = new byte[32];
                    new SecureRandom().nextBytes(raw);
                    // The new key is stored before it is used, so rows sealed under it can be
                    // opened after a restart.
                    setMeta("dk", ChatCrypto.b64(ChatSession.protect(raw)));
                }
                dataKey = new SecretKeySpec(raw, "AES");
            } catch (Exception e) {
                // Any failure, including from unprotect, switches to no-key mode: seal then stores
                // plaintext and open returns null for sealed values.
                noKey = true;
            }
        }
        return dataKey;
    }

    private String seal(String plain) {
        SecretKey key = key();
        if (key == null) {
            return plain;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Initialising without parameters lets the provider pick a random IV, read back with
            // getIV; open expects it to be 12 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            // Stored form is "E1:" + Base64(iv || ciphertext+tag).
            return SEALED + ChatCrypto.b64(all);
        } catch (GeneralSecurityException e) {
            // On failure the value is stored as plaintext, which open passes through unchanged.
            return plain;
        }
    }

    private String open(String stored) {
        if (stored == null || !stored.startsWith(SEALED)) {
            return stored; // plaintext passes through unchanged
        }
        // The cache is checked before key(), so memoised values are returned without touching the
        // key.
        String cached = opened.get(stored);
        if (cached != null) {
            return cached;
        }
        SecretKey key = key();
        if (key == null) {
            // Null here becomes null from parse, so list readers skip the row and secret returns
            // its default.
            return null;
        }
        try {
            byte[] all = ChatCrypto.unb64(stored.substring(SEALED.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
            String plain = new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
            opened.put(stored, plain);
            return plain;
        } catch (Exception e) {
            return null;
        }
    }

    /** Encrypts rows still stored as plaintext, one transaction per table. */
    void sealOldRows() {
        // Runs at most once per database: the "sealed" meta flag is set after all tables, and
        // nothing runs without a key.
        if ("1".equals(meta("sealed", null)) || key() == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        String[] tables = {"users", "chats", "messages"};
        for (String table : tables) {
            java.util.List<long[]> ids = new java.util.ArrayList<>();
            java.util.List<String> plains = new java.util.ArrayList<>();
            // All plaintext rows are read and the cursor closed before any are rewritten inside
            // the transaction.
            try (Cursor cursor = db.rawQuery("SELECT id, json FROM " + table
                    + " WHERE json NOT LIKE 'E1:%'", null)) {
                while (cursor.moveToNext()) {
                    ids.add(new long[]{cursor.getLong(0)});
                    plains.add(cursor.getString(1));
                }
            }
            db.beginTransaction();
            try {
                for (int i = 0; i < ids.size(); i++) {
                    android.content.ContentValues values = new android.content.ContentValues();
                    // If seal falls back to plaintext the row stays unprefixed and is picked up by
                    // a later run.
                    values.put("json", seal(plains.get(i)));
                    db.update(table, values, "id = ?",
                            new String[]{String.valueOf(ids.get(i)[0])});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // If the process stops before this, a rerun converts only rows still lacking the prefix,
        // because of the NOT LIKE filter.
        setMeta("sealed", "1");
    }

    /**
     * Null or empty values are stored as "", which open passes through, so setSecret(k, null)
     * followed by secret(k, "x") returns "" rather than "x".
     */
    String secret(String k, String def) {
        String stored = meta(k, null);
        if (stored != null) {
            String plain = open(stored);
            return plain != null ? plain : def;
        }
        return def;
    }

    void setSecret(String k, String v) {
        setMeta(k, v == null || v.isEmpty() ? "" : seal(v));
    }

    /**
     * Returns the raw stored value without opening it; "dk" and "sealed" are kept this way.
     */
    String meta(String k, String def) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT v FROM meta WHERE k = ?", new String[]{k})) {
            return cursor.moveToFirst() ? cursor.getString(0) : def;
        }
    }

    void setMeta(String k, String v) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("k", k);
        values.put("v", v);
        // CONFLICT_REPLACE makes this an upsert on the primary key k.
        getWritableDatabase().insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void putUser(JSONObject user) {
        android.content.ContentValues values = new android.content.ContentValues();
        // optLong yields 0 when "id" is missing, so objects without an id all share row 0.
        values.put("id", user.optLong("id"));
        values.put("json", seal(user.toString()));
        getWritableDatabase().insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    JSONObject user(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT json FROM users WHERE id = ?", new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        }
    }

    void putChat(JSONObject chat, long sort) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("id", chat.optLong("id"));
        values.put("json", seal(chat.toString()));
        // The sort value stays in clear text because chats() orders by it in SQL.
        values.put("sort", sort);
        getWritableDatabase().insertWithOnConflict("chats", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    JSONObject chat(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT json FROM chats WHERE id = ?", new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        }
    }

    /**
     * Rows that fail to open or parse are skipped rather than failing the list.
     */
    java.util.List<JSONObject> chats() {
        java.util.List<JSONObject> result = new java.util.ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT json FROM chats ORDER BY sort DESC", null)) {
            while (cursor.moveToNext()) {
                JSONObject chat = parse(cursor.getString(0));
                if (chat != null) {
                    result.add(chat);
                }
            }
        }
        return result;
    }

    java.util.List<Long> chatIds() {
        java.util.List<Long> result = new java.util.ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM chats", null)) {
            while (cursor.moveToNext()) {
                result.add(cursor.getLong(0));
            }
        }
        return result;
    }

    void deleteChat(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("chats", "id = ?", new String[]{String.valueOf(id)});
        // Removes every cached message of the chat, pending ones included.
        db.delete("messages", "chat = ?", new String[]{String.valueOf(id)});
    }

    void putMessage(JSONObject message) {
        // A message flagged deleted:true is removed from the cache instead of stored.
        if (message.optBoolean("deleted")) {
            deleteMessage(message.optLong("id"));
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("id", message.optLong("id"));
        values.put("chat", message.optLong("chat"));
        // The client id stays in clear text so deletePending can match it in SQL.
        values.put("client", message.optString("clientId", null));
        values.put("json", seal(message.toString()));
        getWritableDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    JSONObject message(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT json FROM messages WHERE id = ?", new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        }
    }

    /** Cached messages that carry attachments. */
    java.util.List<JSONObject> messagesWithAttachments() {
        java.util.List<JSONObject> result = new java.util.ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT json FROM messages", null)) {
            while (cursor.moveToNext()) {
                JSONObject message = parse(cursor.getString(0));
                if (message != null && message.optJSONArray("atts") != null) {
                    result.add(message);
                }
            }
        }
        return result;
    }

    void deleteMessage(long id) {
        getWritableDatabase().delete("messages", "id = ?", new String[]{String.valueOf(id)});
    }

    void deletePending(String clientId) {
        if (clientId == null || clientId.isEmpty()) {
            return;
        }
        // Only unsent messages (negative ids) are removed.
        getWritableDatabase().delete("messages", "client = ? AND id < 0", new String[]{clientId});
    }

    /**
     * beforeId is exclusive and the newest rows below it are taken; with ids 1 to 10, beforeId 8
     * and limit 3 the query yields 7, 6, 5 and the result is [5, 6, 7].
     */
    java.util.List<JSONObject> messages(long chat, long beforeId, int limit) {
        java.util.List<JSONObject> result = new java.util.ArrayList<>();
        // Pending messages (negative ids) are excluded.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT json FROM messages WHERE chat = ? AND id > 0 AND id < ?"
                        + " ORDER BY id DESC LIMIT ?",
                new String[]{String.valueOf(chat), String.valueOf(beforeId), String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                JSONObject message = parse(cursor.getString(0));
                if (message != null) {
                    result.add(0, message); // reverse order keeps it ascending
                }
            }
        }
        return result;
    }

    java.util.List<JSONObject> pending(long chat) {
        java.util.List<JSONObject> result = new java.util.ArrayList<>();
        // A chat of 0 means pending messages from every chat.
        String where = chat == 0 ? "id < 0" : ("id < 0 AND chat = " + chat);
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT json FROM messages WHERE " + where + " ORDER BY id DESC", null)) {
            while (cursor.moveToNext()) {
                JSONObject message = parse(cursor.getString(0));
                if (message != null) {
                    result.add(message);
                }
            }
        }
        return result;
    }

    long newestId(long chat) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT MAX(id) FROM messages WHERE chat = ? AND id > 0", new String[]{String.valueOf(chat)})) {
            // MAX over no rows is NULL, which getLong reads as 0, so 0 means no sent messages are
            // cached.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    long oldestId(long chat) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT MIN(id) FROM messages WHERE chat = ? AND id > 0", new String[]{String.valueOf(chat)})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Null from open, or JSON that fails to parse, both give null.
     */
    private JSONObject parse(String json) {
        String opened = open(json);
        try {
            return opened == null ? null : new JSONObject(opened);
        } catch (JSONException e) {
            return null;
        }
    }
}
