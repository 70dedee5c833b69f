/*
 * Shows the signed-in user's contacts: the people in their open one-to-one chats, filtered by a
 * search box and extended with people found by a server search. The page listens to Chats only
 * while it is shown. build() creates the layout once per show or account change, and refresh()
 * refills the list whenever the chats, the users or the query change. Typing waits briefly before
 * starting a server search, and an answer that arrives after the query has changed is ignored.
 * Tapping a row opens a direct chat, and a long press opens that user's profile.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.Notice;
import com.cyronix.messenger.util.Views;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Вкладка контактов: строка поиска фильтрует собеседников уже открытых чатов
 * и дополняет их найденными на сервере, а длинное нажатие открывает профиль.
 */
public class ContactsPage extends FrameLayout implements Chats.Listener {

    private final Chats chats;
    private final SettingsUi ui;
    /**
     * Root column; build() clears it and fills it again.
     */
    private final LinearLayout box;

    private EditText search;
    /**
     * Stays null while no one is logged in, which makes refresh() do nothing.
     */
    private LinearLayout list;

    /**
     * Trimmed search text; it outlives rebuilds so build() can put it back into the new field.
     */
    private String query = "";
    /** Люди, найденные на сервере, сверх уже открытых чатов. */
    private List<JSONObject> found = new ArrayList<>();

    private ChatsPage.Host host;
    /**
     * Only while true does this page react to Chats events.
     */
    private boolean shown;
    /**
     * Held as one instance so removeCallbacks can cancel the exact Runnable that postDelayed
     * queued.
     */
    private final Runnable searchLater = this::runSearch;

    public ContactsPage(Context context) {
        super(context);
        chats = Chats.get(context);
        ui = new SettingsUi(context);
        box = ui.column();
        addView(box, new LayoutParams(-1, -1));
    }

    public void setHost(ChatsPage.Host host) {
        this.host = host;
    }

    /**
     * Repeated calls with the same value do nothing, so the listener is never added twice. Hiding
     * also cancels any search still waiting to run.
     */
    public void setShown(boolean on) {
        if (on == shown) return;
        shown = on;
        if (on) {
            chats.addListener(this);
            build();
        } else {
            chats.removeListener(this);
            removeCallbacks(searchLater);
        }
    }

    /**
     * A full rebuild is needed because the login state decides which layout appears.
     */
    @Override public void onAccountChanged() {
        if (shown) build();
    }

    @Override public void onChatsChanged() {
        if (shown) refresh();
    }

    @Override public void onUsersChanged() {
        if (shown) refresh();
    }

    private void build() {
        Context context = getContext();
        box.removeAllViews();
        // Resetting list means a refresh() in the logged-out layout finds no list and returns
        // early.
        list = null;

        TextView title = new TextView(context);
        title.setText(R.string.nav_contacts);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(ui.dp(20), ui.dp(14), ui.dp(20), ui.dp(8));
        box.addView(title);

        // Returns before the search bar and list are created. The button sends the user to the
        // chats section to log in.
        if (!chats.loggedIn()) {
            LinearLayout status = ui.column();
            status.setGravity(Gravity.CENTER_HORIZONTAL);
            status.setPadding(ui.dp(32), ui.dp(80), ui.dp(32), 0);
            TextView hint = new TextView(context);
            hint.setText(R.string.settings_login_hint);
            hint.setGravity(Gravity.CENTER);
            hint.setAlpha(0.7f);
            status.addView(hint);

            MaterialButton login = new MaterialButton(context);
            login.setText(R.string.chat_login);
            login.setOnClickListener(v -> {
                if (host != null) host.openSection(R.id.nav_chats);
            });
            status.addView(login);
            box.addView(status);
            return;
        }

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(ui.dp(12), 0, ui.dp(12), 0);
        GradientDrawable barBg = new GradientDrawable();
        barBg.setCornerRadius(ui.dp(20));
        // The fixed colour is used only when the theme does not resolve the attribute.
        barBg.setColor(MaterialColors.getColor(
                this, com.google.android.material.R.attr.colorSurfaceContainerHigh, 0xFF2A2A30));
        bar.setBackground(barBg);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_search);
        icon.setAlpha(0.7f);
        bar.addView(icon, new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));

        search = new EditText(context);
        search.setBackground(null);
        search.setHint(R.string.contacts_search_hint);
        search.setTextSize(15);
        search.setSingleLine();
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setPadding(ui.dp(10), 0, ui.dp(4), 0);
        bar.addView(search, new LinearLayout.LayoutParams(0, -1, 1));
        bar.setOnClickListener(v -> {
            search.requestFocus();
            Views.showKeyboard(search);
        });
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, ui.dp(40));
        barLp.setMargins(ui.dp(12), 0, ui.dp(12), ui.dp(8));
        box.addView(bar, barLp);

        // The text is set before the watcher is added, so restoring the query does not start a new
        // search.
        search.setText(query);
        search.addTextChangedListener(Views.watcher(text -> {
            // Each change cancels the pending search and schedules a new one 350 ms later. Typing
            // "an" and then "ann" within that time sends only "ann". With fewer than 2 characters,
            // no search runs and earlier server results are dropped.
            query = text.trim();
            removeCallbacks(searchLater);
            if (query.length() >= 2) {
                postDelayed(searchLater, 350);
            } else {
                found = new ArrayList<>();
            }
            refresh();
        }));

        ScrollView scroll = new ScrollView(context);
        list = ui.column();
        list.setPadding(0, 0, 0, ui.dp(80));
        scroll.addView(list);
        // Zero height with weight 1 lets the list fill the space under the bar.
        box.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        refresh();
    }

    /** Ищет людей на сервере по текущей строке запроса. */
    private void runSearch() {
        // The query is captured so the callback can tell whether the user kept typing after the
        // request was sent.
        String asked = query;
        chats.search(asked, (users, error) -> {
            if (!asked.equals(query)) return; // набрали дальше — устаревший ответ
            // A null result counts as no matches. The list is refreshed before any error is shown.
            found = users == null ? new ArrayList<>() : users;
            refresh();
            if (error != null) Notice.show(this, error);
        });
    }

    /** Перестраивает список: собеседники открытых чатов + найденные на сервере. */
    private void refresh() {
        // Called from listeners and the watcher, so it must be harmless before build() or when
        // logged out.
        if (list == null) return;
        list.removeAllViews();
        Context context = getContext();
        long mine = chats.myId();

        // Собеседники открытых личных чатов
        Map<Long, JSONObject> people = new LinkedHashMap<>();
        for (JSONObject chat : chats.chatList()) {
            if ("group".equals(chat.optString("kind"))) continue;
            long peer = chats.peer(chat);
            // Skips a chat whose peer is the user's own id.
            if (peer == mine) continue;
            JSONObject user = chats.user(peer);
            if (user != null && !user.optBoolean("deleted")) people.put(peer, user);
        }

        // Фильтр по строке поиска: имя или @логин
        List<JSONObject> shown = new ArrayList<>();
        // The "@" is removed so "@Ann" matches the username "ann". The name and username are
        // lowercased with the same root locale.
        String needle = query.toLowerCase(Locale.ROOT).replace("@", "");
        for (JSONObject user : people.values()) {
            if (!needle.isEmpty()
                    && !user.optString("name").toLowerCase(Locale.ROOT).contains(needle)
                    && !user.optString("username").toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            shown.add(user);
        }
        // Online users come first, then names in case-insensitive order. For example, offline
        // "Bob" follows online "Zoe", and "alice" comes before "Bob".
        shown.sort((a, b) -> {
            int online = Boolean.compare(b.optBoolean("online"), a.optBoolean("online"));
            return online != 0 ? online
                    : a.optString("name").compareToIgnoreCase(b.optString("name"));
        });

        // К собеседникам чатов — то, что нашёл поиск на сервере
        if (!needle.isEmpty()) {
            for (JSONObject user : found) {
                long id = user.optLong("id");
                if (id != mine && !people.containsKey(id)) shown.add(user);
            }
        }

        if (shown.isEmpty()) {
            TextView none = new TextView(context);
            // An empty query means there are no chat contacts; otherwise the search simply found
            // nothing.
            none.setText(needle.isEmpty()
                    ? R.string.contacts_empty
                    : R.string.chat_nothing_found);
            none.setGravity(Gravity.CENTER);
            none.setAlpha(0.6f);
            none.setPadding(ui.dp(32), ui.dp(48), ui.dp(32), 0);
            list.addView(none);
            return;
        }

        for (JSONObject user : shown) {
            list.addView(person(user));
        }
    }

    private View person(JSONObject user) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        TypedValue value = new TypedValue();
        // Uses the theme's selectable background so a touch gives visible feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        row.setBackgroundResource(value.resourceId);

        long id = user.optLong("id");
        ChatUi.AvatarView avatar = new ChatUi.AvatarView(context);
        avatar.set(id, user.optString("name"), user.optString("avatar", null));
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48));
        avatarLp.setMarginEnd(ui.dp(14));
        row.addView(avatar, avatarLp);

        LinearLayout texts = ui.column();
        TextView name = new TextView(context);
        // Falls back to the username only when the "name" key is missing.
        name.setText(user.optString("name", user.optString("username")));
        name.setTextSize(16);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setSingleLine();
        texts.addView(name);

        TextView status = new TextView(context);
        boolean online = user.optBoolean("online");
        status.setText(online ? context.getString(R.string.profile_online)
                : ChatUi.lastSeen(context, user));
        status.setTextSize(13);
        if (online) status.setTextColor(ui.accent());
        else status.setAlpha(0.6f);
        status.setSingleLine();
        texts.addView(status);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        // Opens or creates a direct chat. Nothing happens on an error or on a missing or
        // non-positive chat id.
        row.setOnClickListener(v -> chats.openDirect(id, (chatId, error) -> {
            if (error != null || chatId == null || chatId <= 0) return;
            ChatActivity.open(context, chatId);
        }));
        row.setOnLongClickListener(v -> {
            ChatInfoActivity.openUser(context, id);
            // Returning true consumes the long press, so the tap handler does not also run.
            return true;
        });
        return row;
    }
}
