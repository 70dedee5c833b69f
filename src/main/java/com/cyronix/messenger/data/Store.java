package com.cyronix.messenger.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.cyronix.messenger.R;
import com.cyronix.messenger.chat.Chats;
import com.cyronix.messenger.games.GameGrants;
import com.cyronix.messenger.model.AppData;
import com.cyronix.messenger.notify.Notifier;
import com.cyronix.messenger.util.AppInfo;
import com.cyronix.messenger.util.Notice;
import com.cyronix.messenger.widget.WidgetUpdater;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps app data, schedules and connection state, and polls the server. */
public final class Store {

    private static final String TAG = "Store";
    private static final String PREFS = "prefs";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_BLOCKED = "blocked";
    private static final String KEY_FEATURES = "features";
    private static final String KEY_ANNOUNCEMENT = "announcement";
    private static final String KEY_ANNOUNCEMENT_DISMISSED = "announcement_dismissed";
    private static final String KEY_SCHEDULES = "schedules";
    private static final String KEY_SCHEDULE = "schedule_selected";
    /** Old single-schedule cache file, moved into the schedules folder on start. */
    private static final String CACHE_FILE = "schedule_data.json";
    /** How often, in milliseconds, the server is checked while in the foreground. */
    private static final long POLL_MS = 30_000;
    /** Feature name for chats. */
    public static final String FEATURE_CHATS = "chats";

    /** Announcement from the admin; the admin removes it by setting text to empty. */
    public static final class Announcement {
        public final long id;
        public final String text;

        public Announcement(long id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    /** A schedule: id and display name. */
    public static final class ScheduleInfo {
        public final String id;
        public final String name;

        public ScheduleInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Outcome of a server request: HTTP code (-1 when there is none), body and error text. */
    public static final class Result {
        public final int code;
        public final String body;
        public final String error;

        Result(int code, String body, String error) {
            this.code = code;
            this.body = body;
            this.error = error;
        }
    }

    /** Events are sent on the main thread. */
    public interface Listener {
        default void onDataChanged() { }

        default void onConnectionChanged() { }

        default void onRemoteConflict() { }

        default void onBlockedChanged() { }

        default void onAnnouncementChanged() { }

        default void onFeaturesChanged() { }

        default void onUpdateAvailable(UpdateInfo update) { }
    }

    /** An update the server offers, read from /api/version; the APK itself is fetched separately. */
    public static final class UpdateInfo {
        public final long versionCode;
        public final String versionName;
        /** Download size in bytes, 0 when the server does not say: then the APK is fetched in one go. */
        public final long size;
        /** SHA-256 of the APK, empty when the server gives none. */
        public final String sha256;

        public UpdateInfo(long versionCode, String versionName, long size, String sha256) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    private static Store instance;

    private final Context app;
    private final File cacheFile;
    private final File cacheDir;
    private final SharedPreferences prefs;
    private final String installId;
    /** ANDROID_ID, empty when the system has none. */
    private final String androidId;
    /** Device id and version headers, sent with every call. */
    private final Map<String, String> deviceHeaders;
    private final ServerClient client;
    private final List<Listener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newCachedThreadPool();

    private boolean foreground;
    private boolean connected;
    /** True once the app has reached the server at least once. */
    private boolean reachedServer;
    private String connectionError;
    private boolean blocked;
    private boolean registered;
    private Announcement announcement;
    /** Feature names offered to this device, set by the admin. */
    private Set<String> features;
    private UpdateInfo availableUpdate;

    private List<ScheduleInfo> schedules;
    /** Selected schedule id; null only when the account has none. */
    private String selected;
    private AppData working; // shown right away, edited when in edit mode
    private AppData synced;  // last confirmed by the server

    private boolean editMode;
    private boolean dirty;
    private boolean saving;
    /** Password accepted by unlock for the selected schedule. */
    private String sessionPassword;
    private int editVersion;
    /** updatedAt the app last saved; a change from another source that is not it means someone else saved. */
    private long lastSavedAt;

    private Store(Context context) {
        app = context;
        cacheFile = new File(context.getFilesDir(), CACHE_FILE);
        cacheDir = new File(context.getFilesDir(), "schedules");
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_DEVICE_ID, null);
        if (saved == null) {
            saved = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, saved).apply();
        }
        installId = saved;
        String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId = aid != null ? aid : "";
        blocked = prefs.getBoolean(KEY_BLOCKED, false);
        features = new HashSet<>(prefs.getStringSet(KEY_FEATURES, new HashSet<>()));
        announcement = parseAnnouncement(prefs.getString(KEY_ANNOUNCEMENT, null));
        schedules = parseSchedules(prefs.getString(KEY_SCHEDULES, null));
        selected = prefs.getString(KEY_SCHEDULE, null);

        cacheDir.mkdirs();
        if (cacheFile.exists()) {
            if (prefs.contains(KEY_SCHEDULES) && hasSchedule() && !cacheFor(selected).exists()) {
                cacheFile.renameTo(cacheFor(selected)); // one-schedule install upgrades with its data
            } else {
                cacheFile.delete();
            }
        }
        deleteCopiesNotIn(schedules);

        // Show the selected schedule's stored copy right away.
        synced = AppData.createDefault();
        showSelected(false);

        String server = com.cyronix.messenger.Config.SERVER_URL.trim();
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Device-Id", installId);
        headers.put("X-Android-Id", androidId);
        headers.put("X-App-Version", AppInfo.versionName(context));
        deviceHeaders = Collections.unmodifiableMap(new HashMap<>(headers));
        client = server.isEmpty() ? null : new ServerClient(server, headers);
    }

    /** Set up once the app starts. */
    public static synchronized void init(Context context) {
        if (instance == null) instance = new Store(context.getApplicationContext());
    }

    public static Store get() {
        return instance;
    }

    /** In the foreground keeps the live stream open and checks the server every POLL_MS; in the background stops both. */
    public void setForeground(boolean value) {
        foreground = value;
        if (client == null) return;
        if (value) {
            register();
            refresh();
            ping();
            if (!updateChecked) checkForUpdate(null);
            client.start(new ServerClient.EventSink() {
                @Override public void onConnected(boolean ok) {
                    main.post(() -> {
                        connected = ok;
                        if (ok) {
                            reachedServer = true;
                            connectionError = null;
                        }
                        notifyConnection();
                    });
                }

                @Override public void onError(String message) {
                    main.post(() -> {
                        connectionError = message;
                        notifyConnection();
                    });
                }

                @Override public void onForbidden() {
                    main.post(() -> setBlocked(true));
                }

                @Override public void onDocument(String json) {
                    // Documents are ignored here.
                }

                @Override public void onEvent(String type, String data) {
                    main.post(() -> {
                        if ("announce".equals(type)) setAnnouncement(data);
                        else if ("push".equals(type)) deliverPush(data);
                        else if ("features".equals(type)) readFeatures(data);
                    });
                }
            });
            main.removeCallbacks(poll);
            main.postDelayed(poll, POLL_MS);
        } else {
            client.stop();
            main.removeCallbacks(poll);
            connected = false;
        }
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!registered) register();
            ping();
            if (!connected) refresh();
            main.postDelayed(this, POLL_MS);
        }
    };

    /**
     * Introduce this device to the server: install id, Android id, model and version. No-op without a server
     * address.
     */
    public void register() {
        if (client == null) return;
        JSONObject body = new JSONObject();
        try {
            body.put("installId", installId);
            body.put("androidId", androidId);
            body.put("manufacturer", Build.MANUFACTURER);
            body.put("model", Build.MODEL);
            body.put("androidVersion", Build.VERSION.RELEASE);
            body.put("appVersion", AppInfo.versionName(app));
            body.put("appVersionCode", AppInfo.versionCode(app));
        } catch (JSONException ignored) {
            return;
        }
        request("POST", "/api/device", body.toString(), null, result -> {
            if (result.code == 200) {
                registered = true;
                readFeatures(result.body);
                readIntroVideo(result.body);
                try {
                    setBlocked(new JSONObject(result.body).optBoolean("blocked", false));
                } catch (JSONException ignored) { }
            } else if (result.code == 403) {
                setBlocked(true);
            }
        });
    }

    /** Heartbeat: also picks up the blocked state, features, announcement, pushes and grants. */
    private void ping() {
        request("POST", "/api/ping", "{}", null, result -> {
            if (result.code == 403) {
                setBlocked(true);
                return;
            }
            if (result.code != 200) return;
            try {
                JSONObject object = new JSONObject(result.body);
                setBlocked(object.optBoolean("blocked", false));
                readFeatures(result.body);
                readIntroVideo(result.body);
                JSONObject announcement = object.optJSONObject("announcement");
                setAnnouncement(announcement == null ? null : announcement.toString());
                JSONArray pushes = object.optJSONArray("pushes");
                if (pushes != null) {
                    for (int i = 0; i < pushes.length(); i++) {
                        deliverPush(pushes.getJSONObject(i).toString());
                    }
                }
                takeGrants(object.optJSONArray("grants"));
            } catch (JSONException ignored) { }
        });
    }

    /**
     * Applies currency/amount grants from the admin. Each id is applied once (we remember the applied
     * ones); grants with an unknown currency are skipped. All received ids are then confirmed to the server.
     */
    private void takeGrants(JSONArray grants) {
        if (grants == null || grants.length() == 0) return;
        Set<String> done = new HashSet<>(prefs.getStringSet(KEY_GRANTS_DONE, new HashSet<>()));
        JSONArray ids = new JSONArray();
        Set<String> seen = new HashSet<>();
        List<String> granted = new ArrayList<>();
        for (int i = 0; i < grants.length(); i++) {
            JSONObject grant = grants.optJSONObject(i);
            if (grant == null) continue;
            String id = grant.optString("id");
            ids.put(id);
            seen.add(id);
            String currency = grant.optString("currency");
            double amount = grant.optDouble("amount", 0);
            if (id.isEmpty() || done.contains(id) || amount == 0 || !GameGrants.known(currency)) continue;
            GameGrants.apply(app, currency, amount);
            done.add(id);
            granted.add(GameGrants.describe(app, currency, amount));
        }
        if (done.size() > 100) done.retainAll(seen); // keep the set small
        prefs.edit().putStringSet(KEY_GRANTS_DONE, done).apply();
        if (!granted.isEmpty()) {
            Notice.show(app, app.getString(R.string.grant_received, String.join(", ", granted)));
        }
        JSONObject ack = new JSONObject();
        try { ack.put("ids", ids); } catch (JSONException ignored) { }
        request("POST", "/api/grants/done", ack.toString(), null, r -> { });
    }

    private static final String KEY_GRANTS_DONE = "grantsDone";

    /** Reads the features list from a server answer and tells the listeners when it changed. */
    private void readFeatures(String body) {
        try {
            JSONArray array = new JSONObject(body).optJSONArray("features");
            if (array == null) return;
            Set<String> parsed = new HashSet<>();
            for (int i = 0; i < array.length(); i++) parsed.add(array.optString(i));
            if (parsed.equals(features)) return;
            features = parsed;
            prefs.edit().putStringSet(KEY_FEATURES, parsed).apply();
            for (Listener listener : new ArrayList<>(listeners)) listener.onFeaturesChanged();
        } catch (JSONException ignored) { }
    }

    /** Reads the intro video flag from a server answer; only answers that carry the field update it. */
    private void readIntroVideo(String body) {
        try {
            JSONObject object = new JSONObject(body);
            if (object.has("introVideo")) {
                prefs.edit().putBoolean(KEY_INTRO_VIDEO, object.optBoolean("introVideo", true)).apply();
            }
        } catch (JSONException ignored) { }
    }

    /** Whether the intro video plays; defaults to on until the server says otherwise. */
    public boolean introVideo() {
        return prefs.getBoolean(KEY_INTRO_VIDEO, true);
    }

    private static final String KEY_INTRO_VIDEO = "intro_video";

    /** Whether the server offered this feature to the device. */
    public boolean hasFeature(String name) {
        return features.contains(name);
    }

    /** Device id headers for requests the store does not make itself. */
    public Map<String, String> deviceHeaders() {
        return deviceHeaders;
    }

    private static Announcement parseAnnouncement(String body) {
        if (body == null) return null;
        try {
            JSONObject object = new JSONObject(body);
            String text = object.optString("text", "").trim();
            return text.isEmpty() ? null : new Announcement(object.optLong("id"), text);
        } catch (JSONException ignored) {
            return null;
        }
    }

    private void setAnnouncement(String body) {
        Announcement received = parseAnnouncement(body);
        long newId = received == null ? 0 : received.id;
        long oldId = announcement == null ? 0 : announcement.id;
        if (newId == oldId) return;
        announcement = received;
        prefs.edit().putString(KEY_ANNOUNCEMENT, received == null ? null : body).apply();
        for (Listener listener : new ArrayList<>(listeners)) listener.onAnnouncementChanged();
    }

    /** The active announcement, or null when there is none, the admin removed it, or the user dismissed it. */
    public Announcement getAnnouncement() {
        if (announcement == null) return null;
        return prefs.getLong(KEY_ANNOUNCEMENT_DISMISSED, 0) == announcement.id ? null : announcement;
    }

    /** Hides the current announcement; a new one from the admin shows again. */
    public void dismissAnnouncement() {
        if (announcement == null) return;
        prefs.edit().putLong(KEY_ANNOUNCEMENT_DISMISSED, announcement.id).apply();
        for (Listener listener : new ArrayList<>(listeners)) listener.onAnnouncementChanged();
    }

    /** Last admin push delivered, kept so a push is never shown twice however many ways it arrived. */
    private static final String KEY_LAST_PUSH = "last_push";
    private static final String KEY_PUSH_TOKEN = "push_token";

    private void deliverPush(String body) {
        try {
            JSONObject object = new JSONObject(body);
            showAdminPush(object.optLong("id"), object.optString("title", ""), object.optString("text", ""));
        } catch (JSONException ignored) { }
    }

    /** Shows an admin push once, however many ways it arrived; older or repeated ids are skipped. */
    public synchronized void showAdminPush(long id, String title, String text) {
        if (id <= prefs.getLong(KEY_LAST_PUSH, 0)) return;
        prefs.edit().putLong(KEY_LAST_PUSH, id).apply();
        Notifier.showPush(app, id, title == null ? "" : title, text == null ? "" : text);
    }

    /** Gives the server the push token for this device when it changed. */
    public void setPushToken(String token) {
        if (token == null || token.isEmpty() || token.equals(prefs.getString(KEY_PUSH_TOKEN, null))) return;
        JSONObject body = new JSONObject();
        try { body.put("token", token); } catch (JSONException ignored) { }
        request("POST", "/api/push/token", body.toString(), null, result -> {
            if (result.code == 200) prefs.edit().putString(KEY_PUSH_TOKEN, token).apply();
        });
    }

    /** Checks whether the server is reachable. */
    private void refresh() {
        request("GET", "/health", null, null, result -> {
            if (result.code == 200) {
                reachedServer = true;
                connectionError = null;
            } else if (result.code == 403) {
                setBlocked(true);
            } else {
                connectionError = result.error != null ? result.error : "server answered " + result.code;
            }
            notifyConnection();
        });
    }

    /** Takes new server data; replaces the working copy only when there are no local edits, otherwise reports a conflict. */
    private void onServerData(String body) {
        AppData remote = AppData.fromJson(body);
        if (remote == null) return; // keep what we have
        synced = remote;
        WidgetUpdater.updateAll(app);
        if (!dirty) {
            working = remote.copy();
            for (Listener listener : new ArrayList<>(listeners)) listener.onDataChanged();
        } else if (remote.updatedAt != lastSavedAt) {
            for (Listener listener : new ArrayList<>(listeners)) listener.onRemoteConflict();
        }
    }

    private void notifyConnection() {
        for (Listener listener : new ArrayList<>(listeners)) listener.onConnectionChanged();
    }

    private void setBlocked(boolean value) {
        if (blocked == value) return;
        blocked = value;
        prefs.edit().putBoolean(KEY_BLOCKED, value).apply();
        WidgetUpdater.updateAll(app);
        for (Listener listener : new ArrayList<>(listeners)) listener.onBlockedChanged();
    }

    private boolean updateChecked;

    /** Asks the server for a newer version; the callback, if any, gets the raw result. */
    public void checkForUpdate(Consumer<Result> callback) {
        request("GET", "/api/version", null, null, result -> {
            updateChecked = true;
            if (result.code == 200) {
                try {
                    JSONObject object = new JSONObject(result.body);
                    long remote = object.optLong("versionCode", 0);
                    if (remote > AppInfo.versionCode(app)) {
                        availableUpdate = new UpdateInfo(remote,
                                object.optString("versionName", String.valueOf(remote)),
                                object.optLong("size", 0), object.optString("sha256", ""));
                        for (Listener l : new ArrayList<>(listeners)) l.onUpdateAvailable(availableUpdate);
                    } else {
                        availableUpdate = null;
                    }
                } catch (JSONException ignored) { }
            }
            if (callback != null) callback.accept(result);
        });
    }

    /** The update the server offers, or null when this build is current. */
    public UpdateInfo getAvailableUpdate() {
        return availableUpdate;
    }

    /** Downloads the APK in pieces when the size is known, otherwise in one go; calls back on the main thread. */
    public void downloadUpdate(File target, IntConsumer progress, Consumer<String> done) {
        if (client == null) {
            done.accept("no server");
            return;
        }
        UpdateInfo update = availableUpdate;
        new Thread(() -> {
            String error = null;
            try {
                if (update != null && update.size > 0) {
                    client.downloadInPieces("/download/app.apk", target, update.size, update.sha256,
                        percent -> main.post(() -> progress.accept(percent)));
                } else {
                    client.download("/download/app.apk", target);
                }
            } catch (IOException ex) {
                error = ServerClient.describe(ex);
            }
            String result = error;
            main.post(() -> done.accept(result));
        }, "update-download").start();
    }

    /** Schedules available to the account. */
    public List<ScheduleInfo> schedules() {
        return new ArrayList<>(schedules);
    }

    /** The selected schedule, or null when the account has none. */
    public ScheduleInfo selectedSchedule() {
        for (ScheduleInfo info : schedules) if (info.id.equals(selected)) return info;
        return null;
    }

    public boolean hasSchedule() {
        return selectedSchedule() != null;
    }

    /**
     * Stores the schedule list, drops stored copies of removed schedules, and selects the first schedule
     * when the selection is gone.
     */
    public void setSchedules(List<ScheduleInfo> list) {
        schedules = new ArrayList<>(list);
        JSONArray arr = new JSONArray();
        for (ScheduleInfo info : list) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", info.id).put("name", info.name);
            } catch (JSONException ignored) { }
            arr.put(object);
        }
        prefs.edit().putString(KEY_SCHEDULES, arr.toString()).apply();
        deleteCopiesNotIn(list);
        if (!hasSchedule()) {
            // First schedule in the list.
            selected = list.isEmpty() ? null : list.get(0).id;
            prefs.edit().putString(KEY_SCHEDULE, selected).apply();
            showSelected(true);
        }
        for (Listener listener : new ArrayList<>(listeners)) listener.onDataChanged();
    }

    /** User chose the active schedule in the picker. */
    public void selectSchedule(String id) {
        if (id.equals(selected)) return;
        selected = id;
        prefs.edit().putString(KEY_SCHEDULE, id).apply();
        showSelected(true);
    }

    /**
     * Stores a schedule JSON from the server; null means there is no access, so the stored copy is dropped.
     */
    public void applySchedule(String id, String json) {
        boolean known = false;
        for (ScheduleInfo info : schedules) if (info.id.equals(id)) known = true;
        if (!known) return; // not one of our schedules
        reachedServer = true;
        if (json == null) {
            cacheFor(id).delete(); // no access anymore: drop the copy
            if (id.equals(selected)) showSelected(true);
        } else {
            writeFile(cacheFor(id), json);
            if (id.equals(selected)) onServerData(json);
        }
    }

    /** Forgets all schedules and their stored copies. */
    public void clearSchedules() {
        setSchedules(new ArrayList<>());
    }

    /** Stored copy of one schedule; the id is reduced to lowercase letters and digits. */
    private File cacheFor(String id) {
        return new File(cacheDir, id.replaceAll("[^a-z0-9]", "") + ".json");
    }

    private void deleteCopiesNotIn(List<ScheduleInfo> list) {
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            boolean kept = false;
            for (ScheduleInfo info : list) {
                if (file.getName().equals(cacheFor(info.id).getName())) kept = true;
            }
            if (!kept) file.delete();
        }
    }

    /** Loads the stored copy of the selected schedule for offline use. */
    private void showSelected(boolean notify) {
        AppData fromCache = hasSchedule() ? AppData.fromJson(readFile(cacheFor(selected))) : null;
        synced = fromCache != null ? fromCache : AppData.createDefault();
        working = synced.copy();
        dirty = false;
        editMode = false;
        sessionPassword = null; // password from another schedule does not open this one
        if (notify) {
            WidgetUpdater.updateAll(app);
            for (Listener listener : new ArrayList<>(listeners)) listener.onDataChanged();
        }
    }

    private static List<ScheduleInfo> parseSchedules(String json) {
        List<ScheduleInfo> list = new ArrayList<>();
        if (json == null) return list;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                list.add(new ScheduleInfo(o.getString("id"), o.optString("name", o.getString("id"))));
            }
        } catch (JSONException ignored) { }
        return list;
    }

    /** Adds the account session token to schedule-service requests. */
    private static Map<String, String> accountHeaders(Map<String, String> headers) {
        Map<String, String> result = headers != null ? new HashMap<>(headers) : new HashMap<>();
        String token = Chats.sessionToken();
        if (token != null) result.put("X-M-Token", token);
        return result;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The working copy: shown, and edited in edit mode. */
    public AppData data() {
        return working;
    }

    public AppData syncedData() {
        return synced;
    }

    public boolean isServerConfigured() {
        return client != null;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasReachedServer() {
        return reachedServer;
    }

    public String getConnectionError() {
        return connected ? null : connectionError;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isForeground() {
        return foreground;
    }

    public String installId() {
        return installId;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean value) {
        editMode = value;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isSaving() {
        return saving;
    }

    public void markDirty() {
        dirty = true;
        editVersion++;
    }

    /** Sends a request to the server in the background and passes the result to the callback on the main thread. */
    public void request(String method, String path, String body, Map<String, String> extra,
                        Consumer<Result> callback) {
        if (client == null) {
            callback.accept(new Result(-1, null, "no server address in the app"));
            return;
        }
        Map<String, String> headers = extra != null ? extra : new HashMap<>();
        io.execute(() -> {
            Result result;
            try {
                ServerClient.Response response = client.request(method, path, body, headers);
                result = new Result(response.code, response.body, null);
            } catch (IOException ex) {
                result = new Result(-1, null, ServerClient.describe(ex));
            }
            Result finalResult = result;
            main.post(() -> callback.accept(finalResult));
        });
    }

    public enum UnlockResult { OK, WRONG, BLOCKED, NO_CONNECTION }

    /** Asks the service whether the password opens the active schedule; BLOCKED after failed password attempts. */
    public void unlock(String password, Consumer<UnlockResult> callback) {
        if (client == null) {
            callback.accept(UnlockResult.NO_CONNECTION);
            return;
        }
        ScheduleInfo schedule = selectedSchedule();
        if (schedule == null) {
            callback.accept(UnlockResult.WRONG);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("id", schedule.id).put("password", password);
        } catch (JSONException ignored) { }
        request("POST", "/api/m/schedule/auth", body.toString(), accountHeaders(null), result -> {
            UnlockResult outcome = result.code == 200 ? UnlockResult.OK
                    : result.code == 429 ? UnlockResult.BLOCKED
                    : result.code == -1 ? UnlockResult.NO_CONNECTION : UnlockResult.WRONG;
            if (outcome == UnlockResult.OK) sessionPassword = password;
            callback.accept(outcome);
        });
    }

    /** Throws away local changes and goes back to the copy acknowledged by the server. */
    public void discard() {
        working = synced.copy();
        dirty = false;
    }

    /** Saves changes in the background. */
    public void save(Consumer<String> callback) {
        Consumer<String> done = callback != null ? callback : e -> { };
        if (client == null) {
            done.accept("no server address in the app (Config.SERVER_URL)");
            return;
        }
        // Saving needs the password accepted by unlock.
        if (sessionPassword == null) {
            done.accept("enter the password again");
            return;
        }
        if (saving) {
            done.accept("already saving");
            return;
        }
        saving = true;
        AppData snapshot = working.copy();
        snapshot.updatedAt = System.currentTimeMillis();
        lastSavedAt = snapshot.updatedAt;
        int savedVersion = editVersion;
        String json = snapshot.toJson();

        ScheduleInfo schedule = selectedSchedule();
        if (schedule == null) {
            saving = false;
            done.accept("no access to the schedule");
            return;
        }
        // `saving` must reset on every path, including a broken snapshot,
        // or the editor shows "saving" forever.
        JSONObject body = new JSONObject();
        try {
            body.put("id", schedule.id).put("password", sessionPassword)
                    .put("doc", new JSONObject(json));
        } catch (JSONException bad) {
            saving = false;
            done.accept("broken schedule");
            return;
        }
        request("POST", "/api/m/schedule/save", body.toString(), accountHeaders(null), result -> {
            String error = result.code == 200 ? null
                    : result.code == 401 ? "wrong password"
                    : result.code == 403 ? "no access to the schedule"
                    : result.code == 429 ? "too many wrong passwords, try later"
                    : result.error != null ? result.error : "server answered " + result.code;
            saving = false;
            if (error == null) {
                writeFile(cacheFor(schedule.id), json);
                if (schedule.id.equals(selected)) {
                    synced = snapshot;
                    working.updatedAt = snapshot.updatedAt;
                    if (editVersion == savedVersion) {
                        dirty = false;
                    }
                }
                reachedServer = true;
                WidgetUpdater.updateAll(app);
            } else if (result.code == 401) {
                sessionPassword = null; // it expired or is wrong: ask for it again
            } else if (result.code == 403) {
                Chats.get(app).loadSchedules(); // access revoked: update the list
            }
            done.accept(error);
        });
    }

    private static String readFile(File file) {
        if (!file.exists()) return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Log.e(TAG, "Read failed: " + file, ex);
            return null;
        }
    }

    private static void writeFile(File file, String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            Log.e(TAG, "Write failed: " + file, ex);
        }
    }
}
