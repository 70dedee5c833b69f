// Stand-in for the app server's core calls: devices, ping, version and APK, the core events, and the schedules.
package com.cyronix.standin;

/*
 * Every call carries X-Device-Id, X-Android-Id and X-App-Version; the schedule calls (/api/m/...) also X-M-Token,
 * whose messenger user (s.userOfToken) decides the access.
 *
 *   GET  /health                   200 {ok, startedAt}; 403 for a blocked device
 *   POST /api/device               {installId, androidId, manufacturer, model, androidVersion, appVersion,
 *                                  appVersionCode} -> 200 {blocked, features[], introVideo}
 *   POST /api/ping                 {} -> 200 {blocked, features[], introVideo, announcement {id, text} | null,
 *                                  pushes [{id, title, text}] (handed out once), grants [{id, currency, amount}]
 *                                  (GamesApi's, until POST /api/grants/done confirms them)}
 *   POST /api/push/token           {token} -> 200
 *   GET  /api/version              200 {versionCode, versionName, size, sha256, publishedAt}; 404 before publish()
 *   GET  /download/app.apk         the published APK; "Range: bytes=a-b" answers 206 with that part, 416 outside
 *   Event stream GET /api/events   "announce" {id, text} (text "" = removed), "push" {id, title, text},
 *                                  "features" {features[]}, and to the users who can see a schedule
 *                                  "schedule" {id, updatedAt} after it was saved (the app then loads it again,
 *                                  Chats.loadSchedule, and an editor with unsaved changes is told of the newer copy).
 *
 * Schedules (401 {"error":"login"} without a known X-M-Token; a user sees the shared schedules and those granted
 * to them):
 *   GET  /api/m/schedules          200 [{id, name}]
 *   GET  /api/m/schedule?id=ID     200 the schedule's document (the app's AppData JSON); 403 no access, 404 unknown
 *   POST /api/m/schedule/auth      {id, password} -> 200 {ok}; 401 wrong password; 403 no access; 429 locked
 *   POST /api/m/schedule/save      {id, password, doc} -> 200 {ok, updatedAt}; 401 wrong password; 403 no access;
 *                                  429 locked; 409 {error, updatedAt} when the server holds a newer copy (its
 *                                  updatedAt is later than the doc's); 400 without a doc
 *   A schedule without a password opens with any password. MAX_TRIES wrong passwords in a row (auth or save)
 *   from one device lock that schedule for the device for LOCK_MS (429 even for the right one).
 *
 * For AdminApi (under synchronized (s)): announcement, announce(text), introVideo, features, setFeatures(...),
 * schedules (Schedule: id, name, password, shared, users id -> granted ms, doc), edits (newest first),
 * published version fields, publish(code, name, bytes).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CoreApi {

    public static final int MAX_TRIES = 5;
    public static final long LOCK_MS = 10 * 60_000L;
    /** Changes kept per edit log entry; the rest is counted in "more". */
    static final int CHANGES_SHOWN = 10;

    public static final class Schedule {
        public final String id;
        public String name;
        /** "" means none: any password opens it. */
        public String password = "";
        /** Seen by every logged-in user, not only those granted. */
        public boolean shared;
        /** Messenger user id -> when access was granted (ms). */
        public final Map<Long, Long> users = new LinkedHashMap<>();
        /** The schedule itself, as the app saves it (AppData JSON). */
        public JsonObject doc = new JsonObject();
        final Map<String, Integer> wrong = new LinkedHashMap<>();
        final Map<String, Long> lockedUntil = new LinkedHashMap<>();

        public Schedule(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final StandIn s;
    public JsonObject announcement;
    public boolean introVideo = true;
    public final Set<String> features = new LinkedHashSet<>(List.of("chats"));
    public final Map<String, Schedule> schedules = new LinkedHashMap<>();
    /** Edit log, newest first: {at, who, appVersion, changes [{t, from, to, week, day, slot}], more}. */
    public final List<JsonObject> edits = new ArrayList<>();
    public long versionCode;
    public String versionName = "";
    public long publishedAt;
    public byte[] apk;
    public String apkSha256 = "";

    public CoreApi(StandIn s) {
        this.s = s;
        Schedule built = new Schedule("is", "IS");
        built.shared = true;
        built.password = System.getProperty("standin.schedulePassword", "schedule");
        built.doc = sampleDoc();
        schedules.put(built.id, built);

        s.route("GET", "/health", req -> {
            if (blocked(req)) throw new StandIn.Fail(403, "blocked");
            req.reply(200, StandIn.obj("ok", true, "startedAt", s.startedAt));
        });
        s.route("POST", "/api/device", this::register);
        s.route("POST", "/api/ping", this::ping);
        s.route("POST", "/api/push/token", req -> {
            device(req).pushToken = str(req.json(), "token");
            req.reply(200, StandIn.obj("ok", true));
        });
        s.route("GET", "/api/version", req -> {
            if (apk == null) throw new StandIn.Fail(404, "nothing published");
            req.reply(200, StandIn.obj("versionCode", versionCode, "versionName", versionName, "size", apk.length,
                    "sha256", apkSha256, "publishedAt", publishedAt));
        });
        s.route("GET", "/download/app.apk", this::download);

        s.route("GET", "/api/m/schedules", req -> {
            long user = user(req);
            JsonArray out = new JsonArray();
            for (Schedule schedule : schedules.values()) {
                if (canSee(schedule, user)) out.add(StandIn.obj("id", schedule.id, "name", schedule.name));
            }
            req.reply(200, out);
        });
        s.route("GET", "/api/m/schedule", req -> req.reply(200, visible(req, req.query("id")).doc));
        s.route("POST", "/api/m/schedule/auth", req -> {
            JsonObject in = req.json();
            checkPassword(req, visible(req, str(in, "id")), str(in, "password"));
            req.reply(200, StandIn.obj("ok", true));
        });
        s.route("POST", "/api/m/schedule/save", this::save);
    }

    // ---- devices ----

    private StandIn.Device device(StandIn.Request req) {
        String id = req.deviceId();
        if (id == null || id.isEmpty()) throw new StandIn.Fail(400, "no device id");
        return s.device(id);
    }

    private boolean blocked(StandIn.Request req) {
        return req.deviceId() != null && s.device(req.deviceId()).blocked;
    }

    private void register(StandIn.Request req) throws IOException {
        StandIn.Device d = device(req);
        JsonObject in = req.json();
        d.androidId = str(in, "androidId");
        d.manufacturer = str(in, "manufacturer");
        d.model = str(in, "model");
        d.androidVersion = str(in, "androidVersion");
        d.appVersion = str(in, "appVersion");
        d.appVersionCode = in.has("appVersionCode") ? in.get("appVersionCode").getAsLong() : 0;
        d.registered = true;
        req.reply(200, StandIn.obj("blocked", d.blocked, "features", features, "introVideo", introVideo));
    }

    private void ping(StandIn.Request req) throws IOException {
        StandIn.Device d = device(req);
        JsonObject out = StandIn.obj("blocked", d.blocked, "features", features, "introVideo", introVideo,
                "announcement", announcement);
        if (!d.blocked) {
            JsonArray pushes = new JsonArray();
            for (JsonObject push : d.pushes) pushes.add(push);
            d.pushes.clear();
            out.add("pushes", pushes);
            GamesApi games = s.api(GamesApi.class);
            if (games != null) out.add("grants", games.pendingGrants(d.id));
        }
        req.reply(200, out);
    }

    // ---- announcement, features, version ----

    /** Sets the announcement (a new id each time; "" removes it) and sends it to the open streams. */
    public void announce(String text) {
        announcement = text == null || text.isEmpty() ? null : StandIn.obj("id", s.nextId(), "text", text);
        JsonObject event = announcement != null ? announcement : StandIn.obj("id", 0, "text", "");
        s.push(st -> true, "announce", StandIn.GSON.toJson(event));
    }

    public void setFeatures(Set<String> names) {
        features.clear();
        features.addAll(names);
        s.push(st -> true, "features", StandIn.GSON.toJson(StandIn.obj("features", features)));
    }

    public void publish(long code, String name, byte[] bytes) {
        versionCode = code;
        versionName = name;
        apk = bytes;
        apkSha256 = sha256(bytes);
        publishedAt = StandIn.now();
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private void download(StandIn.Request req) throws IOException {
        if (apk == null) throw new StandIn.Fail(404, "nothing published");
        String range = req.header("Range");
        if (range == null) {
            req.send(200, "application/vnd.android.package-archive", apk);
            return;
        }
        Matcher m = RANGE.matcher(range.trim());
        long from = m.matches() ? Long.parseLong(m.group(1)) : -1;
        long to = m.matches() && !m.group(2).isEmpty() ? Math.min(Long.parseLong(m.group(2)), apk.length - 1L)
                : apk.length - 1L;
        if (from < 0 || from >= apk.length || to < from) {
            req.exchange.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
            throw new StandIn.Fail(416, "range not satisfiable");
        }
        int length = (int) (to - from + 1);
        req.exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        req.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
        req.exchange.sendResponseHeaders(206, length);
        req.markSent();
        try (OutputStream out = req.exchange.getResponseBody()) {
            out.write(apk, (int) from, length);
        }
    }

    // ---- schedules ----

    /** The messenger user of the call; 401 without one. */
    private long user(StandIn.Request req) {
        String token = req.token();
        Long user = token == null ? null : s.userOfToken.apply(token);
        if (user == null) throw new StandIn.Fail(401, "login");
        return user;
    }

    public boolean canSee(Schedule schedule, long user) {
        return schedule.shared || schedule.users.containsKey(user);
    }

    private Schedule visible(StandIn.Request req, String id) {
        long user = user(req);
        Schedule schedule = schedules.get(id);
        if (schedule == null) throw new StandIn.Fail(404, "no such schedule");
        if (!canSee(schedule, user)) throw new StandIn.Fail(403, "no access");
        return schedule;
    }

    /** 429 while locked; a wrong password counts towards the lock and answers 401; the right one clears the count. */
    private void checkPassword(StandIn.Request req, Schedule schedule, String password) {
        String who = req.deviceId() == null ? "" : req.deviceId();
        long now = StandIn.now();
        if (schedule.lockedUntil.getOrDefault(who, 0L) > now) throw new StandIn.Fail(429, "too many attempts");
        if (schedule.password.isEmpty() || schedule.password.equals(password)) {
            schedule.wrong.remove(who);
            return;
        }
        int wrong = schedule.wrong.merge(who, 1, Integer::sum);
        if (wrong >= MAX_TRIES) {
            schedule.wrong.remove(who);
            schedule.lockedUntil.put(who, now + LOCK_MS);
        }
        throw new StandIn.Fail(401, "wrong password");
    }

    private void save(StandIn.Request req) throws IOException {
        JsonObject in = req.json();
        Schedule schedule = visible(req, str(in, "id"));
        checkPassword(req, schedule, str(in, "password"));
        if (!in.has("doc") || !in.get("doc").isJsonObject()) throw new StandIn.Fail(400, "no doc");
        JsonObject doc = in.getAsJsonObject("doc");
        long stored = updatedAt(schedule.doc);
        if (!doc.has("updatedAt")) doc.addProperty("updatedAt", StandIn.now());
        if (updatedAt(doc) < stored) {
            req.reply(409, StandIn.obj("error", "a newer copy is on the server", "updatedAt", stored));
            return;
        }
        StandIn.Device d = device(req);
        JsonArray changes = changes(schedule.doc, doc);
        JsonArray shown = new JsonArray();
        for (int i = 0; i < changes.size() && i < CHANGES_SHOWN; i++) shown.add(changes.get(i));
        String who = !d.name.isEmpty() ? d.name : (d.manufacturer + " " + d.model).trim();
        edits.add(0, StandIn.obj("at", StandIn.now(), "schedule", schedule.id, "who", who.isEmpty() ? d.id : who,
                "appVersion", d.appVersion, "changes", shown, "more", changes.size() - shown.size()));
        d.edits++;
        schedule.doc = doc;
        String event = StandIn.GSON.toJson(StandIn.obj("id", schedule.id, "updatedAt", updatedAt(doc)));
        s.push(st -> {
            Long user = st.token == null ? null : s.userOfToken.apply(st.token);
            return user != null && canSee(schedule, user);
        }, "schedule", event);
        req.reply(200, StandIn.obj("ok", true, "updatedAt", updatedAt(doc)));
    }

    /** What a save changed, in the edit log's terms (week "odd"/"even", day 0 = Monday, slot = lesson index). */
    static JsonArray changes(JsonObject before, JsonObject after) {
        JsonArray out = new JsonArray();
        String t1 = str(before, "title"), t2 = str(after, "title");
        if (!t1.equals(t2)) out.add(StandIn.obj("t", "title", "from", t1, "to", t2));
        JsonArray s1 = array(before, "timeSlots"), s2 = array(after, "timeSlots");
        for (int i = 0; i < Math.max(s1.size(), s2.size()); i++) {
            JsonObject a = item(s1, i), b = item(s2, i);
            String r1 = str(a, "start") + "–" + str(a, "end"), r2 = str(b, "start") + "–" + str(b, "end");
            if (!r1.equals(r2)) out.add(StandIn.obj("t", "time", "slot", i, "from", r1, "to", r2));
            if (!str(a, "breakLabel").equals(str(b, "breakLabel"))) {
                out.add(StandIn.obj("t", "break", "slot", i, "from", str(a, "breakLabel"), "to", str(b, "breakLabel")));
            }
        }
        for (String week : new String[]{"odd", "even"}) {
            JsonArray c1 = array(before, week + "Counts"), c2 = array(after, week + "Counts");
            JsonArray w1 = array(before, week + "Week"), w2 = array(after, week + "Week");
            for (int day = 0; day < 7; day++) {
                Integer n1 = day < c1.size() ? c1.get(day).getAsInt() : null;
                Integer n2 = day < c2.size() ? c2.get(day).getAsInt() : null;
                if (!Objects.equals(n1, n2) && n1 != null && n2 != null) {
                    out.add(StandIn.obj("t", "cells", "week", week, "day", day, "from", n1, "to", n2));
                }
                JsonArray d1 = day < w1.size() ? w1.get(day).getAsJsonArray() : new JsonArray();
                JsonArray d2 = day < w2.size() ? w2.get(day).getAsJsonArray() : new JsonArray();
                for (int slot = 0; slot < Math.max(d1.size(), d2.size()); slot++) {
                    String a = slot < d1.size() ? d1.get(slot).getAsString() : "";
                    String b = slot < d2.size() ? d2.get(slot).getAsString() : "";
                    if (!a.equals(b)) {
                        out.add(StandIn.obj("t", "lesson", "week", week, "day", day, "slot", slot, "from", a, "to", b));
                    }
                }
            }
        }
        return out;
    }

    private static long updatedAt(JsonObject doc) {
        JsonElement e = doc.get("updatedAt");
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject item(JsonArray a, int i) {
        return i < a.size() && a.get(i).isJsonObject() ? a.get(i).getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The built-in schedule's first content: five lessons a day on weekdays, both weeks alike. */
    private static JsonObject sampleDoc() {
        String[][] days = {
                {"Mathematics Ivanov I.I. 305 lec", "Programming Petrova A.A. 214 lab", "History Sidorov P.P. 112 prac", "", ""},
                {"Physics Smirnov K.K. 401 lec", "Mathematics Ivanov I.I. 305 prac", "English Kuznetsova O.O. 220 prac", "", ""},
                {"Programming Petrova A.A. 214 lec", "Databases Orlov D.D. 318 lab", "Databases Orlov D.D. 318 lab", "", ""},
                {"Economics Volkova E.E. 101 lec", "Physics Smirnov K.K. 401 lab", "", "", ""},
                {"Networks Pavlov N.N. 207 lec", "Networks Pavlov N.N. 207 lab", "Physical education", "", ""},
                {"", "", "", "", ""},
                {"", "", "", "", ""}};
        JsonArray week = StandIn.tree(days).getAsJsonArray();
        String json = "{\"title\":\"IS\",\"timeSlots\":["
                + "{\"start\":\"8:20\",\"end\":\"9:40\",\"breakLabel\":\"\"},"
                + "{\"start\":\"9:50\",\"end\":\"11:10\",\"breakLabel\":\"Lunch\"},"
                + "{\"start\":\"11:50\",\"end\":\"13:10\",\"breakLabel\":\"\"},"
                + "{\"start\":\"13:20\",\"end\":\"14:40\",\"breakLabel\":\"\"},"
                + "{\"start\":\"15:00\",\"end\":\"16:20\",\"breakLabel\":\"\"}],\"updatedAt\":1}";
        JsonObject doc = JsonParser.parseString(json).getAsJsonObject();
        doc.add("oddWeek", week);
        doc.add("evenWeek", week.deepCopy());
        return doc;
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
