// Stand-in for the app server's admin console API (/api/admin/*): devices, stats, backups, messenger, schedules, games.
package com.cyronix.standin;

/*
 * Every call signs in with X-Admin-Login + X-Admin-Password (the stand-in's settings s.adminLogin /
 * s.adminPassword) or with X-Admin-Token, a token that POST /api/admin/trust gave a trusted admin device.
 * Wrong credentials answer 401; after MAX_TRIES wrong ones from one address every sign-in from there
 * answers 429 for LOCK_MS. Trust always takes a freshly typed login and password.
 *
 * The actions change the state of CoreApi, ChatApi, GamesApi and the device registry in StandIn, so the
 * app's other screens see them: a blocked device's streams are closed (it reconnects into 403) and its ping
 * says blocked; pushes and announcements go to the pings and the streams; messenger bans end sessions.
 *
 * Server backups keep the core state (announcement, intro video, features, schedules with their passwords,
 * users and documents, the edit log): one at start and one before each admin change of it or restore (not
 * when it equals the newest). GET /api/admin/backups lists "current" first. Opens (stats) are the app's own
 * event stream opening, i.e. the app coming to the front. GET /api/admin/messenger/users is the list the
 * app's messenger tab shows: {accounts, online, banned, groups, users [{id, name, username, online,
 * lastSeen, created, banned}]}.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class AdminApi {

    static final int MAX_TRIES = 5;
    static final long LOCK_MS = 10 * 60_000L;
    /** A device seen this recently counts as online even without an open stream. */
    static final long ONLINE_MS = 60_000L;

    /** The app's clock zone (the app's Config.ZONE): opens are counted by its hours and days. */
    static final ZoneId ZONE = ZoneId.of("Europe/Samara");
    static final long OPENS_KEPT_MS = 7 * 24 * 3_600_000L;
    static final int BACKUPS_KEPT = 20;

    private final StandIn s;
    private final CoreApi core;
    private final ChatApi chat;
    private final GamesApi games;
    /** When the app came to the front (its device stream opened), last OPENS_KEPT_MS. */
    public final List<Long> opens = new ArrayList<>();
    /** Server backups of the core state, newest first: {name, at, state}. */
    public final List<JsonObject> backups = new ArrayList<>();
    /** Trusted admin devices: token -> device id. */
    public final Map<String, String> tokens = new LinkedHashMap<>();
    /** Wrong sign-ins per address, and until when an address is refused (public for tests that lock themselves out). */
    public final Map<String, Integer> failures = new HashMap<>();
    public final Map<String, Long> lockedUntil = new HashMap<>();

    public AdminApi(StandIn s) {
        this.s = s;
        this.core = s.api(CoreApi.class);
        this.chat = s.api(ChatApi.class);
        this.games = s.api(GamesApi.class);

        s.route("POST", "/api/admin/login", req -> {
            signedIn(req);
            req.reply(200, StandIn.obj("ok", true));
        });
        s.route("POST", "/api/admin/trust", this::trust);
        // The app's own stream (no messenger token) opens each time it comes to the front.
        s.onStreamOpen.add(st -> {
            if (st.token != null) return;
            synchronized (s) {
                opens.add(st.openedAt);
                opens.removeIf(at -> at < StandIn.now() - OPENS_KEPT_MS);
            }
        });
        backup();

        admin("GET", "/api/admin/stats", req -> req.reply(200, stats()));
        admin("POST", "/api/admin/intro", req -> {
            backup();
            core.introVideo = bool(req.json(), "on");
        });
        admin("POST", "/api/admin/announce", req -> {
            String text = str(req.json(), "text").trim();
            backup();
            core.announce(text);
        });
        admin("GET", "/api/admin/backups", req -> {
            JsonArray out = new JsonArray();
            out.add(StandIn.obj("name", "current", "at", StandIn.now()));
            for (JsonObject b : backups) out.add(StandIn.obj("name", b.get("name"), "at", b.get("at")));
            req.reply(200, out);
        });
        admin("POST", "/api/admin/restore", req -> {
            JsonObject b = backupNamed(str(req.json(), "name"));
            // The state being replaced is kept too, so a restore can be undone.
            backup();
            restore(b.getAsJsonObject("state"));
        });
        admin("POST", "/api/admin/backups/delete", req -> {
            JsonObject in = req.json();
            if (bool(in, "old")) backups.clear();
            else backups.remove(backupNamed(str(in, "name")));
        });

        admin("GET", "/api/admin/schedules", req -> {
            JsonArray out = new JsonArray();
            for (CoreApi.Schedule sc : core.schedules.values()) {
                JsonArray users = new JsonArray();
                for (Map.Entry<Long, Long> e : sc.users.entrySet()) {
                    ChatApi.User u = chat.users.get(e.getKey());
                    users.add(StandIn.obj("id", e.getKey(), "name", u == null ? "" : u.name,
                            "username", u == null ? "" : u.username, "granted", e.getValue()));
                }
                out.add(StandIn.obj("id", sc.id, "name", sc.name, "hasPassword", !sc.password.isEmpty(),
                        "shared", sc.shared, "users", users));
            }
            req.reply(200, out);
        });
        admin("POST", "/api/admin/schedules/access", req -> {
            JsonObject in = req.json();
            CoreApi.Schedule sc = schedule(str(in, "schedule"));
            ChatApi.User u = chat.find(str(in, "target"));
            if (u == null || u.deleted) throw new StandIn.Fail(404, "nothing found");
            backup();
            if (bool(in, "granted")) sc.users.put(u.id, StandIn.now());
            else sc.users.remove(u.id);
            // The user's app asks for the schedule again: refused, it drops its stored copy.
            long updatedAt = sc.doc.has("updatedAt") ? sc.doc.get("updatedAt").getAsLong() : 0;
            chat.toUser(u.id, "schedule", StandIn.obj("id", sc.id, "updatedAt", updatedAt));
            req.reply(200, StandIn.obj("name", u.name, "username", u.username));
        });
        admin("POST", "/api/admin/schedules/password", req -> {
            JsonObject in = req.json();
            CoreApi.Schedule sc = schedule(str(in, "schedule"));
            backup();
            sc.password = str(in, "password");
        });

        admin("GET", "/api/admin/devices", req -> req.reply(200, devices()));
        admin("POST", "/api/admin/block", req -> {
            JsonObject in = req.json();
            StandIn.Device d = known(str(in, "id"));
            d.blocked = bool(in, "blocked");
            // Open streams are closed: the app reconnects into 403 and shows the blocked screen; its pings
            // say blocked too, and unblocked again after an unblock.
            if (d.blocked) for (StandIn.Stream st : s.streams()) if (st.deviceId.equals(d.id)) st.close();
        });
        admin("POST", "/api/admin/name", req -> {
            JsonObject in = req.json();
            known(str(in, "id")).name = str(in, "name").trim();
        });
        admin("POST", "/api/admin/forget", req -> {
            String id = known(str(req.json(), "id")).id;
            s.devices.remove(id);
            tokens.values().removeIf(id::equals);
        });
        admin("POST", "/api/admin/push", req -> {
            JsonObject in = req.json();
            String id = in.has("id") ? str(in, "id") : null;
            JsonObject push = StandIn.obj("id", s.nextId(), "title", str(in, "title"), "text", str(in, "text"));
            List<StandIn.Device> to = new ArrayList<>();
            if (id == null) to.addAll(s.devices.values());
            else to.add(known(id));
            // Kept for the next ping and sent on the open streams; the app shows each push id once.
            for (StandIn.Device d : to) {
                d.pushes.add(push.deepCopy());
                s.push(st -> st.deviceId.equals(d.id), "push", StandIn.GSON.toJson(push));
            }
            req.reply(200, StandIn.obj("sent", to.size()));
        });

        admin("GET", "/api/admin/messenger/users", req -> req.reply(200, messengerUsers()));
        admin("POST", "/api/admin/messenger/ban", this::messengerBan);
        admin("GET", "/api/admin/messenger/groups", req -> {
            JsonArray out = new JsonArray();
            for (ChatApi.Chat c : chat.chats.values()) {
                if (!"group".equals(c.kind)) continue;
                out.add(StandIn.obj("id", c.id, "title", c.title, "members", c.members.size(),
                        "created", c.created, "banned", c.banned));
            }
            req.reply(200, out);
        });
        admin("POST", "/api/admin/messenger/rename", req -> {
            JsonObject in = req.json();
            ChatApi.User user = chat.users.get(in.has("id") ? in.get("id").getAsLong() : 0);
            String name = str(in, "username").trim().replaceFirst("^@", "");
            if (user == null) throw new StandIn.Fail(404, "nothing found");
            if (name.isEmpty()) throw new StandIn.Fail(400, "username");
            chat.rename(user, name);
        });
        admin("GET", "/api/admin/messenger/reserved", req -> req.reply(200, StandIn.tree(chat.reserved)));
        admin("POST", "/api/admin/messenger/reserved", req -> {
            JsonArray names = req.json().getAsJsonArray("names");
            if (names == null) throw new StandIn.Fail(400, "names");
            chat.reserved.clear();
            for (JsonElement e : names) {
                String name = e.getAsString().trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
                if (!name.isEmpty()) chat.reserved.add(name);
            }
        });

        admin("GET", "/api/admin/games", req -> req.reply(200,
                StandIn.obj("players", games.listPlayers(), "leaderboard", games.leaderboard(null))));
        admin("POST", "/api/admin/grant", req -> {
            JsonObject in = req.json();
            double amount = in.has("amount") ? in.get("amount").getAsDouble() : 0;
            if (amount == 0 || Double.isNaN(amount) || Double.isInfinite(amount)) throw new StandIn.Fail(400, "amount");
            req.reply(200, games.grant(str(in, "id"), str(in, "currency"), amount));
        });
        admin("POST", "/api/admin/games/ban", req -> {
            JsonObject in = req.json();
            games.setBanned(str(in, "id"), bool(in, "banned"));
        });
        admin("POST", "/api/admin/games/reset", req -> {
            JsonObject in = req.json();
            games.reset(in.has("id") ? str(in, "id") : null, in.has("game") ? str(in, "game") : null);
        });
        admin("POST", "/api/admin/games/backup", req -> req.reply(200, StandIn.obj("name", games.backup().name)));
        admin("GET", "/api/admin/games/backups", req -> {
            JsonArray out = new JsonArray();
            for (GamesApi.Backup b : games.backups) {
                out.add(StandIn.obj("name", b.name, "at", b.at, "players", b.players.size()));
            }
            req.reply(200, out);
        });
        admin("POST", "/api/admin/games/restore", req -> {
            JsonObject in = req.json();
            if (!games.restore(str(in, "name"), in.has("id") ? str(in, "id") : null)) {
                throw new StandIn.Fail(404, "no such backup");
            }
        });
        admin("POST", "/api/admin/games/delete", req -> {
            JsonObject in = req.json();
            if (bool(in, "old")) games.deleteOldBackups();
            else if (!games.deleteBackup(str(in, "name"))) throw new StandIn.Fail(404, "no such backup");
        });
    }

    // ---- signing in ----

    /** Registers a route that answers only a signed-in admin. */
    private void admin(String method, String path, StandIn.Handler handler) {
        s.route(method, path, req -> {
            signedIn(req);
            handler.handle(req);
        });
    }

    /** A known token, or the right login and password; otherwise 401, or 429 once an address tried too often. */
    private void signedIn(StandIn.Request req) {
        String token = req.header("X-Admin-Token");
        if (token != null && !token.isEmpty()) {
            if (!tokens.containsKey(token)) throw new StandIn.Fail(401, "unknown token");
            return;
        }
        credentials(req);
    }

    private void credentials(StandIn.Request req) {
        String from = req.exchange.getRemoteAddress().getAddress().getHostAddress();
        long now = StandIn.now();
        if (lockedUntil.getOrDefault(from, 0L) > now) throw new StandIn.Fail(429, "too many attempts");
        if (s.adminLogin.equals(req.header("X-Admin-Login")) && s.adminPassword.equals(req.header("X-Admin-Password"))) {
            failures.remove(from);
            return;
        }
        int tries = failures.merge(from, 1, Integer::sum);
        if (tries >= MAX_TRIES) {
            failures.remove(from);
            lockedUntil.put(from, now + LOCK_MS);
        }
        throw new StandIn.Fail(401, "wrong login or password");
    }

    /** Trusts a device as an admin device (answering its token) or revokes it; always with typed credentials. */
    private void trust(StandIn.Request req) throws Exception {
        credentials(req);
        JsonObject in = req.json();
        String id = str(in, "id");
        if (id.isEmpty()) throw new StandIn.Fail(400, "id");
        StandIn.Device d = s.device(id);
        tokens.values().removeIf(id::equals);
        d.adminDevice = bool(in, "trusted");
        if (!d.adminDevice) return;
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        req.reply(200, StandIn.obj("token", token));
    }

    // ---- devices ----

    private StandIn.Device known(String id) {
        StandIn.Device d = s.devices.get(id);
        if (d == null) throw new StandIn.Fail(404, "no such device");
        return d;
    }

    private boolean online(StandIn.Device d) {
        return s.online(d.id) || StandIn.now() - d.lastSeen < ONLINE_MS;
    }

    private JsonArray devices() {
        JsonArray out = new JsonArray();
        for (StandIn.Device d : s.devices.values()) {
            out.add(StandIn.obj("id", d.id, "installId", d.installId, "androidId", d.androidId,
                    "manufacturer", d.manufacturer, "model", d.model, "name", d.name, "online", online(d),
                    "lastSeen", d.lastSeen, "firstSeen", d.firstSeen, "adminDevice", d.adminDevice,
                    "appVersion", d.appVersion, "androidVersion", d.androidVersion, "ip", d.ip,
                    "installs", d.installs, "edits", d.edits, "blocked", d.blocked));
        }
        return out;
    }

    // ---- overview ----

    private JsonObject stats() {
        int online = 0, blocked = 0;
        JsonArray names = new JsonArray();
        Map<String, Integer> versions = new LinkedHashMap<>();
        for (StandIn.Device d : s.devices.values()) {
            if (d.blocked) blocked++;
            if (online(d)) {
                online++;
                names.add(shownName(d));
            }
            if (!d.appVersion.isEmpty()) versions.merge(d.appVersion, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(versions.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        JsonArray versionRows = new JsonArray();
        for (Map.Entry<String, Integer> e : sorted) versionRows.add(StandIn.tree(List.of(e.getKey(), e.getValue())));

        long today = LocalDate.now(ZONE).atStartOfDay(ZONE).toInstant().toEpochMilli();
        int opensToday = 0;
        int[] byHour = new int[24];
        for (long at : opens) {
            if (at >= today) opensToday++;
            byHour[Instant.ofEpochMilli(at).atZone(ZONE).getHour()]++;
        }
        JsonArray edits = new JsonArray();
        for (JsonObject e : core.edits) edits.add(e.deepCopy());
        return StandIn.obj("total", s.devices.size(), "online", online, "opensToday", opensToday,
                "blocked", blocked, "onlineNames", names, "edits", edits, "opensByHour", byHour,
                "versions", versionRows,
                "published", core.publishedAt == 0 ? null
                        : StandIn.obj("versionName", core.versionName, "publishedAt", core.publishedAt),
                "startedAt", s.startedAt, "introVideo", core.introVideo, "announcement", core.announcement);
    }

    /** The player name the app gave, else the admin's label, else the model. */
    private String shownName(StandIn.Device d) {
        GamesApi.Player p = games.players.get(d.id);
        if (p != null && !p.name.isEmpty()) return p.name;
        if (!d.name.isEmpty()) return d.name;
        String model = (d.manufacturer + " " + d.model).trim();
        return model.isEmpty() ? d.id : model;
    }

    // ---- server backups (the core state: announcement, intro video, features, schedules, edit log) ----

    /** Keeps a copy of the core state, unless it equals the newest backup. */
    public void backup() {
        JsonObject state = coreState();
        if (!backups.isEmpty() && backups.get(0).get("state").equals(state)) return;
        backups.add(0, StandIn.obj("name", "backup-" + s.nextId(), "at", StandIn.now(), "state", state));
        while (backups.size() > BACKUPS_KEPT) backups.remove(backups.size() - 1);
    }

    private JsonObject backupNamed(String name) {
        for (JsonObject b : backups) if (b.get("name").getAsString().equals(name)) return b;
        throw new StandIn.Fail(404, "no such backup");
    }

    private JsonObject coreState() {
        JsonArray schedules = new JsonArray();
        for (CoreApi.Schedule sc : core.schedules.values()) {
            schedules.add(StandIn.obj("id", sc.id, "name", sc.name, "password", sc.password, "shared", sc.shared,
                    "users", StandIn.tree(sc.users), "doc", sc.doc.deepCopy()));
        }
        JsonArray edits = new JsonArray();
        for (JsonObject e : core.edits) edits.add(e.deepCopy());
        return StandIn.obj("announcement", core.announcement == null ? null : core.announcement.deepCopy(),
                "introVideo", core.introVideo, "features", StandIn.tree(core.features), "schedules", schedules,
                "edits", edits);
    }

    private void restore(JsonObject state) {
        JsonElement announcement = state.get("announcement");
        String text = announcement == null || announcement.isJsonNull() ? ""
                : announcement.getAsJsonObject().get("text").getAsString();
        String now = core.announcement == null ? "" : core.announcement.get("text").getAsString();
        if (!text.equals(now)) core.announce(text);
        core.introVideo = state.get("introVideo").getAsBoolean();
        java.util.Set<String> features = new java.util.LinkedHashSet<>();
        for (JsonElement e : state.getAsJsonArray("features")) features.add(e.getAsString());
        if (!features.equals(core.features)) core.setFeatures(features);
        core.schedules.clear();
        for (JsonElement e : state.getAsJsonArray("schedules")) {
            JsonObject o = e.getAsJsonObject();
            CoreApi.Schedule sc = new CoreApi.Schedule(o.get("id").getAsString(), o.get("name").getAsString());
            sc.password = o.get("password").getAsString();
            sc.shared = o.get("shared").getAsBoolean();
            for (Map.Entry<String, JsonElement> u : o.getAsJsonObject("users").entrySet()) {
                sc.users.put(Long.parseLong(u.getKey()), u.getValue().getAsLong());
            }
            sc.doc = o.getAsJsonObject("doc").deepCopy();
            core.schedules.put(sc.id, sc);
        }
        core.edits.clear();
        for (JsonElement e : state.getAsJsonArray("edits")) core.edits.add(e.getAsJsonObject().deepCopy());
    }

    // ---- schedules ----

    private CoreApi.Schedule schedule(String id) {
        CoreApi.Schedule sc = core.schedules.get(id);
        if (sc == null) throw new StandIn.Fail(404, "no such schedule");
        return sc;
    }

    // ---- messenger ----

    private JsonObject messengerUsers() {
        JsonArray list = new JsonArray();
        int online = 0, banned = 0, groups = 0;
        for (ChatApi.User u : chat.users.values()) {
            if (u.deleted) continue;
            boolean on = chat.isOnline(u.id);
            if (on) online++;
            if (u.banned) banned++;
            list.add(StandIn.obj("id", u.id, "name", u.name, "username", u.username, "online", on,
                    "lastSeen", u.lastSeen, "created", u.created, "banned", u.banned));
        }
        for (ChatApi.Chat c : chat.chats.values()) if ("group".equals(c.kind)) groups++;
        return StandIn.obj("accounts", list.size(), "online", online, "banned", banned, "groups", groups,
                "users", list);
    }

    /** The target is an account's id, @username or username, or a group's id. */
    private void messengerBan(StandIn.Request req) throws Exception {
        JsonObject in = req.json();
        String target = str(in, "target").trim();
        boolean on = bool(in, "banned");
        ChatApi.User user = chat.find(target);
        if (user != null && !user.deleted) {
            chat.ban(user, on);
            req.reply(200, StandIn.obj("name", user.name + " @" + user.username, "id", user.id));
            return;
        }
        ChatApi.Chat group = null;
        try {
            group = chat.chats.get(Long.parseLong(target.replaceFirst("^-100", "")));
        } catch (NumberFormatException notId) {
            // no group has a name for an id
        }
        if (group == null || !"group".equals(group.kind)) throw new StandIn.Fail(404, "nothing found");
        chat.banGroup(group, on);
        req.reply(200, StandIn.obj("name", group.title, "id", group.id));
    }

    // ---- helpers ----

    private static String str(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
    }

    private static boolean bool(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() && in.get(key).getAsBoolean();
    }
}
