/*
 * Builds the admin screen's schedule section. reload fetches the schedule list and rebuilds the
 * caller's container with one card per schedule, each listing the users who have access and
 * buttons to grant access or set a password. Grant, revoke and password changes each post to the
 * server, and on HTTP 200 call reload so the whole list is redrawn from fresh data. Card buttons
 * and rows keep the schedule id and name for their later requests. The schedule whose id is "is"
 * gets a fixed security line and no password button.
 */
package com.cyronix.messenger.admin;

import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cyronix.messenger.R;
import com.cyronix.messenger.data.Store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Расписания: по каждому расписанию рисуем карточку с доступом пользователей. */
final class AdminSchedulesTab {
    /**
     * Supplies the view helpers (dp, color, note, snackbar, confirm, dialogField) and the auth
     * value sent with every request here.
     */
    private final AdminActivity activity;
    private final LinearLayout box;

    AdminSchedulesTab(AdminActivity activity, LinearLayout box) {
        this.activity = activity;
        this.box = box;
    }

    /**
     * The container is cleared only inside the callback, so old cards stay until the response
     * arrives. The intro is added before the status checks so it shows on errors too. A 404 shows
     * the old-server note; other non-200 codes show the error text, or "HTTP <code>" when there is
     * none. If the body is not a JSON array, or an item lacks "id", the raw body is appended after
     * any cards already added.
     */
    void reload() {
        Store.get().request("GET", "/api/admin/schedules", null, activity.auth, result -> {
            box.removeAllViews();
            TextView intro = activity.note(activity.getString(R.string.admin_s_intro));
            intro.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(4));
            box.addView(intro);
            if (result.code == 404) { box.addView(activity.note(activity.getString(R.string.admin_old_server))); return; }
            if (result.code != 200) { box.addView(activity.note(activity.getString(R.string.admin_error, result.error != null ? result.error : "HTTP " + result.code))); return; }
            try {
                JSONArray arr = new JSONArray(result.body);
                for (int i = 0; i < arr.length(); i++) box.addView(scheduleCard(arr.getJSONObject(i)));
            } catch (JSONException e) { box.addView(activity.note(result.body)); }
        });
    }

    /**
     * "id" is required and throws into reload's catch if absent; "name" falls back to an empty
     * string.
     */
    private MaterialCardView scheduleCard(JSONObject s) throws JSONException {
        String id = s.getString("id"), name = s.optString("name");
        MaterialCardView card = new MaterialCardView(activity);
        card.setCardElevation(0); card.setStrokeWidth(0); card.setRadius(activity.dp(18));
        card.setCardBackgroundColor(activity.color(com.google.android.material.R.attr.colorSurfaceContainerHigh));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full-width card, content height.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(4));
        card.setLayoutParams(p);

        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(activity.dp(16), activity.dp(12), activity.dp(12), activity.dp(8));

        TextView title = new TextView(activity);
        title.setText(name);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(activity.color(androidx.appcompat.R.attr.colorPrimary));
        b.addView(title);

        // For "is" the hasPassword flag is ignored. A "shared" flag puts its own line above the
        // password line, so shared plus hasPassword renders as the shared text, a newline, then
        // the password-set text.
        boolean fixed = "is".equals(id);
        String security = fixed ? activity.getString(R.string.admin_s_pw_is)
                : activity.getString(s.optBoolean("hasPassword") ? R.string.admin_s_pw_set : R.string.admin_s_pw_none);
        if (s.optBoolean("shared")) security = activity.getString(R.string.admin_s_shared) + "\n" + security;
        b.addView(grey(security));

        JSONArray users = s.optJSONArray("users");
        // A missing and an empty "users" array both show the none note; the loop's null check
        // makes the missing case add no rows.
        if (users == null || users.length() == 0) {
            TextView empty = grey(activity.getString(R.string.admin_s_none));
            empty.setPadding(0, activity.dp(10), 0, activity.dp(4));
            b.addView(empty);
        }
        for (int i = 0; users != null && i < users.length(); i++) b.addView(userRow(id, name, users.getJSONObject(i)));

        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(0, activity.dp(6), 0, 0);
        MaterialButton grant = new MaterialButton(activity);
        grant.setText(R.string.admin_s_grant);
        grant.setIconResource(R.drawable.ic_add);
        grant.setOnClickListener(v -> askGrant(id, name));
        actions.addView(grant);
        // Matches the fixed security text: the "is" schedule gets only the grant button.
        if (!"is".equals(id)) {
            MaterialButton pwd = new MaterialButton(activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
            pwd.setText(R.string.admin_s_password_short);
            pwd.setIconResource(R.drawable.ic_lock);
            pwd.setOnClickListener(v -> askPassword(id, name));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginStart(activity.dp(8));
            actions.addView(pwd, lp);
        }
        b.addView(actions);
        card.addView(b);
        return card;
    }

    /**
     * Missing user fields show as empty text or 0. Revoking asks for confirmation first, then
     * sends the user's numeric id as a string with granted false.
     */
    private LinearLayout userRow(String id, String scheduleName, JSONObject u) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, activity.dp(6), 0, 0);
        TextView t = new TextView(activity);
        String who = u.optString("name") + "  @" + u.optString("username");
        t.setText(who + "\nID " + u.optLong("id") + "  ·  " + AdminActivity.time(u.optLong("granted")));
        t.setTextSize(14);
        // Width 0 with weight 1 lets the text take all the width left after the 40dp remove
        // button.
        row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton remove = new ImageButton(activity);
        remove.setImageResource(R.drawable.ic_close);
        remove.setContentDescription(activity.getString(R.string.admin_s_revoke));
        android.util.TypedValue tv = new android.util.TypedValue();
        // Resolves the theme's borderless ripple so the icon button has touch feedback without a
        // box.
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        remove.setBackgroundResource(tv.resourceId);
        remove.setOnClickListener(v -> activity.confirm(activity.getString(R.string.admin_s_revoke_confirm, who, scheduleName),
                () -> setAccess(id, String.valueOf(u.optLong("id")), false, scheduleName)));
        row.addView(remove, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
        return row;
    }

    /**
     * The entry is trimmed, and an empty entry closes the dialog without a request. The trimmed
     * text is sent unchanged as the access target.
     */
    private void askGrant(String id, String scheduleName) {
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(activity);
        EditText input = activity.dialogField("", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, wrap);
        input.setHint(R.string.admin_ban_by_id_hint_user);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.admin_s_grant_title, scheduleName))
                .setView(wrap)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.admin_s_grant, (d, w) -> {
                    String uid = input.getText().toString().trim();
                    if (!uid.isEmpty()) setAccess(id, uid, true, scheduleName);
                }).show();
    }

    private void setAccess(String id, String user, boolean granted, String scheduleName) {
        JSONObject body = new JSONObject();
        try { body.put("schedule", id).put("target", user).put("granted", granted); } catch (JSONException ignored) { return; }
        Store.get().request("POST", "/api/admin/schedules/access", body.toString(), activity.auth, result -> {
            String who = user;
            if (result.code == 200) {
                try { JSONObject o = new JSONObject(result.body); who = o.optString("name") + " (@" + o.optString("username") + ")"; }
                catch (JSONException ignored) {}
                activity.snackbar(granted ? activity.getString(R.string.admin_s_granted, who, scheduleName) : activity.getString(R.string.admin_s_revoked));
                reload();
            } else if (result.code == 404) activity.snackbar(activity.getString(R.string.admin_ban_not_found, who));
            else activity.snackbar(activity.getString(R.string.admin_error, result.error != null ? result.error : "HTTP " + result.code));
        });
    }

    private void askPassword(String id, String scheduleName) {
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(activity);
        EditText input = activity.dialogField("",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                wrap);
        input.setHint(R.string.admin_s_password_hint);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.admin_s_password) + " · " + scheduleName)
                .setView(wrap)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Not trimmed, so spaces count. An empty value is still sent and, on success,
                    // reported as the password being turned off.
                    String value = input.getText().toString();
                    JSONObject body = new JSONObject();
                    try { body.put("schedule", id).put("password", value); } catch (JSONException ignored) { return; }
                    Store.get().request("POST", "/api/admin/schedules/password", body.toString(), activity.auth, result -> {
                        if (result.code == 200) { activity.snackbar(activity.getString(value.isEmpty() ? R.string.admin_s_password_off : R.string.admin_s_password_saved)); reload(); }
                        else {
                            String err = result.error;
                            // Prefers an "error" field from a JSON body, then the request's own
                            // error, then "HTTP <code>". Catching NullPointerException as well
                            // lets a null body fall back the same way.
                            try { err = new JSONObject(result.body).optString("error", err); } catch (JSONException | NullPointerException ignored) {}
                            activity.snackbar(activity.getString(R.string.admin_error, err != null ? err : "HTTP " + result.code));
                        }
                    });
                }).show();
    }

    /**
     * Secondary-text style used for the security line and the no-users note.
     */
    private TextView grey(String text) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextSize(13);
        t.setPadding(0, activity.dp(2), 0, 0);
        t.setTextColor(activity.color(com.google.android.material.R.attr.colorOnSurfaceVariant));
        return t;
    }
}
