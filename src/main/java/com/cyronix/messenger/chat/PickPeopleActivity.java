/*
 * Builds a people picker in code that either creates a group from a typed title and the ticked
 * people, or adds the ticked people to the chat whose id came in the intent extra. Typing two or
 * more characters schedules a delayed server search; shorter text falls back to people gathered
 * from the cached chats' member lists. Both paths fill results, which render turns into tappable
 * rows. Each tap toggles an entry in picked and refreshes the summary line and the done button.
 * finishPicking hands the picked ids to Chats and, on success, closes the screen.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cyronix.messenger.BaseActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.Notice;
import com.cyronix.messenger.util.Views;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pick people — used both to create a new group (title + members) and to add
 *  members to an existing group. People come from a server search, or, before
 *  a query, from the user's chats. */
public class PickPeopleActivity extends BaseActivity {

    /**
     * Holds the id of the chat to add members to; onCreate reads a missing extra as 0, which
     * selects new-group mode.
     */
    private static final String EXTRA_ADD_TO = "add_to";

    public static void openAdd(Context c, long chatId) {
        c.startActivity(new Intent(c, PickPeopleActivity.class).putExtra(EXTRA_ADD_TO, chatId));
    }

    private Chats chats;
    private long addTo;
    /**
     * Keyed by user id and kept across re-renders so ticks survive new searches; insertion order
     * makes the summary list names in the order they were tapped.
     */
    private final Map<Long, JSONObject> picked = new LinkedHashMap<>();
    private TextInputEditText titleField;
    private LinearLayout listBox;
    private TextView pickedLine;
    private MaterialButton done;
    private List<JSONObject> results = new ArrayList<>();
    /**
     * Trimmed search text; the search callback compares against it to drop replies to older text.
     */
    private String query = "";
    /**
     * A single Runnable instance, so removeCallbacks can cancel a search that is still pending.
     */
    private final Runnable searchLater = this::search;

    /**
     * Converts dp to pixels, e.g. at density 2.625, dp(16) = round(42.0) = 42.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        chats = Chats.get(this);
        addTo = getIntent().getLongExtra(EXTRA_ADD_TO, 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(8), dp(16), dp(8));
        // Adds system-bar and keyboard insets to the base padding so the list and button stay
        // above the keyboard; consuming them stops child views from applying them again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets b = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(b.left + dp(16), b.top + dp(8), b.right + dp(16), b.bottom + dp(8));
            return WindowInsetsCompat.CONSUMED;
        });

        TextView title = new TextView(this);
        title.setText(addTo != 0 ? R.string.chat_add_members : R.string.chat_new_group);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        // The title field exists only in create mode; in add mode titleField stays null, and
        // finishPicking returns before it would read it.
        if (addTo == 0) {
            TextInputLayout nameLayout = new TextInputLayout(this, null,
                    com.google.android.material.R.attr.textInputOutlinedStyle);
            nameLayout.setHint(getString(R.string.chat_group_name));
            titleField = new TextInputEditText(nameLayout.getContext());
            titleField.setSingleLine();
            titleField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            nameLayout.addView(titleField);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
            nlp.topMargin = dp(10);
            root.addView(nameLayout, nlp);
        }

        TextInputLayout searchLayout = new TextInputLayout(this, null,
                com.google.android.material.R.attr.textInputOutlinedStyle);
        searchLayout.setHint(getString(R.string.chat_search_people));
        searchLayout.setStartIconDrawable(R.drawable.ic_search);
        TextInputEditText search = new TextInputEditText(searchLayout.getContext());
        search.setSingleLine();
        search.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchLayout.addView(search);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = dp(8);
        root.addView(searchLayout, slp);
        // Every edit cancels any pending search, so typing "an" then "ann" within 350 ms runs one
        // search for "ann". Text shorter than two characters, including empty text, shows the
        // cached people at once.
        search.addTextChangedListener(Views.watcher(s -> {
            query = s.trim();
            listBox.removeCallbacks(searchLater);
            if (query.length() >= 2) listBox.postDelayed(searchLater, 350);
            else showKnown();
        }));

        pickedLine = new TextView(this);
        pickedLine.setPadding(0, dp(8), 0, dp(4));
        pickedLine.setAlpha(0.8f);
        root.addView(pickedLine);

        ScrollView scroll = new ScrollView(this);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(listBox);
        // Zero height with weight 1 lets the scroll area take the leftover space, which keeps the
        // done button at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        done = new MaterialButton(this);
        done.setText(addTo != 0 ? R.string.chat_add : R.string.chat_create_group);
        done.setOnClickListener(v -> finishPicking());
        root.addView(done, new LinearLayout.LayoutParams(-1, -2));

        setContentView(root);
        showKnown();
        // Also sets the button's initial state, which is disabled in add mode until someone is
        // picked.
        refreshPicked();
    }

    /** Before any query — everyone mentioned in the cached chats. */
    private void showKnown() {
        // Current members of the target chat are excluded, and so is the user. seen removes
        // duplicates, so a person who is in three chats appears once, at the first place they are
        // found. Ids with no cached user or with a deleted flag are skipped.
        Set<Long> exclude = members();
        List<JSONObject> found = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (JSONObject c : chats.chatList()) {
            JSONArray members = c.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                long id = members.optJSONObject(i).optLong("id");
                if (id == chats.myId() || exclude.contains(id) || !seen.add(id)) continue;
                JSONObject u = chats.user(id);
                if (u != null && !u.optBoolean("deleted")) found.add(u);
            }
        }
        results = found;
        render();
    }

    private void search() {
        // Captures the text this request was made for, so the reply can be checked against the
        // latest query.
        String asked = query;
        chats.search(asked, (users, err) -> {
            // The user has typed on since — these results are stale.
            if (!asked.equals(query)) return;
            // Exclusions are recomputed when the reply arrives, not when the request is sent.
            Set<Long> exclude = members();
            List<JSONObject> found = new ArrayList<>();
            // A failed search (null users) shows an empty list with the hint, and the error.
            if (users != null) for (JSONObject u : users) {
                long id = u.optLong("id");
                // Unlike showKnown, server results are not checked for duplicates or for the
                // deleted flag here.
                if (id != chats.myId() && !exclude.contains(id)) found.add(u);
            }
            results = found;
            render();
            if (err != null) Notice.show(listBox, err);
        });
    }

    /**
     * When adding to an existing group, its current members, left out so they can't be picked
     * again. If the chat isn't cached, nobody is excluded.
     */
    private Set<Long> members() {
        Set<Long> exclude = new HashSet<>();
        if (addTo != 0) {
            JSONObject c = chats.chat(addTo);
            JSONArray members = c == null ? null : c.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                exclude.add(members.optJSONObject(i).optLong("id"));
            }
        }
        return exclude;
    }

    private void render() {
        listBox.removeAllViews();
        // With no results only the hint is shown, because the loop below then adds no rows.
        if (results.isEmpty()) {
            TextView hint = new TextView(this);
            hint.setText(R.string.chat_search_people_hint);
            hint.setAlpha(0.7f);
            hint.setPadding(0, dp(12), 0, 0);
            listBox.addView(hint);
        }
        for (JSONObject u : results) {
            long id = u.optLong("id");
            LinearLayout row = new LinearLayout(this);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, dp(6));
            ChatUi.AvatarView avatar = new ChatUi.AvatarView(this);
            avatar.set(id, u.optString("name"), u.optString("avatar", null));
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(dp(42), dp(42));
            alp.setMarginEnd(dp(12));
            row.addView(avatar, alp);

            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(this);
            name.setText(u.optString("name"));
            name.setTypeface(Typeface.DEFAULT_BOLD);
            TextView tag = new TextView(this);
            tag.setText("@" + u.optString("username"));
            tag.setTextSize(12);
            tag.setAlpha(0.7f);
            texts.addView(name);
            texts.addView(tag);
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));

            CheckBox box = new CheckBox(this);
            // Ticked from picked, so people chosen under an earlier query stay ticked when they
            // show up again.
            box.setChecked(picked.containsKey(id));
            // Taps go to the row handler instead; a clickable box would toggle itself without
            // updating picked.
            box.setClickable(false);
            row.addView(box);

            row.setOnClickListener(v -> {
                // Stores the whole user object, so the summary can still show the name after the
                // row leaves the results.
                if (picked.containsKey(id)) picked.remove(id);
                else picked.put(id, u);
                box.setChecked(picked.containsKey(id));
                refreshPicked();
            });
            listBox.addView(row);
        }
    }

    private void refreshPicked() {
        StringBuilder names = new StringBuilder();
        for (JSONObject u : picked.values()) {
            if (names.length() > 0) names.append(", ");
            names.append(u.optString("name"));
        }
        // Names are joined with ", ", e.g. "Ann, Bo", and passed as the format argument of the
        // picked string.
        pickedLine.setText(picked.isEmpty()
                ? getString(R.string.chat_nobody_picked)
                : getString(R.string.chat_picked, names));
        // Create mode allows an empty pick, while adding needs at least one person.
        done.setEnabled(addTo == 0 || !picked.isEmpty());
    }

    private void finishPicking() {
        List<Long> ids = new ArrayList<>(picked.keySet());
        // Blocks repeat taps while a request is running; the callback enables the button again on
        // both success and error.
        done.setEnabled(false);
        Chats.Done<Long> after = (id, err) -> {
            done.setEnabled(true);
            if (err != null) {
                Notice.showLong(listBox, err);
                return;
            }
            // Only a newly created group with a positive id opens its chat; add mode just closes.
            if (addTo == 0 && id > 0) ChatActivity.open(this, id);
            finish();
        };
        if (addTo != 0) {
            chats.addMembers(addTo, ids, after);
            return;
        }
        String name = titleField.getText() == null ? "" : titleField.getText().toString().trim();
        // No request is made here, so the button is enabled again before the field error is shown.
        if (name.isEmpty()) {
            done.setEnabled(true);
            titleField.setError(getString(R.string.chat_group_name_needed));
            return;
        }
        chats.createGroup(name, ids, after);
    }
}
