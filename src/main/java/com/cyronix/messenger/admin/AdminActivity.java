/*
 * Runs an admin console for the app. It builds sign-in headers once in onCreate, from a saved
 * token or from a typed login and password, and sends them with almost every server request. The
 * screen is split into seven tab panels; the devices and messenger tabs are re-fetched every 15
 * seconds while the activity is resumed. Reads go straight through Store.get().request, while most
 * writes go through post, which turns a Fill into a JSON body and runs a success or failure
 * callback that usually reloads the affected section. The device list is cached in devices and
 * filtered locally by chip and search text.
 */
package com.cyronix.messenger.admin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;
import com.cyronix.messenger.BaseActivity;
import com.cyronix.messenger.BlockedActivity;
import com.cyronix.messenger.Config;
import com.cyronix.messenger.R;
import com.cyronix.messenger.data.Store;
import com.cyronix.messenger.games.GameData;
import com.cyronix.messenger.games.GameGrants;
import com.cyronix.messenger.notify.Notifier;
import com.cyronix.messenger.ui.Texts;
import com.cyronix.messenger.util.AppInfo;
import com.cyronix.messenger.widget.WidgetUpdater;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Admin console; all data comes from the server. */
public class AdminActivity extends BaseActivity {
    /**
     * Used only by time(), which formats in Config.ZONE, so every timestamp on the screen is shown
     * as day.month.year hours:minutes in that zone.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /** How often the list re-fetches while it's on screen, so a device coming
     * online/going offline shows up without the admin tapping refresh. */
    private static final long REFRESH_MS = 15_000;

    /**
     * Filter chips read by matchesFilter; a change of checked chip re-renders the cached list
     * without a network call.
     */
    private ChipGroup filter;
    private EditText search;
    private LinearLayout list;
    private TextView summary;
    private View progress;
    private LinearLayout stats;
    /**
     * Holds the device objects from the last successful devices response, in server order. It is
     * replaced on each load and also edited in place by forget, rename and block actions, so the
     * list can redraw without a fetch.
     */
    private final List<JSONObject> devices = new ArrayList<>();
    /**
     * Set once in onCreate and sent with every request from this class except trust, which uses
     * credentials typed into a dialog instead.
     */
    Map<String, String> auth;
    /**
     * Posts to the main looper, so autoRefresh runs on the UI thread and can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built in onCreate before the tab listener is added, because both showTab and autoRefresh
     * call reload on it.
     */
    private AdminMessengerTab messengerTab;
    private AdminSchedulesTab schedulesTab;
    /** Last edit log received from the server, shown on tap in the stats. */
    private org.json.JSONArray lastEdits;
    /**
     * Reschedules itself at the end of every run, so one post in onResume starts a chain that
     * lasts until onPause removes it. Only the devices tab (1) and the messenger tab (2) reload;
     * on any other tab the runnable just waits for the next tick.
     */
    private final Runnable autoRefresh = new Runnable() {
        @Override public void run() {
            // Passing false skips the spinner, so a background refresh does not flash the progress
            // view every 15 seconds.
            if (tab == 1) loadDevices(false); // background refresh keeps state
            if (tab == 2) messengerTab.reload();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    /**
     * A token extra wins in onCreate; the login and password extras are read only when no token is
     * present.
     */
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_LOGIN = "login";
    private static final String EXTRA_PASSWORD = "password";

    /** Starts the screen with a saved device token. */
    public static void openWithToken(android.content.Context context, String token) {
        // The token ends up in auth through AdminAccess.tokenHeaders, which replaces the
        // login/password headers for this screen.
        context.startActivity(new Intent(context, AdminActivity.class).putExtra(EXTRA_TOKEN, token));
    }

    /** Starts the screen with explicitly typed credentials. */
    public static void open(Context context, String login, String password) {
        // The login and password travel in the intent and are turned into headers by authHeaders
        // when the activity is created.
        context.startActivity(new Intent(context, AdminActivity.class)
                .putExtra(EXTRA_LOGIN, login).putExtra(EXTRA_PASSWORD, password));
    }

    /** Builds sign-in headers from a login and a password. */
    public static Map<String, String> authHeaders(String login, String password) {
        // The same header pair is built by askCredentials for trust calls, so a new header name
        // must be handled in both paths.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Admin-Login", login);
        headers.put("X-Admin-Password", password);
        return headers;
    }

    @Override
    protected void onCreate(Bundle saved) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(saved);
        setContentView(R.layout.activity_admin);
        String token = getIntent().getStringExtra(EXTRA_TOKEN);
        // A null token means the screen was opened through open, so the typed login and password
        // become the headers for the whole session.
        auth = token != null
                ? AdminAccess.tokenHeaders(token)
                : authHeaders(getIntent().getStringExtra(EXTRA_LOGIN),
                        getIntent().getStringExtra(EXTRA_PASSWORD));
        stats = findViewById(R.id.adminStats);
        list = findViewById(R.id.adminList);
        summary = findViewById(R.id.adminSummary);
        search = findViewById(R.id.adminSearch);
        filter = findViewById(R.id.adminFilter);
        progress = findViewById(R.id.adminProgress);
        // Each keystroke re-filters the cached devices list; nothing is fetched from the server
        // while typing.
        search.addTextChangedListener(
                com.cyronix.messenger.util.Views.watcher(s -> renderDevices()));
        // Changing the filter chip also only re-renders from the cache.
        filter.setOnCheckedStateChangeListener((group, ids) -> renderDevices());

        MaterialToolbar toolbar = findViewById(R.id.adminToolbar);
        // Navigation just closes the activity; polling stops through onPause.
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.inflateMenu(R.menu.admin_menu);
        // Any menu item triggers a full reload: the device list with a visible spinner, plus the
        // stats block.
        toolbar.setOnMenuItemClickListener(item -> { load(); return true; });

        /* Content is grouped into tabs so the screen is not one huge scroll:
         * monitoring up top, then games, then the send/test tools below. */
        tabs = new View[]{
                findViewById(R.id.tabOverview), findViewById(R.id.tabDevices),
                findViewById(R.id.tabMessenger), findViewById(R.id.tabSchedules),
                findViewById(R.id.tabGames), findViewById(R.id.tabMessages),
                findViewById(R.id.tabTests)};
        // The titles and icons arrays must stay in the same order and length as the tabs array,
        // because showTab uses the tab position as an index into tabs.
        TabLayout tabLayout = findViewById(R.id.adminTabs);
        int[] titles = {R.string.admin_tab_overview, R.string.admin_tab_devices,
                R.string.admin_tab_messenger, R.string.admin_tab_schedules,
                R.string.admin_tab_games, R.string.admin_tab_messages,
                R.string.admin_tab_tests};
        int[] icons = {R.drawable.ic_home, R.drawable.ic_devices,
                R.drawable.ic_chats, R.drawable.ic_calendar, R.drawable.ic_games,
                R.drawable.ic_notification, R.drawable.ic_settings};
        // The tabs are added before the selection listener exists, so the first tab's automatic
        // selection does not call showTab; tab stays 0 until the admin picks one.
        for (int i = 0; i < titles.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(titles[i]).setIcon(icons[i]));
        }
        // Both helpers get this activity and their own container view; they must exist before the
        // listener below can call reload on them.
        messengerTab = new AdminMessengerTab(this, findViewById(R.id.adminMessenger));
        schedulesTab = new AdminSchedulesTab(this, findViewById(R.id.adminSchedules));
        // Only a new selection refreshes content; tapping the tab already shown does nothing,
        // because reselection is ignored.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab selected) {
                // The position matches the tabs array index; for example, position 4 shows the
                // games panel and calls loadGames.
                showTab(selected.getPosition());
            }
            @Override public void onTabUnselected(TabLayout.Tab unselected) { }
            @Override public void onTabReselected(TabLayout.Tab reselected) { }
        });

        // setupMessages attaches the intro switch listener before load runs, so renderStats can
        // later set the switch under the introUpdating guard without sending a request.
        setupMessages();
        // Fills the admin-device text and button from AdminAccess before any trust call can change
        // them.
        setupAdminDevice();
        // Builds the tests panel once up front; showTab rebuilds it whenever tab 6 is opened.
        buildTests();
        // The first load uses the spinner path and also fetches stats for the overview.
        load();
    }

    @Override
    protected void onResume() {
        // The first refresh comes a full REFRESH_MS after the activity returns, not right away.
        super.onResume();
        // Resume the periodic device list now it's back in front.
        handler.postDelayed(autoRefresh, REFRESH_MS);
    }

    @Override
    protected void onPause() {
        // Removing the callback breaks the self-posting chain, so no request starts while the
        // screen is hidden.
        super.onPause();
        // No point polling an invisible screen.
        handler.removeCallbacks(autoRefresh);
    }

    /**
     * The seven tab panels in tab order; exactly one is visible after showTab.
     */
    private View[] tabs;
    /**
     * Index of the visible panel, read by autoRefresh to decide what to reload.
     */
    private int tab;

    /**
     * Sets the current index first so autoRefresh sees it, then hides every panel but one. Tabs 0
     * and 5 have no reload here; their contents come from loadStats and from setupMessages.
     */
    private void showTab(int index) {
        tab = index;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        // Opening a tab refreshes its content.
        if (index == 1) loadDevices(false);
        if (index == 2) messengerTab.reload();
        if (index == 3) schedulesTab.reload();
        if (index == 4) loadGames();
        // Rebuilding tests refreshes the diagnostics text, such as the connection and notification
        // state.
        if (index == 6) buildTests();
    }

    /**
     * Shared by onCreate and the toolbar menu; the two requests run independently, and either one
     * can fail alone.
     */
    private void load() {
        loadDevices(true);   // visible spinner on a manual/first load
        loadStats();
    }

    /**
     * The spinner is shown only when asked, but it is hidden on every reply, success or not.
     */
    private void loadDevices(boolean showSpinner) {
        if (showSpinner) progress.setVisibility(View.VISIBLE);
        Store.get().request("GET", "/api/admin/devices", null, auth, result -> {
            progress.setVisibility(View.GONE);
            // On an error only the summary line changes; the cached devices and their cards stay
            // on screen.
            if (result.code != 200) {
                summary.setText(getString(R.string.admin_error,
                        result.error != null ? result.error : "HTTP " + result.code));
                return;
            }
            try {
                // A body that is not a JSON array throws here, before devices is cleared, so the
                // old list survives in that case.
                JSONArray array = new JSONArray(result.body);
                devices.clear();
                for (int i = 0; i < array.length(); i++) devices.add(array.getJSONObject(i));
                // Redraws with the current filter and search text applied to the new data.
                renderDevices();
            } catch (JSONException e) {
                summary.setText(getString(R.string.admin_error, e.getMessage()));
            }
        });
    }

    /** Pulls the activity stats and players' known versions from the server. */
    private void loadStats() {
        // Every reply clears the stats container first, so a refresh never duplicates sections.
        Store.get().request("GET", "/api/admin/stats", null, auth, result -> {
            stats.removeAllViews();
            // A 404 is read as a server without this endpoint and gets its own message instead of
            // the generic error.
            if (result.code == 404) {
                // An older server has no stats endpoint; say so instead of
                // leaving the whole section missing.
                stats.addView(note(getString(R.string.admin_old_server)));
                return;
            }
            if (result.code != 200) {
                stats.addView(note(getString(R.string.admin_error,
                        result.error != null ? result.error : "HTTP " + result.code)));
                return;
            }
            // Parsing and drawing are in one try, so a JSON failure partway through leaves the
            // sections drawn so far, followed by the error note.
            try { renderStats(new JSONObject(result.body)); }
            catch (JSONException e) {
                stats.addView(note(getString(R.string.admin_error, e.getMessage())));
            }
        });
    }

    /**
     * Draws the overview in a fixed order: counters, names online, edit and backup buttons, opens
     * by hour, versions, then server info. It also syncs the intro switch and the current
     * announcement text, which live in the layout rather than the stats box.
     */
    private void renderStats(JSONObject root) throws JSONException {
        stats.addView(heading(getString(R.string.admin_stats_title)));

        // Each entry is a string resource and its value; a missing key reads as 0 through optInt.
        int[][] counters = {
                {R.string.admin_stat_total, root.optInt("total")},
                {R.string.admin_stat_online, root.optInt("online")},
                {R.string.admin_stat_opens_today, root.optInt("opensToday")},
                {R.string.admin_stat_blocked, root.optInt("blocked")}};
        LinearLayout row = null;
        // Two counters per row: i=0 starts a row, i=1 joins it, i=2 starts the next, so four
        // counters fill two rows.
        for (int i = 0; i < counters.length; i++) {
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                row.setPadding(dp(12), 0, dp(12), 0);
                stats.addView(row);
            }
            // row is never null here, because index 0 always creates it.
            row.addView(counter(counters[i][1], getString(counters[i][0])));
        }
        // Who is in the app right now, by the name each installation gave.
        org.json.JSONArray names = root.optJSONArray("onlineNames");
        // The line is added only when at least one name arrived; an empty array shows nothing.
        if (names != null && names.length() > 0) {
            java.util.List<String> people = new ArrayList<>();
            // Names are joined in server order, for example "● a, b".
            for (int i = 0; i < names.length(); i++) people.add(names.getString(i));
            android.widget.TextView who = note("● " + String.join(", ", people));
            // The same colour constant marks online devices in deviceCard.
            who.setTextColor(0xFF2E9E5B);
            who.setPadding(dp(16), dp(8), dp(16), 0);
            stats.addView(who);
        }
        // Edits history and the backup snapshot live behind two buttons rather
        // than always-visible lines.
        lastEdits = root.optJSONArray("edits");
        // addButtons takes Object varargs, so the method references are cast to Runnable to give
        // them a target type.
        addButtons(stats, R.string.admin_edits_button, (Runnable) this::showEdits,
                R.string.admin_backups, (Runnable) this::showBackups);

        JSONArray hours = root.optJSONArray("opensByHour");
        // The chart is drawn only when exactly 24 values arrive, one per hour; any other length
        // skips it.
        if (hours != null && hours.length() == 24) {
            stats.addView(heading(getString(R.string.admin_opens_by_hour)));
            java.util.List<String[]> bars = new ArrayList<>();
            // h=0 is labelled "0", hours 1 and 2 are blank, and h=3 is labelled "3", and so on up
            // to 21.
            for (int h = 0; h < 24; h++) {
                // Every third hour keeps the axis readable on a narrow phone.
                bars.add(new String[]{h % 3 == 0 ? String.valueOf(h) : "",
                        String.valueOf(hours.getInt(h))});
            }
            // integers is false, so no numbers are drawn above the bars; only the hour labels
            // appear underneath.
            stats.addView(columnChart(bars, false));
        }

        // addBars returns without a heading when the array is missing or empty.
        addBars(R.string.admin_versions, root.optJSONArray("versions"));

        // Without a published object, the footer holds only the server start line.
        JSONObject published = root.optJSONObject("published");
        StringBuilder foot = new StringBuilder();
        if (published != null) {
            foot.append(getString(R.string.admin_published,
                    published.optString("versionName"),
                    time(published.optLong("publishedAt")))).append('\n');
        }
        // A missing startedAt reads as 0, which time() shows as a dash.
        foot.append(getString(R.string.admin_server_up,
                time(root.optLong("startedAt"))));
        stats.addView(heading(getString(R.string.admin_server)));
        stats.addView(note(foot.toString()));

        // The switch lives in the messages panel but is set from the stats reply.
        com.google.android.material.materialswitch.MaterialSwitch intro =
                findViewById(R.id.introVideoSwitch);
        // The flag is raised around setChecked so the listener from setupMessages ignores this
        // change and does not post it back to the server.
        introUpdating = true;
        // When the server sends no introVideo field, the switch shows on.
        intro.setChecked(root.optBoolean("introVideo", true));
        introUpdating = false;

        // The announcement that is currently live, if any.
        JSONObject now = root.optJSONObject("announcement");
        // A missing announcement object shows the "none" text; otherwise the live text is shown.
        android.widget.TextView current = findViewById(R.id.announceCurrent);
        current.setText(now == null ? getString(R.string.admin_announce_none)
                : getString(R.string.admin_announce_now, now.optString("text")));

    }

    /** Shows a scrolling list in a dialog; tall content should not take a screen. */
    private androidx.appcompat.app.AlertDialog window(int title, LinearLayout content) {
        // The caller's layout is forced to vertical and padded here, so callers only need to fill
        // it with rows.
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(4), 0, dp(8));
        // Wrapping the content in a scroll view lets a long list scroll inside the dialog.
        androidx.core.widget.NestedScrollView scroll =
                new androidx.core.widget.NestedScrollView(this);
        scroll.addView(content);
        // Returns the dialog that is already shown, so showBackups can dismiss it later; the close
        // button has no listener and just closes.
        return new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(title).setView(scroll)
                .setPositiveButton(R.string.admin_close, null).show();
    }

    /** Bans or unbans whatever target the admin types in. */
    void banById() {
        // The frame carries the padding and the field sits inside it, as dialogField arranges.
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(this);
        EditText field = dialogField("", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, wrap);
        field.setHint(R.string.admin_ban_by_id_hint);
        // The negative button unbans and the positive one bans; both pass the trimmed text, and
        // banTarget ignores an empty one.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(R.string.admin_ban_by_id).setView(wrap)
                .setNegativeButton(R.string.admin_unban,
                        (d, w) -> banTarget(field.getText().toString().trim(), false))
                .setPositiveButton(R.string.admin_messenger_ban,
                        (d, w) -> banTarget(field.getText().toString().trim(), true)).show();
    }

    void banTarget(String target, boolean ban) {
        // An empty target sends nothing and gives no feedback.
        if (target.isEmpty()) return;
        JSONObject body = new JSONObject();
        try {
            body.put("target", target);
            body.put("banned", ban);
        } catch (JSONException ignored) {
            return;
        }
        // Uses the shared auth headers; unlike post, this method reads the reply body on success.
        Store.get().request("POST", "/api/admin/messenger/ban", body.toString(),
                auth, result -> {
            if (result.code == 200) {
                JSONObject reply;
                // An unreadable body becomes an empty object, so the message still shows, as " (ID
                // )".
                try { reply = new JSONObject(result.body); }
                catch (JSONException e) { reply = new JSONObject(); }
                // Built from the server's reply, not from what was typed, so the snackbar names
                // the account or group the server matched.
                String who = reply.optString("name") + " (ID " + reply.optString("id") + ")";
                snackbar(getString(ban ? R.string.admin_messenger_banned
                        : R.string.admin_messenger_unbanned, who));
                // Reloads the messenger tab so its ban state matches the server.
                messengerTab.reload();
            } else if (result.code == 404 && result.body != null
                    && result.body.contains("nothing")) {
                // The server understood the request and found no such target.
                snackbar(getString(R.string.admin_ban_not_found, target));
            } else if (result.code == 400) {
                // A 400 is read as a server that does not understand this request and gets the
                // old-server message.
                snackbar(getString(R.string.admin_old_server));
            } else {
                // Any other status shows the error text or "HTTP" and the code.
                snackbar(getString(R.string.admin_error, result.error != null
                        ? result.error : "HTTP " + result.code));
            }
        });
    }

    /** A list of every chat group with its ban switch. */
    void showGroups() {
        // Fetched fresh each time; nothing is cached, and the dialog is built from this reply
        // alone.
        Store.get().request("GET", "/api/admin/messenger/groups", null, auth, result -> {
            if (result.code != 200) {
                // Here a 404 means the endpoint is missing, unlike banTarget, where a 404 whose
                // body says "nothing" means no such target.
                snackbar(result.code == 404 ? getString(R.string.admin_old_server)
                        : getString(R.string.admin_error, result.error != null
                        ? result.error : "HTTP " + result.code));
                return;
            }
            // This local list hides the devices list field; its rows go into the dialog, not the
            // devices tab.
            LinearLayout list = new LinearLayout(this);
            list.setOrientation(LinearLayout.VERTICAL);
            try {
                org.json.JSONArray groups = new org.json.JSONArray(result.body);
                // An empty array still opens the dialog, with a single note in it.
                if (groups.length() == 0) {
                    list.addView(note(getString(R.string.admin_groups_none)));
                }
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = groups.getJSONObject(i);
                    LinearLayout row = new LinearLayout(this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(24), dp(8), dp(16), dp(8));
                    TextView label = new TextView(this);
                    // A missing id reads as 0 and becomes "0", which is also the target sent when
                    // the switch is toggled.
                    String id = String.valueOf(group.optLong("id"));
                    label.setText("ID " + id + "  " + group.optString("title")
                            + "\n" + getString(R.string.admin_group_info,
                            group.optInt("members"), time(group.optLong("created"))));
                    row.addView(label, new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    com.google.android.material.materialswitch.MaterialSwitch ban =
                            new com.google.android.material.materialswitch.MaterialSwitch(this);
                    ban.setText(R.string.admin_messenger_ban);
                    // The state is set before the listener is attached, so filling in the server
                    // value does not send a ban request.
                    ban.setChecked(group.optBoolean("banned"));
                    // Each toggle sends the group id as the target; on success banTarget also
                    // reloads the messenger tab.
                    ban.setOnCheckedChangeListener((b, on) -> banTarget(id, on));
                    row.addView(ban);
                    list.addView(row);
                }
            } catch (JSONException e) {
                // If parsing fails, the raw body is shown in the dialog as text.
                list.addView(note(result.body));
            }
            // The dialog opens even when parsing failed, so the admin always sees some result.
            window(R.string.admin_groups, list);
        });
    }

    /** Forces a new @nickname onto an account. */
    void renameAccount(long id, String current) {
        // The current nickname is prefilled and the caret is placed at its end.
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(this);
        EditText field = dialogField(current, android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, wrap);
        field.setHint("@username");
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.admin_messenger_rename, current))
                .setView(wrap).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Only one leading @ is removed, so "@bob" becomes "bob" and "@@bob" becomes
                    // "@bob".
                    String name = field.getText().toString().trim().replaceFirst("^@", "");
                    // An empty or unchanged name sends nothing.
                    if (name.isEmpty() || name.equals(current)) return;
                    // post uses the shared auth headers; failures get post's standard error
                    // snackbar.
                    post("/api/admin/messenger/rename", j -> {
                        j.put("id", id);
                        j.put("username", name);
                    }, () -> {
                        snackbar(getString(R.string.admin_messenger_renamed, name));
                        messengerTab.reload();
                    });
                }).show();
    }

    /** Names nobody can register. */
    void editReserved() {
        // The dialog opens only after the current list has loaded, so the editor always starts
        // from the server's list.
        Store.get().request("GET", "/api/admin/messenger/reserved", null, auth, result -> {
            if (result.code != 200) {
                snackbar(result.code == 404 ? getString(R.string.admin_old_server)
                        : getString(R.string.admin_error, result.error != null
                        ? result.error : "HTTP " + result.code));
                return;
            }
            java.util.List<String> names = new ArrayList<>();
            try {
                org.json.JSONArray array = new org.json.JSONArray(result.body);
                // A body that is not an array is ignored; the field then holds the names parsed
                // before the failure, or none.
                for (int i = 0; i < array.length(); i++) names.add(array.getString(i));
            } catch (JSONException ignored) { }

            android.widget.FrameLayout wrap = new android.widget.FrameLayout(this);
            // One name per line in the editor, in the order the server sent them.
            EditText field = dialogField(String.join("\n", names),
                    android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE, wrap);
            // The field grows between 6 and 14 lines and keeps its text at the top.
            field.setMinLines(6);
            field.setMaxLines(14);
            field.setGravity(Gravity.TOP);
            // The hint only shows the format, with one name per line.
            field.setHint("admin\ngod\nsupport");
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.admin_reserved)
                    .setMessage(R.string.admin_reserved_hint).setView(wrap)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.admin_save, (d, w) -> {
                        org.json.JSONArray saved = new org.json.JSONArray();
                        // Splits on runs of whitespace, commas or semicolons: "@admin,
                        // god;support" gives "@admin", "god", "support", which become admin, god
                        // and support.
                        for (String part : field.getText().toString().split("[\\s,;]+")) {
                            String name = part.trim().replaceFirst("^@", "");
                            // Empty pieces, such as the one in front of a leading separator, are
                            // dropped.
                            if (!name.isEmpty()) saved.put(name);
                        }
                        // The whole list is replaced on the server, so a name deleted from the
                        // field is no longer reserved.
                        post("/api/admin/messenger/reserved", j ->
                                j.put("names", saved), () -> snackbar(getString(
                                R.string.admin_reserved_saved, saved.length())));
                    }).show();
        });
    }

    /** The recent edit log, one entry per change set, as plain text. */
    private void showEdits() {
        // Reads lastEdits from the last stats reply and makes no request, so the list is only as
        // fresh as the last loadStats.
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // A missing or empty log shows a single "no edits" note.
        if (lastEdits == null || lastEdits.length() == 0) {
            list.addView(note(getString(R.string.admin_no_edits)));
        } else {
            try {
                for (int i = 0; i < lastEdits.length(); i++) {
                    JSONObject edit = lastEdits.getJSONObject(i);
                    // The header reads as time, then author, then version; an author missing from
                    // the entry shows as "?".
                    StringBuilder head = new StringBuilder()
                            .append(time(edit.optLong("at")))
                            .append("  ·  ")
                            .append(edit.optString("who", "?"));
                    String version = edit.optString("appVersion", "");
                    // A JSON null reaches optString as the text "null", so that text is treated
                    // the same as a missing version.
                    if (!version.isEmpty() && !"null".equals(version)) {
                        head.append("  (").append(version).append(')');
                    }
                    TextView who = note(head.toString());
                    who.setTypeface(who.getTypeface(), Typeface.BOLD);
                    who.setPadding(dp(24), dp(8), dp(24), 0);
                    list.addView(who);

                    // Entries without a changes array show only their header line.
                    JSONArray changes = edit.optJSONArray("changes");
                    if (changes != null) {
                        java.util.List<String> lines = new ArrayList<>();
                        for (int j = 0; j < changes.length(); j++) {
                            // Each change goes through describeChange, which turns it into one
                            // line of text.
                            lines.add("• " + describeChange(changes.getJSONObject(j)));
                        }
                        // more counts changes the server left out; it is added as a line after the
                        // listed ones.
                        int more = edit.optInt("more", 0);
                        // An empty changes array still gets one bullet saying nothing changed.
                        if (lines.isEmpty()) lines.add("• " + getString(R.string.change_nothing));
                        if (more > 0) {
                            lines.add(getString(R.string.change_more, more));
                        }
                        TextView changesView = note(String.join("\n", lines));
                        changesView.setPadding(dp(32), 0, dp(24), 0);
                        list.addView(changesView);
                    }
                }
            } catch (JSONException ignored) { }
        }
        // Everything goes into one scrolling dialog, built by window.
        window(R.string.admin_edits, list);
    }

    /** Lists the backup snapshots: restore the saved state or remove it. */
    private void showBackups() {
        // The backup list is fetched each time the button is pressed, and again after every
        // restore or delete.
        Store.get().request("GET", "/api/admin/backups", null, auth, result -> {
            if (result.code != 200) {
                snackbar(getString(R.string.admin_error, result.error != null
                        ? result.error : "HTTP " + result.code));
                return;
            }
            LinearLayout list = new LinearLayout(this);
            list.setOrientation(LinearLayout.VERTICAL);
            // The slot list changes after an action and the dialog must already
            // exist to be dismissed; the array is a small indirection for that.
            final androidx.appcompat.app.AlertDialog[] window =
                    new androidx.appcompat.app.AlertDialog[1];
            // Closes the current dialog and fetches again, so the list shows the server's state
            // after the action.
            Runnable reopen = () -> {
                if (window[0] != null) window[0].dismiss();
                showBackups();
            };
            try {
                // The hint is added only after the array parses; a bad body leaves the dialog
                // empty.
                JSONArray backups = new JSONArray(result.body);
                TextView hint = note(getString(R.string.admin_backups_desc));
                hint.setPadding(dp(24), 0, dp(24), dp(4));
                list.addView(hint);
                // The bulk delete appears only with more than one entry; with 4 entries the
                // confirmation counts 3, because entry 0 is the current state.
                if (backups.length() > 1) {
                    addButtons(list, R.string.admin_backups_delete_old,
                            (Runnable) () -> confirmTwice(getString(
                                    R.string.admin_backups_delete_old_confirm,
                                    backups.length() - 1), () ->
                                    post("/api/admin/backups/delete",
                                            j -> j.put("old", true), () -> {
                                        snackbar(getString(R.string.admin_backups_deleted));
                                        reopen.run();
                                    })));
                }
                // Line 0 is the current state.
                for (int i = 0; i < backups.length(); i++) {
                    // Each row needs a name, which is what restore and delete send to the server.
                    JSONObject item = backups.getJSONObject(i);
                    final String name = item.optString("name");
                    String when = time(item.optLong("at"));
                    LinearLayout row = new LinearLayout(this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(24), 0, dp(8), 0);
                    TextView label = new TextView(this);
                    // Only entry 0 carries the "current" tag after its time.
                    label.setText(when + (i == 0
                            ? "  · " + getString(R.string.admin_backup_current) : ""));
                    label.setTextSize(13);
                    row.addView(label, new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    // Entry 0 gets no buttons, so the current state can be neither restored nor
                    // deleted from here.
                    if (i > 0) {
                        com.google.android.material.button.MaterialButton restore =
                                new com.google.android.material.button.MaterialButton(this,
                                        null, androidx.appcompat.R.attr.borderlessButtonStyle);
                        restore.setText(R.string.admin_restore);
                        // A restore asks for confirmation once, naming the snapshot's time; a
                        // delete asks twice through confirmTwice.
                        restore.setOnClickListener(b -> new com
                                .google.android.material.dialog.MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.admin_restore)
                                .setMessage(getString(R.string.admin_restore_confirm, when))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.admin_restore, (d, w) ->
                                        post("/api/admin/restore", j ->
                                                j.put("name", name), () -> {
                                            snackbar(getString(R.string.admin_restored));
                                            // A restore changes the data the stats are built from,
                                            // so stats reload before the list reopens.
                                            loadStats();
                                            reopen.run();
                                        })).show());
                        row.addView(restore);
                        // Deletes only this snapshot, identified by name.
                        row.addView(deleteButton(() -> confirmTwice(getString(
                                R.string.admin_backup_delete_confirm, when),
                                () -> post("/api/admin/backups/delete",
                                        j -> j.put("name", name), () -> {
                                    snackbar(getString(R.string.admin_backups_deleted));
                                    reopen.run();
                                }))));
                    }
                    list.addView(row);
                }
            } catch (JSONException ignored) { }
            // Stored after the dialog is built; reopen only runs from a later click, by which time
            // the slot is filled.
            window[0] = window(R.string.admin_backups, list);
        });
    }

    /** Trash button for backup rows. */
    private com.google.android.material.button.MaterialButton deleteButton(Runnable action) {
        // The style argument makes this an icon-only button; the content description gives it a
        // spoken label.
        com.google.android.material.button.MaterialButton delete =
                new com.google.android.material.button.MaterialButton(this,
                        null, com.google.android.material.R.attr.materialIconButtonStyle);
        delete.setIconResource(R.drawable.ic_delete);
        delete.setContentDescription(getString(R.string.admin_delete));
        delete.setOnClickListener(b -> action.run());
        return delete;
    }

    /** Destructive actions happen twice or not at all. */
    private void confirmTwice(String message, Runnable action) {
        // The action runs only after the positive button is tapped in both dialogs; cancelling
        // either one drops it.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(R.string.admin_delete).setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.admin_delete, (d, w) ->
                        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.admin_delete_sure_title)
                                .setMessage(R.string.admin_delete_sure)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.admin_delete_yes,
                                        (d2, w2) -> action.run()).show()).show();
    }

    /** A number with a caption under it. */
    View counter(int value, String caption) {
        // A flat card with no elevation or stroke; its weight of 1 shares a row equally with its
        // neighbour.
        com.google.android.material.card.MaterialCardView card =
                new com.google.android.material.card.MaterialCardView(this);
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setRadius(dp(14));
        card.setCardBackgroundColor(color(
                com.google.android.material.R.attr.colorSurfaceContainerHigh));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cardParams.setMargins(dp(4), dp(4), dp(4), dp(4));
        card.setLayoutParams(cardParams);
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(10), dp(8), dp(10), dp(8));
        TextView number = new TextView(this);
        // Locale.ROOT keeps the digits plain and unaffected by the device language.
        number.setText(String.format(java.util.Locale.ROOT, "%d", value));
        number.setTextSize(22);
        number.setTextColor(color(androidx.appcompat.R.attr.colorPrimary));
        number.setTypeface(number.getTypeface(), Typeface.BOLD);
        TextView label = new TextView(this);
        label.setText(caption);
        label.setTextSize(12);
        label.setMaxLines(2);
        label.setTextColor(color(com.google.android.material.R.attr.colorOnSurfaceVariant));
        inner.addView(number);
        inner.addView(label);
        card.addView(inner);
        return card;
    }

    /** Vertical bars on a shared baseline, one per entry, labelled underneath. */
    private View columnChart(java.util.List<String[]> bars, boolean integers) {
        // top starts at 1 so the division below never divides by zero, even when every value is 0.
        int top = 1;
        // Values are stored as strings and parsed here; a value that is not an integer throws
        // NumberFormatException.
        for (String[] bar : bars) top = Math.max(top, Integer.parseInt(bar[1]));
        LinearLayout chart = new LinearLayout(this);
        chart.setPadding(dp(16), 0, dp(16), 0);
        chart.setGravity(Gravity.BOTTOM);
        int height = dp(64);
        // More than 16 bars get narrower columns, so the 24-hour chart uses 7dp bars.
        int barWidth = dp(bars.size() > 16 ? 7 : 12);
        for (String[] tick : bars) {
            int value = Integer.parseInt(tick[1]);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            column.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            View bar = new View(this);
            bar.setBackground(rounded(color(androidx.appcompat.R.attr.colorPrimary)));
            bar.setLayoutParams(new LinearLayout.LayoutParams(barWidth,
                    Math.max(dp(2), height * value / top)));
            // Zero bars are dimmed, so an empty hour reads differently from a small one.
            if (value == 0) bar.setAlpha(0.25f);
            // With integers set, the count goes above the bar, and zeros get a blank label.
            if (integers) column.addView(small(value > 0 ? String.valueOf(value) : ""));
            column.addView(bar);
            // The tick label goes under the bar and may be empty, as for most hours.
            column.addView(small(tick[0]));
            chart.addView(column);
        }
        return chart;
    }

    /** A horizontal bar chart for a small distribution: label, bar, number. */
    private void addBars(int title, JSONArray rows) throws JSONException {
        // Rows are [label, value] pairs; a missing or empty array adds nothing, not even the
        // heading.
        if (rows == null || rows.length() == 0) return;
        stats.addView(heading(getString(title)));
        int top = 1;
        // The maximum is taken over all rows, including those past the eighth, so the bars scale
        // against the overall top value.
        for (int i = 0; i < rows.length(); i++) top = Math.max(top, rows.getJSONArray(i).getInt(1));
        int accent = color(androidx.appcompat.R.attr.colorPrimary);
        // Only the first eight rows are shown; a long tail stops being useful to the eye.
        for (int i = 0; i < Math.min(rows.length(), 8); i++) {
            JSONArray pair = rows.getJSONArray(i);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(2), dp(16), dp(2));

            TextView label = new TextView(this);
            label.setText(pair.getString(0));
            label.setTextSize(13);
            label.setMaxLines(1);
            label.setEllipsize(android.text.TextUtils.TruncateAt.END);
            // The label and the track split the remaining width 4:5 after the fixed 36dp count
            // column.
            label.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 4));

            android.widget.FrameLayout track = new android.widget.FrameLayout(this);
            LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
                    0, dp(10), 5);
            track.setLayoutParams(trackParams);
            View fill = new View(this);
            fill.setBackground(rounded(accent));
            int value = pair.getInt(1);
            track.addView(fill, new android.widget.FrameLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Fraction of the longest bar, for example 0.5 for a value of 6 when top is 12.
            float share = (float) value / top;
            // The track's width is known only after layout, so the fill starts at width 0 and is
            // sized in a posted task. For example, a 300px track with share 0.5 gives 150px, with
            // a 3dp minimum.
            track.post(() -> {
                fill.getLayoutParams().width = Math.max(dp(3),
                        Math.round(track.getWidth() * share));
                fill.requestLayout();
            });

            TextView count = new TextView(this);
            count.setText(String.valueOf(value));
            count.setTextSize(13);
            count.setGravity(Gravity.END);
            count.setLayoutParams(new LinearLayout.LayoutParams(dp(36),
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            row.addView(label);
            row.addView(track);
            row.addView(count);
            stats.addView(row);
        }
    }

    /** The current filter chip decides which slice of the list is shown. */
    private boolean matchesFilter(JSONObject device) {
        // Reads the chip at the moment of rendering; no checked chip, or any other chip, lets
        // every device through.
        int checked = filter.getCheckedChipId();
        if (checked == R.id.filterOnline) return device.optBoolean("online");
        if (checked == R.id.filterBlocked) return device.optBoolean("blocked");
        if (checked == R.id.filterOld) {
            // "Old" means the device's version differs from the one running here; a device with no
            // version reads as "", so it also counts as old.
            return !AppInfo.versionName(this).equals(device.optString("appVersion"));
        }
        return true;
    }

    private void renderDevices() {
        // The list is rebuilt from scratch each time; cards are not reused.
        list.removeAllViews();
        String query = search.getText() == null ? ""
                : search.getText().toString().trim().toLowerCase(Locale.ROOT);

        int visible = 0, online = 0;
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject device : devices) {
            // The online count covers every cached device, before the filter and search are
            // applied.
            if (device.optBoolean("online")) online++;
            if (!matchesFilter(device)) continue;
            // The search runs over the whole serialized object, key names included, so a query
            // matching a key name matches every device that has that key.
            if (!query.isEmpty() && !device.toString().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            shown.add(device);
            visible++;
        }
        // For example, 3 devices shown out of 10, with 4 online; an empty cache shows the empty
        // text instead.
        summary.setText(devices.isEmpty()
                ? getString(R.string.admin_empty)
                : getString(R.string.admin_devices_online, visible, devices.size(), online));

        LayoutInflater inflater = getLayoutInflater();
        // The filtered devices keep the server's order.
        for (JSONObject device : shown) list.addView(deviceCard(inflater, device));
    }

    private View deviceCard(LayoutInflater inflater, JSONObject device) {
        // Inflated against list for its layout parameters, but not attached; renderDevices adds
        // it.
        View view = inflater.inflate(R.layout.item_device, list, false);
        // id is preferred and installId is the fallback; this value is the target of every action
        // on the card.
        String install = device.optString("id", device.optString("installId"));
        String model = (device.optString("manufacturer") + " "
                + device.optString("model")).trim();
        String deviceLabel = model;
        String adminName = device.optString("name", "").trim();
        // A name set by the admin is put in front of the model, for example "Office · Maker
        // Model".
        if (!adminName.isEmpty()) deviceLabel = adminName + " · " + deviceLabel;
        ((TextView) view.findViewById(R.id.deviceModel)).setText(deviceLabel);

        boolean online = device.optBoolean("online");
        TextView status = view.findViewById(R.id.deviceStatus);
        // Online devices show a dot; others show when they were last seen. Admin devices also get
        // a key badge.
        status.setText((online
                ? "● " + getString(R.string.admin_online)
                : getString(R.string.admin_last_seen, time(device.optLong("lastSeen"))))
                + (device.optBoolean("adminDevice")
                ? "  ·  🔑 " + getString(R.string.admin_device_badge) : ""));
        // Only admin devices get the long-press, which asks for credentials and then revokes trust
        // for this install.
        if (device.optBoolean("adminDevice")) {
            view.setOnLongClickListener(v -> {
                askCredentials(getString(R.string.admin_device_revoke), h -> trust(h, install, false));
                return true;
            });
        }
        // The status text is tinted only when the device is online.
        if (online) status.setTextColor(0xFF2E9E5B);

        java.util.List<String> lines = new ArrayList<>();
        lines.add(getString(R.string.admin_version,
                device.optString("appVersion", "?")));
        lines.add(getString(R.string.admin_android,
                device.optString("androidVersion", "?")));
        lines.add(getString(R.string.admin_first_seen, time(device.optLong("firstSeen"))));
        // For online devices the last-seen time goes into the details, since the status line shows
        // only the dot.
        if (online) {
            lines.add(getString(R.string.admin_last_seen, time(device.optLong("lastSeen"))));
        }
        lines.add(getString(R.string.admin_ip, device.optString("ip", "?")));
        int installs = device.optInt("installs", 1);
        // The install count is listed only above 1, and the edit count only above 0; missing
        // fields fall back to those defaults.
        if (installs > 1) lines.add(getString(R.string.admin_installs, installs));
        int edits = device.optInt("edits", 0);
        if (edits > 0) lines.add(getString(R.string.admin_edits_count, edits));
        // The raw identifiers go last.
        lines.add(getString(R.string.admin_install_id, device.optString("installId")));
        // Both raw identifiers go last, after all readable details.
        lines.add(getString(R.string.admin_android_id, device.optString("androidId")));
        ((TextView) view.findViewById(R.id.deviceInfo)).setText(String.join("\n", lines));

        com.google.android.material.materialswitch.MaterialSwitch blocked =
                view.findViewById(R.id.deviceBlocked);
        // Set before the listener is attached, so showing the server state does not send a block
        // request.
        blocked.setChecked(device.optBoolean("blocked"));
        // The switch is passed along so setBlocked can disable it and put it back if the request
        // fails.
        blocked.setOnCheckedChangeListener((button, checked) ->
                setBlocked(device, install, checked, blocked));

        com.google.android.material.button.MaterialButton rename =
                view.findViewById(R.id.deviceRename);
        // The current admin name is prefilled; the rename result updates this cached device
        // object.
        rename.setOnClickListener(v -> rename(device, install, adminName));

        // deviceLabel is reassigned above, so it cannot be captured by a lambda; this copy is
        // effectively final.
        String shownName = deviceLabel;
        view.findViewById(R.id.deviceMessage).setOnClickListener(
                v -> sendTo(install, shownName));

        // Forgetting removes the device from the cache only after the server answers 200, then
        // redraws without a fetch.
        view.findViewById(R.id.deviceForget).setOnClickListener(v ->
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                        .setTitle(shownName)
                        .setMessage(R.string.admin_forget_confirm)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.admin_forget, (d, w) ->
                                post("/api/admin/forget", j -> j.put("id", install),
                                        () -> { devices.remove(device); renderDevices(); }))
                        .show());
        return view;
    }

    /** An input field for a dialog; the space around it lives in the container. */
    EditText dialogField(String value, int inputType, android.widget.FrameLayout container) {
        // The container gets the dialog padding and the field fills it; callers pass the container
        // to setView.
        EditText field = new EditText(this);
        field.setInputType(inputType);
        field.setText(value);
        // Places the caret after any prefilled text.
        field.setSelection(field.getText().length());
        container.setPadding(dp(20), dp(8), dp(20), 0);
        container.addView(field);
        return field;
    }

    /**
     * The typed name is trimmed; the request sends the install id together with that name.
     */
    private void rename(JSONObject device, String install, String current) {
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        EditText input = dialogField(current, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS, container);
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(R.string.admin_rename_title)
                .setView(container)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String name = input.getText().toString().trim();
                    // On success the name is written into the cached object, so renderDevices
                    // shows it without reloading.
                    post("/api/admin/name", j -> { j.put("id", install); j.put("name", name); },
                            () -> { try { device.put("name", name); } catch (JSONException ignored) { } renderDevices(); });
                })
                .show();
    }

    /** Gives a player an amount of one currency, or takes it away. */
    private void grant(String install, String shownName) {
        // Builds the dialog in code: a currency chip row, an amount field and a hint, with give
        // and take buttons.
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(8), dp(20), 0);

        // Exactly one currency is always selected, so a picked chip is normally found.
        ChipGroup currency = new ChipGroup(this);
        currency.setSingleSelection(true);
        currency.setSelectionRequired(true);
        // CURRENCIES and NAMES are read at the same index: the name is the chip text, and the key
        // is its tag and is sent to the server.
        for (int i = 0; i < GameGrants.CURRENCIES.length; i++) {
            Chip chip = new Chip(this);
            chip.setText(GameGrants.NAMES[i]);
            chip.setId(View.generateViewId());
            chip.setTag(GameGrants.CURRENCIES[i]);
            chip.setCheckable(true);
            currency.addView(chip);
            // The first currency is preselected.
            if (i == 0) chip.setChecked(true);
        }
        body.addView(currency);

        EditText amount = new EditText(this);
        // The number keyboard with decimals allowed; a comma is also accepted below.
        amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setHint(R.string.admin_grant_amount);
        body.addView(amount);

        TextView hint = note(getString(R.string.admin_grant_hint));
        hint.setPadding(0, dp(6), 0, 0);
        body.addView(hint);

        // The buttons are created with null listeners and replaced after show(), because getButton
        // returns the buttons only once the dialog is showing.
        androidx.appcompat.app.AlertDialog dialog =
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                        .setTitle(getString(R.string.admin_grant_to, shownName))
                        .setView(body)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton(R.string.admin_grant_take, null)
                        .setPositiveButton(R.string.admin_grant_give, null)
                        .show();
        // Two buttons share one handler, so a mistyped amount keeps the dialog
        // open instead of closing it with nothing sent.
        for (int direction : new int[]{DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            dialog.getButton(direction).setOnClickListener(v -> {
                double value;
                try {
                    // A comma is read as a decimal point, so "2,5" becomes 2.5.
                    String typed = amount.getText().toString().trim().replace(',', '.');
                    value = Double.parseDouble(typed);
                } catch (NumberFormatException e) {
                    value = 0;
                }
                // !(value > 0) rejects zero, negatives and NaN; infinite values such as "1e400"
                // are rejected too. The error appears on the field and the dialog stays open.
                if (!(value > 0) || Double.isInfinite(value)) {
                    amount.setError(getString(R.string.admin_grant_amount));
                    return;
                }
                // If no chip is found, the first currency is used.
                com.google.android.material.chip.Chip picked = currency.findViewById(
                        currency.getCheckedChipId());
                String key = picked == null ? GameGrants.CURRENCIES[0]
                        : (String) picked.getTag();
                // The give button sends the amount as is and the take button negates it, so 10
                // becomes -10.
                double signed = direction == DialogInterface.BUTTON_POSITIVE
                        ? value : -value;
                // The dialog closes before the request; a failure then shows only post's snackbar.
                dialog.dismiss();
                post("/api/admin/grant", j -> {
                    j.put("id", install);
                    j.put("currency", key);
                    j.put("amount", signed);
                }, () -> {
                    snackbar(getString(R.string.admin_grant_sent,
                            GameGrants.describe(this, key, signed)));
                    // Reloads games so the player card lists the new pending grant.
                    loadGames();
                });
            });
        }
    }

    /**
     * The message goes to one install, titled with the fixed admin push title.
     */
    private void sendTo(String install, String shownName) {
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        EditText input = dialogField("", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE, container);
        input.setHint(R.string.admin_push_hint_text);
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.admin_message_to, shownName))
                .setView(container)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.admin_push_send, (d, w) -> {
                    String text = input.getText().toString().trim();
                    // Blank text closes the dialog without sending.
                    if (text.isEmpty()) return;
                    post("/api/admin/push", j -> {
                        j.put("id", install);
                        j.put("title", getString(R.string.push_from_admin));
                        j.put("text", text);
                    }, () -> snackbar(getString(R.string.admin_push_sent)));
                })
                .show();
    }

    /** Optimistic toggle: flip immediately, revert only if the call fails. */
    private void setBlocked(JSONObject device, String install, boolean blocked,
                            com.google.android.material.materialswitch.MaterialSwitch toggle) {
        // The switch stays disabled until the reply, so it cannot be toggled again while a request
        // is running.
        toggle.setEnabled(false);
        post("/api/admin/block", j -> {
            j.put("id", install);
            j.put("installId", device.optString("installId"));
            j.put("blocked", blocked);
        }, () -> {
            toggle.setEnabled(true);
            // Success only updates the cached object; the switch already shows the new state.
            try { device.put("blocked", blocked); } catch (JSONException ignored) { }
        }, () -> {
            toggle.setEnabled(true);
            // The listener is removed before the switch is set back, so undoing the change does
            // not send another request, and then it is attached again.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(!blocked);
            toggle.setOnCheckedChangeListener((b, c) -> setBlocked(device, install, c, toggle));
        });
    }

    /** One edit turned into a sentence. */
    private String describeChange(JSONObject change) {
        // The t field chooses the sentence; any type not listed, including a missing one, is
        // described as a lesson change. For "cells", from and to are read as numbers rather than
        // quoted text.
        String type = change.optString("t");
        String from = quote(change.optString("from"));
        String to = quote(change.optString("to"));
        switch (type) {
            case "title":
                return getString(R.string.change_title, from, to);
            case "cells":
                return getString(R.string.change_cells, weekLabel(change), dayLabel(change),
                        change.optInt("from"), change.optInt("to"));
            case "time":
                return getString(R.string.change_time,
                        Texts.lessonName(this, change.optInt("slot")), from, to);
            case "break":
                return getString(R.string.change_break,
                        Texts.lessonName(this, change.optInt("slot")), from, to);
            default:
                return getString(R.string.change_lesson, weekLabel(change), dayLabel(change),
                        Texts.lessonName(this, change.optInt("slot")), from, to);
        }
    }

    private static String quote(String text) {
        // Blank or missing text becomes a dash; anything else is trimmed and put in « ».
        return text == null || text.trim().isEmpty() ? "—" : "«" + text.trim() + "»";
    }

    private String weekLabel(JSONObject change) {
        // Only "even" gives the even-week label; any other value, or none, gives the odd-week
        // label.
        return getString("even".equals(change.optString("week"))
                ? R.string.even_week : R.string.odd_week);
    }

    private String dayLabel(JSONObject change) {
        // day is an offset from Config.EVEN_WEEK_MONDAY: 0 gives that date's weekday, and 2 gives
        // the weekday two days later.
        return Texts.weekdayShort(this,
                Config.EVEN_WEEK_MONDAY.plusDays(change.optInt("day")));
    }

    /**
     * Called again after every successful trust change, so the text and button label follow
     * AdminAccess.
     */
    private void setupAdminDevice() {
        TextView text = findViewById(R.id.adminDeviceText);
        com.google.android.material.button.MaterialButton button = findViewById(R.id.adminDeviceButton);
        boolean on = AdminAccess.isAdminDevice(this);
        text.setText(on ? R.string.admin_device_on : R.string.admin_device_off);
        button.setText(on ? R.string.admin_device_revoke : R.string.admin_device_make);
        // isAdminDevice is read when the button is clicked, so the same button makes or revokes
        // depending on the state at that moment.
        button.setOnClickListener(v -> askCredentials(button.getText().toString(),
                headers -> trust(headers, Store.get().installId(),
                        !AdminAccess.isAdminDevice(this))));
    }

    /**
     * The login is trimmed but the password is not, so spaces in the password are kept.
     */
    private void askCredentials(String title, java.util.function.Consumer<Map<String, String>> ok) {
        View view = getLayoutInflater().inflate(R.layout.dialog_admin_login, null);
        EditText login = view.findViewById(R.id.adminLoginInput);
        EditText password = view.findViewById(R.id.adminPasswordInput);
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(title).setMessage(R.string.admin_device_confirm).setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> ok.accept(authHeaders(
                        login.getText() == null ? "" : login.getText().toString().trim(),
                        password.getText() != null ? password.getText().toString() : "")))
                .show();
    }

    /**
     * Uses the freshly typed headers, not auth, so trust changes need the credentials again even
     * on a token session.
     */
    private void trust(Map<String, String> headers, String install, boolean trusted) {
        JSONObject body = new JSONObject();
        try { body.put("id", install); body.put("trusted", trusted); }
        catch (JSONException e) { return; }
        Store.get().request("POST", "/api/admin/trust", body.toString(), headers, result -> {
            if (result.code != 200) {
                // A 401 is read as wrong credentials; other failures show the generic error.
                snackbar(result.code == 401 ? getString(R.string.admin_wrong)
                        : getString(R.string.admin_error, result.error != null
                        ? result.error : "HTTP " + result.code));
                return;
            }
            // Tells this phone apart from a device chosen in the list, since only this phone
            // stores or drops a token.
            boolean me = install.equals(Store.get().installId());
            if (me && trusted) {
                String token;
                // Trusting this phone needs a token in the reply; a reply that cannot be parsed
                // ends here with no message and no refresh.
                try { token = new JSONObject(result.body).optString("token", null); }
                catch (JSONException e) { return; }
                AdminAccess.setToken(this, token);
                snackbar(getString(R.string.admin_device_made));
            } else {
                // Trusting another device or revoking one both end here; the local token is
                // dropped only when this phone is revoked.
                if (me) AdminAccess.forget(this);
                snackbar(getString(R.string.admin_device_revoked_ok));
            }
            // Re-read the local state, then refresh the list so the key badge changes.
            setupAdminDevice();
            loadDevices(false);
        });
    }

    /**
     * Read together with RESET_NAMES at the same index; the null at index 0 means reset
     * everything, so no game key is sent.
     */
    private static final String[] RESET_KEYS = {null, "BUBBLES", "BLOCKS", "TAP", "WATER", "MERGE", "ZEN", "CASINO"};
    private static final int[] RESET_NAMES = {R.string.admin_games_reset_everything,
            R.string.game_bubbles, R.string.game_blocks, R.string.game_tycoon,
            R.string.game_water, R.string.game_2048, R.string.game_zen, R.string.admin_games_casino};

    // Games.

    private void loadGames() {
        // The box is cleared on every reply, and again when the panel is next opened.
        LinearLayout box = findViewById(R.id.adminGames);
        Store.get().request("GET", "/api/admin/games", null, auth, result -> {
            box.removeAllViews();
            if (result.code != 200) {
                box.addView(note(result.code == 404 ? getString(R.string.admin_old_server)
                        : getString(R.string.admin_error, result.error != null
                        ? result.error : "HTTP " + result.code)));
                return;
            }
            // A JSON failure in renderGames adds an error note after whatever it had already
            // drawn.
            try { renderGames(box, new JSONObject(result.body)); }
            catch (JSONException e) { box.addView(note(getString(R.string.admin_error, e.getMessage()))); }
        });
    }

    /**
     * Draws the header, the action buttons and the player cards right away, then starts a second
     * request for game backups and appends those rows when it answers.
     */
    private void renderGames(LinearLayout box, JSONObject data) throws JSONException {
        JSONArray players = data.optJSONArray("players");
        int total = players == null ? 0 : players.length();
        box.addView(heading(getString(R.string.admin_games_all, total)));

        // Three label/action pairs give a row of two buttons and a row with one button next to a
        // spacer.
        addButtons(box, R.string.admin_games_backup, (Runnable) () ->
                        post("/api/admin/games/backup", null, () -> {
                            snackbar(getString(R.string.admin_games_backup_done));
                            loadGames();
                        }),
                R.string.admin_games_reset_all, (Runnable) () ->
                        confirm(getString(R.string.admin_games_reset_all_confirm),
                                () -> post("/api/admin/games/reset", null, () -> {
                                    snackbar(getString(R.string.admin_games_reset_done));
                                    loadGames();
                                })),
                R.string.admin_games_reset_game_all, (Runnable) this::resetGameForAll);

        box.addView(heading(getString(R.string.admin_games_players)));
        if (total == 0) box.addView(note(getString(R.string.admin_games_none)));
        // Pairs of id and label for every player, handed to restoreGames so it can list them as
        // targets.
        java.util.List<String[]> known = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            JSONObject player = players.getJSONObject(i);
            String id = player.optString("id");
            String shown = playerLabel(player);
            known.add(new String[]{id, shown});
            box.addView(playerCard(player, id, shown));
        }

        // Server-side snapshots, same idea as the devices backups.
        box.addView(heading(getString(R.string.admin_games_backups)));
        // The backups request finishes after the players are already drawn, so its views are
        // appended below them. A fresh loadGames clears the box first, and a reply that comes
        // after a newer drawing (the box's tag) is dropped, so an earlier call adds no stale rows.
        box.setTag(data);
        // The backups reply is matched to this drawing through the tag set just before the
        // request.
        Store.get().request("GET", "/api/admin/games/backups", null, auth, backups -> {
            // A failed reply, or one whose tag no longer matches, adds nothing, not even the
            // leaderboard.
            if (backups.code != 200 || box.getTag() != data) return;
            try {
                JSONArray list = new JSONArray(backups.body);
                if (list.length() == 0) {
                    box.addView(note(getString(R.string.admin_games_no_backups)));
                }
                // The bulk delete appears only with more than one snapshot; the confirmation
                // counts all but one.
                if (list.length() > 1) {
                    addButtons(box, R.string.admin_backups_delete_old, (Runnable) () ->
                            confirmTwice(getString(R.string.admin_games_delete_old_confirm,
                                    list.length() - 1), () -> post("/api/admin/games/delete",
                                    j -> j.put("old", true), () -> {
                                        snackbar(getString(R.string.admin_backups_deleted));
                                        loadGames();
                                    })));
                }
                LinearLayout rows = new LinearLayout(this);
                rows.setOrientation(LinearLayout.VERTICAL);
                // At most 15 snapshots are listed, in server order.
                for (int i = 0; i < Math.min(list.length(), 15); i++) {
                    JSONObject item = list.getJSONObject(i);
                    String backupName = item.optString("name");
                    LinearLayout row = new LinearLayout(this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(16), 0, dp(8), 0);
                    TextView label = new TextView(this);
                    label.setText(getString(R.string.admin_games_backup_line,
                            time(item.optLong("at")), item.optInt("players")));
                    label.setTextSize(13);
                    row.addView(label, new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    com.google.android.material.button.MaterialButton restore =
                            new com.google.android.material.button.MaterialButton(this,
                                    null, androidx.appcompat.R.attr.borderlessButtonStyle);
                    restore.setText(R.string.admin_restore);
                    // Restore first asks whom to restore, using the players drawn in this same
                    // render.
                    restore.setOnClickListener(v -> restoreGames(backupName, known));
                    row.addView(restore);
                    String when = time(item.optLong("at"));
                    row.addView(deleteButton(() -> confirmTwice(getString(
                            R.string.admin_backup_delete_confirm, when),
                            () -> post("/api/admin/games/delete",
                                    j -> j.put("name", backupName), () -> {
                                snackbar(getString(R.string.admin_backups_deleted));
                                loadGames();
                            }))));
                    rows.addView(row);
                }
                box.addView(rows);
                // The leaderboard comes from the first games reply but is drawn only after the
                // backups reply succeeds.
                box.addView(heading(getString(R.string.leaderboard)));
                box.addView(com.cyronix.messenger.games.Leaderboard.build(this,
                        data.optJSONObject("leaderboard")));
            } catch (JSONException ignored) { }
        });
    }

    /**
     * A device name wins over the model; a player name is put in front, for example "Player1 ·
     * Model", or just "Model" without a name.
     */
    private String playerLabel(JSONObject player) {
        String name = player.optString("name", "").trim();
        String device = player.optString("deviceName", "").trim();
        String model = player.optString("model", "").trim();
        String machine = device.isEmpty() ? model : device;
        return name.isEmpty() ? machine : name + " · " + machine;
    }

    /**
     * Reuses the device card layout and gives its controls other jobs: the message button grants,
     * the rename button resets, the switch bans from games, and forget is hidden.
     */
    private View playerCard(JSONObject player, String install, String shown) {
        View card = getLayoutInflater().inflate(R.layout.item_device, null, false);
        ((TextView) card.findViewById(R.id.deviceModel)).setText(shown);
        ((TextView) card.findViewById(R.id.deviceStatus)).setText(
                getString(R.string.admin_last_seen, time(player.optLong("updatedAt"))));
        JSONObject state = player.optJSONObject("state");
        // A missing state or records object shows 0 for every record.
        JSONObject records = state == null ? null : state.optJSONObject("best");
        JSONObject tap = state == null ? null : state.optJSONObject("tap");
        java.util.List<String> lines = new ArrayList<>();
        lines.add(getString(R.string.game_bubbles) + ": "
                + (records == null ? 0 : records.optInt("BUBBLES")));
        lines.add(getString(R.string.game_blocks) + ": "
                + (records == null ? 0 : records.optInt("BLOCKS")));
        lines.add(getString(R.string.game_2048) + ": "
                + (records == null ? 0 : records.optInt("MERGE")));
        // The water level defaults to 1 when absent.
        lines.add(getString(R.string.game_water) + ": "
                + getString(R.string.game_level, state == null ? 1 : state.optInt("waterLevel", 1)));
        // Prestige is multiplied by GameData.REBIRTH_PERCENT for display; tap totals and coins go
        // through GameData.fmt.
        lines.add(getString(R.string.game_tycoon) + ": " + getString(R.string.admin_games_tap,
                GameData.fmt(tap == null ? 0 : tap.optDouble("total")),
                GameData.fmt(tap == null ? 0 : tap.optDouble("coins")),
                tap == null ? 0 : tap.optInt("prestige") * GameData.REBIRTH_PERCENT));
        JSONObject zen = state == null ? null : state.optJSONObject("zen");
        JSONObject casino = state == null ? null : state.optJSONObject("casino");
        lines.add(getString(R.string.game_zen) + ": "
                + getString(R.string.zen_total, GameData.fmt(zen == null ? 0 : zen.optDouble("total"))));
        lines.add(getString(R.string.admin_games_casino) + ": "
                + getString(R.string.casino_chips,
                GameData.fmt(casino == null ? 1000 : casino.optDouble("chips", 1000))));
        // Pending grants are listed only when there are some; entries that are not objects are
        // skipped.
        JSONArray pending = player.optJSONArray("grants");
        if (pending != null && pending.length() > 0) {
            java.util.List<String> waiting = new ArrayList<>();
            for (int i = 0; i < pending.length(); i++) {
                JSONObject grant = pending.optJSONObject(i);
                if (grant != null) {
                    waiting.add(GameGrants.describe(this, grant.optString("currency"),
                            grant.optDouble("amount")));
                }
            }
            lines.add(getString(R.string.admin_grants_pending, String.join(", ", waiting)));
        }
        ((TextView) card.findViewById(R.id.deviceInfo)).setText(String.join("\n", lines));

        com.google.android.material.button.MaterialButton give =
                card.findViewById(R.id.deviceMessage);
        // The message button is relabelled and opens the grant dialog for this player.
        give.setText(R.string.admin_grant);
        give.setOnClickListener(v -> grant(install, shown));

        com.google.android.material.materialswitch.MaterialSwitch ban =
                card.findViewById(R.id.deviceBlocked);
        ban.setText(R.string.admin_games_ban);
        // Set before the listener, so showing the server state does not send a ban.
        ban.setChecked(player.optBoolean("banned"));
        ban.setOnCheckedChangeListener((b, on) -> post("/api/admin/games/ban", j -> {
            j.put("id", install);
            j.put("banned", on);
        }, () -> snackbar(getString(on ? R.string.admin_games_banned
                : R.string.admin_games_unbanned))));

        com.google.android.material.button.MaterialButton rename =
                card.findViewById(R.id.deviceRename);
        // The rename button is relabelled and opens the reset menu.
        rename.setText(R.string.admin_games_reset);
        rename.setOnClickListener(v -> resetPlayer(install, shown));
        // Players have no forget action here.
        card.findViewById(R.id.deviceForget).setVisibility(View.GONE);
        return card;
    }

    /**
     * Lists every RESET_NAMES option; index 0 resets the whole player, and any other index adds
     * that game's key.
     */
    private void resetPlayer(String install, String shown) {
        String[] options = new String[RESET_NAMES.length];
        for (int i = 0; i < options.length; i++) options[i] = getString(RESET_NAMES[i]);
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.admin_games_reset_what, shown))
                .setItems(options, (d, which) -> confirm(which == 0
                                ? getString(R.string.admin_games_reset_confirm, shown)
                                : getString(R.string.admin_games_reset_game_confirm, options[which], shown),
                        () -> post("/api/admin/games/reset", j -> {
                            j.put("id", install);
                            // Only a non-null key adds the game field, so "everything" sends just
                            // the id.
                            if (RESET_KEYS[which] != null) j.put("game", RESET_KEYS[which]);
                        }, () -> { snackbar(getString(R.string.admin_games_reset_done)); loadGames(); })))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** One game across every account. */
    private void resetGameForAll() {
        // Drops index 0 (everything), so picked item which maps to RESET_KEYS[which + 1]: item 0
        // is BUBBLES.
        String[] options = new String[RESET_NAMES.length - 1];
        for (int i = 1; i < RESET_NAMES.length; i++) options[i - 1] = getString(RESET_NAMES[i]);
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(R.string.admin_games_reset_game_all)
                .setItems(options, (d, which) -> {
                    String key = RESET_KEYS[which + 1];
                    confirm(getString(R.string.admin_games_reset_game_all_confirm, options[which]),
                            () -> post("/api/admin/games/reset", j -> j.put("game", key), () -> {
                                snackbar(getString(R.string.admin_games_reset_done));
                                loadGames();
                            }));
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Option 0 restores everyone and sends no id; option n restores the player at n - 1 in the
     * list.
     */
    private void restoreGames(String name, java.util.List<String[]> players) {
        String[] options = new String[players.size() + 1];
        options[0] = getString(R.string.admin_games_restore_everyone);
        for (int i = 0; i < players.size(); i++) options[i + 1] = players.get(i)[1];
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(R.string.admin_games_restore_whom)
                .setItems(options, (d, which) -> post("/api/admin/games/restore", j -> {
                    j.put("name", name);
                    if (which > 0) j.put("id", players.get(which - 1)[0]);
                }, () -> { snackbar(getString(R.string.admin_restored_games)); loadGames(); }))
                .show();
    }

    /**
     * One plain OK/cancel step, for actions that are not put through confirmTwice.
     */
    void confirm(String message, Runnable ok) {
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> ok.run())
                .show();
    }

    // Messages.

    /** Guards the switch listener while its state is set from the server. */
    private boolean introUpdating;

    /**
     * Wires the messages panel: the intro switch, the announcement send and remove buttons, and
     * the broadcast push.
     */
    private void setupMessages() {
        com.google.android.material.materialswitch.MaterialSwitch intro = findViewById(R.id.introVideoSwitch);
        intro.setOnCheckedChangeListener((button, on) -> {
            // Skips changes made by renderStats or by the revert below, so only taps by the admin
            // reach the server.
            if (introUpdating) return;
            post("/api/admin/intro", j -> j.put("on", on),
                    () -> snackbar(getString(on ? R.string.admin_intro_on : R.string.admin_intro_off)),
                    () -> { introUpdating = true; intro.setChecked(!on); introUpdating = false; });
        });

        EditText announce = findViewById(R.id.announceInput);
        findViewById(R.id.announceSend).setOnClickListener(v -> {
            String text = announce.getText() == null ? "" : announce.getText().toString().trim();
            // A blank announcement is not sent; removing one has its own button.
            if (text.isEmpty()) return;
            post("/api/admin/announce", j -> j.put("text", text), () -> {
                announce.setText("");
                snackbar(getString(R.string.admin_announce_sent));
                // Stats reload so the "current announcement" line shows the new text.
                loadStats();
            });
        });
        findViewById(R.id.announceRemove).setOnClickListener(v ->
                post("/api/admin/announce", j -> j.put("text", ""), () -> {
                    snackbar(getString(R.string.admin_announce_removed));
                    loadStats();
                }));

        EditText pushTitle = findViewById(R.id.pushTitle);
        EditText pushText = findViewById(R.id.pushText);
        findViewById(R.id.pushSend).setOnClickListener(v -> {
            String title = pushTitle.getText() == null ? "" : pushTitle.getText().toString().trim();
            String text = pushText.getText() == null ? "" : pushText.getText().toString().trim();
            // A title or a text alone is enough; both blank does nothing.
            if (title.isEmpty() && text.isEmpty()) return;
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.admin_push_confirm)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.admin_push_send, (d, w) ->
                            post("/api/admin/push", j -> { j.put("title", title); j.put("text", text); }, () -> {
                                pushTitle.setText("");
                                pushText.setText("");
                                snackbar(getString(R.string.admin_push_sent));
                            }))
                    .show();
        });
    }

    // Tests.

    /** Rebuilds the test tools, refreshing the diagnostics. */
    private void buildTests() {
        // Cleared first so rebuilding when the tab reopens does not duplicate the tools.
        LinearLayout box = findViewById(R.id.adminTests);
        box.removeAllViews();

        box.addView(heading(getString(R.string.test_notifications)));
        // Sends a push to this phone's own install id, which is a quick round trip test.
        addButtons(box, R.string.test_push_self, (Runnable) () ->
                post("/api/admin/push", j -> {
                    j.put("id", Store.get().installId());
                    j.put("title", getString(R.string.test_push_title));
                    j.put("text", getString(R.string.test_push_text));
                }, () -> snackbar(getString(R.string.test_push_sent))));

        box.addView(heading(getString(R.string.test_clodik)));
        // Five buttons give rows of 2, 2 and 1; a null mode becomes "random" in chaos.
        addButtons(box,
                R.string.test_chaos_random, (Runnable) () -> chaos(null),
                R.string.test_chaos_spiders, (Runnable) () -> chaos("SPIDERS"),
                R.string.test_chaos_car, (Runnable) () -> chaos("CAR"),
                R.string.test_chaos_erase, (Runnable) () -> chaos("ERASE"),
                R.string.test_chaos_drag, (Runnable) () -> chaos("DRAG"));

        box.addView(heading(getString(R.string.test_widget)));
        box.addView(note(getString(R.string.test_widget_desc)));
        addButtons(box,
                R.string.test_scene_run, (Runnable) () -> scene(WidgetUpdater.Scene.RUN),
                R.string.test_scene_laptop, (Runnable) () -> scene(WidgetUpdater.Scene.LAPTOP),
                R.string.test_scene_typewriter, (Runnable) () -> scene(WidgetUpdater.Scene.TYPEWRITER),
                R.string.test_scene_coffee, (Runnable) () -> scene(WidgetUpdater.Scene.COFFEE),
                R.string.test_scene_sad, (Runnable) () -> scene(WidgetUpdater.Scene.SAD),
                R.string.test_scene_notes, (Runnable) () -> scene(WidgetUpdater.Scene.NOTES),
                R.string.test_scene_sleep, (Runnable) () -> scene(WidgetUpdater.Scene.SLEEP));

        box.addView(heading(getString(R.string.test_screens)));
        // Banner tests go through MainActivity; the blocked screen opens directly in preview mode.
        addButtons(box,
                R.string.test_banner_update, (Runnable) () -> main("banner:update"),
                R.string.test_banner_announce, (Runnable) () -> main("banner:announce"),
                R.string.test_blocked_screen, (Runnable) () ->
                        startActivity(new Intent(this, BlockedActivity.class)
                                .putExtra(BlockedActivity.EXTRA_PREVIEW, true)));

        box.addView(heading(getString(R.string.test_diagnostics)));
        // The diagnostics are a snapshot taken when the tab is built, refreshed only by rebuilding
        // it.
        box.addView(note(diagnostics()));
    }

    /** What the device itself knows about the app and its environment. */
    private String diagnostics() {
        // One line each for app version, Android release and SDK, notification permission,
        // connection and install id.
        java.util.List<String> lines = new ArrayList<>();
        lines.add(getString(R.string.diag_version, AppInfo.versionName(this),
                AppInfo.versionCode(this)));
        lines.add(getString(R.string.diag_android, android.os.Build.VERSION.RELEASE,
                android.os.Build.VERSION.SDK_INT));
        lines.add(getString(R.string.diag_notifications,
                getString(Notifier.canNotify(this) ? R.string.diag_yes : R.string.diag_no)));
        lines.add(getString(R.string.diag_connection,
                getString(Store.get().isConnected() ? R.string.diag_yes : R.string.diag_no)));
        lines.add(getString(R.string.admin_install_id, Store.get().installId()));
        return String.join("\n", lines);
    }

    /** Adds buttons in rows of two, taking label/action pairs. */
    private void addButtons(LinearLayout box, Object... items) {
        // items alternate a string resource id and a Runnable. i moves by 2 and a row starts every
        // 4 items, so each row holds two buttons; 5 pairs give rows of 2, 2 and 1.
        LinearLayout row = null;
        for (int i = 0; i < items.length; i += 2) {
            if (i % 4 == 0) {
                row = new LinearLayout(this);
                row.setPadding(dp(12), 0, dp(12), 0);
                box.addView(row);
            }
            com.google.android.material.button.MaterialButton button =
                    new com.google.android.material.button.MaterialButton(this, null,
                            com.google.android.material.R.attr.materialButtonOutlinedStyle);
            // Unboxes an Integer label; passing anything else in an even slot throws
            // ClassCastException.
            button.setText((int) items[i]);
            button.setMaxLines(2);
            Runnable action = (Runnable) items[i + 1];
            button.setOnClickListener(v -> action.run());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(4), 0, dp(4), 0);
            row.addView(button, params);
        }
        // Only the last row can end up with one child; the spacer takes the other half so the
        // button keeps half width.
        if (row != null && row.getChildCount() == 1) {
            // A lone trailing button should not stretch across the whole row.
            row.addView(new android.view.View(this),
                    new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    /**
     * A null mode becomes "chaos:random"; otherwise the mode name is appended, as in "chaos:CAR".
     */
    private void chaos(String mode) { main("chaos:" + (mode == null ? "random" : mode)); }

    /** Routes a test action through the main activity. */
    private void main(String mode) {
        // The test mode is queued before MainActivity is brought forward; the flags reuse an
        // existing MainActivity at the top instead of stacking a new one.
        com.cyronix.messenger.MainActivity.requestTest(mode);
        startActivity(new Intent(this, com.cyronix.messenger.MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private void scene(WidgetUpdater.Scene scene) {
        // The widget scene is forced right away and confirmed with a snackbar.
        WidgetUpdater.forceScene(this, scene);
        snackbar(getString(R.string.test_widget_done));
    }

    /**
     * Without a failure callback, a failed call only shows post's error snackbar.
     */
    void post(String route, Fill fill, Runnable onSuccess) {
        post(route, fill, onSuccess, null);
    }

    /**
     * A null fill sends "{}"; a fill that throws JSONException sends nothing and shows no message.
     */
    private void post(String route, Fill fill, Runnable onSuccess, Runnable onFailure) {
        JSONObject body = new JSONObject();
        try {
            if (fill != null) fill.into(body);
        } catch (JSONException e) {
            return;
        }
        Store.get().request("POST", route, body.toString(), auth, result -> {
            if (result.code == 200) {
                // Success means exactly 200; any other status takes the failure path.
                onSuccess.run();
            } else {
                // The failure callback runs before the snackbar, so switches are reverted as the
                // error appears.
                if (onFailure != null) onFailure.run();
                // A 404 "not found" reply means the server lacks this route.
                snackbar(result.code == 404 && result.body != null
                        && result.body.contains("\"not found\"")
                        ? getString(R.string.admin_old_server)
                        : getString(R.string.admin_error, result.error != null
                        ? result.error : "HTTP " + result.code));
            }
        });
    }

    /** Shows a long notice anchored to the tabs. */
    void snackbar(String text) {
        // Anchored to the tab bar, so the notice appears near the top controls.
        com.cyronix.messenger.util.Notice.showLong(
                findViewById(R.id.adminTabs), text);
    }

    /**
     * Fills a request body in place; it may throw, and post then drops the request.
     */
    interface Fill {
        void into(JSONObject body) throws JSONException;
    }

    /** A themed colour for charts and bars in code. */
    int color(int attr) {
        // Resolves the attribute through the stats view's theme; stats must already be bound,
        // which onCreate does before anything draws.
        return com.google.android.material.color.MaterialColors.getColor(stats, attr);
    }

    /** A subsection header. */
    TextView heading(String text) {
        // Material title style with more space above than below, so it groups the content that
        // follows.
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleSmall);
        view.setPadding(dp(16), dp(16), dp(16), dp(6));
        return view;
    }

    /** A multi-line footnote under a section (server info, hints). */
    TextView note(String text) {
        // Selectable, so IDs and error text can be copied; the colour is the muted on-surface
        // variant.
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(13);
        view.setLineSpacing(dp(2), 1f);
        view.setTextIsSelectable(true);
        view.setTextColor(color(com.google.android.material.R.attr.colorOnSurfaceVariant));
        view.setPadding(dp(16), 0, dp(16), 0);
        return view;
    }

    /**
     * One-line tiny centred text for chart labels.
     */
    private TextView small(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(10);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        view.setTextColor(color(com.google.android.material.R.attr.colorOnSurfaceVariant));
        return view;
    }

    /**
     * A small rounded fill used for chart bars.
     */
    private GradientDrawable rounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(4));
        return drawable;
    }

    /**
     * Turns dp into pixels for this activity's display.
     */
    int dp(int dp) { return com.cyronix.messenger.util.Views.dp(this, dp); }

    /**
     * Zero or negative times show as a dash, which covers missing fields, since optLong defaults
     * to 0.
     */
    static String time(long millis) {
        if (millis <= 0) return "—";
        return TIME.format(Instant.ofEpochMilli(millis).atZone(com.cyronix.messenger.Config.ZONE));
    }
}
