// Stand-in for the app's messenger server: accounts, chats, groups, sealed messages and media blobs, in memory.
package com.cyronix.standin;

/*
 * What the client (com.cyronix.messenger.chat.Chats) calls. Every call but config, code, register, salt, login and
 * reset carries X-M-Token (the session token that register/login/reset answer). Errors answer {"error": code}; the
 * codes the client knows: login, password, taken, username, email_used, no_email, code, code_expired, banned,
 * not_allowed, no_right, group_blocked, blocked_by, you_blocked, not_member, too_many.
 *
 * The server never sees a password or a plain message: register/login send `auth` (the first key of
 * ChatCrypto.passwordKeys, kept here only as its SHA-256) and `privkey` (the private key sealed with the second key);
 * a message is `body` (sealed text) plus `keys` {userId: message key wrapped for that member} and `senderKey` (the
 * sender's public key); attachments are encrypted blobs uploaded in parts. `kinds` (text, photo, file, voice, sticker)
 * is the only clear word about a message's content, for the group permissions.
 *
 * Events on the messenger streams (those opened with X-M-Token): message {raw message}, deleted {chat, ids},
 * chat {chat as that member sees it}, chat_gone {id}, typing {chat, user}, user {user}, me {me}, logout {banned}.
 *
 * E-mail codes are printed on the console and kept in `codes` (e-mail -> code) for tests. Public state is for
 * AdminApi: users, chats, sessions, reserved; ban(user, on), banGroup(chat, on), rename(user, name), find(target).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class ChatApi {

    public static final String[] PERMS = {"text", "photo", "file", "voice", "sticker", "react",
            "add_members", "change_info", "pin"};
    public static final String[] RIGHTS = {"change_info", "delete_messages", "ban_users", "add_members",
            "add_admins", "pin_messages"};
    static final int PART = 256 * 1024;
    static final long CODE_LIFE = 10 * 60_000L;

    public static final class User {
        public long id;
        public String username;
        public String name = "";
        public String bio = "";
        public String email;
        /** Media id of the current photo, null when none. */
        public String avatar;
        /** Photo history, newest first: {file, created}. */
        public final List<JsonObject> avatars = new ArrayList<>();
        public String salt;
        /** SHA-256 of the client's auth key. */
        public String authHash;
        public String pubkey;
        /** The private key sealed with the password's wrap key. */
        public String privkey;
        public boolean banned;
        public boolean deleted;
        public long created;
        public long lastSeen;
        public Integer nameColor;
        public Integer profileColor;
        /** lastSeen, photo, bio, posts, messages, groups: everyone, contacts or nobody. */
        public final Map<String, String> privacy = new LinkedHashMap<>();
        public final Set<Long> blocked = new LinkedHashSet<>();
    }

    public static final class Session {
        public String id;
        public String token;
        public long user;
        public String deviceId;
        public String device = "";
        public long created;
        public long lastActive;
    }

    public static final class Member {
        public long id;
        public String role = "member";
        public String title = "";
        public JsonObject rights;
        public JsonObject perms;
        public long readUpTo;
        public long joined;
        public long mutedUntil;
    }

    public static final class Message {
        public long id;
        public long chat;
        public long sender;
        public long created;
        public long edited;
        public String clientId;
        public String body;
        public String senderKey;
        public JsonObject keys = new JsonObject();
        public long replyTo;
        public JsonObject sys;
        public List<String> kinds = new ArrayList<>();
        /** emoji -> user ids. */
        public final Map<String, List<Long>> reactions = new LinkedHashMap<>();
        public final Set<Long> hiddenFor = new HashSet<>();
    }

    public static final class Chat {
        public long id;
        /** "private" (one or two members; one is the saved messages) or "group". */
        public String kind;
        public String title = "";
        public String about = "";
        public String avatar;
        public long created;
        public long owner;
        public boolean banned;
        public JsonObject perms = new JsonObject();
        public final Map<Long, Member> members = new LinkedHashMap<>();
        public final Set<Long> bans = new LinkedHashSet<>();
        /** Pinned message id -> who sees the pin (null: every member). */
        public final Map<Long, Set<Long>> pins = new LinkedHashMap<>();
        public final TreeMap<Long, Message> messages = new TreeMap<>();
    }

    public static final class Post {
        public long id;
        public long user;
        public String file;
        public String caption = "";
        public long created;
        public boolean archived;
    }

    private final StandIn s;
    public boolean emailOn = true;
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final Map<Long, Chat> chats = new LinkedHashMap<>();
    public final Map<Long, Post> posts = new LinkedHashMap<>();
    public final Map<String, byte[]> media = new LinkedHashMap<>();
    /** Names nobody may register or take (lower case). */
    public final Set<String> reserved = new LinkedHashSet<>();
    /** The last e-mail code per address. */
    public final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, Long> codeTimes = new LinkedHashMap<>();
    private final Random random = new Random();

    public ChatApi(StandIn s) {
        this.s = s;
        s.userOfToken = token -> {
            Session session = token == null ? null : sessions.get(token);
            return session == null ? null : session.user;
        };
        s.onStreamOpen.add(st -> presence(st, true));
        s.onStreamClose.add(st -> presence(st, false));

        s.route("GET", "/api/m/config", req -> req.reply(200, StandIn.obj("email", emailOn)));
        s.route("POST", "/api/m/code", this::code);
        s.route("POST", "/api/m/register", this::register);
        s.route("POST", "/api/m/salt", this::salt);
        s.route("POST", "/api/m/login", this::login);
        s.route("POST", "/api/m/reset", this::reset);
        s.route("POST", "/api/m/logout", req -> endSession(session(req), false));

        s.route("GET", "/api/m/me", req -> req.reply(200, me(me(req))));
        s.route("POST", "/api/m/me", this::editMe);
        s.route("POST", "/api/m/me/username", this::setUsername);
        s.route("POST", "/api/m/me/password", this::setPassword);
        s.route("POST", "/api/m/me/email", this::setEmail);
        s.route("POST", "/api/m/me/delete", this::deleteMe);
        s.route("POST", "/api/m/me/privacy", this::setPrivacy);
        s.route("POST", "/api/m/me/colors", this::setColors);
        s.route("POST", "/api/m/me/avatar", this::setAvatar);
        s.route("POST", "/api/m/me/avatar/delete", this::deleteAvatar);
        s.route("POST", "/api/m/block", this::block);
        s.route("GET", "/api/m/sessions", this::listSessions);
        s.route("POST", "/api/m/sessions/end", this::endSessionCall);

        s.route("GET", "/api/m/search", this::search);
        s.route("POST", "/api/m/users", this::usersCall);
        s.route("GET", "/api/m/users/{id}/avatars", this::avatarsOf);
        s.route("GET", "/api/m/users/{id}/posts", this::postsOf);
        s.route("POST", "/api/m/posts", this::addPost);
        s.route("POST", "/api/m/posts/{id}/archive", this::archivePost);
        s.route("POST", "/api/m/posts/{id}/delete", this::deletePost);

        s.route("GET", "/api/m/chats", this::listChats);
        s.route("POST", "/api/m/direct", this::direct);
        s.route("POST", "/api/m/groups", this::createGroup);
        s.route("GET", "/api/m/chats/{id}/messages", this::history);
        s.route("POST", "/api/m/chats/{id}/messages", this::send);
        s.route("POST", "/api/m/chats/{id}/delete", this::deleteMessages);
        s.route("POST", "/api/m/chats/{id}/read", this::read);
        s.route("POST", "/api/m/chats/{id}/typing", this::typing);
        s.route("POST", "/api/m/chats/{id}/mute", this::mute);
        s.route("POST", "/api/m/chats/{id}/unpin_all", this::unpinAll);
        s.route("POST", "/api/m/chats/{id}/leave", this::leave);
        s.route("POST", "/api/m/chats/{id}/delete_group", this::deleteGroup);
        s.route("POST", "/api/m/chats/{id}/members", this::addMembers);
        s.route("POST", "/api/m/chats/{id}/members/{user}/remove", req -> removeMember(req, false));
        s.route("POST", "/api/m/chats/{id}/members/{user}/ban", req -> removeMember(req, true));
        s.route("POST", "/api/m/chats/{id}/members/{user}/unban", this::unban);
        s.route("POST", "/api/m/chats/{id}/members/{user}/admin", this::setAdmin);
        s.route("POST", "/api/m/chats/{id}/members/{user}/perms", this::setMemberPerms);
        s.route("GET", "/api/m/chats/{id}/bans", this::bans);
        s.route("POST", "/api/m/chats/{id}/perms", this::setGroupPerms);
        s.route("POST", "/api/m/chats/{id}/info", this::setInfo);
        s.route("POST", "/api/m/chats/{id}/own_title", this::setOwnTitle);
        s.route("POST", "/api/m/messages/{id}/edit", this::edit);
        s.route("POST", "/api/m/messages/{id}/react", this::react);
        s.route("POST", "/api/m/messages/{id}/pin", this::pin);

        s.route("POST", "/api/m/media", req -> {
            me(req);
            String id = UUID.randomUUID().toString().replace("-", "");
            media.put(id, new byte[0]);
            req.reply(200, StandIn.obj("id", id));
        });
        s.route("POST", "/api/m/media/{id}/part", req -> {
            me(req);
            byte[] have = media.get(req.param("id"));
            if (have == null) throw new StandIn.Fail(404, "not found");
            byte[] part = Base64.getDecoder().decode(req.json().get("data").getAsString());
            if (have.length + part.length > 64L * 1024 * 1024) throw new StandIn.Fail(413, "file_big");
            byte[] all = new byte[have.length + part.length];
            System.arraycopy(have, 0, all, 0, have.length);
            System.arraycopy(part, 0, all, have.length, part.length);
            media.put(req.param("id"), all);
        });
        s.route("GET", "/api/m/media/{id}", req -> {
            byte[] all = media.get(req.param("id"));
            if (all == null) throw new StandIn.Fail(404, "not found");
            int part = req.query("part") == null ? 0 : Integer.parseInt(req.query("part"));
            int from = Math.min(all.length, part * PART);
            int to = Math.min(all.length, from + PART);
            byte[] slice = new byte[to - from];
            System.arraycopy(all, from, slice, 0, slice.length);
            req.reply(200, StandIn.obj("data", Base64.getEncoder().encodeToString(slice),
                    "size", all.length, "parts", Math.max(1, (all.length + PART - 1) / PART)));
        });
    }

    // ---- accounts ----

    private void code(StandIn.Request req) throws Exception {
        JsonObject in = req.json();
        String email = str(in, "email").trim().toLowerCase(Locale.ROOT);
        String purpose = str(in, "purpose");
        if (!emailOn) throw new StandIn.Fail(400, "no_email");
        if (!email.contains("@")) throw new StandIn.Fail(400, "no_email");
        User owner = byEmail(email);
        if ("reset".equals(purpose) ? owner == null : owner != null) {
            throw new StandIn.Fail(400, "reset".equals(purpose) ? "no_email" : "email_used");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        codes.put(email, code);
        codeTimes.put(email, StandIn.now());
        System.out.println("[stand-in] e-mail code for " + email + " (" + purpose + "): " + code);
    }

    private void checkCode(String email, String code) {
        String want = codes.get(email);
        if (want == null || !want.equals(code)) throw new StandIn.Fail(400, "code");
        if (StandIn.now() - codeTimes.get(email) > CODE_LIFE) throw new StandIn.Fail(400, "code_expired");
        codes.remove(email);
    }

    private void register(StandIn.Request req) throws Exception {
        JsonObject in = req.json();
        String username = str(in, "username");
        checkUsername(username, null);
        String email = null;
        if (emailOn) {
            email = str(in, "email").trim().toLowerCase(Locale.ROOT);
            if (byEmail(email) != null) throw new StandIn.Fail(400, "email_used");
            checkCode(email, str(in, "code"));
        }
        User user = new User();
        user.id = s.nextId();
        user.username = username;
        user.name = str(in, "name").trim().isEmpty() ? username : str(in, "name").trim();
        user.email = email;
        user.created = StandIn.now();
        setKeys(user, in);
        users.put(user.id, user);
        openSession(req, user);
    }

    private void salt(StandIn.Request req) throws Exception {
        User user = byLogin(str(req.json(), "login"));
        if (user == null) throw new StandIn.Fail(404, "login");
        req.reply(200, StandIn.obj("salt", user.salt));
    }

    private void login(StandIn.Request req) throws Exception {
        JsonObject in = req.json();
        User user = byLogin(str(in, "login"));
        if (user == null || !hash(str(in, "auth")).equals(user.authHash)) throw new StandIn.Fail(400, "password");
        if (user.banned) throw new StandIn.Fail(403, "banned");
        openSession(req, user);
    }

    /** A new password by e-mail code: the old private key can't be opened, so the client brings a new pair. */
    private void reset(StandIn.Request req) throws Exception {
        JsonObject in = req.json();
        String email = str(in, "email").trim().toLowerCase(Locale.ROOT);
        User user = byEmail(email);
        if (user == null) throw new StandIn.Fail(400, "no_email");
        checkCode(email, str(in, "code"));
        if (user.banned) throw new StandIn.Fail(403, "banned");
        setKeys(user, in);
        for (Session old : new ArrayList<>(sessions.values())) if (old.user == user.id) endSession(old, false);
        openSession(req, user);
        toContacts(user, "user");
    }

    private void setKeys(User user, JsonObject in) {
        if (str(in, "salt").isEmpty() || str(in, "auth").isEmpty() || str(in, "pubkey").isEmpty()
                || str(in, "privkey").isEmpty()) throw new StandIn.Fail(400, "key");
        user.salt = str(in, "salt");
        user.authHash = hash(str(in, "auth"));
        user.pubkey = str(in, "pubkey");
        user.privkey = str(in, "privkey");
    }

    private void openSession(StandIn.Request req, User user) throws Exception {
        Session session = new Session();
        session.id = Long.toString(s.nextId());
        session.token = UUID.randomUUID().toString();
        session.user = user.id;
        session.deviceId = req.deviceId() == null ? "" : req.deviceId();
        StandIn.Device device = req.deviceId() == null ? null : s.devices.get(req.deviceId());
        session.device = device == null ? "" : (device.manufacturer + " " + device.model).trim();
        session.created = session.lastActive = StandIn.now();
        sessions.put(session.token, session);
        req.reply(200, StandIn.obj("token", session.token, "me", me(user), "privkey", user.privkey));
    }

    /** Ends a session; its streams get logout. */
    public void endSession(Session session, boolean banned) {
        if (session == null) return;
        sessions.remove(session.token);
        s.push(st -> session.token.equals(st.token), "logout", StandIn.GSON.toJson(StandIn.obj("banned", banned)));
    }

    private void editMe(StandIn.Request req) throws Exception {
        User me = me(req);
        JsonObject in = req.json();
        if (in.has("name") && !in.get("name").isJsonNull()) {
            String name = in.get("name").getAsString().trim();
            if (name.isEmpty() || name.length() > 64) throw new StandIn.Fail(400, "name");
            me.name = name;
        }
        if (in.has("bio") && !in.get("bio").isJsonNull()) me.bio = in.get("bio").getAsString().trim();
        changed(me);
    }

    private void setUsername(StandIn.Request req) throws Exception {
        User me = me(req);
        String name = str(req.json(), "username");
        checkUsername(name, me);
        me.username = name;
        changed(me);
    }

    private void setPassword(StandIn.Request req) throws Exception {
        User me = me(req);
        JsonObject in = req.json();
        if (!hash(str(in, "old")).equals(me.authHash)) throw new StandIn.Fail(400, "password");
        if (str(in, "salt").isEmpty() || str(in, "auth").isEmpty() || str(in, "privkey").isEmpty()) {
            throw new StandIn.Fail(400, "key");
        }
        me.salt = str(in, "salt");
        me.authHash = hash(str(in, "auth"));
        me.privkey = str(in, "privkey");
        changed(me);
    }

    private void setEmail(StandIn.Request req) throws Exception {
        User me = me(req);
        JsonObject in = req.json();
        String email = str(in, "email").trim().toLowerCase(Locale.ROOT);
        User owner = byEmail(email);
        if (owner != null && owner != me) throw new StandIn.Fail(400, "email_used");
        checkCode(email, str(in, "code"));
        me.email = email;
        changed(me);
    }

    private void deleteMe(StandIn.Request req) throws Exception {
        User me = me(req);
        if (!hash(str(req.json(), "auth")).equals(me.authHash)) throw new StandIn.Fail(400, "password");
        me.deleted = true;
        me.name = "";
        me.bio = "";
        me.avatar = null;
        me.avatars.clear();
        me.email = null;
        me.username = "deleted" + me.id;
        for (Session old : new ArrayList<>(sessions.values())) if (old.user == me.id) endSession(old, false);
        toContacts(me, "user");
    }

    private void setPrivacy(StandIn.Request req) throws Exception {
        User me = me(req);
        JsonObject in = req.json();
        String key = str(in, "key");
        String value = str(in, "value");
        if (!List.of("lastSeen", "photo", "bio", "posts", "messages", "groups").contains(key)
                || !List.of("everyone", "contacts", "nobody").contains(value)) throw new StandIn.Fail(400, "privacy");
        me.privacy.put(key, value);
        changed(me);
    }

    private void setColors(StandIn.Request req) throws Exception {
        User me = me(req);
        JsonObject in = req.json();
        me.nameColor = in.has("nameColor") && !in.get("nameColor").isJsonNull() ? in.get("nameColor").getAsInt() : null;
        me.profileColor = in.has("profileColor") && !in.get("profileColor").isJsonNull()
                ? in.get("profileColor").getAsInt() : null;
        changed(me);
    }

    private void setAvatar(StandIn.Request req) throws Exception {
        User me = me(req);
        String file = str(req.json(), "file");
        if (!media.containsKey(file)) throw new StandIn.Fail(404, "not found");
        me.avatar = file;
        me.avatars.add(0, StandIn.obj("file", file, "created", StandIn.now()));
        changed(me);
    }

    private void deleteAvatar(StandIn.Request req) throws Exception {
        User me = me(req);
        String file = str(req.json(), "file");
        me.avatars.removeIf(a -> a.get("file").getAsString().equals(file));
        me.avatar = me.avatars.isEmpty() ? null : me.avatars.get(0).get("file").getAsString();
        changed(me);
    }

    private void block(StandIn.Request req) throws Exception {
        User me = me(req);
        JsonObject in = req.json();
        long other = in.get("user").getAsLong();
        if (!users.containsKey(other) || other == me.id) throw new StandIn.Fail(404, "not found");
        if (in.get("block").getAsBoolean()) me.blocked.add(other); else me.blocked.remove(other);
        changed(me);
        User them = users.get(other);
        toUser(other, "user", userView(me, them));
    }

    private void listSessions(StandIn.Request req) throws Exception {
        Session mine = session(req);
        JsonArray out = new JsonArray();
        for (Session each : sessions.values()) {
            if (each.user != mine.user) continue;
            boolean online = false;
            for (StandIn.Stream st : s.streams()) if (each.token.equals(st.token)) online = true;
            StandIn.Device device = s.devices.get(each.deviceId);
            out.add(StandIn.obj("id", Long.parseLong(each.id), "name", each.device,
                    "app", device == null ? "" : device.appVersion, "created", each.created,
                    "lastActive", each.lastActive, "online", online, "current", each == mine));
        }
        req.reply(200, out);
    }

    private void endSessionCall(StandIn.Request req) throws Exception {
        Session mine = session(req);
        JsonObject in = req.json();
        boolean others = in.has("others") && in.get("others").getAsBoolean();
        for (Session each : new ArrayList<>(sessions.values())) {
            if (each.user != mine.user || each == mine) continue;
            if (others || (in.has("id") && each.id.equals(in.get("id").getAsString()))) endSession(each, false);
        }
    }

    // ---- people ----

    private void search(StandIn.Request req) throws Exception {
        User me = me(req);
        String q = req.query("q") == null ? "" : req.query("q").trim().toLowerCase(Locale.ROOT).replaceFirst("^@", "");
        JsonArray out = new JsonArray();
        if (q.length() >= 2) {
            for (User user : users.values()) {
                if (user.deleted || user.banned || user == me) continue;
                if (user.username.toLowerCase(Locale.ROOT).contains(q) || user.name.toLowerCase(Locale.ROOT).contains(q)) {
                    out.add(userView(user, me));
                }
                if (out.size() >= 50) break;
            }
        }
        req.reply(200, out);
    }

    private void usersCall(StandIn.Request req) throws Exception {
        User me = me(req);
        JsonArray out = new JsonArray();
        for (JsonElement id : req.json().getAsJsonArray("ids")) {
            User user = users.get(id.getAsLong());
            if (user != null) out.add(userView(user, me));
        }
        req.reply(200, out);
    }

    private void avatarsOf(StandIn.Request req) throws Exception {
        User me = me(req);
        User user = user(req.param("id"));
        JsonArray out = new JsonArray();
        if (allowed(user, me, "photo")) for (JsonObject a : user.avatars) out.add(a);
        req.reply(200, out);
    }

    private void postsOf(StandIn.Request req) throws Exception {
        User me = me(req);
        User user = user(req.param("id"));
        boolean archive = "1".equals(req.query("archive")) || "true".equals(req.query("archive"));
        if (archive && user != me) throw new StandIn.Fail(403, "not_allowed");
        JsonArray out = new JsonArray();
        if (allowed(user, me, "posts")) {
            List<Post> list = new ArrayList<>(posts.values());
            for (int i = list.size() - 1; i >= 0; i--) {
                Post post = list.get(i);
                if (post.user == user.id && post.archived == archive) out.add(postView(post));
            }
        }
        req.reply(200, out);
    }

    private void addPost(StandIn.Request req) throws Exception {
        User me = me(req);
        JsonObject in = req.json();
        if (!media.containsKey(str(in, "file"))) throw new StandIn.Fail(404, "not found");
        Post post = new Post();
        post.id = s.nextId();
        post.user = me.id;
        post.file = str(in, "file");
        post.caption = str(in, "caption");
        post.created = StandIn.now();
        posts.put(post.id, post);
        req.reply(200, postView(post));
    }

    private void archivePost(StandIn.Request req) throws Exception {
        Post post = ownPost(req);
        post.archived = req.json().get("archived").getAsBoolean();
        req.reply(200, postView(post));
    }

    private void deletePost(StandIn.Request req) throws Exception {
        posts.remove(ownPost(req).id);
    }

    private Post ownPost(StandIn.Request req) {
        User me = me(req);
        Post post = posts.get(Long.parseLong(req.param("id")));
        if (post == null || post.user != me.id) throw new StandIn.Fail(404, "not found");
        return post;
    }

    private static JsonObject postView(Post post) {
        return StandIn.obj("id", post.id, "file", post.file, "caption", post.caption, "created", post.created,
                "archived", post.archived);
    }

    // ---- chats ----

    private void listChats(StandIn.Request req) throws Exception {
        User me = me(req);
        JsonArray out = new JsonArray();
        for (Chat chat : chats.values()) if (chat.members.containsKey(me.id)) out.add(chatView(chat, me.id));
        req.reply(200, out);
    }

    private void direct(StandIn.Request req) throws Exception {
        User me = me(req);
        User other = user(str(req.json(), "user"));
        if (other.deleted) throw new StandIn.Fail(404, "not found");
        Chat chat = directChat(me.id, other.id);
        if (chat == null) {
            chat = new Chat();
            chat.id = s.nextId();
            chat.kind = "private";
            chat.created = StandIn.now();
            chat.members.put(me.id, member(me.id, "member"));
            if (other != me) chat.members.put(other.id, member(other.id, "member"));
            chats.put(chat.id, chat);
        }
        req.reply(200, chatView(chat, me.id));
    }

    private Chat directChat(long a, long b) {
        for (Chat chat : chats.values()) {
            if (!"private".equals(chat.kind)) continue;
            if (a == b ? chat.members.size() == 1 && chat.members.containsKey(a)
                    : chat.members.size() == 2 && chat.members.containsKey(a) && chat.members.containsKey(b)) return chat;
        }
        return null;
    }

    private void createGroup(StandIn.Request req) throws Exception {
        User me = me(req);
        JsonObject in = req.json();
        String title = str(in, "title").trim();
        if (title.isEmpty()) throw new StandIn.Fail(400, "title");
        Chat chat = new Chat();
        chat.id = s.nextId();
        chat.kind = "group";
        chat.title = title;
        chat.created = StandIn.now();
        chat.owner = me.id;
        chat.members.put(me.id, member(me.id, "owner"));
        chats.put(chat.id, chat);
        List<Long> added = new ArrayList<>();
        for (JsonElement id : in.getAsJsonArray("users")) {
            User user = users.get(id.getAsLong());
            if (user == null || user == me || user.deleted || !mayAddToGroups(user, me)) continue;
            chat.members.put(user.id, member(user.id, "member"));
            added.add(user.id);
        }
        system(chat, me.id, StandIn.obj("e", "created", "title", title));
        if (!added.isEmpty()) system(chat, me.id, StandIn.obj("e", "added", "users", added));
        req.reply(200, chatView(chat, me.id));
    }

    private void history(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = memberOf(req, me);
        if (req.query("ids") != null) {
            // Single messages (pinned ones the phone hasn't loaded)
            JsonArray out = new JsonArray();
            for (String id : req.query("ids").split(",")) {
                Message m = id.isEmpty() ? null : chat.messages.get(Long.parseLong(id));
                if (m != null && !m.hiddenFor.contains(me.id)) out.add(raw(m, me.id));
            }
            req.reply(200, out);
            return;
        }
        long before = req.query("before") == null ? 0 : Long.parseLong(req.query("before"));
        int limit = req.query("limit") == null ? 50 : Math.min(200, Integer.parseInt(req.query("limit")));
        Member mine = chat.members.get(me.id);
        List<JsonObject> page = new ArrayList<>();
        for (Message m : (before > 0 ? chat.messages.headMap(before, false) : chat.messages).descendingMap().values()) {
            if (m.hiddenFor.contains(me.id) || m.created < mine.joined) continue;
            page.add(0, raw(m, me.id));
            if (page.size() >= limit) break;
        }
        JsonArray out = new JsonArray();
        for (JsonObject m : page) out.add(m);
        req.reply(200, out);
    }

    private void send(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = memberOf(req, me);
        JsonObject in = req.json();
        List<String> kinds = new ArrayList<>();
        if (in.has("kinds")) for (JsonElement k : in.getAsJsonArray("kinds")) kinds.add(k.getAsString());
        mayWrite(chat, me, kinds);
        String clientId = str(in, "clientId");
        for (Message old : chat.messages.values()) {
            if (old.sender == me.id && !clientId.isEmpty() && clientId.equals(old.clientId)) {
                req.reply(200, raw(old, me.id)); // a retry of a message that did arrive
                return;
            }
        }
        Message m = new Message();
        m.id = s.nextId();
        m.chat = chat.id;
        m.sender = me.id;
        m.created = StandIn.now();
        m.clientId = clientId;
        m.body = str(in, "body");
        m.senderKey = str(in, "senderKey");
        m.keys = in.has("keys") ? in.getAsJsonObject("keys") : new JsonObject();
        m.replyTo = in.has("replyTo") ? in.get("replyTo").getAsLong() : 0;
        m.kinds = kinds;
        chat.messages.put(m.id, m);
        chat.members.get(me.id).readUpTo = m.id;
        deliver(chat, m);
        req.reply(200, raw(m, me.id));
    }

    private void mayWrite(Chat chat, User me, List<String> kinds) {
        if (chat.banned) throw new StandIn.Fail(403, "group_blocked");
        if ("group".equals(chat.kind)) {
            for (String kind : kinds) if (!perm(chat, me.id, kind)) throw new StandIn.Fail(403, "not_allowed");
            return;
        }
        for (long other : chat.members.keySet()) {
            if (other == me.id) continue;
            User them = users.get(other);
            if (me.blocked.contains(other)) throw new StandIn.Fail(403, "you_blocked");
            if (them.blocked.contains(me.id)) throw new StandIn.Fail(403, "blocked_by");
            if (them.deleted || them.banned || !allowed(them, me, "messages")) throw new StandIn.Fail(403, "not_allowed");
        }
    }

    private void edit(StandIn.Request req) throws Exception {
        User me = me(req);
        Message m = message(req, me);
        if (m.sender != me.id || m.sys != null) throw new StandIn.Fail(403, "not_allowed");
        JsonObject in = req.json();
        m.body = str(in, "body");
        m.senderKey = str(in, "senderKey");
        m.keys = in.getAsJsonObject("keys");
        m.edited = StandIn.now();
        Chat chat = chats.get(m.chat);
        for (long uid : chat.members.keySet()) if (!m.hiddenFor.contains(uid)) toUser(uid, "message", raw(m, uid));
        req.reply(200, raw(m, me.id));
    }

    private void deleteMessages(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = memberOf(req, me);
        JsonObject in = req.json();
        boolean everyone = in.has("everyone") && in.get("everyone").getAsBoolean();
        JsonArray ids = new JsonArray();
        for (JsonElement e : in.getAsJsonArray("ids")) {
            Message m = chat.messages.get(e.getAsLong());
            if (m == null) continue;
            if (everyone) {
                boolean mayAll = m.sender == me.id || "private".equals(chat.kind) || right(chat, me.id, "delete_messages");
                if (!mayAll) throw new StandIn.Fail(403, "no_right");
                chat.messages.remove(m.id);
                chat.pins.remove(m.id);
            } else {
                m.hiddenFor.add(me.id);
            }
            ids.add(m.id);
        }
        JsonObject event = StandIn.obj("chat", chat.id, "ids", ids);
        for (long uid : everyone ? chat.members.keySet() : List.of(me.id)) {
            toUser(uid, "deleted", event);
            toUser(uid, "chat", chatView(chat, uid));
        }
    }

    private void read(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = memberOf(req, me);
        long upTo = req.json().get("upTo").getAsLong();
        Member mine = chat.members.get(me.id);
        if (upTo <= mine.readUpTo) return;
        mine.readUpTo = upTo;
        for (long uid : chat.members.keySet()) toUser(uid, "chat", chatView(chat, uid));
    }

    private void typing(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = memberOf(req, me);
        for (long uid : chat.members.keySet()) {
            if (uid != me.id) toUser(uid, "typing", StandIn.obj("chat", chat.id, "user", me.id));
        }
    }

    private void mute(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = memberOf(req, me);
        chat.members.get(me.id).mutedUntil = req.json().get("until").getAsLong();
        toUser(me.id, "chat", chatView(chat, me.id));
        req.reply(200, chatView(chat, me.id));
    }

    private void react(StandIn.Request req) throws Exception {
        User me = me(req);
        Message m = message(req, me);
        Chat chat = chats.get(m.chat);
        if (!perm(chat, me.id, "react")) throw new StandIn.Fail(403, "not_allowed");
        JsonObject in = req.json();
        String emoji = in.has("emoji") && !in.get("emoji").isJsonNull() ? in.get("emoji").getAsString() : null;
        for (List<Long> who : m.reactions.values()) who.remove(me.id);
        m.reactions.values().removeIf(List::isEmpty);
        if (emoji != null && !emoji.isEmpty()) m.reactions.computeIfAbsent(emoji, k -> new ArrayList<>()).add(me.id);
        for (long uid : chat.members.keySet()) if (!m.hiddenFor.contains(uid)) toUser(uid, "message", raw(m, uid));
        req.reply(200, raw(m, me.id));
    }

    private void pin(StandIn.Request req) throws Exception {
        User me = me(req);
        Message m = message(req, me);
        Chat chat = chats.get(m.chat);
        if (!mayPin(chat, me.id)) throw new StandIn.Fail(403, "no_right");
        JsonObject in = req.json();
        boolean on = in.get("pin").getAsBoolean();
        boolean forBoth = !in.has("forBoth") || in.get("forBoth").getAsBoolean();
        boolean notify = in.has("notify") && in.get("notify").getAsBoolean();
        if (on) {
            chat.pins.remove(m.id);
            chat.pins.put(m.id, "group".equals(chat.kind) || forBoth ? null : new HashSet<>(Set.of(me.id)));
            if (notify || ("private".equals(chat.kind) && forBoth && chat.members.size() > 1)) {
                system(chat, me.id, StandIn.obj("e", "pinned", "message", m.id));
            }
        } else {
            Set<Long> who = chat.pins.get(m.id);
            if (who != null && !forBoth) who.remove(me.id);
            if (who == null || forBoth || who.isEmpty()) chat.pins.remove(m.id);
        }
        for (long uid : chat.members.keySet()) toUser(uid, "chat", chatView(chat, uid));
        req.reply(200, chatView(chat, me.id));
    }

    private void unpinAll(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = memberOf(req, me);
        if (!mayPin(chat, me.id)) throw new StandIn.Fail(403, "no_right");
        chat.pins.entrySet().removeIf(e -> e.getValue() == null || e.getValue().contains(me.id));
        for (long uid : chat.members.keySet()) toUser(uid, "chat", chatView(chat, uid));
        req.reply(200, chatView(chat, me.id));
    }

    // ---- groups ----

    private void leave(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = memberOf(req, me);
        if (!"group".equals(chat.kind)) throw new StandIn.Fail(400, "not_allowed");
        system(chat, me.id, StandIn.obj("e", "left"));
        chat.members.remove(me.id);
        toUser(me.id, "chat_gone", StandIn.obj("id", chat.id));
        if (chat.members.isEmpty()) {
            chats.remove(chat.id);
        } else if (chat.owner == me.id) {
            Member next = chat.members.values().iterator().next();
            next.role = "owner";
            chat.owner = next.id;
            for (long uid : chat.members.keySet()) toUser(uid, "chat", chatView(chat, uid));
        }
    }

    private void deleteGroup(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = memberOf(req, me);
        if (!"group".equals(chat.kind) || chat.owner != me.id) throw new StandIn.Fail(403, "no_right");
        chats.remove(chat.id);
        for (long uid : chat.members.keySet()) toUser(uid, "chat_gone", StandIn.obj("id", chat.id));
    }

    private void addMembers(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = group(req, me);
        if (!right(chat, me.id, "add_members") && !perm(chat, me.id, "add_members")) {
            throw new StandIn.Fail(403, "no_right");
        }
        List<Long> added = new ArrayList<>();
        for (JsonElement id : req.json().getAsJsonArray("users")) {
            User user = users.get(id.getAsLong());
            if (user == null || user.deleted || chat.members.containsKey(user.id)) continue;
            if (chat.bans.contains(user.id)) {
                if (!right(chat, me.id, "ban_users")) throw new StandIn.Fail(403, "someone_banned");
                chat.bans.remove(user.id);
            }
            if (!mayAddToGroups(user, me)) throw new StandIn.Fail(403, "not_allowed");
            chat.members.put(user.id, member(user.id, "member"));
            added.add(user.id);
        }
        if (!added.isEmpty()) system(chat, me.id, StandIn.obj("e", "added", "users", added));
        req.reply(200, chatView(chat, me.id));
    }

    private void removeMember(StandIn.Request req, boolean ban) throws Exception {
        User me = me(req);
        Chat chat = group(req, me);
        long target = Long.parseLong(req.param("user"));
        Member them = chat.members.get(target);
        if (!right(chat, me.id, "ban_users") || target == chat.owner || target == me.id) throw new StandIn.Fail(403, "no_right");
        if (them != null && "admin".equals(them.role) && chat.owner != me.id) throw new StandIn.Fail(403, "no_right");
        if (ban) chat.bans.add(target);
        if (them != null) {
            system(chat, me.id, StandIn.obj("e", "removed", "users", List.of(target)));
            chat.members.remove(target);
            toUser(target, "chat_gone", StandIn.obj("id", chat.id));
        }
        for (long uid : chat.members.keySet()) toUser(uid, "chat", chatView(chat, uid));
        req.reply(200, chatView(chat, me.id));
    }

    private void unban(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = group(req, me);
        if (!right(chat, me.id, "ban_users")) throw new StandIn.Fail(403, "no_right");
        chat.bans.remove(Long.parseLong(req.param("user")));
    }

    private void bans(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = group(req, me);
        JsonArray out = new JsonArray();
        for (long id : chat.bans) {
            User user = users.get(id);
            if (user != null) out.add(StandIn.obj("user", userView(user, me)));
        }
        req.reply(200, out);
    }

    private void setAdmin(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = group(req, me);
        Member them = chat.members.get(Long.parseLong(req.param("user")));
        if (them == null) throw new StandIn.Fail(404, "not_member");
        if (!right(chat, me.id, "add_admins") || them.id == chat.owner) throw new StandIn.Fail(403, "no_right");
        JsonObject in = req.json();
        if (in.get("admin").getAsBoolean()) {
            them.role = "admin";
            JsonObject rights = new JsonObject();
            JsonObject given = in.has("rights") && in.get("rights").isJsonObject() ? in.getAsJsonObject("rights") : null;
            for (String right : RIGHTS) {
                boolean on = given == null || (given.has(right) && given.get(right).getAsBoolean());
                // nobody hands out a right they don't hold
                rights.addProperty(right, on && right(chat, me.id, right));
            }
            them.rights = rights;
            them.title = in.has("title") && !in.get("title").isJsonNull() ? in.get("title").getAsString() : "";
            them.perms = null;
        } else {
            them.role = "member";
            them.rights = null;
            them.title = "";
        }
        changedChat(chat, req, me);
    }

    private void setMemberPerms(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = group(req, me);
        Member them = chat.members.get(Long.parseLong(req.param("user")));
        if (them == null) throw new StandIn.Fail(404, "not_member");
        if (!right(chat, me.id, "ban_users") || !"member".equals(them.role)) throw new StandIn.Fail(403, "no_right");
        JsonObject in = req.json();
        them.perms = in.has("perms") && in.get("perms").isJsonObject() ? in.getAsJsonObject("perms") : null;
        changedChat(chat, req, me);
    }

    private void setGroupPerms(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = group(req, me);
        if (!right(chat, me.id, "ban_users")) throw new StandIn.Fail(403, "no_right");
        chat.perms = req.json().getAsJsonObject("perms");
        changedChat(chat, req, me);
    }

    private void setInfo(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = group(req, me);
        if (!right(chat, me.id, "change_info") && !perm(chat, me.id, "change_info")) throw new StandIn.Fail(403, "no_right");
        JsonObject in = req.json();
        if (in.has("title")) {
            String title = in.get("title").getAsString().trim();
            if (title.isEmpty()) throw new StandIn.Fail(400, "title");
            chat.title = title;
            system(chat, me.id, StandIn.obj("e", "title", "title", title));
        }
        if (in.has("about")) chat.about = in.get("about").getAsString().trim();
        if (in.has("avatar")) {
            chat.avatar = in.get("avatar").getAsString();
            system(chat, me.id, StandIn.obj("e", "avatar"));
        }
        changedChat(chat, req, me);
    }

    private void setOwnTitle(StandIn.Request req) throws Exception {
        User me = me(req);
        Chat chat = group(req, me);
        Member mine = chat.members.get(me.id);
        if ("member".equals(mine.role)) throw new StandIn.Fail(403, "no_right");
        mine.title = str(req.json(), "title").trim();
        changedChat(chat, req, me);
    }

    private void changedChat(Chat chat, StandIn.Request req, User me) throws Exception {
        for (long uid : chat.members.keySet()) toUser(uid, "chat", chatView(chat, uid));
        req.reply(200, chatView(chat, me.id));
    }

    // ---- rules ----

    /** A permission of a member (owners and admins have them all). */
    public boolean perm(Chat chat, long uid, String key) {
        if (!"group".equals(chat.kind)) return true;
        Member m = chat.members.get(uid);
        if (m == null) return false;
        if (!"member".equals(m.role)) return true;
        return flag(chat.perms, key, true) && flag(m.perms, key, true);
    }

    /** An admin right (owners have them all). */
    public boolean right(Chat chat, long uid, String key) {
        Member m = chat.members.get(uid);
        if (m == null) return false;
        if ("owner".equals(m.role)) return true;
        return "admin".equals(m.role) && flag(m.rights, key, false);
    }

    private boolean mayPin(Chat chat, long uid) {
        return !"group".equals(chat.kind) || right(chat, uid, "pin_messages") || perm(chat, uid, "pin");
    }

    private static boolean flag(JsonObject o, String key, boolean dflt) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? dflt : o.get(key).getAsBoolean();
    }

    /** Whether `viewer` passes `owner`'s privacy rule `key`: everyone, contacts (someone owner wrote to), nobody. */
    public boolean allowed(User owner, User viewer, String key) {
        if (owner == viewer) return true;
        String rule = owner.privacy.getOrDefault(key, "everyone");
        if ("nobody".equals(rule)) return false;
        return !"contacts".equals(rule) || wroteTo(owner, viewer);
    }

    private boolean mayAddToGroups(User user, User by) {
        return !user.blocked.contains(by.id) && allowed(user, by, "groups");
    }

    private boolean wroteTo(User owner, User other) {
        Chat chat = directChat(owner.id, other.id);
        if (chat == null) return false;
        for (Message m : chat.messages.values()) if (m.sender == owner.id && m.sys == null) return true;
        return false;
    }

    private void checkUsername(String name, User self) {
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{3,31}")) throw new StandIn.Fail(400, "username");
        if (reserved.contains(name.toLowerCase(Locale.ROOT))) throw new StandIn.Fail(400, "taken");
        User owner = byLogin(name);
        if (owner != null && owner != self) throw new StandIn.Fail(400, "taken");
    }

    // ---- for AdminApi ----

    /** A user by id, @username or username; null when none. */
    public User find(String target) {
        String t = target == null ? "" : target.trim().replaceFirst("^@", "");
        try {
            User byId = users.get(Long.parseLong(t));
            if (byId != null) return byId;
        } catch (NumberFormatException notId) {
            // a name
        }
        return byLogin(t);
    }

    /** Bans or unbans an account; a ban ends its sessions (their streams get logout with banned). */
    public void ban(User user, boolean on) {
        user.banned = on;
        if (on) for (Session each : new ArrayList<>(sessions.values())) if (each.user == user.id) endSession(each, true);
    }

    public void banGroup(Chat chat, boolean on) {
        chat.banned = on;
        for (long uid : chat.members.keySet()) toUser(uid, "chat", chatView(chat, uid));
    }

    /** Forces a username (the admin's rename; no rules but uniqueness). */
    public void rename(User user, String username) {
        User owner = byLogin(username);
        if (owner != null && owner != user) throw new StandIn.Fail(400, "taken");
        user.username = username;
        changed(user);
    }

    // ---- views ----

    public JsonObject me(User u) {
        JsonObject privacy = new JsonObject();
        for (String key : List.of("lastSeen", "photo", "bio", "posts", "messages", "groups")) {
            privacy.addProperty(key, u.privacy.getOrDefault(key, "everyone"));
        }
        JsonArray blocked = new JsonArray();
        for (long id : u.blocked) blocked.add(id);
        return StandIn.obj("id", u.id, "name", u.name, "username", u.username, "avatar", u.avatar, "bio", u.bio,
                "email", u.email == null ? "" : u.email, "blocked", blocked, "privacy", privacy,
                "nameColor", u.nameColor, "profileColor", u.profileColor, "pubkey", u.pubkey, "online", true);
    }

    public JsonObject userView(User u, User viewer) {
        boolean online = isOnline(u.id);
        boolean seen = allowed(u, viewer, "lastSeen");
        JsonObject out = StandIn.obj("id", u.id, "name", u.name, "username", u.username,
                "avatar", allowed(u, viewer, "photo") ? u.avatar : null,
                "bio", allowed(u, viewer, "bio") ? u.bio : "",
                "online", seen && online && !u.deleted, "lastSeen", seen ? u.lastSeen : 0,
                "lastSeenHidden", !seen, "pubkey", u.pubkey, "deleted", u.deleted,
                "nameColor", u.nameColor, "profileColor", u.profileColor);
        if (u.blocked.contains(viewer.id)) {
            out.add("avatar", JsonNull.INSTANCE);
            out.addProperty("online", false);
            out.addProperty("lastSeenHidden", true);
            out.addProperty("lastSeen", 0);
        }
        return out;
    }

    public JsonObject chatView(Chat chat, long viewer) {
        Member mine = chat.members.get(viewer);
        JsonArray members = new JsonArray();
        for (Member m : chat.members.values()) {
            members.add(StandIn.obj("id", m.id, "role", m.role, "title", m.title, "rights", m.rights,
                    "perms", m.perms, "readUpTo", m.readUpTo));
        }
        JsonArray pinned = new JsonArray();
        for (Map.Entry<Long, Set<Long>> pin : chat.pins.entrySet()) {
            Message m = chat.messages.get(pin.getKey());
            if (m != null && !m.hiddenFor.contains(viewer) && (pin.getValue() == null || pin.getValue().contains(viewer))) {
                pinned.add(pin.getKey());
            }
        }
        JsonObject last = null;
        int unread = 0;
        for (Message m : chat.messages.descendingMap().values()) {
            if (m.hiddenFor.contains(viewer) || (mine != null && m.created < mine.joined)) continue;
            if (last == null) last = raw(m, viewer);
            if (mine == null || m.id <= mine.readUpTo) break;
            if (m.sender != viewer) unread++;
        }
        JsonObject myPerms = new JsonObject();
        for (String p : PERMS) myPerms.addProperty(p, perm(chat, viewer, p));
        JsonObject myRights = new JsonObject();
        for (String r : RIGHTS) myRights.addProperty(r, right(chat, viewer, r));
        return StandIn.obj("id", chat.id, "kind", chat.kind, "title", chat.title, "about", chat.about,
                "avatar", chat.avatar, "created", chat.created, "members", members, "perms", chat.perms,
                "pinned", pinned, "last", last, "unread", unread, "mutedUntil", mine == null ? 0 : mine.mutedUntil,
                "myPerms", myPerms, "myRights", myRights, "banned", chat.banned);
    }

    /** A message as one member gets it: the sealed body and only that member's wrapped key. */
    public JsonObject raw(Message m, long viewer) {
        JsonObject reactions = new JsonObject();
        for (Map.Entry<String, List<Long>> r : m.reactions.entrySet()) reactions.add(r.getKey(), StandIn.tree(r.getValue()));
        JsonElement key = m.keys == null ? null : m.keys.get(Long.toString(viewer));
        return StandIn.obj("id", m.id, "chat", m.chat, "sender", m.sender, "created", m.created, "edited", m.edited,
                "clientId", m.clientId, "body", m.body, "key", key, "senderKey", m.senderKey, "replyTo", m.replyTo,
                "sys", m.sys, "reactions", reactions);
    }

    // ---- delivery ----

    private void system(Chat chat, long actor, JsonObject sys) {
        Message m = new Message();
        m.id = s.nextId();
        m.chat = chat.id;
        m.sender = actor;
        m.created = StandIn.now();
        m.sys = sys;
        chat.messages.put(m.id, m);
        Member mine = chat.members.get(actor);
        if (mine != null) mine.readUpTo = m.id;
        deliver(chat, m);
    }

    private void deliver(Chat chat, Message m) {
        for (long uid : chat.members.keySet()) {
            toUser(uid, "message", raw(m, uid));
            toUser(uid, "chat", chatView(chat, uid));
        }
    }

    private void changed(User user) {
        toUser(user.id, "me", me(user));
        toContacts(user, "user");
    }

    private void toContacts(User user, String type) {
        Set<Long> seen = new HashSet<>();
        for (Chat chat : chats.values()) {
            if (!chat.members.containsKey(user.id)) continue;
            for (long uid : chat.members.keySet()) {
                if (uid != user.id && seen.add(uid)) toUser(uid, type, userView(user, users.get(uid)));
            }
        }
    }

    /** Sends an event to every messenger stream of a user. */
    public int toUser(long uid, String type, JsonElement data) {
        String json = StandIn.GSON.toJson(data);
        return s.push(st -> {
            Session session = st.token == null ? null : sessions.get(st.token);
            return session != null && session.user == uid;
        }, type, json);
    }

    public boolean isOnline(long uid) {
        for (StandIn.Stream st : s.streams()) {
            Session session = st.token == null ? null : sessions.get(st.token);
            if (session != null && session.user == uid) return true;
        }
        return false;
    }

    private void presence(StandIn.Stream st, boolean open) {
        synchronized (s) {
            Session session = st.token == null ? null : sessions.get(st.token);
            if (session == null) return;
            User user = users.get(session.user);
            session.lastActive = user.lastSeen = StandIn.now();
            toContacts(user, "user");
        }
    }

    // ---- lookups ----

    private Session session(StandIn.Request req) {
        Session session = req.token() == null ? null : sessions.get(req.token());
        if (session == null) throw new StandIn.Fail(401, "login");
        User user = users.get(session.user);
        if (user.banned) throw new StandIn.Fail(403, "banned");
        session.lastActive = StandIn.now();
        return session;
    }

    private User me(StandIn.Request req) {
        return users.get(session(req).user);
    }

    private User user(String id) {
        User user;
        try {
            user = users.get(Long.parseLong(id));
        } catch (NumberFormatException bad) {
            user = null;
        }
        if (user == null) throw new StandIn.Fail(404, "not found");
        return user;
    }

    private Chat memberOf(StandIn.Request req, User me) {
        Chat chat = chats.get(Long.parseLong(req.param("id")));
        if (chat == null || !chat.members.containsKey(me.id)) throw new StandIn.Fail(404, "not_member");
        return chat;
    }

    private Chat group(StandIn.Request req, User me) {
        Chat chat = memberOf(req, me);
        if (!"group".equals(chat.kind)) throw new StandIn.Fail(400, "not_allowed");
        return chat;
    }

    private Message message(StandIn.Request req, User me) {
        long id = Long.parseLong(req.param("id"));
        for (Chat chat : chats.values()) {
            Message m = chat.messages.get(id);
            if (m != null && chat.members.containsKey(me.id) && !m.hiddenFor.contains(me.id)) return m;
        }
        throw new StandIn.Fail(404, "not found");
    }

    private Member member(long id, String role) {
        Member m = new Member();
        m.id = id;
        m.role = role;
        m.joined = StandIn.now();
        return m;
    }

    public User byLogin(String login) {
        String l = login == null ? "" : login.trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
        for (User user : users.values()) {
            if (user.deleted) continue;
            if (user.username.toLowerCase(Locale.ROOT).equals(l) || l.equals(user.email)) return user;
        }
        return null;
    }

    private User byEmail(String email) {
        for (User user : users.values()) if (!user.deleted && email.equals(user.email)) return user;
        return null;
    }

    private static String str(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
