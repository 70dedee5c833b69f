/*
 * Builds an info screen for a group chat, for the peer of a direct chat, or for a single user. All
 * of it is assembled in code inside one vertical container that sits in a scroll view. onCreate
 * reads the chat id or user id from the intent. render() clears the container and rebuilds every
 * view from the chat and user JSON held by the Chats store, and the store's change callbacks call
 * render() again unless the inline group-edit form is open. The boolean editing flag picks
 * renderEdit() over renderGroup(), and the back callback is enabled only while that form is shown.
 * Management sheets call store mutations that end in afterChange, which reports any error and
 * re-renders. The shared-media card sorts stored messages into photo, file, voice and link lists,
 * and grid thumbnails are decoded on one background thread that onDestroy shuts down.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyronix.messenger.BaseActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.Notice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Info screen for a chat or a user.
 *
 * <p>Two entry points: {@code EXTRA_CHAT} for a chat (group info, or the peer's card for a
 * direct chat), or {@code EXTRA_USER} for a single user's card. Group management lives behind
 * an inline edit mode.
 *
 * <p>Management controls are gated by the rules on the chat object ({@code myRights} and
 * {@code myPerms}) via {@link #right} and {@link #perm}, so controls the user can't use are
 * hidden or disabled.
 */
public class ChatInfoActivity extends BaseActivity implements Chats.Listener {
    /**
     * Intent extra keys. open() sets only EXTRA_CHAT and openUser() sets only EXTRA_USER. onCreate
     * reads both with a default of 0, so 0 means "not given" for either id.
     */
    private static final String EXTRA_CHAT = "chat", EXTRA_USER = "user";
    /** Permission keys, in display order, paired with {@link #PERM_NAMES}. */
    private static final String[] PERMS =
            {"text", "photo", "file", "voice", "sticker", "react", "add_members", "change_info", "pin"};
    /**
     * Must keep the same length and order as PERMS. editMemberPerms and editGroupPerms read
     * PERM_NAMES[i] as the label for PERMS[i], so an extra key without a matching name would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] PERM_NAMES = {R.string.chat_perm_text, R.string.chat_perm_photo,
            R.string.chat_perm_file, R.string.chat_perm_voice, R.string.chat_perm_sticker,
            R.string.chat_perm_react, R.string.chat_perm_add_members, R.string.chat_perm_change_info,
            R.string.chat_perm_pin};
    /** Admin-right keys sent with setAdmin, paired with {@link #RIGHT_NAMES}. */
    private static final String[] RIGHTS = {"change_info", "delete_messages", "ban_users",
            "add_members", "add_admins", "pin_messages"};
    /**
     * Indexed in step with RIGHTS by editAdmin, so both arrays must stay the same length and
     * order.
     */
    private static final int[] RIGHT_NAMES = {R.string.chat_right_change_info, R.string.chat_right_delete,
            R.string.chat_right_ban, R.string.chat_right_add_members, R.string.chat_right_add_admins,
            R.string.chat_right_pin};

    /**
     * Only the chat id is passed. render() decides from the chat's "kind" whether to show the
     * group screen or the peer's card.
     */
    public static void open(Context context, long chatId) {
        context.startActivity(new Intent(context, ChatInfoActivity.class).putExtra(EXTRA_CHAT, chatId));
    }

    /** Open the info card for a user. */
    public static void openUser(Context context, long userId) {
        // chatId stays 0 here, so render() passes a null chat to renderUser. The card then has no
        // mute tile and no media section.
        context.startActivity(new Intent(context, ChatInfoActivity.class).putExtra(EXTRA_USER, userId));
    }

    /**
     * Converts dp to pixels by multiplying by the display density and rounding. With density 2.75,
     * dp(16) = round(44.0) = 44 px and dp(-4) = round(-11.0) = -11 px; tiles() uses the negative
     * value as a margin.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Taken from Chats.get in onCreate. The listener is attached only between onStart and onStop.
     */
    private Chats chats;
    /**
     * chatId is 0 in user mode, and userId is 0 in chat mode. onChatsChanged and render both
     * branch on chatId != 0.
     */
    private long chatId, userId;
    /**
     * Theme colors are resolved once per activity instance. They are reused by every rebuild for
     * tints, ripple masks and tinted backgrounds.
     */
    private int accent, onSurface, card;

    /**
     * Vertical root of the screen. Each render clears it, and the helpers text(), card(),
     * bigAvatar(), header() and tiles() append to it as they are called, so the order of helper
     * calls is the on-screen order.
     */
    private android.widget.LinearLayout box;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        chats = Chats.get(this);
        chatId = getIntent().getLongExtra(EXTRA_CHAT, 0);
        userId = getIntent().getLongExtra(EXTRA_USER, 0);

        // MaterialColors.getColor returns the given fallback when the theme does not define the
        // attribute.
        accent = com.google.android.material.color.MaterialColors
                .getColor(this, androidx.appcompat.R.attr.colorPrimary, 0xff3f7de0);
        onSurface = com.google.android.material.color.MaterialColors
                .getColor(this, com.google.android.material.R.attr.colorOnSurface, 0xffffffff);
        card = com.google.android.material.color.MaterialColors
                .getColor(this, com.google.android.material.R.attr.colorSurfaceContainer, 0xff222226);

        // The ScrollView holds exactly one child, box, and every view of the screen goes into box.
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), dp(24));
        scroll.addView(box);
        // Turns the system-bar insets into padding on the scroll view so content clears the status
        // and navigation bars. Returning CONSUMED stops the insets from being passed on and
        // applied again by children.
        ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, insets) -> {
            androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // The back callback is registered here, before the first render, so render() can enable or
        // disable it from the first pass onward.
        setContentView(scroll);
        // Only the inline group-manage form intercepts back — closing it returns to the
        // regular group screen. Disabled elsewhere so the system back keeps working there.
        getOnBackPressedDispatcher().addCallback(this, closeEditOnBack);
        // The first build runs before onStart attaches the listener. Later store updates arrive
        // through the Chats.Listener callbacks.
        render();
    }

    @Override protected void onStart() {
        super.onStart();
        // Attached here and detached in onStop, so store callbacks are paired with the visible
        // part of the lifecycle. The foreground flag follows the same pairing.
        chats.addListener(this);
        chats.foreground(true);
    }

    @Override protected void onStop() {
        super.onStop();
        // Mirrors onStart in reverse: the listener is removed and the foreground flag is cleared.
        chats.removeListener(this);
        chats.foreground(false);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stops the thumbnail thread. photoGrid callbacks check isShutdown() before submitting
        // work, because execute() on a shut-down executor throws RejectedExecutionException.
        thumbs.shutdown();
    }

    @Override public void onChatsChanged() {
        // When the shown chat disappears from the store, the screen closes instead of rendering a
        // blank state. In user mode chatId is 0, so this never finishes the activity.
        if (chatId != 0 && chats.chat(chatId) == null) { finish(); return; }
        // While the edit form is open no rebuild happens, so the text fields keep their views,
        // focus and cursor. The form shows the chat as it was when opened until closeEdit renders
        // again.
        if (!editing) render();
    }

    @Override public void onUsersChanged() { if (!editing) render(); }

    @Override public void onAccountChanged() { if (!editing) render(); }

    /**
     * Rebuild the whole screen. While the inline edit form is open, the name and about field
     * contents are carried over the rebuild.
     */
    private void render() {
        // Drafts are copied to strings before removeAllViews discards the old fields. They are
        // only read on the path that rebuilds the edit form.
        CharSequence nameDraft = editing && nameField != null ? nameField.getText().toString() : null;
        CharSequence aboutDraft = editing && aboutField != null ? aboutField.getText().toString() : null;

        box.removeAllViews();
        JSONObject chat = chatId != 0 ? chats.chat(chatId) : null;
        boolean group = chat != null && "group".equals(chat.optString("kind"));
        // Back is intercepted only when the edit form will really be drawn. If editing is set but
        // the chat is no longer a group, the flag is cleared further down and back stays with the
        // system.
        closeEditOnBack.setEnabled(editing && group);
        if (editing && group) {
            // renderEdit creates fresh fields filled from the chat JSON. The drafts below
            // overwrite them so a rebuild does not lose typed text.
            renderEdit(chat);
            if (nameDraft != null) nameField.setText(nameDraft);
            if (aboutDraft != null) aboutField.setText(aboutDraft);
            return;
        }
        // Clears the flag on every non-edit path. A later callback therefore renders normally even
        // if editing was set for a chat that stopped being a group.
        editing = false;

        android.widget.LinearLayout header = new android.widget.LinearLayout(this);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Header row: back arrow on the left, a flexible spacer, and optionally the edit button on
        // the right.
        header.addView(iconButton(R.drawable.ic_arrow_back, R.string.chat_back, this::finish));
        View space = new View(this);
        // A zero-width view with weight 1 takes all spare width, which pushes the edit button to
        // the right edge.
        header.addView(space, new android.widget.LinearLayout.LayoutParams(
                0, 1, 1));
        // The edit entry is offered only for groups, and only when canEdit allows it.
        if (group && canEdit(chat))
            header.addView(iconButton(R.drawable.ic_edit, R.string.chat_edit_group, () -> {
                // Setting the flag and re-rendering swaps the whole screen for the edit form; no
                // separate activity or dialog is used.
                editing = true;
                render();
            }));
        box.addView(header);

        // A non-group chat shows its peer's card. With no chat, the user id from the intent is
        // shown.
        if (group) renderGroup(chat);
        else renderUser(chat, chat != null ? chats.peer(chat) : userId);
    }

    /** Can this member open group management at all (any non-member role, or change_info)? */
    private boolean canEdit(JSONObject chat) {
        // myMember returns an empty object when the viewer is not listed. The role then defaults
        // to "member" here.
        JSONObject me = myMember(chat);
        // Any role other than "member" may edit, and a plain member may edit only with
        // change_info. perm defaults to true when myPerms is missing, so a member with no myPerms
        // also qualifies; {"change_info":false} blocks them.
        return !"member".equals(me.optString("role", "member")) || perm(chat, "change_info");
    }

    // Square header button.
    private android.widget.ImageView iconButton(int icon, int desc, Runnable action) {
        // A 44dp square with 10dp padding on each side, which leaves 24dp for the icon.
        android.widget.ImageView button = new android.widget.ImageView(this);
        button.setImageResource(icon);
        button.setColorFilter(onSurface);
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        android.util.TypedValue ripple = new android.util.TypedValue();
        // The borderless ripple is resolved from the theme on each call, so it follows the current
        // theme.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
        button.setBackgroundResource(ripple.resourceId);
        // desc is a string resource used as the accessibility description, because the button has
        // no visible text.
        button.setContentDescription(getString(desc));
        button.setOnClickListener(view -> action.run());
        button.setLayoutParams(new android.widget.LinearLayout.LayoutParams(dp(44), dp(44)));
        return button;
    }

    /** Tap to view the photo fullscreen. */
    private void viewOnTap(View avatar, String url, String name) {
        // Delegates to ChatUi with the store, so the full-screen avatar viewer is set up the same
        // way elsewhere.
        com.cyronix.messenger.chat.ChatUi.viewAvatarOnTap(this, chats, avatar, url, name);
    }

    /** Big centered avatar + name + status under the header row. */
    private void header(long id, String title, String avatarUrl, String status, boolean online) {
        // Appends three views to box in order: the 104dp avatar, the title and the status line.
        com.cyronix.messenger.chat.ChatUi.AvatarView avatar = bigAvatar();
        avatar.set(id, title, avatarUrl);
        viewOnTap(avatar, avatarUrl, title);
        // Title is 23sp, bold and centered, with 12dp top padding to separate it from the avatar.
        text(title, 23, true, true).setPadding(0, dp(12), 0, 0);
        TextView sub = text(status, 14, false, true);
        sub.setPadding(0, dp(2), 0, 0);
        // An online status is drawn in the accent color. Otherwise it keeps the default color at
        // 65% alpha.
        if (online) sub.setTextColor(accent);
        else sub.setAlpha(0.65f);
    }

    // Row of equal-width action tiles, TILE_DP high, each an 18dp icon over a one-line 11sp
    // caption. Items come in groups of four: icon, title, warn flag, action. Negative
    // horizontal margins cancel the outer tiles' 4dp gaps.
    static final int TILE_DP = 45;

    /**
     * Items come in groups of four: Integer icon, String title, Boolean warn, Runnable action. The
     * loop condition i + 3 < length drops an incomplete trailing group, so 12 items give 3 tiles
     * and 10 items give 2. Items out of order fail with ClassCastException. Callers cast lambdas
     * to Runnable because Object is not a functional interface a lambda can target.
     */
    private void tiles(Object... items) {
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        for (int i = 0; i + 3 < items.length; i += 4) {
            int icon = (int) items[i];
            String title = (String) items[i + 1];
            boolean warn = (boolean) items[i + 2];
            Runnable action = (Runnable) items[i + 3];

            android.widget.LinearLayout tile = new android.widget.LinearLayout(this);
            tile.setOrientation(android.widget.LinearLayout.VERTICAL);
            tile.setGravity(android.view.Gravity.CENTER);
            tile.setPadding(dp(4), dp(3), dp(4), dp(2));
            // The rounded card-colored shape is the ripple's content. With a null mask layer, the
            // ripple is clipped to that shape.
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(card);
            shape.setCornerRadius(dp(14));
            // The ripple color keeps onSurface's RGB and replaces its alpha with 0x22, which is
            // 34/255, about 13%.
            tile.setBackground(new android.graphics.drawable.RippleDrawable(
                    android.content.res.ColorStateList.valueOf((onSurface & 0x00ffffff) | 0x22000000),
                    shape, null));

            android.widget.ImageView iconView = new android.widget.ImageView(this);
            iconView.setImageResource(icon);
            // Warn tiles tint both icon and label with the fixed warning color; other tiles use
            // onSurface.
            iconView.setColorFilter(warn ? 0xffe5534b : onSurface);
            tile.addView(iconView, new android.widget.LinearLayout.LayoutParams(dp(18), dp(18)));

            TextView label = new TextView(this);
            label.setText(title);
            label.setTextSize(11);
            label.setGravity(android.view.Gravity.CENTER);
            // One line with end ellipsis keeps every tile at the same fixed height when a caption
            // is long.
            label.setMaxLines(1);
            label.setEllipsize(android.text.TextUtils.TruncateAt.END);
            label.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            if (warn) label.setTextColor(0xffe5534b);
            label.setPadding(0, dp(1), 0, 0);
            tile.addView(label, new android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

            tile.setOnClickListener(view -> action.run());
            // Width 0 with weight 1 makes all tiles equally wide. The 4dp margins on each side
            // leave 8dp between neighbours.
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                    0, dp(TILE_DP), 1);
            params.setMargins(dp(4), 0, dp(4), 0);
            row.addView(tile, params);
        }
        android.widget.LinearLayout.LayoutParams rowParams = new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // The -4dp row margins cancel the outer 4dp margin of the first and last tiles, so tile
        // edges line up with the box padding. Vertical margins are 18dp above and 14dp below.
        rowParams.setMargins(dp(-4), dp(18), dp(-4), dp(14));
        box.addView(row, rowParams);
    }

    // Selected tab of the shared-media card: the selected tab reads in the accent color,
    // unselected ones dim to 0.6; one tab per present kind.
    private static final int TAB_MEDIA = 0, TAB_FILES = 1, TAB_LINKS = 2, TAB_VOICE = 3;
    /**
     * A field rather than a local, so the chosen tab survives full-screen re-renders. mediaSection
     * moves it to the first non-empty kind when the chosen kind has no items.
     */
    private int mediaTab;

    /** Open a conversation with the given id from the info screen. */
    private void openChat(long id) { ChatActivity.back(this, id); finish(); }

    // Shared-media card: tabs only for kinds actually present, falling back to the first
    // non-empty one when the selected tab is empty, switching in place without a full
    // info-screen rebuild.
    private void mediaSection(long chat) {
        // The store's result is copied into a new ArrayList before the in-place reverse, so the
        // list the store returned is not reordered. Items are then handled in reverse of the
        // store's order.
        java.util.List<JSONObject> all = new java.util.ArrayList<>(chats.messages(chat, Long.MAX_VALUE, 3000));
        java.util.Collections.reverse(all);
        // Each attachment entry is {message, attachment index, attachment}. The index lets the
        // grid fetch and open that exact attachment within its message.
        java.util.List<Object[]> photos = new java.util.ArrayList<>();    // {message, attIndex, att}
        java.util.List<Object[]> files = new java.util.ArrayList<>();
        java.util.List<Object[]> voices = new java.util.ArrayList<>();
        // Link entries are {message, matched URL text}.
        java.util.List<Object[]> links = new java.util.ArrayList<>();     // {message, url}
        for (JSONObject message : all) {
            // Deleted messages add neither attachments nor links.
            if (message.optBoolean("deleted")) continue;
            JSONArray atts = message.optJSONArray("atts");
            for (int i = 0; atts != null && i < atts.length(); i++) {
                JSONObject att = atts.optJSONObject(i);
                // Non-object entries in "atts" are skipped. The index i still counts them, so
                // stored indexes match positions in the original array.
                if (att == null) continue;
                String kind = att.optString("kind");
                Object[] ref = {message, i, att};
                // Only "photo" and "voice" are special. Any other kind, including a missing one,
                // is listed as a file.
                if ("photo".equals(kind)) photos.add(ref);
                else if ("voice".equals(kind)) voices.add(ref);
                else files.add(ref);
            }
            String text = message.optString("text", "");
            // Patterns.WEB_URL also matches bare domains without a scheme, which is why linkRows
            // adds one. Every match becomes its own entry, so a URL repeated in one message gives
            // two rows.
            java.util.regex.Matcher found = android.util.Patterns.WEB_URL.matcher(text);
            while (found.find()) links.add(new Object[]{message, found.group()});
        }
        // No card at all when none of the four lists has items.
        if (photos.isEmpty() && files.isEmpty() && voices.isEmpty() && links.isEmpty()) return;

        // card() attaches the card with LinearLayout.LayoutParams, and the cast on the next line
        // relies on that to set a 14dp top margin.
        android.widget.LinearLayout group = card();
        ((android.widget.LinearLayout.LayoutParams) group.getLayoutParams()).topMargin = dp(14);

        // Tab labels in fixed display order.
        android.widget.LinearLayout tabRow = new android.widget.LinearLayout(this);
        tabRow.setPadding(dp(8), dp(6), dp(8), dp(6));
        // Labels and counts share indexes matching the TAB_ constants: 0 media, 1 files, 2 links,
        // 3 voice. Links sit at 2 and voice at 3 even though the lists are built in a different
        // order.
        int[] labels = {R.string.chat_tab_media, R.string.chat_tab_files, R.string.chat_tab_links,
                R.string.chat_tab_voice};
        int[] counts = {photos.size(), files.size(), links.size(), voices.size()};
        // Example: mediaTab is 0 but there are no photos, and there are 2 files, so mediaTab
        // becomes 1. The empty-check above guarantees at least one count is positive, so a tab is
        // always found.
        if (counts[mediaTab] == 0)
            for (int i = 0; i < labels.length; i++) if (counts[i] > 0) { mediaTab = i; break; }

        android.widget.LinearLayout holder = new android.widget.LinearLayout(this);
        holder.setOrientation(android.widget.LinearLayout.VERTICAL);
        TextView[] tabs = new TextView[labels.length];
        // A one-element array holds the renderer. The tab listeners are created before the
        // renderer lambda exists, and a captured local must be effectively final, so it cannot be
        // assigned later.
        Runnable[] renderTab = new Runnable[1];
        for (int i = 0; i < labels.length; i++) {
            // Empty kinds get no tab. tabs[i] stays null, and the renderer skips those slots.
            if (counts[i] == 0) continue;
            TextView tab = new TextView(this);
            tab.setText(labels[i]);
            tab.setTextSize(14);
            tab.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            tab.setGravity(android.view.Gravity.CENTER);
            tab.setPadding(dp(12), dp(7), dp(12), dp(7));
            int index = i;
            // A tap only records the index and redraws the holder, so the rest of the info screen
            // is not rebuilt.
            tab.setOnClickListener(view -> { mediaTab = index; renderTab[0].run(); });
            tabs[i] = tab;
            tabRow.addView(tab, new android.widget.LinearLayout.LayoutParams(
                    0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        group.addView(tabRow);
        group.addView(holder);

        renderTab[0] = () -> {
            for (int i = 0; i < tabs.length; i++) {
                if (tabs[i] == null) continue;
                boolean active = i == mediaTab;
                android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
                pill.setCornerRadius(dp(16));
                // The active pill keeps the accent RGB at alpha 0x33, which is 51/255, about 20%.
                // Inactive tabs get a fully transparent pill.
                pill.setColor(active ? (accent & 0x00ffffff) | 0x33000000 : 0x00000000);
                tabs[i].setBackground(pill);
                tabs[i].setTextColor(active ? accent : onSurface);
                tabs[i].setAlpha(active ? 1f : 0.6f);
            }
            // The holder is emptied on each switch, so only the selected kind's content is shown.
            holder.removeAllViews();
            // The final else handles TAB_LINKS, index 2, because that is the only index left.
            if (mediaTab == TAB_MEDIA) photoGrid(holder, chat, photos);
            else if (mediaTab == TAB_FILES) fileRows(holder, chat, files, false);
            else if (mediaTab == TAB_VOICE) fileRows(holder, chat, voices, true);
            else linkRows(holder, links);
        };
        // Draws the initial tab right away; later redraws come from tab clicks.
        renderTab[0].run();
    }

    // A 3-column square grid with a 1dp margin around every tile; each tile shows the inline
    // thumb first, then the cached or freshly downloaded image.
    private void photoGrid(android.widget.LinearLayout holder, long chat, java.util.List<Object[]> photos) {
        android.widget.GridLayout grid = new android.widget.GridLayout(this);
        grid.setColumnCount(3);
        // Cell size comes from the screen width, not the holder's measured width. Example: 1080 px
        // wide at density 2.75 gives dp(32) = 88 and dp(4) * 2 = 22, so (1080 - 88 - 22) / 3 = 323
        // px per cell.
        int cell = (getResources().getDisplayMetrics().widthPixels - dp(32) - dp(4) * 2) / 3;
        // At most 300 tiles are built, however many photos were found.
        for (int i = 0; i < Math.min(photos.size(), 300); i++) {
            Object[] ref = photos.get(i);
            JSONObject message = (JSONObject) ref[0];
            int index = (int) ref[1];
            JSONObject att = (JSONObject) ref[2];
            android.widget.ImageView tile = new android.widget.ImageView(this);
            tile.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            tile.setBackgroundColor((onSurface & 0x00ffffff) | 0x14000000);
            // The inline thumb is shown first as a placeholder. A cached decoded bitmap replaces
            // it immediately when one exists.
            android.graphics.Bitmap placeholder = ChatMedia.thumbBitmap(att.optString("thumb", null));
            if (placeholder != null) tile.setImageBitmap(placeholder);
            // The key is both the cache key and the tile's tag, and the tag is checked later
            // before a late bitmap is applied.
            String key = att.optString("id") + "@grid";
            android.graphics.Bitmap shown = com.cyronix.messenger.chat.ChatUi.cached(key);
            if (shown != null) tile.setImageBitmap(shown);
            else if (chats.hasMedia(att)) {
                // The tag records which image this tile expects, so an out-of-date result cannot
                // paint it.
                tile.setTag(key);
                chats.fetch(message.optLong("id"), index, (file, error) -> {
                    // A null file means the fetch produced nothing, and the placeholder stays.
                    // After onDestroy, work is not submitted to the shut-down executor.
                    if (file == null || thumbs.isShutdown()) return;
                    thumbs.execute(() -> {
                        // Decoding runs on the single background thread, and the image is sized to
                        // the cell width instead of its full resolution.
                        android.graphics.Bitmap bitmap = ChatMedia.decode(file, cell);
                        com.cyronix.messenger.chat.ChatUi.cache(key, bitmap);
                        runOnUiThread(() -> {
                            // A null decode leaves the placeholder. The tag check makes sure the
                            // tile still expects this key before the bitmap is set on the UI
                            // thread.
                            if (bitmap != null && key.equals(tile.getTag())) tile.setImageBitmap(bitmap);
                        });
                    });
                });
            }
            // A tap opens the image viewer on this chat, positioned at this message and attachment
            // index.
            tile.setOnClickListener(view -> ImageViewerActivity.openChat(this, chat, message.optLong("id"), index));
            android.widget.GridLayout.LayoutParams params = new android.widget.GridLayout.LayoutParams();
            params.width = cell;
            params.height = cell;
            // Square cells with a 1dp margin on every side; the grid is centered in the holder
            // below.
            params.setMargins(dp(1), dp(1), dp(1), dp(1));
            grid.addView(tile, params);
        }
        android.widget.LinearLayout.LayoutParams gridParams = new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        gridParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        gridParams.setMargins(0, 0, 0, dp(4));
        holder.addView(grid, gridParams);
    }

    // File rows: name/size (or voice sender/duration) plus date, and a tap that jumps back to
    // the message in chat.
    private void fileRows(android.widget.LinearLayout holder, long chat, java.util.List<Object[]> rows, boolean voice) {
        // Shared by the files and voice tabs, and capped at 200 rows.
        for (int i = 0; i < Math.min(rows.size(), 200); i++) {
            Object[] ref = rows.get(i);
            JSONObject message = (JSONObject) ref[0];
            JSONObject att = (JSONObject) ref[2];
            JSONObject sender = chats.user(message.optLong("sender"));
            String when = com.cyronix.messenger.chat.ChatUi.shortWhen(this, message.optLong("created"));
            // Voice rows are titled by sender, with "…" while the sender's user record is unknown.
            // File rows use the attachment name, or "file" when it is missing.
            String title = voice ? getString(R.string.chat_voice_from, sender == null ? "…" : sender.optString("name"))
                    : att.optString("name", "file");
            // The subtitle is the voice duration or the file size, followed by a short form of the
            // message time.
            String sub = voice
                    ? ChatMedia.duration(att.optLong("dur")) + " · " + when
                    : ChatMedia.size(att.optLong("size")) + " · " + when;
            // A tap opens the chat positioned at the message that carries the attachment.
            twoLineRow(holder, voice ? R.drawable.ic_mic : R.drawable.ic_file, title, sub,
                    () -> ChatActivity.openAt(this, chat, message.optLong("id")));
        }
    }

    // Link rows; a tap opens the URL, or shows it when nothing can open it.
    private void linkRows(android.widget.LinearLayout holder, java.util.List<Object[]> rows) {
        // Capped at 200 link rows.
        for (int i = 0; i < Math.min(rows.size(), 200); i++) {
            String url = (String) rows.get(i)[1];
            String target = url.matches("(?i)^[a-z]+://.*") ? url : "https://" + url;
            row(holder, R.drawable.ic_share, url, null, false, () -> {
                try { startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse(target))); }
                catch (android.content.ActivityNotFoundException error) { snackbar(target); }
            });
        }
    }

    /**
     * Every notice on this screen is anchored to box.
     */
    private void snackbar(String text) { Notice.show(box, text); }

    /** Generic callback for any chat mutation; shows an error if any, then reloads the screen. */
    private void afterChange(Long id, String error) {
        // The id argument is ignored. The screen is rebuilt whether the change succeeded or
        // failed, so it reflects the store's current state.
        if (error != null) ChatSheet.info(this, error);
        render();
    }

    /** Title for a chat's current notification state. */
    private String muteLabel(JSONObject chat) {
        // Chats.muted decides whether the chat is muted at all. Only then is mutedUntil read.
        if (!Chats.muted(chat)) return getString(R.string.chat_sound_on);
        long until = chat.optLong("mutedUntil");
        // An end time more than 365 days ahead counts as "forever". 365L forces long arithmetic:
        // 31,536,000,000 ms does not fit in an int.
        if (until > System.currentTimeMillis() + 365L * 24 * 3600_000)
            return getString(R.string.chat_muted_forever);
        // Other mutes show the end as a short date plus clock time.
        return getString(R.string.chat_muted_until, com.cyronix.messenger.chat.ChatUi.shortWhen(this, until)
                + " " + com.cyronix.messenger.chat.ChatUi.clock(this, until));
    }

    /** Mute options menu, anchored to the given view. */
    private void muteMenu(JSONObject chat, View anchor) {
        // Captured once when the menu opens, so each option's end time is measured from that
        // moment, not from the tap.
        long now = System.currentTimeMillis();
        ChatSheet sheet = ChatSheet.create(this).at(anchor);
        // "Unmute" is offered only while muted, and sends 0 as the end time.
        if (Chats.muted(chat))
            sheet.item(R.drawable.ic_volume_on, getString(R.string.chat_unmute),
                    () -> chats.mute(chatId(chat), 0, this::afterChange));
        // 3,600,000 ms is one hour. 8h is 28,800,000 ms and 2d is 172,800,000 ms. The L suffixes
        // keep the products in long arithmetic.
        sheet.item(R.drawable.ic_volume_off, getString(R.string.chat_mute_1h),
                () -> chats.mute(chatId(chat), now + 3_600_000L, this::afterChange));
        sheet.item(R.drawable.ic_volume_off, getString(R.string.chat_mute_8h),
                () -> chats.mute(chatId(chat), now + 8L * 3_600_000, this::afterChange));
        sheet.item(R.drawable.ic_volume_off, getString(R.string.chat_mute_2d),
                () -> chats.mute(chatId(chat), now + 2L * 24 * 3_600_000, this::afterChange));
        // "Forever" sends -1 instead of a timestamp.
        sheet.item(R.drawable.ic_volume_off, getString(R.string.chat_mute_forever),
                () -> chats.mute(chatId(chat), -1, this::afterChange));
        sheet.show();
    }

    /**
     * Mute calls use the id stored in the chat JSON.
     */
    private static long chatId(JSONObject chat) { return chat.optLong("id"); }

    // ---------- 1-to-1 ----------

    private void renderUser(JSONObject chat, long peerId) {
        // peerId is either the direct chat's peer or the user id from the intent.
        JSONObject user = chats.user(peerId);
        boolean self = peerId == chats.myId();
        // With an unknown user, only a bare avatar and a "…" title are shown, and nothing else is
        // built.
        if (user == null) { bigAvatar(); text("…", 20, true, true); return; }

        // Deleted account or own card -> no chat/block actions (only a mute tile when a chat
        // exists) and no encryption block.
        boolean deleted = user.optBoolean("deleted");
        // A deleted account gets a fixed label instead of its name. The viewer's own card always
        // reads as online and is highlighted.
        header(peerId, deleted ? getString(R.string.chat_deleted_account) : user.optString("name"),
                user.optString("avatar", null),
                self ? getString(R.string.chat_online) : com.cyronix.messenger.chat.ChatUi.lastSeen(this, user),
                self || user.optBoolean("online"));

        // The own card and deleted accounts get no chat or block actions. They get a single mute
        // tile only when a chat exists, and no tile row at all otherwise.
        if (self || deleted) {
            if (chat != null) tiles(Chats.muted(chat) ? R.drawable.ic_volume_off : R.drawable.ic_volume_on,
                    getString(Chats.muted(chat) ? R.string.chat_tile_muted : R.string.chat_tile_sound),
                    false, (Runnable) () -> muteMenu(chat, box));
        } else {
            // Chat/Mute plus a block toggle (Unblock instead of Block once blockedByMe).
            boolean blocked = chats.blockedByMe(peerId);
            // On success with a positive id, the conversation opens and this screen closes.
            Runnable openChat = () -> chats.openDirect(peerId, (id, error) -> {
                if (error == null && id > 0) { ChatActivity.open(this, id); finish(); }
            });
            // Unblocking happens immediately. Blocking first asks for confirmation. Both paths
            // show any error and then re-render so the tile flips.
            Runnable toggleBlock = () -> {
                if (blocked) chats.block(peerId, false, (ignored, error) -> {
                    if (error != null) ChatSheet.info(this, error);
                    render();
                });
                else ChatSheet.confirm(this, getString(R.string.chat_block_title, user.optString("name")),
                        getString(R.string.chat_block_hint), getString(R.string.chat_block), true,
                        () -> chats.block(peerId, true, (ignored, error) -> {
                            if (error != null) ChatSheet.info(this, error);
                            render();
                        }));
            };
            // With a chat the row has three tiles: chat, mute and block. Without one it has two,
            // with no mute. The block tile carries the warn style only while the user is not yet
            // blocked.
            if (chat != null)
                tiles(R.drawable.ic_chats, getString(R.string.chat_tile_chat), false, openChat,
                        Chats.muted(chat) ? R.drawable.ic_volume_off : R.drawable.ic_volume_on,
                        getString(Chats.muted(chat) ? R.string.chat_tile_muted : R.string.chat_tile_sound),
                        false, (Runnable) () -> muteMenu(chat, box),
                        R.drawable.ic_block, getString(blocked ? R.string.chat_unblock : R.string.chat_tile_block),
                        !blocked, toggleBlock);
            else
                tiles(R.drawable.ic_chats, getString(R.string.chat_tile_chat), false, openChat,
                        R.drawable.ic_block, getString(blocked ? R.string.chat_unblock : R.string.chat_tile_block),
                        !blocked, toggleBlock);
        }

        // One card holds the username and bio rows. It is added to box before it is filled, so it
        // sits right under the tiles.
        android.widget.LinearLayout group = card();
        // no username row for a deleted account
        if (!deleted) {
            // A tap copies "@username" to the clipboard and shows a "Copied" confirmation.
            labelled(group, "@" + user.optString("username"), getString(R.string.chat_username_label),
                    () -> {
                        // getSystemService may return null. Copying is skipped then, but the
                        // "copied" notice still shows.
                        android.content.ClipboardManager clipboard = getSystemService(android.content.ClipboardManager.class);
                        if (clipboard != null) clipboard.setPrimaryClip(android.content.ClipData.newPlainText(
                                "username", "@" + user.optString("username")));
                        snackbar(getString(R.string.chat_copied));
                    });
        }
        // The bio row appears only when the bio is non-empty. It has no tap action, so its text
        // stays selectable.
        if (!user.optString("bio").isEmpty())
            labelled(group, user.optString("bio"), getString(R.string.chat_bio_label), null);

        // Media comes from the direct chat, so a user opened without a chat shows none.
        if (chat != null) mediaSection(chatId(chat));

        // Shown only for other, non-deleted users.
        if (!self && !deleted) {
            section(R.string.chat_encryption);
            android.widget.LinearLayout lockCard = card();
            TextView lockHint = new TextView(this);
            lockHint.setText(R.string.chat_encryption_hint);
            lockHint.setAlpha(0.8f);
            lockHint.setPadding(dp(16), dp(12), dp(16), 0);
            lockCard.addView(lockHint);
            TextView fingerprint = new TextView(this);
            // Displays ChatCrypto.fingerprint of the viewer's public key and the peer's "pubkey"
            // in large monospaced bold type.
            fingerprint.setText(ChatCrypto.fingerprint(chats.myPublicKey(), user.optString("pubkey")));
            fingerprint.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
            fingerprint.setTextSize(20);
            fingerprint.setGravity(android.view.Gravity.CENTER);
            fingerprint.setLetterSpacing(0.05f);
            fingerprint.setPadding(0, dp(10), 0, dp(14));
            lockCard.addView(fingerprint);
        }
    }

    /** Blurred + copyable numeric id row. */
    private void idRow(android.widget.LinearLayout group, String value) {
        // The row must exist before the blur wrapper can be made from its value view, but the
        // row's tap has to call that wrapper. The one-element array lets the tap read it after it
        // is assigned.
        Runnable[] reveal = new Runnable[1];
        View view = labelled(group, value, getString(R.string.chat_id_label), () -> reveal[0].run());
        // Child 0 is the value, because labelled adds the value view before the label.
        TextView valueView = (TextView) ((android.widget.LinearLayout) view).getChildAt(0);
        // ChatUi.blurred wraps the value view and returns the runnable that the row tap runs. The
        // callback passed in copies the raw id and confirms with a notice.
        reveal[0] = com.cyronix.messenger.chat.ChatUi.blurred(valueView, () -> {
            android.content.ClipboardManager clipboard = getSystemService(android.content.ClipboardManager.class);
            if (clipboard != null) clipboard.setPrimaryClip(android.content.ClipData.newPlainText("id", value));
            snackbar(getString(R.string.chat_copied));
        });
    }

    /** Group's displayed id: the {@code publicId} if set, otherwise "-100" followed by the
     *  chat id. */
    static String groupId(JSONObject chat) {
        // A missing or zero publicId gives "-100" plus the chat id, so id 42 shows as "-10042".
        // publicId 7 shows as "7".
        long publicId = chat.optLong("publicId", 0);
        return publicId != 0 ? String.valueOf(publicId) : "-100" + chat.optLong("id");
    }

    /** A value-above-label row — value selectable when there's no tap action; returns the row
     *  so the caller can wrap the value specially (e.g. blurred). */
    private View labelled(android.widget.LinearLayout parent, String value, String label, Runnable tap) {
        // Child order is fixed: value at 0 and label at 1. idRow depends on this order.
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.VERTICAL);
        row.setPadding(dp(18), dp(10), dp(18), dp(10));
        android.util.TypedValue ripple = new android.util.TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        row.setBackgroundResource(ripple.resourceId);
        TextView valueView = new TextView(this);
        valueView.setText(value);
        valueView.setTextSize(16);
        // Text selection is turned on only for rows without a tap action.
        valueView.setTextIsSelectable(tap == null);
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextSize(13);
        labelView.setAlpha(0.6f);
        row.addView(valueView);
        row.addView(labelView);
        if (tap != null) row.setOnClickListener(view -> tap.run());
        // The row is added to the given parent, not to box, so it lands inside that card.
        parent.addView(row);
        return row;
    }

    // ---------- group manage ----------

    private boolean editing;                 // inline group-manage form
    /**
     * Non-null only while the edit form exists. render reads drafts from them, and closeEdit
     * clears them.
     */
    private android.widget.EditText nameField, aboutField;
    /**
     * Registered during field initialization, which happens before the activity reaches STARTED,
     * as registerForActivityResult requires. The picked URI, or null on cancel, goes to
     * setGroupPhoto.
     */
    private final androidx.activity.result.ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest> pickAvatar
            = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
            this::setGroupPhoto);

    /** Back from the inline edit form returns to the regular group screen. */
    private final androidx.activity.OnBackPressedCallback closeEditOnBack = new androidx.activity.OnBackPressedCallback(false) {
        // Starts disabled, and render enables it only while the group edit form is drawn.
        @Override public void handleOnBackPressed() { closeEdit(); }
    };

    // Background thread for decoding grid thumbnails.
    private final ExecutorService thumbs = Executors.newSingleThreadExecutor();

    /** The viewer's own member entry, or an empty object when not found. */
    private JSONObject myMember(JSONObject chat) {
        // Scans "members" for the entry whose id equals the viewer's id and returns the first
        // match.
        JSONArray members = chat.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member.optLong("id") == chats.myId()) return member;
        }
        // An empty object makes later role and title lookups fall back to their defaults instead
        // of failing on null.
        return new JSONObject();
    }

    /** Whether the viewer holds the given admin right per {@code myRights}. */
    private boolean right(JSONObject chat, String right) {
        // A missing myRights object or a missing key both count as not granted. perm defaults the
        // other way.
        JSONObject rights = chat.optJSONObject("myRights");
        return rights != null && rights.optBoolean(right);
    }

    /** The viewer's permissions fall back to allowed when unset. */
    private boolean perm(JSONObject chat, String key) {
        JSONObject perms = chat.optJSONObject("myPerms");
        // A missing myPerms allows everything, and a missing key allows that key. {"pin":false}
        // denies only pin, while text stays allowed.
        return perms == null || perms.optBoolean(key, true);
    }

    /** A member's custom title, else "owner"/"admin", else null. */
    private String roleLabel(JSONObject member) {
        // Priority: custom title, then the localized owner or admin label. Null means a plain
        // member without a title, and callers skip the pill or suffix.
        String title = member.optString("title", "");
        if (!title.isEmpty()) return title;
        if ("owner".equals(member.optString("role"))) return getString(R.string.chat_role_owner);
        if ("admin".equals(member.optString("role"))) return getString(R.string.chat_role_admin);
        return null;
    }

    private void renderGroup(JSONObject chat) {
        // Passed to every member row so their menus can check the viewer's own role.
        JSONObject me = myMember(chat);
        // Inviting needs either the admin right or the member-level permission.
        boolean canInvite = right(chat, "add_members") || perm(chat, "add_members");
        JSONArray members = chat.optJSONArray("members");
        int memberCount = members != null ? members.length() : 0;
        String subtitle = com.cyronix.messenger.chat.ChatUi.membersLine(this, chats, chat);
        // online is false, so the members line is always dimmed rather than accent-colored.
        header(chatId, chat.optString("title"), chat.optString("avatar", null), subtitle, false);

        // Action row: Chat, Mute, Leave.
        tiles(R.drawable.ic_chats, getString(R.string.chat_tile_chat), false, (Runnable) () -> openChat(chatId),
                Chats.muted(chat) ? R.drawable.ic_volume_off : R.drawable.ic_volume_on,
                getString(Chats.muted(chat) ? R.string.chat_tile_muted : R.string.chat_tile_sound),
                false, (Runnable) () -> muteMenu(chat, box),
                R.drawable.ic_logout, getString(R.string.chat_tile_leave), true, (Runnable) () -> askLeave(chat));

        // The about card appears only when text exists. Its 12dp bottom margin separates it from
        // the members card.
        String about = chat.optString("about", "");
        if (!about.isEmpty()) {
            android.widget.LinearLayout aboutCard = card();
            labelled(aboutCard, about, getString(R.string.chat_about_label), null);
            ((android.widget.LinearLayout.LayoutParams) aboutCard.getLayoutParams()).bottomMargin = dp(12);
        }

        android.widget.LinearLayout group = card();
        // The invite row, when shown, comes first in the members card, before any member.
        if (canInvite) row(group, R.drawable.ic_group, getString(R.string.chat_add_members), null, false,
                () -> PickPeopleActivity.openAdd(this, chatId));
        // One row per member, in array order. memberRow returns its view, and the row is added
        // here.
        for (int i = 0; members != null && i < members.length(); i++) group.addView(memberRow(chat, members.optJSONObject(i), me));

        // The media card follows the members card, and the encryption footnote comes last.
        mediaSection(chatId);

        TextView protect = text(getString(R.string.chat_group_encrypted), 12, false, true);
        protect.setAlpha(0.6f);
        protect.setPadding(0, dp(14), 0, 0);
    }

    private void askLeave(JSONObject chat) {
        // A confirmation comes before leaving. On error the message is shown and the screen stays;
        // on success it closes.
        ChatSheet.confirm(this, null, getString(R.string.chat_leave_confirm), getString(R.string.chat_leave), true,
                () -> chats.leave(chatId, (ignored, error) -> {
                    if (error != null) { snackbar(error); return; }
                    finish();
                }));
    }

    private void renderEdit(JSONObject chat) {
        // Flags for the edit form. changeInfo accepts the admin right or the member permission,
        // while banUsers needs the admin right itself. The owner may always manage admins.
        JSONObject me = myMember(chat);
        boolean owner = "owner".equals(me.optString("role"));
        boolean changeInfo = right(chat, "change_info") || perm(chat, "change_info");
        boolean banUsers = right(chat, "ban_users");
        boolean addAdmins = owner || right(chat, "add_admins");

        android.widget.LinearLayout top = new android.widget.LinearLayout(this);
        top.setGravity(android.view.Gravity.CENTER_VERTICAL);
        top.addView(iconButton(R.drawable.ic_arrow_back, R.string.chat_back, this::closeEdit));
        TextView title = new TextView(this);
        title.setText(R.string.chat_edit_group);
        title.setTextSize(20);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setPadding(dp(8), 0, 0, 0);
        top.addView(title, new android.widget.LinearLayout.LayoutParams(
                0, -2, 1));
        // Without change_info there is no save button, and both text fields are disabled, so the
        // form is read-only.
        if (changeInfo) top.addView(iconButton(R.drawable.ic_check, R.string.chat_save, () -> saveEdit(chat)));
        box.addView(top);

        android.widget.LinearLayout infoCard = card();
        ((android.widget.LinearLayout.LayoutParams) infoCard.getLayoutParams()).topMargin = dp(10);
        android.widget.LinearLayout nameRow = new android.widget.LinearLayout(this);
        nameRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        nameRow.setPadding(dp(16), dp(12), dp(16), dp(4));
        // A smaller 64dp avatar next to the name field; tapping it still opens the photo full
        // screen.
        com.cyronix.messenger.chat.ChatUi.AvatarView avatar = new com.cyronix.messenger.chat.ChatUi.AvatarView(this);
        avatar.set(chatId, chat.optString("title"), chat.optString("avatar", null));
        viewOnTap(avatar, chat.optString("avatar", null), chat.optString("title"));
        nameRow.addView(avatar, new android.widget.LinearLayout.LayoutParams(dp(64), dp(64)));
        nameField = new android.widget.EditText(this);
        nameField.setText(chat.optString("title"));
        nameField.setTextSize(18);
        nameField.setSingleLine();
        nameField.setEnabled(changeInfo);
        nameField.setHint(R.string.chat_group_name);
        // Width 0 with weight 1 lets the name field fill the space beside the avatar.
        nameField.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, -2, 1));
        ((android.widget.LinearLayout.LayoutParams) nameField.getLayoutParams()).setMarginStart(dp(14));
        nameRow.addView(nameField);
        infoCard.addView(nameRow);
        if (changeInfo) {
            // The photo row starts the system media picker limited to images. The result reaches
            // setGroupPhoto through pickAvatar.
            View choosePhoto = row(infoCard, R.drawable.ic_photo, getString(R.string.chat_choose_photo), null, false,
                    () -> pickAvatar.launch(new androidx.activity.result.PickVisualMediaRequest.Builder()
                            .setMediaType(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build()));
            // Child 1 is the label, because a non-zero icon puts the glyph at index 0. Only the
            // caption is recolored to the accent.
            TextView caption = (TextView) ((android.widget.LinearLayout) choosePhoto).getChildAt(1);
            caption.setTextColor(accent);
        }
        aboutField = new android.widget.EditText(this);
        aboutField.setText(chat.optString("about", ""));
        aboutField.setHint(R.string.chat_about_hint);
        aboutField.setEnabled(changeInfo);
        // Multi-line free text with sentence capitalization, limited to five visible lines.
        aboutField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        aboutField.setMaxLines(5);
        android.widget.LinearLayout.LayoutParams aboutParams = new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        aboutParams.setMargins(dp(14), 0, dp(14), dp(8));
        infoCard.addView(aboutField, aboutParams);

        android.widget.LinearLayout manageCard = card();
        ((android.widget.LinearLayout.LayoutParams) manageCard.getLayoutParams()).topMargin = dp(14);
        JSONArray members = chat.optJSONArray("members");
        // Counts every entry whose role is not exactly "member", so the owner counts too, and so
        // does an entry with no role.
        int admins = 0;
        for (int i = 0; members != null && i < members.length(); i++)
            if (!"member".equals(members.optJSONObject(i).optString("role"))) admins++;
        // The group-permission row is shown to the owner or to holders of ban_users.
        if (banUsers || owner) {
            int allowed = 0;
            JSONObject groupPerms = chat.optJSONObject("perms");
            // Counts allowed permissions, where a missing group perms object or a missing key
            // counts as allowed. No object gives "9/9"; {"photo":false,"pin":false} gives "7/9".
            for (String key : PERMS) if (groupPerms == null || groupPerms.optBoolean(key, true)) allowed++;
            row(manageCard, R.drawable.ic_lock, getString(R.string.chat_group_perms),
                    allowed + "/" + PERMS.length, false, () -> editGroupPerms(chat));
        }
        // addAdmins and owner are passed so the list can offer promotion and rights editing.
        row(manageCard, R.drawable.ic_shield, getString(R.string.chat_admins),
                String.valueOf(admins), false, () -> adminsList(chat, addAdmins, owner));
        row(manageCard, R.drawable.ic_group, getString(R.string.chat_members_title),
                String.valueOf(members != null ? members.length() : 0), false,
                () -> membersList(chat));
        // The ban list needs the ban_users admin right specifically.
        if (banUsers) row(manageCard, R.drawable.ic_block, getString(R.string.chat_ban_list), null,
                false, this::banList);
        // The own-title row is offered to any viewer whose role is not "member". It prompts for a
        // new title and saves it through the store.
        if (!"member".equals(me.optString("role")))
            row(manageCard, R.drawable.ic_edit, getString(R.string.chat_my_title),
                    me.optString("title", ""), false,
                    () -> ChatSheet.ask(this, getString(R.string.chat_my_title), getString(R.string.chat_title_hint),
                            me.optString("title", ""), 0,
                            ownTitle -> chats.setOwnTitle(chatId, ownTitle, this::afterChange)));

        // Group id, shown to the owner only, blurred until tapped.
        if (owner) {
            // Only the owner sees the group id, in its own card, blurred until tapped.
            android.widget.LinearLayout idCard = card();
            ((android.widget.LinearLayout.LayoutParams) idCard.getLayoutParams()).topMargin = dp(14);
            idRow(idCard, groupId(chat));
        }

        android.widget.LinearLayout dangerCard = card();
        ((android.widget.LinearLayout.LayoutParams) dangerCard.getLayoutParams()).topMargin = dp(14);
        // The owner gets group deletion after a confirmation. Everyone else gets a leave row that
        // reuses askLeave.
        if (owner) row(dangerCard, R.drawable.ic_delete, getString(R.string.chat_delete_group), null, true,
                () -> ChatSheet.confirm(this, getString(R.string.chat_delete_group),
                        getString(R.string.chat_delete_group_confirm), getString(R.string.chat_delete), true,
                        () -> chats.deleteGroup(chatId, (ignored, error) -> {
                            if (error != null) { snackbar(error); return; }
                            finish();
                        })));
        else row(dangerCard, R.drawable.ic_logout, getString(R.string.chat_leave), null, true, () -> askLeave(chat));
    }

    /** Close the inline edit form, returning to the regular group screen. */
    private void closeEdit() {
        // Clearing the flag first means render takes no drafts. Nulling the fields drops
        // references to the form views that render is about to discard.
        editing = false;
        aboutField = null;
        nameField = null;
        render();
    }

    private void saveEdit(JSONObject chat) {
        // Both values are trimmed. An empty name shows an error on the field and leaves the form
        // open.
        String title = nameField.getText().toString().trim();
        String about = aboutField.getText().toString().trim();
        if (title.isEmpty()) { nameField.setError(getString(R.string.chat_group_name)); return; }
        // Only changed values are sent. Both calls may run, and each one re-renders through
        // afterChange when it completes.
        if (!title.equals(chat.optString("title"))) chats.renameGroup(chatId, title, this::afterChange);
        if (!about.equals(chat.optString("about", ""))) chats.setGroupAbout(chatId, about, this::afterChange);
        // The form closes at once without waiting for the store, so the normal screen may show old
        // values until afterChange renders.
        closeEdit();
    }

    private void adminsList(JSONObject chat, boolean canManage, boolean owner) {
        // Lists every entry whose role is not "member", labelled with its role or custom title.
        ChatSheet sheet = ChatSheet.create(this).title(getString(R.string.chat_admins));
        JSONArray members = chat.optJSONArray("members");
        JSONObject me = myMember(chat);
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if ("member".equals(member.optString("role"))) continue;
            JSONObject user = chats.user(member.optLong("id"));
            String name = user == null ? "…" : user.optString("name");
            // rights editing only for other admins, never the owner or yourself
            boolean manageable = canManage && "admin".equals(member.optString("role"))
                    && member.optLong("id") != chats.myId();
            sheet.item(R.drawable.ic_shield, name + "  ·  " + roleLabel(member),
                    () -> { if (manageable) editAdmin(chat, member, name, owner); else memberMenu(chat, member, me, box); });
        }
        // Promotion is added below a divider for viewers who may manage admins.
        if (canManage) {
            sheet.divider();
            sheet.item(R.drawable.ic_add, getString(R.string.chat_add_admin), () -> {
                // pick a member to promote
                ChatSheet picker = ChatSheet.create(this).title(getString(R.string.chat_add_admin));
                boolean any = false;
                for (int i = 0; members != null && i < members.length(); i++) {
                    JSONObject member = members.optJSONObject(i);
                    if (!"member".equals(member.optString("role"))) continue;
                    JSONObject user = chats.user(member.optLong("id"));
                    String name = user == null ? "…" : user.optString("name");
                    picker.item(R.drawable.ic_person, name, () -> editAdmin(chat, member, name, owner));
                    any = true;
                }
                if (!any) picker.message(getString(R.string.chat_no_members_left));
                picker.show();
            });
        }
        sheet.show();
    }

    private void membersList(JSONObject chat) {
        // Every member appears, with the role or title appended when there is one. A tap opens the
        // member menu.
        ChatSheet sheet = ChatSheet.create(this).title(getString(R.string.chat_members_title));
        JSONArray members = chat.optJSONArray("members");
        JSONObject me = myMember(chat);
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            JSONObject user = chats.user(member.optLong("id"));
            String role = roleLabel(member);
            sheet.item(R.drawable.ic_person, (user == null ? "…" : user.optString("name"))
                    + (role == null ? "" : "  ·  " + role), () -> memberMenu(chat, member, me, box));
        }
        sheet.show();
    }

    /** Member row: avatar + name + last-seen status, a " (you)" suffix and "Online" status for
     *  the viewer, the role pill, and a tap opening the member menu. */
    private View memberRow(JSONObject chat, JSONObject member, JSONObject me) {
        // user may be null while the store has not loaded this member. The avatar and name then
        // fall back to "?" and "…".
        long memberId = member.optLong("id");
        JSONObject user = chats.user(memberId);

        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(8), dp(14), dp(8));
        android.util.TypedValue ripple = new android.util.TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        row.setBackgroundResource(ripple.resourceId);

        com.cyronix.messenger.chat.ChatUi.AvatarView avatar = new com.cyronix.messenger.chat.ChatUi.AvatarView(this);
        avatar.set(memberId, user == null ? "?" : user.optString("name"), user != null ? user.optString("avatar", null) : null);
        // The online dot follows the user record, and is off when that record is unknown.
        avatar.setOnline(user != null && user.optBoolean("online"));
        android.widget.LinearLayout.LayoutParams avatarParams = new android.widget.LinearLayout.LayoutParams(dp(44), dp(44));
        avatarParams.setMarginEnd(dp(12));
        row.addView(avatar, avatarParams);

        android.widget.LinearLayout names = new android.widget.LinearLayout(this);
        names.setOrientation(android.widget.LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        // " (you)" suffix marks the viewer's own row.
        name.setText(user == null ? "…"
                : user.optString("name") + (memberId == chats.myId() ? " (" + getString(R.string.chat_you) + ")" : ""));
        name.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        // "Online" for the viewer, otherwise the last-seen line; highlighted for the viewer and
        // anyone online.
        TextView status = new TextView(this);
        status.setTextSize(12);
        status.setAlpha(0.7f);
        // A member with an own "perms" object gets a "restricted" marker after the status.
        String restricted = member.optJSONObject("perms") != null ? " · " + getString(R.string.chat_restricted) : "";
        status.setText((memberId == chats.myId() ? getString(R.string.chat_online)
                : com.cyronix.messenger.chat.ChatUi.lastSeen(this, user)) + restricted);
        // The viewer's own row and any online member get the accent color at full opacity.
        if (memberId == chats.myId() || (user != null && user.optBoolean("online"))) {
            status.setTextColor(accent);
            status.setAlpha(1f);
        }
        names.addView(name);
        names.addView(status);
        // Width 0 with weight 1 lets the name block take the space between the avatar and the role
        // pill.
        row.addView(names, new android.widget.LinearLayout.LayoutParams(0, -2, 1));

        String role = roleLabel(member);
        if (role != null) {
            TextView pill = new TextView(this);
            // Capitalizes the first character, so a custom title "mod" shows as "Mod". roleLabel
            // never returns an empty string, so substring(0, 1) always has a character.
            pill.setText(role.substring(0, 1).toUpperCase() + role.substring(1));
            pill.setTextSize(12);
            pill.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            pill.setTextColor(accent);
            pill.setPadding(dp(10), dp(3), dp(10), dp(4));
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setCornerRadius(dp(12));
            // The pill background keeps the accent RGB at alpha 0x2e, which is 46/255, about 18%.
            shape.setColor((accent & 0x00ffffff) | 0x2e000000);
            pill.setBackground(shape);
            row.addView(pill);
        }
        // The menu is anchored to the tapped row.
        row.setOnClickListener(view -> memberMenu(chat, member, me, row));
        return row;
    }

    /**
     * Whether the viewer ({@code me}) may remove or restrict the member: never themselves or
     * the owner; the owner may manage anyone else, an admin with ban_users only plain members.
     */
    private boolean canManage(JSONObject me, JSONObject member) {
        // Never the viewer's own entry and never the owner.
        if (member.optLong("id") == chats.myId() || "owner".equals(member.optString("role"))) return false;
        // The owner may manage every other member, admins included.
        if ("owner".equals(me.optString("role"))) return true;
        JSONObject rights = me.optJSONObject("rights");
        // Reads ban_users from the viewer's member entry ("rights"), not from the chat's myRights.
        // An admin with it may manage only plain members, never other admins.
        return rights != null && rights.optBoolean("ban_users") && "member".equals(member.optString("role"));
    }

    /**
     * Member menu: open profile, start a private chat, plus admin, restrict, remove and ban
     * actions as the viewer's role allows.
     */
    private void memberMenu(JSONObject chat, JSONObject member, JSONObject me, View anchor) {
        long memberId = member.optLong("id");
        JSONObject user = chats.user(memberId);
        String name = user == null ? "…" : user.optString("name");

        // The sheet is anchored to the view that opened it.
        ChatSheet sheet = ChatSheet.create(this).at(anchor);
        // "Open profile" first, then Write + the role-appropriate admin actions below it.
        sheet.item(R.drawable.ic_person, getString(R.string.chat_open_profile), () -> openUser(this, memberId));
        // "Write" is hidden on the viewer's own entry. On success it opens the direct chat and
        // keeps this screen.
        if (memberId != chats.myId())
            sheet.item(R.drawable.ic_chats, getString(R.string.chat_write), () -> chats.openDirect(memberId, (id, error) -> {
                if (error == null && id > 0) ChatActivity.open(this, id);
            }));
        boolean owner = "owner".equals(me.optString("role"));
        // Promotion needs ownership or the add_admins right from myRights.
        boolean canPromote = owner || right(chat, "add_admins");
        boolean admin = "admin".equals(member.optString("role"));
        // never on the owner, and never on themselves
        if (canPromote && memberId != chats.myId() && !"owner".equals(member.optString("role"))) {
            // The same editor grants a new admin or edits an existing admin's rights; only the
            // label changes.
            sheet.item(R.drawable.ic_shield, getString(admin ? R.string.chat_admin_rights : R.string.chat_make_admin),
                    () -> editAdmin(chat, member, name, owner));
            // Demotion sends false with null rights and a null title.
            if (admin) sheet.item(R.drawable.ic_shield, getString(R.string.chat_unmake_admin), true,
                    () -> chats.setAdmin(chatId, memberId, false, null, null, this::afterChange));
        }
        // Restricting applies only to plain members the viewer may manage.
        if (canManage(me, member) && "member".equals(member.optString("role")))
            sheet.item(R.drawable.ic_lock, getString(R.string.chat_restrict),
                    () -> editMemberPerms(chat, member, name));
        if (canManage(me, member)) {
            sheet.divider();
            sheet.item(R.drawable.ic_logout, getString(R.string.chat_remove_member), true,
                    () -> ChatSheet.confirm(this, null, getString(R.string.chat_remove_confirm, name),
                            getString(R.string.chat_remove_member), true,
                            () -> chats.removeMember(chatId, memberId, this::afterChange)));
            // Ban needs ban_users in the chat's myRights, while remove uses canManage. So a viewer
            // can see "remove" without seeing "ban".
            if (right(chat, "ban_users"))
                sheet.item(R.drawable.ic_block, getString(R.string.chat_ban), true,
                        () -> ChatSheet.confirm(this, null, getString(R.string.chat_ban_confirm, name),
                                getString(R.string.chat_ban), true,
                                () -> chats.ban(chatId, memberId, this::afterChange)));
        }
        sheet.show();
    }

    /**
     * Admin-rights sheet: a custom title plus one toggle per right. Without existing rights
     * every right except add_admins starts on. Rights the promoter doesn't hold themselves
     * (unless owner) render off and disabled.
     */
    private void editAdmin(JSONObject chat, JSONObject member, String name, boolean owner) {
        // The sheet field starts with the member's current custom title.
        ChatSheet sheet = ChatSheet.create(this).title(getString(R.string.chat_admin_of, name));
        android.widget.EditText title = sheet.field(getString(R.string.chat_title_hint),
                member.optString("title", ""),
                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        JSONObject current = member.optJSONObject("rights");
        JSONObject mine = chat.optJSONObject("myRights");
        java.util.Map<String, com.google.android.material.materialswitch.MaterialSwitch> toggles = new java.util.LinkedHashMap<>();
        for (int i = 0; i < RIGHTS.length; i++) {
            // A member without rights, such as a new admin, starts with every right on except
            // add_admins. An existing admin starts with the stored flags, and missing keys are
            // off.
            boolean checked = current != null ? current.optBoolean(RIGHTS[i]) : !"add_admins".equals(RIGHTS[i]);
            // The owner can grant any right. Anyone else can grant only rights present in their
            // own myRights.
            boolean enabled = owner || (mine != null && mine.optBoolean(RIGHTS[i]));
            // Disabled toggles are forced off, so saving sends false for every right the promoter
            // cannot grant.
            toggles.put(RIGHTS[i], sheet.toggle(getString(RIGHT_NAMES[i]), checked && enabled, enabled));
        }

        sheet.buttons(getString(android.R.string.cancel), getString(R.string.chat_save), false, () -> {
            JSONObject rights = new JSONObject();
            // LinkedHashMap keeps the RIGHTS order, so the rights object is built in display
            // order.
            try { for (java.util.Map.Entry<String, com.google.android.material.materialswitch.MaterialSwitch> e : toggles.entrySet()) rights.put(e.getKey(), e.getValue().isChecked()); }
            catch (JSONException ignored) {}
            // The trimmed title is sent along with the complete rights object.
            chats.setAdmin(chatId, member.optLong("id"), true, rights, title.getText().toString().trim(),
                    this::afterChange);
        }).show();
    }

    /**
     * Member permission sheet: permissions disabled group-wide render off and disabled; the
     * rest reflect the member's own overrides.
     */
    private void editMemberPerms(JSONObject chat, JSONObject member, String name) {
        ChatSheet sheet = ChatSheet.create(this).title(getString(R.string.chat_restrict_who, name));
        // The group-wide settings cap what a single member can be allowed.
        JSONObject groupPerms = chat.optJSONObject("perms");
        JSONObject own = member.optJSONObject("perms");
        java.util.Map<String, com.google.android.material.materialswitch.MaterialSwitch> toggles = new java.util.LinkedHashMap<>();
        for (int i = 0; i < PERMS.length; i++) {
            // A missing group object or key means allowed. A permission turned off group-wide
            // shows off and disabled.
            boolean groupOn = groupPerms == null || groupPerms.optBoolean(PERMS[i], true);
            // Otherwise the toggle shows the member's override, where a missing override or key
            // means allowed. {"photo":false} shows photo off but still editable.
            toggles.put(PERMS[i], sheet.toggle(getString(PERM_NAMES[i]), groupOn && (own == null || own.optBoolean(PERMS[i], true)), groupOn));
        }
        sheet.buttons(getString(android.R.string.cancel), getString(R.string.chat_save), false, () -> {
            JSONObject perms = new JSONObject();
            boolean anyRestriction = false;
            try {
                for (java.util.Map.Entry<String, com.google.android.material.materialswitch.MaterialSwitch> e : toggles.entrySet()) {
                    perms.put(e.getKey(), e.getValue().isChecked());
                    // Only enabled toggles that are off count as restrictions. If just
                    // group-disabled permissions are off, null is sent and the member's overrides
                    // are cleared.
                    if (!e.getValue().isChecked() && e.getValue().isEnabled()) anyRestriction = true;
                }
            } catch (JSONException ignored) {}
            // all-allowed -> null clears any restrictions
            chats.setMemberPerms(chatId, member.optLong("id"), anyRestriction ? perms : null, this::afterChange);
        }).show();
    }

    /** Group-wide permission sheet: one toggle per permission, unset ones default to on. */
    private void editGroupPerms(JSONObject chat) {
        // The hint line sits above the toggles.
        ChatSheet sheet = ChatSheet.create(this).title(getString(R.string.chat_group_perms))
                .message(getString(R.string.chat_group_perms_hint));
        JSONObject perms = chat.optJSONObject("perms");
        java.util.Map<String, com.google.android.material.materialswitch.MaterialSwitch> toggles = new java.util.LinkedHashMap<>();
        // Every toggle is enabled. A missing perms object or key starts as on.
        for (int i = 0; i < PERMS.length; i++)
            toggles.put(PERMS[i], sheet.toggle(getString(PERM_NAMES[i]), perms == null || perms.optBoolean(PERMS[i], true), true));
        sheet.buttons(getString(android.R.string.cancel), getString(R.string.chat_save), false, () -> {
            JSONObject next = new JSONObject();
            try { for (java.util.Map.Entry<String, com.google.android.material.materialswitch.MaterialSwitch> e : toggles.entrySet()) next.put(e.getKey(), e.getValue().isChecked()); }
            catch (JSONException ignored) {}
            // The full map is sent, true values included, not just the changed keys.
            chats.setGroupPerms(chatId, next, this::afterChange);
        }).show();
    }

    /**
     * Lists every current ban with a per-row "unban" action. Openers check
     * right("ban_users") before calling this.
     */
    private void banList() {
        // The ban list is loaded from the store each time the sheet opens.
        chats.bans(chatId, (bans, error) -> {
            // A null list means the load failed, and the error is shown instead of a sheet.
            if (bans == null) { ChatSheet.info(this, error); return; }
            ChatSheet sheet = ChatSheet.create(this).title(getString(R.string.chat_ban_list));
            if (bans.length() == 0) sheet.message(getString(R.string.chat_ban_list_empty));
            for (int i = 0; i < bans.length(); i++) {
                JSONObject user = bans.optJSONObject(i).optJSONObject("user");
                // Entries without a user object are left out of the list.
                if (user == null) continue;
                long id = user.optLong("id");
                // Each row unbans with one tap and confirms with a notice. The open sheet is not
                // rebuilt afterwards.
                sheet.item(R.drawable.ic_block, user.optString("name") + "  ·  " + getString(R.string.chat_unban),
                        () -> chats.unban(chatId, id, (ignored, banError) ->
                                snackbar(banError == null ? getString(R.string.chat_unbanned) : banError)));
            }
            // A single OK button with no action closes the sheet.
            sheet.buttons(null, getString(android.R.string.ok), false, null).show();
        });
    }

    @SuppressWarnings("unused")
    private void rename(JSONObject chat) {
        // Prompts with the current title and ignores an empty answer.
        ChatSheet.ask(this, getString(R.string.chat_rename), getString(R.string.chat_group_name),
                chat.optString("title"), 0, name -> { if (!name.isEmpty())chats.renameGroup(chatId, name, this::afterChange); });
    }

    /** A null uri means the picker was cancelled. */
    private void setGroupPhoto(android.net.Uri uri) {
        // A null URI means the picker was cancelled, and nothing is uploaded.
        if (uri == null) return;
        // The uploading notice appears before the call. afterChange re-renders when the store
        // reports back.
        snackbar(getString(R.string.chat_uploading));
        chats.setGroupAvatar(chatId, uri, this::afterChange);
    }

    // ---------- helpers ----------

    private ChatUi.AvatarView bigAvatar() {
        // A 104dp avatar centered horizontally and appended to box.
        com.cyronix.messenger.chat.ChatUi.AvatarView avatar = new com.cyronix.messenger.chat.ChatUi.AvatarView(this);
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(dp(104), dp(104));
        params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        box.addView(avatar, params);
        return avatar;
    }

    /**
     * Appends a full-width, wrap-height text view to box. -1 and -2 are MATCH_PARENT and
     * WRAP_CONTENT.
     */
    private TextView text(String value, float size, boolean bold, boolean center) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        if (bold) view.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        if (center) view.setGravity(android.view.Gravity.CENTER);
        box.addView(view, new android.widget.LinearLayout.LayoutParams(
                -1, -2));
        return view;
    }

    private void section(int title) {
        // A small bold accent heading with 22dp of space above it.
        TextView view = text(getString(title), 13, true, false);
        view.setTextColor(accent);
        view.setPadding(dp(4), dp(22), 0, dp(6));
    }

    /**
     * Rounded, card-colored container added to box at once, so later rows in the same render go
     * inside it at this position.
     */
    private android.widget.LinearLayout card() {
        android.widget.LinearLayout group = new android.widget.LinearLayout(this);
        group.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
        shape.setColor(card);
        shape.setCornerRadius(dp(16));
        group.setBackground(shape);
        group.setPadding(0, dp(4), 0, dp(4));
        // Full width, wrap height. Callers cast these params to adjust the card's top or bottom
        // margin.
        box.addView(group, new android.widget.LinearLayout.LayoutParams(
                -1, -2));
        return group;
    }

    /**
     * Child order is glyph (only when icon is non-zero), label, then optional detail. renderEdit
     * relies on the label being child 1.
     */
    private View row(android.widget.LinearLayout group, int icon, String text, String value, boolean danger, Runnable action) {
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(13), dp(16), dp(13));
        android.util.TypedValue ripple = new android.util.TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        row.setBackgroundResource(ripple.resourceId);

        if (icon != 0) {
            android.widget.ImageView glyph = new android.widget.ImageView(this);
            glyph.setImageResource(icon);
            // Danger rows use the fixed warning color for icon and label. Others tint the icon
            // with the accent color.
            glyph.setColorFilter(danger ? 0xffe5534b : accent);
            android.widget.LinearLayout.LayoutParams glyphParams = new android.widget.LinearLayout.LayoutParams(dp(22), dp(22));
            glyphParams.setMarginEnd(dp(16));
            row.addView(glyph, glyphParams);
        }
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(16);
        if (danger) label.setTextColor(0xffe5534b);
        // The label takes the spare width, which pushes the value text to the right edge.
        row.addView(label, new android.widget.LinearLayout.LayoutParams(
                0, -2, 1));
        if (value != null) {
            TextView detail = new TextView(this);
            detail.setText(value);
            detail.setAlpha(0.6f);
            row.addView(detail);
        }
        // Without an action the row gets no click listener, though it still has the ripple
        // background.
        if (action != null) row.setOnClickListener(view -> action.run());
        group.addView(row);
        return row;
    }

    /**
     * Unlike row(), the icon is always drawn and the view is not returned.
     */
    private void twoLineRow(android.widget.LinearLayout group, int icon, String title, String subtitle, Runnable action) {
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(10), dp(16), dp(10));
        android.util.TypedValue ripple = new android.util.TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        row.setBackgroundResource(ripple.resourceId);

        android.widget.ImageView glyph = new android.widget.ImageView(this);
        glyph.setImageResource(icon);
        glyph.setColorFilter(accent);
        glyph.setPadding(dp(9), dp(9), dp(9), dp(9));
        android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
        shape.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        // The glyph sits in an oval that keeps the accent RGB at alpha 0x26, which is 38/255,
        // about 15%.
        shape.setColor((accent & 0x00ffffff) | 0x26000000);
        glyph.setBackground(shape);
        android.widget.LinearLayout.LayoutParams glyphParams = new android.widget.LinearLayout.LayoutParams(dp(40), dp(40));
        glyphParams.setMarginEnd(dp(14));
        row.addView(glyph, glyphParams);

        android.widget.LinearLayout texts = new android.widget.LinearLayout(this);
        texts.setOrientation(android.widget.LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(title);
        name.setTextSize(15);
        name.setMaxLines(1);
        // Middle ellipsis keeps both the start and the extension of a long file name visible.
        name.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        TextView sub = new TextView(this);
        sub.setText(subtitle);
        sub.setTextSize(12);
        sub.setAlpha(0.6f);
        texts.addView(name);
        texts.addView(sub);
        row.addView(texts, new android.widget.LinearLayout.LayoutParams(0, -2, 1));
        if (action != null) row.setOnClickListener(view -> action.run());
        group.addView(row);
    }
}
