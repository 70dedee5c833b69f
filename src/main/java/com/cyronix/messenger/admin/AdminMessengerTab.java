/*
 * Builds the Messenger tab of the admin screen inside a box that AdminActivity owns. The
 * constructor lays out the fixed parts once. reload fetches the accounts, redraws the counters and
 * refills a cached list, and render redraws only the account rows from that cache each time the
 * search text changes. Taps on an account, the ban switches and the three action buttons hand
 * their work to AdminActivity (renameAccount, banTarget, banById, showGroups, editReserved), and
 * requests carry the activity's auth value.
 */
package com.cyronix.messenger.admin;

import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.cyronix.messenger.R;
import com.cyronix.messenger.data.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messenger: account counters, the account list with a ban switch per account and a forced
 * @username on tap, and buttons into AdminActivity's ban-by-id, groups and reserved-names tools.
 */
final class AdminMessengerTab {
    /**
     * The views that reload and render clear and refill; everything else the constructor adds
     * stays as built.
     */
    private final AdminActivity activity;
    private final LinearLayout counters;
    private final LinearLayout list;
    private final EditText search;
    /** Accounts of the last answer; the search only re-filters them. */
    private final List<JSONObject> users = new ArrayList<>();

    /**
     * Appends to the box in a fixed order: intro note, counters, action buttons, heading, search
     * field, rename hint, then the account list. reload and render write into the counters and
     * list created here, so both rely on this constructor having run.
     */
    AdminMessengerTab(AdminActivity activity, LinearLayout box) {
        this.activity = activity;
        // The fixed part is built once, so the periodic reload keeps the typed search and focus.
        TextView intro = activity.note(activity.getString(R.string.admin_messenger_info));
        intro.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(4));
        box.addView(intro);
        counters = new LinearLayout(activity);
        counters.setOrientation(LinearLayout.VERTICAL);
        box.addView(counters);

        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(activity.dp(12), activity.dp(4), activity.dp(12), 0);
        // The three buttons share one row; each only runs the matching AdminActivity method.
        actions.addView(button(R.string.admin_ban_by_id, activity::banById));
        actions.addView(button(R.string.admin_groups, activity::showGroups));
        actions.addView(button(R.string.admin_reserved, activity::editReserved));
        box.addView(actions);

        box.addView(activity.heading(activity.getString(R.string.admin_messenger_users)));
        search = new EditText(activity);
        search.setHint(R.string.admin_m_search);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Each keystroke re-filters the cached accounts locally, without a new request.
        search.addTextChangedListener(com.cyronix.messenger.util.Views.watcher(s -> render()));
        // Full width (-1) and wrap-content height (-2), inset 16dp at both sides.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(activity.dp(16), 0, activity.dp(16), 0);
        box.addView(search, lp);
        box.addView(activity.note(activity.getString(R.string.admin_messenger_rename_hint)));
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        box.addView(list);
    }

    void reload() {
        // The callback clears the counters first, so at most one notice or one set of counters is
        // ever shown.
        Store.get().request("GET", "/api/admin/messenger/users", null, activity.auth, result -> {
            // On an error the accounts already on screen stay; only the counters show the notice.
            counters.removeAllViews();
            // A 404 means this endpoint does not exist on the server, so the admin_old_server note
            // is shown in place of the counters.
            if (result.code == 404) { counters.addView(activity.note(activity.getString(R.string.admin_old_server))); return; }
            if (result.code != 200) {
                counters.addView(activity.note(activity.getString(R.string.admin_error,
                        result.error != null ? result.error : "HTTP " + result.code)));
                return;
            }
            try {
                JSONObject root = new JSONObject(result.body);
                // Each pair is a string resource and its number; a field missing from the answer
                // counts as 0 through optInt.
                int[][] numbers = {
                        {R.string.admin_m_accounts, root.optInt("accounts")},
                        {R.string.admin_m_online, root.optInt("online")},
                        {R.string.admin_m_banned, root.optInt("banned")},
                        {R.string.admin_m_groups, root.optInt("groups")}};
                LinearLayout row = null;
                // Two counters per row, as on the overview.
                for (int i = 0; i < numbers.length; i++) {
                    // Even indexes open a new row, so with four counters i=0 and i=2 start rows
                    // and the result is two rows of two. Index 0 always opens one, so row is never
                    // null when used.
                    if (i % 2 == 0) {
                        row = new LinearLayout(activity);
                        row.setPadding(activity.dp(12), 0, activity.dp(12), 0);
                        counters.addView(row);
                    }
                    row.addView(activity.counter(numbers[i][1], activity.getString(numbers[i][0])));
                }
                // A missing users array leaves the cache empty and render shows the "none" note.
                // An element that isn't an object throws and lands in the catch below, after the
                // counters are already drawn.
                JSONArray array = root.optJSONArray("users");
                users.clear();
                for (int i = 0; array != null && i < array.length(); i++) users.add(array.getJSONObject(i));
                render();
            } catch (JSONException e) {
                counters.addView(activity.note(activity.getString(R.string.admin_error, e.getMessage())));
            }
        });
    }

    /** Filters the cached accounts by the search text, matched over each account's whole JSON. */
    private void render() {
        list.removeAllViews();
        // Normalises the query: "  @Ann " becomes "ann", so a typed @ still matches usernames. An
        // empty query shows every account.
        String query = search.getText() == null ? ""
                : search.getText().toString().trim().toLowerCase(Locale.ROOT).replaceFirst("^@", "");
        int shown = 0;
        for (JSONObject user : users) {
            // Because the whole JSON text is searched, a query can hit any field, such as digits
            // of the id or a key name.
            if (!query.isEmpty() && !user.toString().toLowerCase(Locale.ROOT).contains(query)) continue;
            list.addView(userRow(user));
            shown++;
        }
        // Covers both an empty cache and a query with no match.
        if (shown == 0) list.addView(activity.note(activity.getString(R.string.admin_messenger_none)));
    }

    private LinearLayout userRow(JSONObject user) {
        // Example label: name Ann, username ann_k, id 7, online gives "Ann  @ann_k" on the first
        // line and "ID 7  ·  ● " plus the online text on the second. An offline account shows its
        // lastSeen time through AdminActivity.time.
        long id = user.optLong("id");
        String username = user.optString("username");
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(16), activity.dp(8), activity.dp(12), activity.dp(8));

        TextView label = new TextView(activity);
        boolean online = user.optBoolean("online");
        label.setText(user.optString("name") + "  @" + username + "\nID " + id + "  ·  "
                + (online ? "● " + activity.getString(R.string.admin_online)
                : activity.getString(R.string.admin_last_seen, AdminActivity.time(user.optLong("lastSeen")))));
        label.setTextSize(14);
        // Online accounts get a green label; offline ones keep the default colour.
        if (online) label.setTextColor(0xFF2E9E5B);
        // A tap on the account forces a new @username on it.
        label.setOnClickListener(v -> activity.renameAccount(id, username));
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        MaterialSwitch ban = new MaterialSwitch(activity);
        ban.setText(R.string.admin_messenger_ban);
        // The state is set before the listener is attached, so drawing a banned account does not
        // itself send a ban request.
        ban.setChecked(user.optBoolean("banned"));
        // The account's id goes out as the ban target; a success reloads this tab, a failure
        // leaves the switch flipped like the group switches.
        ban.setOnCheckedChangeListener((b, on) -> activity.banTarget(String.valueOf(id), on));
        row.addView(ban);
        return row;
    }

    /**
     * Zero width with weight 1 makes the buttons split the row evenly; two lines give room for
     * long labels.
     */
    private MaterialButton button(int text, Runnable action) {
        MaterialButton button = new MaterialButton(activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        button.setMaxLines(2);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(activity.dp(4), 0, activity.dp(4), 0);
        button.setLayoutParams(params);
        return button;
    }
}
