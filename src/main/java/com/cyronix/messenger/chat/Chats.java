package com.cyronix.messenger.chat;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cyronix.messenger.Config;
import com.cyronix.messenger.R;
import com.cyronix.messenger.data.ServerClient;
import com.cyronix.messenger.data.Store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messenger client: the account, chats, people and messages of this device, kept in ChatDb so
 * that screens show them before the server answers, and the calls to the messenger server.
 *
 * Messages are end to end encrypted: the text, sticker, attachment keys and forward header are
 * sealed with ChatCrypto.sealMessage and the message key is wrapped for each member with wrapFor;
 * attachments are encrypted with encryptFile before they leave the device. The private key reaches
 * the server only sealed with the wrap key of ChatCrypto.passwordKeys, and the server checks the
 * other key of that pair instead of the password.
 *
 * Listener methods and Done callbacks run on the main thread. Server calls run in the background,
 * in the order they are made; attachment transfers run beside them.
 */
public final class Chats {

    /** The result of a server call: value on success, or error (a text to show) on failure. */
    public interface Done<T> {
        void done(T value, String error);
    }

    /** What screens hear about; every method is optional. Called on the main thread. */
    public interface Listener {
        default void onAccountChanged() {}

        default void onChatsChanged() {}

        default void onUsersChanged() {}

        default void onMessages(long chat) {}

        default void onTyping(long chat) {}

        default void onProgress(long chat) {}

        default void onConnection(boolean connected) {}

        default void onSendError(long chat, String error) {}
    }

    /** The quick reactions of the message menu. */
    public static final String[] REACTIONS = {"👍", "❤️", "😂", "😮", "😢", "🔥", "👏", "🎉",
            "🙏", "👎", "🤔", "😍", "🥰", "😁", "🤯", "😱", "🤝", "💯", "⚡", "🏆", "👀"};

    /** Attachments travel in parts of this many bytes. */
    private static final int PART = 256 * 1024;
    private static final int PAGE = 50;
    private static final long TYPING_MS = 6000;

    private static Chats instance;

    /** Set when the server refused the account as banned; the sign-in form shows it. */
    public boolean banned;

    private final Context app;
    private final ChatDb db;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Server calls, one after another. */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    /** Attachment uploads and downloads. */
    private final ExecutorService files = Executors.newFixedThreadPool(2);
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ServerClient client;

    private volatile String token;
    private long myId;
    private ChatCrypto crypto;
    private JSONObject me;
    private final Map<Long, JSONObject> chats = new LinkedHashMap<>();
    private final Map<Long, JSONObject> users = new HashMap<>();
    private final Map<Long, String> drafts = new HashMap<>();
    /** chat -> user -> time the typing mark runs out. */
    private final Map<Long, Map<Long, Long>> typing = new HashMap<>();
    private final Map<Long, Long> typingSent = new HashMap<>();
    private final Map<String, Integer> progress = new ConcurrentHashMap<>();
    /** Messages fetched on their own (pinned ones far back), outside the cached history. */
    private final Map<Long, JSONObject> loose = new ConcurrentHashMap<>();
    /** Downloads running, with the callbacks waiting for each attachment. */
    private final Map<String, List<Done<File>>> fetching = new HashMap<>();
    /** Chat screens started, oldest first; the newest is the one on screen. */
    private final Deque<Long> openChats = new ArrayDeque<>();
    private int foreground;
    private volatile boolean connected;
    private volatile ServerClient stream;
    private long lastPending;

    private Chats(Context context) {
        app = context;
        ChatSession.init(context);
        db = new ChatDb(context);
        client = new ServerClient(Config.SERVER_URL, Store.get().deviceHeaders());
        restore();
        Store.get().addListener(new Store.Listener() {
            @Override public void onConnectionChanged() {
                if (token == null) for (Listener l : listeners) l.onConnection(isConnected());
            }
        });
    }

    public static synchronized Chats get(Context context) {
        if (instance == null) {
            Store.init(context);
            instance = new Chats(context.getApplicationContext());
        }
        return instance;
    }

    /** The account's session token for the schedule calls, or null when nobody is signed in. */
    public static String sessionToken() {
        Chats chats = instance;
        return chats == null ? null : chats.token;
    }

    public static boolean muted(JSONObject chat) {
        long until = chat.optLong("mutedUntil");
        return until < 0 || until > System.currentTimeMillis();
    }

    public static void copy(File src, File dest) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        }
    }

    // ── The session ───────────────────────────────────────────────

    /** Reads the signed-in account and the cached chats kept by the last run. */
    private synchronized void restore() {
        db.sealOldRows();
        String saved = db.secret("token", "");
        if (saved.isEmpty()) return;
        try {
            crypto = new ChatCrypto(ChatCrypto.decodePrivate(ChatCrypto.unb64(db.secret("private", ""))),
                    ChatCrypto.decodePublic(db.secret("public", "")));
            me = new JSONObject(db.secret("me", "{}"));
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException unreadable) {
            // The keys could not be opened (another device key, a wiped store): signed out.
            db.wipe();
            return;
        }
        myId = me.optLong("id");
        token = saved;
        for (JSONObject chat : db.chats()) chats.put(chat.optLong("id"), chat);
    }

    public boolean loggedIn() {
        return token != null;
    }

    public synchronized long myId() {
        return myId;
    }

    /** The own account: id, name, username, avatar, bio, email, blocked, privacy, colours. */
    public synchronized JSONObject me() {
        return me == null ? new JSONObject() : me;
    }

    public synchronized String myPublicKey() {
        return crypto == null ? null : crypto.publicKeyString();
    }

    /** Signed in, whether the messenger's stream is up; signed out, whether the app reaches the server. */
    public boolean isConnected() {
        return token != null ? connected : Store.get().isConnected();
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * A screen of the app came up (true) or went away (false). While any is up, the app and the
     * messenger keep their live streams open.
     */
    public void foreground(boolean shown) {
        boolean was = foreground > 0;
        foreground = Math.max(0, foreground + (shown ? 1 : -1));
        boolean now = foreground > 0;
        if (was == now) return;
        Store store = Store.get();
        if (store != null && store.isForeground() != now) store.setForeground(now);
        if (now) startStream(); else stopStream();
    }

    /**
     * The chat on screen, for notifications; 0 when a chat screen stops. Screens overlap when one
     * opens over another (the new one starts before the old one stops), so the starts are queued
     * and each stop takes off the oldest.
     */
    public void setOpenChat(long chatId) {
        synchronized (openChats) {
            if (chatId != 0) openChats.addLast(chatId);
            else openChats.pollFirst();
        }
    }

    /** Whether the chat is on screen now. */
    boolean isOpen(long chatId) {
        synchronized (openChats) {
            return foreground > 0 && !openChats.isEmpty() && openChats.peekLast() == chatId;
        }
    }

    private void startStream() {
        if (token == null || stream != null || Config.SERVER_URL.isEmpty()) return;
        Map<String, String> headers = new HashMap<>(Store.get().deviceHeaders());
        headers.put("X-M-Token", token);
        stream = new ServerClient(Config.SERVER_URL, headers);
        ServerClient mine = stream;
        stream.start(new ServerClient.EventSink() {
            @Override public void onConnected(boolean ok) {
                main.post(() -> {
                    if (mine != stream) return;
                    boolean was = connected;
                    connected = ok;
                    if (ok) net.execute(Chats.this::sync);
                    if (was != ok) for (Listener l : listeners) l.onConnection(ok);
                });
            }

            @Override public void onError(String message) {
                main.post(() -> {
                    if (mine != stream || !connected) return;
                    connected = false;
                    for (Listener l : listeners) l.onConnection(false);
                });
            }

            @Override public void onForbidden() {
                // A blocked device: Store's own stream shows the blocked screen.
            }

            @Override public void onDocument(String json) {
                // The messenger stream carries only events.
            }

            @Override public void onEvent(String type, String data) {
                net.execute(() -> event(mine, type, data));
            }
        });
    }

    private void stopStream() {
        ServerClient old = stream;
        stream = null;
        if (old != null) old.stop();
        if (connected) {
            connected = false;
            for (Listener l : listeners) l.onConnection(false);
        }
    }

    // ── Account ───────────────────────────────────────────────────

    /** Whether the server sends e-mail (codes for registration, reset and address change). */
    public void config(Done<Boolean> done) {
        run(done, () -> new JSONObject(call("GET", "/api/m/config", null)).optBoolean("email"));
    }

    /** Sends a code to the address; purpose is register, reset or email. */
    public void emailCode(String email, String purpose, Done<Void> done) {
        run(done, () -> {
            call("POST", "/api/m/code", new JSONObject().put("email", email).put("purpose", purpose));
            return null;
        });
    }

    public void register(String username, String name, String password, String email, String code,
                         Done<Void> done) {
        run(done, () -> {
            JSONObject body = newKeys(password).put("username", username).put("name", name);
            if (email != null) body.put("email", email).put("code", code);
            signedIn(new JSONObject(call("POST", "/api/m/register", body)), password, body.getString("salt"));
            return null;
        });
    }

    /** Signs in by username or e-mail. */
    public void login(String login, String password, Done<Void> done) {
        run(done, () -> {
            String salt = new JSONObject(call("POST", "/api/m/salt", new JSONObject().put("login", login)))
                    .getString("salt");
            byte[][] keys = ChatCrypto.passwordKeys(password, salt);
            try {
                signedIn(new JSONObject(call("POST", "/api/m/login", new JSONObject()
                        .put("login", login).put("auth", ChatCrypto.b64(keys[0])))), password, salt);
            } catch (Failure failure) {
                if ("banned".equals(failure.code)) main.post(() -> banned = true);
                throw failure;
            }
            return null;
        });
    }

    /**
     * A new password with an e-mail code. The old private key can't be opened without the old
     * password, so the account gets a new key pair: messages sealed for the old key stay closed.
     */
    public void resetPassword(String email, String code, String password, Done<Void> done) {
        run(done, () -> {
            JSONObject body = newKeys(password).put("email", email).put("code", code);
            signedIn(new JSONObject(call("POST", "/api/m/reset", body)), password, body.getString("salt"));
            return null;
        });
    }

    public void logout() {
        String old = token;
        net.execute(() -> {
            try {
                call(old, "POST", "/api/m/logout", null);
            } catch (Exception ignored) {
                // The session ends here either way.
            }
        });
        signedOut(false);
    }

    /** A fresh key pair and password keys: the fields register and reset send. */
    private static JSONObject newKeys(String password) throws GeneralSecurityException, JSONException {
        java.security.KeyPair pair = ChatCrypto.newKeyPair();
        String salt = ChatCrypto.b64(ChatCrypto.randomBytes(16));
        byte[][] keys = ChatCrypto.passwordKeys(password, salt);
        return new JSONObject().put("salt", salt).put("auth", ChatCrypto.b64(keys[0]))
                .put("pubkey", ChatCrypto.encodePublic(pair.getPublic()))
                .put("privkey", ChatCrypto.seal(pair.getPrivate().getEncoded(), keys[1]));
    }

    /** Opens the private key sent back with the session and keeps both. */
    private void signedIn(JSONObject answer, String password, String salt) throws Exception {
        JSONObject account = answer.getJSONObject("me");
        byte[] wrapKey = ChatCrypto.passwordKeys(password, salt)[1];
        byte[] privateKey;
        try {
            privateKey = ChatCrypto.unseal(answer.getString("privkey"), wrapKey);
        } catch (GeneralSecurityException wrong) {
            throw new Failure(0, "key");
        }
        ChatCrypto keys = new ChatCrypto(ChatCrypto.decodePrivate(privateKey),
                ChatCrypto.decodePublic(account.getString("pubkey")));
        synchronized (this) {
            db.wipe();
            chats.clear();
            users.clear();
            drafts.clear();
            loose.clear();
            crypto = keys;
            me = account;
            myId = account.getLong("id");
            db.setSecret("private", ChatCrypto.b64(privateKey));
            db.setSecret("public", keys.publicKeyString());
            db.setSecret("me", account.toString());
            db.setSecret("token", answer.getString("token"));
            token = answer.getString("token");
        }
        main.post(() -> {
            banned = false;
            for (Listener l : listeners) l.onAccountChanged();
            if (foreground > 0) startStream();
            loadSchedules();
        });
        sync();
    }

    /** Forgets the account on this device; banned when the server said so. */
    private void signedOut(boolean bannedNow) {
        synchronized (this) {
            token = null;
            crypto = null;
            me = null;
            myId = 0;
            chats.clear();
            users.clear();
            drafts.clear();
            typing.clear();
            loose.clear();
        }
        net.execute(db::wipe);
        main.post(() -> {
            stopStream();
            if (bannedNow) banned = true;
            Store store = Store.get();
            if (store != null) store.clearSchedules();
            for (Listener l : listeners) l.onAccountChanged();
            loadSchedules();
        });
    }

    public void setProfile(String name, String bio, Done<Void> done) {
        account(done, "/api/m/me", new JSONObjectBuilder().opt("name", name).opt("bio", bio).get());
    }

    public void setUsername(String username, Done<Void> done) {
        account(done, "/api/m/me/username", new JSONObjectBuilder().opt("username", username).get());
    }

    public void setPrivacy(String key, String value, Done<Void> done) {
        account(done, "/api/m/me/privacy", new JSONObjectBuilder().opt("key", key).opt("value", value).get());
    }

    /** Name and profile colours, indexes into ChatUi's palettes; null clears one. */
    public void setColors(Integer nameColor, Integer profileColor, Done<Void> done) {
        JSONObject body = new JSONObject();
        try {
            body.put("nameColor", nameColor == null ? JSONObject.NULL : nameColor)
                    .put("profileColor", profileColor == null ? JSONObject.NULL : profileColor);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        account(done, "/api/m/me/colors", body);
    }

    public void changeEmail(String email, String code, Done<Void> done) {
        account(done, "/api/m/me/email", new JSONObjectBuilder().opt("email", email).opt("code", code).get());
    }

    /** The private key is sealed again under the new password; the server checks the old one. */
    public void changePassword(String oldPassword, String newPassword, Done<Void> done) {
        run(done, () -> {
            String salt = new JSONObject(call("POST", "/api/m/salt",
                    new JSONObject().put("login", me().getString("username")))).getString("salt");
            byte[] oldAuth = ChatCrypto.passwordKeys(oldPassword, salt)[0];
            String newSalt = ChatCrypto.b64(ChatCrypto.randomBytes(16));
            byte[][] keys = ChatCrypto.passwordKeys(newPassword, newSalt);
            byte[] privateKey;
            synchronized (this) {
                privateKey = crypto.privateKeyBytes();
            }
            call("POST", "/api/m/me/password", new JSONObject().put("old", ChatCrypto.b64(oldAuth))
                    .put("salt", newSalt).put("auth", ChatCrypto.b64(keys[0]))
                    .put("privkey", ChatCrypto.seal(privateKey, keys[1])));
            refreshMe();
            return null;
        });
    }

    public void deleteAccount(String password, Done<Void> done) {
        run(done, () -> {
            String salt = new JSONObject(call("POST", "/api/m/salt",
                    new JSONObject().put("login", me().getString("username")))).getString("salt");
            call("POST", "/api/m/me/delete", new JSONObject()
                    .put("auth", ChatCrypto.b64(ChatCrypto.passwordKeys(password, salt)[0])));
            signedOut(false);
            return null;
        });
    }

    /** A new own photo: cut to a square JPEG, uploaded, and made the current one. */
    public void setAvatar(Uri picked, Done<Void> done) {
        run(done, () -> {
            String file = uploadPicture(picked);
            call("POST", "/api/m/me/avatar", new JSONObject().put("file", file));
            refreshMe();
            return null;
        });
    }

    public void deleteAvatar(String file, Done<Void> done) {
        account(done, "/api/m/me/avatar/delete", new JSONObjectBuilder().opt("file", file).get());
    }

    /** A user's photo history, newest first: [{file, created}]. */
    public void avatars(long userId, Done<JSONArray> done) {
        run(done, () -> new JSONArray(call("GET", "/api/m/users/" + userId + "/avatars", null)));
    }

    public void block(long userId, boolean block, Done<Void> done) {
        run(done, () -> {
            call("POST", "/api/m/block", new JSONObject().put("user", userId).put("block", block));
            refreshMe();
            post(() -> {
                for (Listener l : listeners) l.onUsersChanged();
            });
            return null;
        });
    }

    public synchronized boolean blockedByMe(long userId) {
        JSONArray blocked = me == null ? null : me.optJSONArray("blocked");
        for (int i = 0; blocked != null && i < blocked.length(); i++) if (blocked.optLong(i) == userId) return true;
        return false;
    }

    /** The people this account blocked, as user objects. */
    public void blockedUsers(Done<List<JSONObject>> done) {
        run(done, () -> {
            JSONArray ids = me().optJSONArray("blocked");
            List<Long> wanted = new ArrayList<>();
            for (int i = 0; ids != null && i < ids.length(); i++) wanted.add(ids.optLong(i));
            fetchUsers(wanted);
            List<JSONObject> result = new ArrayList<>();
            for (long id : wanted) {
                JSONObject user = user(id);
                if (user != null) result.add(user);
            }
            return result;
        });
    }

    /** The account's sessions: [{id, name (device), app (version), created, lastActive, online, current}]. */
    public void sessions(Done<JSONArray> done) {
        run(done, () -> new JSONArray(call("GET", "/api/m/sessions", null)));
    }

    public void endSession(long id, Done<Void> done) {
        run(done, () -> {
            call("POST", "/api/m/sessions/end", new JSONObject().put("id", id));
            return null;
        });
    }

    public void endOtherSessions(Done<Void> done) {
        run(done, () -> {
            call("POST", "/api/m/sessions/end", new JSONObject().put("others", true));
            return null;
        });
    }

    private void account(Done<Void> done, String path, JSONObject body) {
        run(done, () -> {
            call("POST", path, body);
            refreshMe();
            return null;
        });
    }

    private void refreshMe() throws Exception {
        setMe(new JSONObject(call("GET", "/api/m/me", null)));
    }

    private void setMe(JSONObject fresh) {
        synchronized (this) {
            if (token == null) return;
            me = fresh;
            db.setSecret("me", fresh.toString());
            users.put(fresh.optLong("id"), fresh);
        }
        post(() -> {
            for (Listener l : listeners) l.onAccountChanged();
            for (Listener l : listeners) l.onUsersChanged();
        });
    }

    // ── People ────────────────────────────────────────────────────

    public synchronized JSONObject user(long id) {
        JSONObject user = users.get(id);
        if (user == null && token != null) {
            user = db.user(id);
            if (user != null) users.put(id, user);
        }
        return user;
    }

    /** People whose name or username holds the text (at least 2 characters). */
    public void search(String query, Done<List<JSONObject>> done) {
        run(done, () -> {
            JSONArray found = new JSONArray(call("GET", "/api/m/search?q="
                    + URLEncoder.encode(query, "UTF-8"), null));
            List<JSONObject> result = new ArrayList<>();
            for (int i = 0; i < found.length(); i++) {
                putUser(found.getJSONObject(i));
                result.add(found.getJSONObject(i));
            }
            return result;
        });
    }

    /** Asks the server again for these people (online, last seen, profile). */
    public void refreshUsers(List<Long> ids) {
        net.execute(() -> {
            try {
                fetchUsers(ids);
                post(() -> {
                    for (Listener l : listeners) l.onUsersChanged();
                });
            } catch (Exception offline) {
                // Seen again on the next refresh.
            }
        });
    }

    private void fetchUsers(Collection<Long> ids) throws Exception {
        if (ids.isEmpty()) return;
        JSONArray list = new JSONArray(call("POST", "/api/m/users",
                new JSONObject().put("ids", new JSONArray(ids))));
        for (int i = 0; i < list.length(); i++) putUser(list.getJSONObject(i));
    }

    private synchronized void putUser(JSONObject user) {
        if (token == null) return;
        users.put(user.optLong("id"), user);
        db.putUser(user);
    }

    // ── Chats ─────────────────────────────────────────────────────

    /** The chats, the latest message first. */
    public synchronized List<JSONObject> chatList() {
        List<JSONObject> list = new ArrayList<>(chats.values());
        list.sort((a, b) -> Long.compare(sortKey(b), sortKey(a)));
        return list;
    }

    private static long sortKey(JSONObject chat) {
        JSONObject last = chat.optJSONObject("last");
        return last != null ? last.optLong("created") : chat.optLong("created");
    }

    public synchronized JSONObject chat(long chatId) {
        return chats.get(chatId);
    }

    /** The other person of a private chat; myId() for the saved messages. */
    public long peer(JSONObject chat) {
        JSONArray members = chat.optJSONArray("members");
        long mine = myId();
        for (int i = 0; members != null && i < members.length(); i++) {
            long id = members.optJSONObject(i).optLong("id");
            if (id != mine) return id;
        }
        return mine;
    }

    public String title(JSONObject chat, String savedLabel, String deletedLabel) {
        if ("group".equals(chat.optString("kind"))) return chat.optString("title");
        long peer = peer(chat);
        if (peer == myId()) return savedLabel;
        JSONObject user = user(peer);
        if (user == null) return "…";
        if (user.optBoolean("deleted")) return deletedLabel;
        return user.optString("name");
    }

    public synchronized String draft(long chatId) {
        String draft = drafts.get(chatId);
        if (draft == null) {
            draft = token == null ? "" : db.secret("draft:" + chatId, "");
            drafts.put(chatId, draft);
        }
        return draft;
    }

    public void setDraft(long chatId, String text) {
        String value = text == null ? "" : text;
        synchronized (this) {
            if (token == null || value.equals(draft(chatId))) return;
            drafts.put(chatId, value);
            db.setSecret("draft:" + chatId, value);
        }
        for (Listener l : listeners) l.onChatsChanged();
    }

    /** The people typing in a chat now. */
    public synchronized List<Long> typing(long chatId) {
        List<Long> result = new ArrayList<>();
        Map<Long, Long> who = typing.get(chatId);
        long now = System.currentTimeMillis();
        if (who != null) for (Map.Entry<Long, Long> e : who.entrySet()) if (e.getValue() > now) result.add(e.getKey());
        return result;
    }

    /** Tells the others that this account types; at most once in 3 seconds per chat. */
    public void sendTyping(long chatId) {
        long now = System.currentTimeMillis();
        synchronized (this) {
            Long last = typingSent.get(chatId);
            if (last != null && now - last < 3000) return;
            typingSent.put(chatId, now);
        }
        quiet("/api/m/chats/" + chatId + "/typing", new JSONObject());
    }

    public void openDirect(long userId, Done<Long> done) {
        run(done, () -> putChat(new JSONObject(call("POST", "/api/m/direct",
                new JSONObject().put("user", userId)))));
    }

    public void createGroup(String title, List<Long> userIds, Done<Long> done) {
        run(done, () -> putChat(new JSONObject(call("POST", "/api/m/groups",
                new JSONObject().put("title", title).put("users", new JSONArray(userIds))))));
    }

    public void addMembers(long chatId, List<Long> userIds, Done<Long> done) {
        run(done, () -> putChat(new JSONObject(call("POST", "/api/m/chats/" + chatId + "/members",
                new JSONObject().put("users", new JSONArray(userIds))))));
    }

    /** Mutes until a time (ms); 0 unmutes, -1 mutes for good. */
    public void mute(long chatId, long until, Done<Long> done) {
        chatCall(done, chatId, "/mute", new JSONObjectBuilder().opt("until", until).get());
    }

    public void leave(long chatId, Done<Long> done) {
        chatCall(done, chatId, "/leave", new JSONObject());
    }

    public void deleteGroup(long chatId, Done<Long> done) {
        chatCall(done, chatId, "/delete_group", new JSONObject());
    }

    public void renameGroup(long chatId, String title, Done<Long> done) {
        chatCall(done, chatId, "/info", new JSONObjectBuilder().opt("title", title).get());
    }

    public void setGroupAbout(long chatId, String about, Done<Long> done) {
        chatCall(done, chatId, "/info", new JSONObjectBuilder().opt("about", about).get());
    }

    /** The group's photo from a picked image, cut to a square JPEG (ChatMedia.avatarJpeg). */
    public void setGroupAvatar(long chatId, Uri picked, Done<Long> done) {
        run(done, () -> {
            String file = uploadPicture(picked);
            putChat(new JSONObject(call("POST", "/api/m/chats/" + chatId + "/info",
                    new JSONObject().put("avatar", file))));
            return chatId;
        });
    }

    public void setOwnTitle(long chatId, String title, Done<Long> done) {
        chatCall(done, chatId, "/own_title", new JSONObjectBuilder().opt("title", title).get());
    }

    /** Makes a member an admin with the rights and title given (null: all rights, no title), or back a member. */
    public void setAdmin(long chatId, long userId, boolean admin, JSONObject rights, String title, Done<Long> done) {
        chatCall(done, chatId, "/members/" + userId + "/admin", new JSONObjectBuilder().opt("admin", admin)
                .opt("rights", rights).opt("title", title).get());
    }

    /** A member's own limits; null lifts them. */
    public void setMemberPerms(long chatId, long userId, JSONObject perms, Done<Long> done) {
        chatCall(done, chatId, "/members/" + userId + "/perms", new JSONObjectBuilder().opt("perms", perms).get());
    }

    public void setGroupPerms(long chatId, JSONObject perms, Done<Long> done) {
        chatCall(done, chatId, "/perms", new JSONObjectBuilder().opt("perms", perms).get());
    }

    public void removeMember(long chatId, long userId, Done<Long> done) {
        chatCall(done, chatId, "/members/" + userId + "/remove", new JSONObject());
    }

    public void ban(long chatId, long userId, Done<Long> done) {
        chatCall(done, chatId, "/members/" + userId + "/ban", new JSONObject());
    }

    public void unban(long chatId, long userId, Done<Long> done) {
        chatCall(done, chatId, "/members/" + userId + "/unban", new JSONObject());
    }

    /** The group's ban list: [{user}]. */
    public void bans(long chatId, Done<JSONArray> done) {
        run(done, () -> new JSONArray(call("GET", "/api/m/chats/" + chatId + "/bans", null)));
    }

    /** A chat call whose answer, when it is the chat, is kept; the result is the chat id. */
    private void chatCall(Done<Long> done, long chatId, String action, JSONObject body) {
        run(done, () -> {
            String answer = call("POST", "/api/m/chats/" + chatId + action, body);
            JSONObject chat = answer.startsWith("{") ? new JSONObject(answer) : null;
            if (chat != null && chat.has("members")) putChat(chat);
            else if (action.equals("/leave") || action.equals("/delete_group")) dropChat(chatId);
            return chatId;
        });
    }

    /** Stores a chat as the server sent it (its last message still sealed); returns its id. */
    private long putChat(JSONObject chat) throws JSONException {
        JSONObject last = chat.optJSONObject("last");
        if (last != null) chat.put("last", open(last));
        long id = chat.getLong("id");
        List<Long> unknown = new ArrayList<>();
        synchronized (this) {
            if (token == null) return id;
            chats.put(id, chat);
            db.putChat(chat, sortKey(chat));
            JSONArray members = chat.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                long member = members.getJSONObject(i).optLong("id");
                if (user(member) == null) unknown.add(member);
            }
        }
        if (last != null && last.optLong("sender") != 0 && user(last.optLong("sender")) == null) {
            unknown.add(last.optLong("sender"));
        }
        StringBuilder missing = new StringBuilder();
        JSONArray pinned = chat.optJSONArray("pinned");
        for (int i = 0; pinned != null && i < pinned.length(); i++) {
            long pin = pinned.optLong(i);
            if (db.message(pin) == null && !loose.containsKey(pin)) missing.append(missing.length() > 0 ? "," : "").append(pin);
        }
        try {
            if (missing.length() > 0) {
                // Pinned messages older than what this phone loaded come one by one, kept aside so that
                // the history's pages still start below the oldest message loaded with them.
                JSONArray found = new JSONArray(call("GET", "/api/m/chats/" + id + "/messages?ids=" + missing, null));
                for (int i = 0; i < found.length(); i++) {
                    JSONObject message = open(found.getJSONObject(i));
                    loose.put(message.optLong("id"), message);
                }
            }
        } catch (Exception offline) {
            // The pin bar fills in on the next change of the chat.
        }
        try {
            fetchUsers(unknown);
        } catch (Exception offline) {
            // Names come with the next refresh.
        }
        post(() -> {
            for (Listener l : listeners) l.onChatsChanged();
            if (!unknown.isEmpty()) for (Listener l : listeners) l.onUsersChanged();
        });
        return id;
    }

    private void dropChat(long chatId) {
        synchronized (this) {
            chats.remove(chatId);
            db.deleteChat(chatId);
        }
        post(() -> {
            for (Listener l : listeners) l.onChatsChanged();
        });
    }

    /** Fetches the chat list (and the own account) after each connection. */
    private void sync() {
        if (token == null) return;
        try {
            refreshMe();
            JSONArray list = new JSONArray(call("GET", "/api/m/chats", null));
            List<Long> seen = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) seen.add(putChat(list.getJSONObject(i)));
            for (long id : db.chatIds()) if (!seen.contains(id)) dropChat(id);
            for (JSONObject pending : db.pending(0)) {
                if (!pending.optBoolean("failed")) deliver(pending);
            }
        } catch (Failure failure) {
            if (failure.status == 401) signedOut(false);
            else if ("banned".equals(failure.code)) signedOut(true);
        } catch (Exception offline) {
            // Tried again on the next connection.
        }
    }

    // ── Messages ──────────────────────────────────────────────────

    public List<JSONObject> messages(long chatId, long beforeId, int limit) {
        return token == null ? new ArrayList<>() : db.messages(chatId, beforeId, limit);
    }

    /** Unsent messages of a chat, the newest first. */
    public List<JSONObject> pending(long chatId) {
        return token == null ? new ArrayList<>() : db.pending(chatId);
    }

    public JSONObject message(long id) {
        if (token == null) return null;
        JSONObject message = db.message(id);
        if (message != null) return message;
        message = loose.get(id);
        if (message != null) return message;
        synchronized (this) {
            for (JSONObject chat : chats.values()) {
                JSONObject last = chat.optJSONObject("last");
                if (last != null && last.optLong("id") == id) return last;
            }
        }
        return null;
    }

    /** A page of history from the server: the newest, or the one before the oldest cached. */
    public void loadMessages(long chatId, boolean older, Done<Integer> done) {
        run(done, () -> {
            long before = older ? db.oldestId(chatId) : 0;
            JSONArray page = new JSONArray(call("GET", "/api/m/chats/" + chatId + "/messages?limit=" + PAGE
                    + (before > 0 ? "&before=" + before : ""), null));
            for (int i = 0; i < page.length(); i++) keep(open(page.getJSONObject(i)));
            if (page.length() > 0) post(() -> {
                for (Listener l : listeners) l.onMessages(chatId);
            });
            return page.length();
        });
    }

    /** Marks everything cached in the chat as read, on the server and in the unread counter. */
    public void markRead(long chatId) {
        long newest;
        synchronized (this) {
            JSONObject chat = chats.get(chatId);
            if (chat == null || token == null) return;
            newest = db.newestId(chatId);
            JSONObject last = chat.optJSONObject("last");
            if (last != null) newest = Math.max(newest, last.optLong("id"));
            JSONObject mine = member(chat, myId);
            if (newest <= 0 || (chat.optInt("unread") == 0 && mine != null && mine.optLong("readUpTo") >= newest)) return;
            try {
                chat.put("unread", 0);
                if (mine != null) mine.put("readUpTo", newest);
            } catch (JSONException impossible) {
                return;
            }
            db.putChat(chat, sortKey(chat));
        }
        for (Listener l : listeners) l.onChatsChanged();
        try {
            quiet("/api/m/chats/" + chatId + "/read", new JSONObject().put("upTo", newest));
        } catch (JSONException impossible) {
            // not reached
        }
    }

    private static JSONObject member(JSONObject chat, long id) {
        JSONArray members = chat.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (members.optJSONObject(i).optLong("id") == id) return members.optJSONObject(i);
        }
        return null;
    }

    public void sendText(long chatId, String text, long replyTo) {
        queue(chatId, replyTo, m -> m.put("text", text));
    }

    public void sendSticker(long chatId, String stickerId, long replyTo) {
        queue(chatId, replyTo, m -> m.put("sticker", stickerId));
    }

    /** Photos, videos, files and voice from ChatMedia, with a caption; each is encrypted and uploaded. */
    public void sendMedia(long chatId, String caption, long replyTo, JSONArray atts) {
        queue(chatId, replyTo, m -> m.put("text", caption == null ? "" : caption).put("atts", atts));
    }

    /** Sends a copy of a message to another chat, marked as forwarded from its first author. */
    public void forward(JSONObject message, long targetChatId) {
        JSONObject from = message.optJSONObject("fwd");
        long author = from != null ? from.optLong("u") : message.optLong("sender");
        JSONObject user = user(author);
        String name = from != null ? from.optString("n") : user != null ? user.optString("name") : "";
        queue(targetChatId, 0, m -> {
            m.put("text", message.optString("text", ""));
            if (message.has("sticker")) m.put("sticker", message.getString("sticker"));
            JSONArray atts = message.optJSONArray("atts");
            if (atts != null) m.put("atts", new JSONArray(atts.toString()));
            m.put("fwd", new JSONObject().put("u", author).put("n", name));
        });
    }

    private interface Fill {
        void into(JSONObject message) throws JSONException;
    }

    /** Keeps a new message as pending (negative id, the newest the largest) and sends it. */
    private void queue(long chatId, long replyTo, Fill fill) {
        JSONObject pending = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            synchronized (this) {
                if (token == null) return;
                lastPending = Math.max(lastPending + 1, now);
            }
            pending.put("id", lastPending - 1_000_000_000_000_000L).put("chat", chatId)
                    .put("clientId", UUID.randomUUID().toString()).put("sender", myId())
                    .put("created", now).put("replyTo", replyTo);
            fill.into(pending);
        } catch (JSONException impossible) {
            return;
        }
        db.putMessage(pending);
        for (Listener l : listeners) l.onMessages(chatId);
        net.execute(() -> deliver(pending));
    }

    public void retry(long pendingId) {
        JSONObject pending = db.message(pendingId);
        if (pending == null) return;
        try {
            pending.put("failed", false);
        } catch (JSONException impossible) {
            return;
        }
        db.putMessage(pending);
        for (Listener l : listeners) l.onMessages(pending.optLong("chat"));
        net.execute(() -> deliver(pending));
    }

    public void discardPending(long pendingId) {
        JSONObject pending = db.message(pendingId);
        if (pending == null) return;
        db.deletePending(pending.optString("clientId"));
        for (Listener l : listeners) l.onMessages(pending.optLong("chat"));
    }

    /** Encrypts, uploads and sends one pending message; on failure it stays, marked failed. */
    private void deliver(JSONObject pending) {
        long chatId = pending.optLong("chat");
        if (db.message(pending.optLong("id")) == null) return; // discarded meanwhile
        try {
            JSONArray atts = pending.optJSONArray("atts");
            for (int i = 0; atts != null && i < atts.length(); i++) {
                JSONObject att = atts.getJSONObject(i);
                if (!att.has("id")) upload(pending, att, i, atts.length());
            }
            progress.remove("up:" + pending.optLong("id"));
            JSONObject body = seal(chatId, content(pending));
            body.put("clientId", pending.getString("clientId")).put("replyTo", pending.optLong("replyTo"))
                    .put("kinds", kinds(pending));
            JSONObject sent = open(new JSONObject(call("POST", "/api/m/chats/" + chatId + "/messages", body)));
            // The sender keeps the files it sent where they are.
            JSONArray mine = pending.optJSONArray("atts");
            JSONArray theirs = sent.optJSONArray("atts");
            for (int i = 0; mine != null && theirs != null && i < Math.min(mine.length(), theirs.length()); i++) {
                String local = mine.getJSONObject(i).optString("local", "");
                if (!local.isEmpty()) theirs.getJSONObject(i).put("local", local);
            }
            db.deletePending(pending.getString("clientId"));
            keep(sent);
        } catch (Failure failure) {
            failed(pending);
            if (failure.status == 403 || failure.status == 404) {
                post(() -> {
                    for (Listener l : listeners) l.onSendError(chatId, failure.code);
                });
            }
        } catch (Exception offline) {
            failed(pending);
        }
        post(() -> {
            for (Listener l : listeners) l.onMessages(chatId);
        });
    }

    private void failed(JSONObject pending) {
        progress.remove("up:" + pending.optLong("id"));
        if (db.message(pending.optLong("id")) == null) return;
        try {
            pending.put("failed", true);
        } catch (JSONException impossible) {
            return;
        }
        db.putMessage(pending);
    }

    /** What a message says, for sealing: text, sticker, attachments (with their keys) and forward header. */
    private static JSONObject content(JSONObject message) throws JSONException {
        JSONObject content = new JSONObject().put("text", message.optString("text", ""));
        if (message.has("sticker")) content.put("sticker", message.getString("sticker"));
        if (message.has("fwd")) content.put("fwd", message.getJSONObject("fwd"));
        JSONArray atts = message.optJSONArray("atts");
        if (atts != null) {
            JSONArray clean = new JSONArray();
            for (int i = 0; i < atts.length(); i++) {
                JSONObject att = new JSONObject(atts.getJSONObject(i).toString());
                att.remove("local");
                clean.put(att);
            }
            content.put("atts", clean);
        }
        return content;
    }

    /** The kinds of content, which the server holds against the group's permissions. */
    private static JSONArray kinds(JSONObject message) {
        JSONArray kinds = new JSONArray();
        if (!message.optString("text", "").isEmpty()) kinds.put("text");
        if (message.has("sticker")) kinds.put("sticker");
        JSONArray atts = message.optJSONArray("atts");
        for (int i = 0; atts != null && i < atts.length(); i++) {
            String kind = atts.optJSONObject(i).optString("kind");
            String perm = "voice".equals(kind) ? "voice" : "file".equals(kind) ? "file" : "photo";
            boolean have = false;
            for (int j = 0; j < kinds.length(); j++) if (perm.equals(kinds.optString(j))) have = true;
            if (!have) kinds.put(perm);
        }
        return kinds;
    }

    /** Seals content under a fresh key and wraps that key for every member of the chat. */
    private JSONObject seal(long chatId, JSONObject content) throws Exception {
        JSONObject chat = chat(chatId);
        if (chat == null) throw new Failure(404, "not_member");
        JSONArray members = chat.optJSONArray("members");
        List<Long> unknown = new ArrayList<>();
        for (int i = 0; members != null && i < members.length(); i++) {
            long id = members.getJSONObject(i).optLong("id");
            JSONObject user = user(id);
            if (user == null || user.optString("pubkey", "").isEmpty()) unknown.add(id);
        }
        fetchUsers(unknown);
        ChatCrypto.Sealed sealed = ChatCrypto.sealMessage(content.toString());
        JSONObject keys = new JSONObject();
        ChatCrypto mine;
        synchronized (this) {
            mine = crypto;
        }
        if (mine == null) throw new Failure(401, "login");
        for (int i = 0; members != null && i < members.length(); i++) {
            long id = members.getJSONObject(i).optLong("id");
            JSONObject user = user(id);
            String key = id == myId() ? mine.publicKeyString() : user == null ? "" : user.optString("pubkey", "");
            if (key.isEmpty()) continue; // a deleted account can't read it anyway
            keys.put(Long.toString(id), mine.wrapFor(key, sealed.key));
        }
        return new JSONObject().put("body", sealed.body).put("keys", keys).put("senderKey", mine.publicKeyString());
    }

    /** A message as the server sent it, opened: the sealed part replaced by what it says. */
    private JSONObject open(JSONObject raw) throws JSONException {
        JSONObject m = new JSONObject();
        for (String key : new String[]{"id", "chat", "sender", "created", "edited", "clientId", "replyTo",
                "sys", "reactions"}) {
            if (raw.has(key) && !raw.isNull(key)) m.put(key, raw.get(key));
        }
        if (m.has("sys")) return m;
        ChatCrypto mine;
        synchronized (this) {
            mine = crypto;
        }
        try {
            if (mine == null || raw.isNull("key") || raw.isNull("body")) throw new GeneralSecurityException("no key");
            byte[] key = mine.unwrapFrom(raw.getString("senderKey"), raw.getString("key"));
            JSONObject content = new JSONObject(ChatCrypto.openMessage(raw.getString("body"), key));
            m.put("text", content.optString("text", ""));
            for (String part : new String[]{"sticker", "atts", "fwd"}) {
                if (content.has(part)) m.put(part, content.get(part));
            }
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException closed) {
            m.put("text", "").put("undecryptable", true);
        }
        return m;
    }

    /** Stores an opened message, replacing its pending copy. */
    private void keep(JSONObject message) {
        if (token == null) return;
        String clientId = message.optString("clientId", "");
        if (!clientId.isEmpty()) db.deletePending(clientId);
        JSONObject old = db.message(message.optLong("id"));
        JSONArray before = old == null ? null : old.optJSONArray("atts");
        JSONArray now = message.optJSONArray("atts");
        for (int i = 0; before != null && now != null && i < Math.min(before.length(), now.length()); i++) {
            String local = before.optJSONObject(i).optString("local", "");
            try {
                if (!local.isEmpty()) now.getJSONObject(i).put("local", local);
            } catch (JSONException impossible) {
                // not reached
            }
        }
        db.putMessage(message);
    }

    public void edit(long messageId, String text) {
        JSONObject message = db.message(messageId);
        if (message == null) return;
        long chatId = message.optLong("chat");
        try {
            message.put("text", text).put("edited", System.currentTimeMillis());
        } catch (JSONException impossible) {
            return;
        }
        db.putMessage(message);
        for (Listener l : listeners) l.onMessages(chatId);
        net.execute(() -> {
            try {
                JSONObject body = seal(chatId, content(message));
                keep(open(new JSONObject(call("POST", "/api/m/messages/" + messageId + "/edit", body))));
            } catch (Failure failure) {
                post(() -> {
                    for (Listener l : listeners) l.onSendError(chatId, failure.code);
                });
            } catch (Exception offline) {
                // The server keeps the old text; the next history load shows it again.
            }
        });
    }

    /** Deletes messages for this account, or for everyone; pending ones are just dropped. */
    public void delete(List<Long> ids, boolean forEveryone, Done<Void> done) {
        List<Long> sent = new ArrayList<>();
        long chatId = 0;
        for (long id : ids) {
            JSONObject message = db.message(id);
            if (message == null) continue;
            chatId = message.optLong("chat");
            if (id < 0) db.deletePending(message.optString("clientId"));
            else sent.add(id);
        }
        long chat = chatId;
        if (sent.isEmpty()) {
            if (chat != 0) for (Listener l : listeners) l.onMessages(chat);
            main.post(() -> done.done(null, null));
            return;
        }
        run(done, () -> {
            call("POST", "/api/m/chats/" + chat + "/delete", new JSONObject().put("ids", new JSONArray(sent))
                    .put("everyone", forEveryone));
            for (long id : sent) db.deleteMessage(id);
            post(() -> {
                for (Listener l : listeners) l.onMessages(chat);
            });
            return null;
        });
    }

    /** Sets the own reaction, or takes it back when it is the same. */
    public void react(JSONObject message, String emoji, Done<Void> done) {
        String mine = myReaction(message);
        run(done, () -> {
            JSONObject changed = open(new JSONObject(call("POST", "/api/m/messages/" + message.optLong("id")
                    + "/react", new JSONObject().put("emoji", emoji.equals(mine) ? JSONObject.NULL : emoji))));
            keep(changed);
            post(() -> {
                for (Listener l : listeners) l.onMessages(changed.optLong("chat"));
            });
            return null;
        });
    }

    public String myReaction(JSONObject message) {
        JSONObject reactions = message.optJSONObject("reactions");
        if (reactions == null) return null;
        long mine = myId();
        java.util.Iterator<String> keys = reactions.keys();
        while (keys.hasNext()) {
            String emoji = keys.next();
            JSONArray who = reactions.optJSONArray(emoji);
            for (int i = 0; who != null && i < who.length(); i++) if (who.optLong(i) == mine) return emoji;
        }
        return null;
    }

    /** Pins or unpins; notify writes a line for the group, forBoth pins in a private chat for the other too. */
    public void pin(JSONObject message, boolean pin, boolean notify, boolean forBoth, Done<Void> done) {
        run(done, () -> {
            putChat(new JSONObject(call("POST", "/api/m/messages/" + message.optLong("id") + "/pin",
                    new JSONObject().put("pin", pin).put("notify", notify).put("forBoth", forBoth))));
            return null;
        });
    }

    public void unpinAll(long chatId, Done<Void> done) {
        run(done, () -> {
            putChat(new JSONObject(call("POST", "/api/m/chats/" + chatId + "/unpin_all", new JSONObject())));
            return null;
        });
    }

    public boolean isPinned(JSONObject message) {
        JSONObject chat = chat(message.optLong("chat"));
        JSONArray pinned = chat == null ? null : chat.optJSONArray("pinned");
        for (int i = 0; pinned != null && i < pinned.length(); i++) {
            if (pinned.optLong(i) == message.optLong("id")) return true;
        }
        return false;
    }

    /** The pinned messages of a chat, the oldest pin first. */
    public List<JSONObject> pinned(long chatId) {
        List<JSONObject> result = new ArrayList<>();
        JSONObject chat = chat(chatId);
        JSONArray pinned = chat == null ? null : chat.optJSONArray("pinned");
        for (int i = 0; pinned != null && i < pinned.length(); i++) {
            JSONObject message = message(pinned.optLong(i));
            if (message != null) result.add(message);
        }
        return result;
    }

    public boolean mayPin(JSONObject chat) {
        if (!"group".equals(chat.optString("kind"))) return true;
        JSONObject rights = chat.optJSONObject("myRights");
        JSONObject perms = chat.optJSONObject("myPerms");
        return (rights != null && rights.optBoolean("pin_messages")) || perms == null || perms.optBoolean("pin", true);
    }

    // ── Media ─────────────────────────────────────────────────────

    /** Where a received attachment is kept once downloaded and opened (it may not exist yet). */
    public File mediaFile(String attId) {
        File dir = new File(app.getFilesDir(), "chat_media");
        dir.mkdirs();
        return new File(dir, attId.replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    public boolean hasMedia(JSONObject att) {
        String local = att.optString("local", "");
        if (!local.isEmpty() && new File(local).exists()) return true;
        String id = att.optString("id", "");
        return !id.isEmpty() && mediaFile(id).exists();
    }

    /** The progress of a transfer, "dl:<attachment>" or "up:<pending message>": 0–100, or -1 when none runs. */
    public int progress(String key) {
        Integer value = progress.get(key);
        return value == null ? -1 : value;
    }

    /** The file of an attachment: on the device already, or downloaded and decrypted. Null on failure. */
    public void fetch(long messageId, int attIndex, Done<File> done) {
        JSONObject message = message(messageId);
        JSONObject att = message == null || message.optJSONArray("atts") == null ? null
                : message.optJSONArray("atts").optJSONObject(attIndex);
        if (att == null) {
            main.post(() -> done.done(null, app.getString(R.string.chat_cant_open)));
            return;
        }
        String local = att.optString("local", "");
        if (!local.isEmpty() && new File(local).exists()) {
            main.post(() -> done.done(new File(local), null));
            return;
        }
        String id = att.optString("id", "");
        File target = mediaFile(id);
        if (target.exists()) {
            main.post(() -> done.done(target, null));
            return;
        }
        synchronized (fetching) {
            List<Done<File>> waiting = fetching.get(id);
            if (waiting != null) {
                waiting.add(done);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(done);
            fetching.put(id, waiting);
        }
        long chatId = message.optLong("chat");
        files.execute(() -> {
            File result = null;
            String error = null;
            try {
                download(id, chatId, att, target);
                result = target;
            } catch (Exception failure) {
                target.delete();
                error = describe(failure);
            }
            progress.remove("dl:" + id);
            File file = result;
            String problem = error;
            List<Done<File>> waiting;
            synchronized (fetching) {
                waiting = fetching.remove(id);
            }
            main.post(() -> {
                for (Done<File> each : waiting) each.done(file, problem);
                for (Listener l : listeners) l.onProgress(chatId);
            });
        });
    }

    private void download(String id, long chatId, JSONObject att, File target) throws Exception {
        File sealed = new File(app.getCacheDir(), "dl_" + target.getName());
        try {
            try (OutputStream out = new FileOutputStream(sealed)) {
                int parts = 1;
                for (int part = 0; part < parts; part++) {
                    JSONObject piece = new JSONObject(call("GET", "/api/m/media/" + id + "?part=" + part, null));
                    parts = piece.getInt("parts");
                    out.write(ChatCrypto.unb64(piece.getString("data")));
                    setProgress("dl:" + id, chatId, (part + 1) * 100 / parts);
                }
            }
            // The chunks hold no end mark, so a file cut at a chunk border is told by the size
            // that came sealed in the message.
            if (sealed.length() != ChatCrypto.encryptedSize(att.getLong("size"))) throw new IOException("the file is incomplete");
            File partial = new File(target.getPath() + ".part");
            try (InputStream in = new FileInputStream(sealed); OutputStream out = new FileOutputStream(partial)) {
                ChatCrypto.decryptFile(in, out, ChatCrypto.unb64(att.getString("k")), ChatCrypto.unb64(att.getString("b")));
            }
            if (!partial.renameTo(target)) throw new IOException("can't keep " + target);
        } finally {
            sealed.delete();
        }
    }

    /** Encrypts an attachment's file under a fresh key and uploads it; the attachment gets id, k and b. */
    private void upload(JSONObject pending, JSONObject att, int index, int count) throws Exception {
        File plain = new File(att.getString("local"));
        byte[] key = ChatCrypto.randomBytes(32);
        byte[] base = ChatCrypto.randomBytes(12);
        File sealed = new File(app.getCacheDir(), "up_" + UUID.randomUUID());
        try {
            try (InputStream in = new FileInputStream(plain); OutputStream out = new FileOutputStream(sealed)) {
                ChatCrypto.encryptFile(in, out, key, base);
            }
            String progressKey = "up:" + pending.optLong("id");
            String id = sendBlob(sealed, percent -> setProgress(progressKey, pending.optLong("chat"),
                    (index * 100 + percent) / count));
            att.put("id", id).put("k", ChatCrypto.b64(key)).put("b", ChatCrypto.b64(base));
            db.putMessage(pending);
        } finally {
            sealed.delete();
        }
    }

    /** Uploads a file in parts; returns its media id. */
    private String sendBlob(File file, java.util.function.IntConsumer percent) throws Exception {
        String id = new JSONObject(call("POST", "/api/m/media", new JSONObject())).getString("id");
        long size = Math.max(1, file.length());
        long sent = 0;
        byte[] buffer = new byte[PART];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.readNBytes(buffer, 0, PART)) > 0) {
                byte[] part = read == PART ? buffer : java.util.Arrays.copyOf(buffer, read);
                call("POST", "/api/m/media/" + id + "/part", new JSONObject().put("data", ChatCrypto.b64(part)));
                sent += read;
                percent.accept((int) (sent * 100 / size));
            }
        }
        return id;
    }

    private void setProgress(String key, long chatId, int percent) {
        Integer old = progress.put(key, percent);
        if (old == null || old != percent) post(() -> {
            for (Listener l : listeners) l.onProgress(chatId);
        });
    }

    /** Pictures that are no secret (profile and group photos, posts) go up as they are. */
    private String uploadPicture(Uri picked) throws Exception {
        File jpeg = new File(app.getCacheDir(), "avatar_" + UUID.randomUUID() + ".jpg");
        try {
            ChatMedia.avatarJpeg(app, picked, jpeg);
            return sendBlob(jpeg, percent -> { });
        } finally {
            jpeg.delete();
        }
    }

    /** A user's or group's photo by its id, downloaded once. */
    public void avatar(String avatarId, Done<File> done) {
        picture(avatarId, done);
    }

    /** A picture (photo, post) by its file id, downloaded once and kept among the cached files. */
    public void picture(String fileId, Done<File> done) {
        if (fileId == null || fileId.isEmpty() || "null".equals(fileId)) {
            main.post(() -> done.done(null, null));
            return;
        }
        File dir = new File(app.getCacheDir(), "pictures");
        dir.mkdirs();
        File target = new File(dir, fileId.replaceAll("[^A-Za-z0-9_-]", "_"));
        if (target.exists()) {
            main.post(() -> done.done(target, null));
            return;
        }
        files.execute(() -> {
            File result = null;
            String error = null;
            File partial = new File(target.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(partial)) {
                int parts = 1;
                for (int part = 0; part < parts; part++) {
                    JSONObject piece = new JSONObject(call("GET", "/api/m/media/" + fileId + "?part=" + part, null));
                    parts = piece.getInt("parts");
                    out.write(ChatCrypto.unb64(piece.getString("data")));
                }
            } catch (Exception failure) {
                error = describe(failure);
            }
            if (error == null && partial.renameTo(target)) result = target;
            else partial.delete();
            File file = result;
            String problem = error;
            main.post(() -> done.done(file, problem));
        });
    }

    // ── Posts ─────────────────────────────────────────────────────

    public void posts(long userId, boolean archive, Done<JSONArray> done) {
        run(done, () -> new JSONArray(call("GET", "/api/m/users/" + userId + "/posts?archive="
                + (archive ? 1 : 0), null)));
    }

    public void addPost(Uri picked, String caption, Done<JSONObject> done) {
        run(done, () -> {
            JSONObject photo = ChatMedia.photo(app, picked);
            File file = new File(photo.getString("local"));
            try {
                String id = sendBlob(file, percent -> { });
                return new JSONObject(call("POST", "/api/m/posts", new JSONObject().put("file", id)
                        .put("caption", caption == null ? "" : caption)));
            } finally {
                file.delete();
            }
        });
    }

    public void archivePost(long id, boolean archived, Done<JSONObject> done) {
        run(done, () -> new JSONObject(call("POST", "/api/m/posts/" + id + "/archive",
                new JSONObject().put("archived", archived))));
    }

    public void deletePost(long id, Done<Void> done) {
        run(done, () -> {
            call("POST", "/api/m/posts/" + id + "/delete", new JSONObject());
            return null;
        });
    }

    // ── Schedules (the account decides which schedules it sees) ──

    /** Asks for the schedules this device and account may see, then the selected one. */
    public void loadSchedules() {
        Store store = Store.get();
        if (store == null) return;
        net.execute(() -> {
            try {
                JSONArray list = new JSONArray(call("GET", "/api/m/schedules", null));
                List<Store.ScheduleInfo> infos = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    infos.add(new Store.ScheduleInfo(item.getString("id"), item.optString("name", item.getString("id"))));
                }
                main.post(() -> {
                    store.setSchedules(infos);
                    Store.ScheduleInfo selected = store.selectedSchedule();
                    if (selected != null) loadSchedule(selected.id);
                });
            } catch (Exception offline) {
                // The stored list stays.
            }
        });
    }

    /** Asks for one schedule; no access any more drops its stored copy. */
    public void loadSchedule(String id) {
        Store store = Store.get();
        if (store == null) return;
        net.execute(() -> {
            try {
                String doc = call("GET", "/api/m/schedule?id=" + URLEncoder.encode(id, "UTF-8"), null);
                main.post(() -> store.applySchedule(id, doc));
            } catch (Failure refused) {
                if (refused.status == 403 || refused.status == 404) main.post(() -> {
                    store.applySchedule(id, null);
                    loadSchedules(); // access revoked: update the list
                });
            } catch (Exception offline) {
                // The stored copy stays.
            }
        });
    }

    // ── Events ────────────────────────────────────────────────────

    private void event(ServerClient from, String type, String data) {
        if (from != stream || token == null) return;
        try {
            JSONObject in = new JSONObject(data);
            switch (type) {
                case "message": {
                    JSONObject message = open(in);
                    long chatId = message.optLong("chat");
                    boolean fresh = db.message(message.optLong("id")) == null;
                    keep(message);
                    if (fresh && message.optLong("sender") != myId() && !message.has("sys")) {
                        JSONObject chat = chat(chatId);
                        if (chat == null) { // a new conversation: its chat comes with the list
                            sync();
                            chat = chat(chatId);
                        }
                        if (chat != null && !isOpen(chatId)) ChatNotifier.show(app, this, chat, message);
                    }
                    post(() -> {
                        for (Listener l : listeners) l.onMessages(chatId);
                    });
                    break;
                }
                case "deleted": {
                    long chatId = in.getLong("chat");
                    JSONArray ids = in.getJSONArray("ids");
                    for (int i = 0; i < ids.length(); i++) db.deleteMessage(ids.getLong(i));
                    post(() -> {
                        for (Listener l : listeners) l.onMessages(chatId);
                    });
                    break;
                }
                case "chat":
                    putChat(in);
                    break;
                case "chat_gone":
                    dropChat(in.getLong("id"));
                    break;
                case "typing": {
                    long chatId = in.getLong("chat");
                    synchronized (this) {
                        typing.computeIfAbsent(chatId, k -> new HashMap<>())
                                .put(in.getLong("user"), System.currentTimeMillis() + TYPING_MS);
                    }
                    Runnable tell = () -> {
                        for (Listener l : listeners) l.onTyping(chatId);
                    };
                    post(tell);
                    main.postDelayed(tell, TYPING_MS + 100);
                    break;
                }
                case "user":
                    putUser(in);
                    post(() -> {
                        for (Listener l : listeners) l.onUsersChanged();
                    });
                    break;
                case "me":
                    setMe(in);
                    break;
                case "logout":
                    signedOut(in.optBoolean("banned"));
                    break;
                case "schedule": {
                    // Someone saved a schedule this account sees: fetch the new copy.
                    String id = in.getString("id");
                    post(() -> loadSchedule(id));
                    break;
                }
                default:
                    break;
            }
        } catch (JSONException bad) {
            // An event this version doesn't read.
        }
    }

    // ── Calls ─────────────────────────────────────────────────────

    /** A refusal from the server: the HTTP status and the error code of its answer. */
    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private interface Job<T> {
        T run() throws Exception;
    }

    /** Runs a job with the server calls, then hands its result or error text to done on the main thread. */
    private <T> void run(Done<T> done, Job<T> job) {
        net.execute(() -> {
            T value = null;
            String error = null;
            try {
                value = job.run();
            } catch (Failure failure) {
                if (failure.status == 401 && token != null) {
                    signedOut(false); // the session was ended elsewhere: the screens close, nothing to tell
                    return;
                }
                error = describe(failure);
            } catch (Exception failure) {
                error = describe(failure);
            }
            T result = value;
            String problem = error;
            main.post(() -> {
                if (done != null) done.done(result, problem);
            });
        });
    }

    /** A call whose answer nobody waits for (read marks, typing). */
    private void quiet(String path, JSONObject body) {
        net.execute(() -> {
            try {
                call("POST", path, body);
            } catch (Exception ignored) {
                // Sent again with the next one.
            }
        });
    }

    private String call(String method, String path, JSONObject body) throws IOException, Failure {
        return call(token, method, path, body);
    }

    private String call(String session, String method, String path, JSONObject body) throws IOException, Failure {
        Map<String, String> extra = new HashMap<>();
        if (session != null) extra.put("X-M-Token", session);
        ServerClient.Response response = client.request(method, path, body == null ? null : body.toString(), extra);
        if (response.code >= 200 && response.code < 300) return response.body == null ? "" : response.body;
        String code = "HTTP " + response.code;
        try {
            code = new JSONObject(response.body).optString("error", code);
        } catch (JSONException | NullPointerException notJson) {
            // keep the status
        }
        throw new Failure(response.code, code);
    }

    /** The text a screen shows for a failure. */
    private String describe(Exception failure) {
        if (failure instanceof IOException) return app.getString(R.string.chat_e_offline);
        if (!(failure instanceof Failure)) return String.valueOf(failure.getMessage());
        String code = ((Failure) failure).code;
        switch (code) {
            case "code": return app.getString(R.string.chat_e_code);
            case "code_expired": return app.getString(R.string.chat_e_code_expired);
            case "email_used": return app.getString(R.string.chat_e_email_used);
            case "file_big": return app.getString(R.string.chat_e_file_big);
            case "key": return app.getString(R.string.chat_e_key);
            case "login": return app.getString(R.string.chat_e_login);
            case "no_email": return app.getString(R.string.chat_e_no_email);
            case "no_right": return app.getString(R.string.chat_e_no_right);
            case "password": return app.getString(R.string.chat_e_password);
            case "someone_banned": return app.getString(R.string.chat_e_someone_banned);
            case "taken": return app.getString(R.string.chat_e_taken);
            case "too_many": return app.getString(R.string.chat_e_too_many);
            case "username": return app.getString(R.string.chat_e_username);
            case "not_allowed":
            case "not_member": return app.getString(R.string.chat_err_not_allowed);
            case "group_blocked": return app.getString(R.string.chat_err_group_blocked);
            case "blocked_by": return app.getString(R.string.chat_err_blocked_by);
            case "you_blocked": return app.getString(R.string.chat_err_you_blocked);
            default: return code; // the server's own words ("banned" among them)
        }
    }

    private void post(Runnable task) {
        main.post(task);
    }

    /** A JSONObject built without checked exceptions; null values are left out, except JSON nulls. */
    private static final class JSONObjectBuilder {
        private final JSONObject object = new JSONObject();

        JSONObjectBuilder opt(String key, Object value) {
            try {
                object.putOpt(key, value);
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
            return this;
        }

        JSONObject get() {
            return object;
        }
    }
}
