/*
 * Builds every chat settings page inside one activity. The screen extra picks a page, title()
 * names it, and render() empties the shared container and fills it with that page's cards. Most
 * controls write straight to ChatPrefs, AppTheme, Lang, ChatFolders or the Chats account, and many
 * then call render() so the page is rebuilt from stored state instead of being patched. Sub-pages
 * open as new instances of this same activity with another screen value; the folder editor also
 * carries a folder id and keeps unsaved changes in the editing field until Save. Disk work, such
 * as copying a picked wallpaper or measuring and clearing caches, runs on plain threads and posts
 * its results back with runOnUiThread.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyronix.messenger.BaseActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.AppTheme;
import com.cyronix.messenger.util.Lang;
import com.cyronix.messenger.util.Notice;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Chats.Listener so the privacy and colors pages can redraw or close when account data
 * changes. The listener is registered only between onStart and onStop.
 */
public class SettingsActivity extends BaseActivity implements Chats.Listener {

    /** What to show. One activity, one router — submenus are just another
     *  value of this string. */
    static final String EXTRA_SCREEN = "screen";

    /**
     * These are the values of EXTRA_SCREEN that title() and render() understand. A missing or
     * unknown value falls through to the chat settings page in both switches. FOLDER and
     * EXTRA_FOLDER share the literal "folder", but one is a screen value and the other an extra
     * key, so they never meet.
     */
    static final String CHATS = "chats",
            PRIVACY = "privacy",
            NOTIFICATIONS = "notifications",
            DATA = "data",
            WALLPAPER = "wallpaper",
            POWER = "power",
            LANGUAGE = "language",
            COLORS = "colors",
            FOLDERS = "folders",
            FOLDER = "folder";

    /** The editor reserves this extra: 0 means a new folder, anything else
     *  names the one to change. */
    static final String EXTRA_FOLDER = "folder";

    /** The folder being edited, held across redraws — the switches mutate it
     *  in place, the Save button writes it out once. */
    private JSONObject editing;

    private SettingsUi ui;
    /**
     * Shared account and chat-list source. Its loggedIn() state gates the privacy and colors pages
     * and the colours row, the folder's chat list and the drafts card.
     */
    private Chats chats;
    /**
     * Set once in onCreate and never changed afterwards, so showing a different page always means
     * starting a new instance through open() or an Intent.
     */
    private String screen;
    /**
     * The container that render() clears and refills; every page method appends its cards to it.
     * It is null until onCreate assigns it, which is why onResume checks it.
     */
    private LinearLayout box;
    /**
     * Holds the preview FrameLayout from chatSettings(). refreshPreview() casts it back, so it
     * must be assigned before the first refreshPreview() call.
     */
    private View preview;
    /**
     * Whether the solid-colour grid is unfolded on the wallpaper page. Only pickColor() flips it,
     * and it lasts only as long as this activity instance.
     */
    private boolean colorsOpen;
    /** Picks a wallpaper photo and hands it to wallpaperPicked. */
    private androidx.activity.result.ActivityResultLauncher<
            androidx.activity.result.PickVisualMediaRequest> pickWallpaper;

    /** Solid wallpaper colours. */
    private static final int[] WALL_COLORS = {
            0xFF101820, 0xFF1C2A3A, 0xFF2D1E3E, 0xFF13322A, 0xFF3A2A1A,
            0xFF3A1A24, 0xFF6C8EB0, 0xFF9DB89A, 0xFFC9A07A, 0xFFB98AA8,
            0xFFE3E7EC, 0xFF000000};

    /**
     * Starts a fresh instance on the given page. Rows here use it to open sub-pages such as
     * WALLPAPER or COLORS on top of the current one.
     */
    public static void open(Context context, String screen) {
        context.startActivity(new Intent(context, SettingsActivity.class)
                .putExtra(EXTRA_SCREEN, screen));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new SettingsUi(this);
        ui.squares = true;

        chats = Chats.get(this);
        screen = getIntent().getStringExtra(EXTRA_SCREEN);
        // A launch without the extra shows the chat settings page, matching the default branches
        // of title() and render().
        if (screen == null) screen = CHATS;
        // The Activity Result API requires registration here during onCreate, before the activity
        // is started. The result reaches wallpaperPicked, with a null Uri when the picker is
        // closed empty.
        pickWallpaper = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
                this::wallpaperPicked);

        // The title is resolved once from the screen value. render() then fills the container
        // below it.
        box = ui.screen(this, getString(title()));
        render();
    }

    /**
     * Registration is paired with onStop, so onAccountChanged only runs while the activity is
     * started.
     */
    @Override protected void onStart() { super.onStart(); chats.addListener(this); }
    @Override protected void onStop() { super.onStop(); chats.removeListener(this); }

    @Override
    public void onAccountChanged() {
        // Only privacy and colors depend on the account.
        if (!PRIVACY.equals(screen) && !COLORS.equals(screen)) return;
        // Both privacy() and colors() read chats.me(), so neither page can be drawn without a
        // session. Finishing here stops them from rendering with no account.
        if (!chats.loggedIn()) { finish(); return; } // logged out — drop out
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the folder editor: the list must show what was
        // just saved, not what was on screen before we left.
        if (FOLDERS.equals(screen) && box != null) render();
    }

    /**
     * Maps the page to its title string. For FOLDER the id extra decides: an id of 0 gives
     * folders_new, any other id gives folders_edit.
     */
    private int title() {
        switch (screen) {
            case PRIVACY: return R.string.settings_privacy;
            case NOTIFICATIONS: return R.string.settings_notifications;
            case DATA: return R.string.settings_data;
            case WALLPAPER: return R.string.settings_wallpaper;
            case POWER: return R.string.settings_power;
            case LANGUAGE: return R.string.settings_language;
            case COLORS: return R.string.colors_title;
            case FOLDERS: return R.string.folders_title;
            case FOLDER:
                return getIntent().getLongExtra(EXTRA_FOLDER, 0) == 0
                        ? R.string.folders_new : R.string.folders_edit;
            case CHATS:
            default: return R.string.settings_chats;
        }
    }

    /**
     * Removes every view first, so each page method builds from nothing. Callers that call this
     * after writing a preference rely on that to show the new value, at the cost of rebuilding the
     * whole page.
     */
    private void render() {
        box.removeAllViews();
        switch (screen) {
            case PRIVACY: privacy(); break;
            case NOTIFICATIONS: notifications(); break;
            case DATA: data(); break;
            case WALLPAPER: wallpapers(); break;
            case POWER: power(); break;
            case LANGUAGE: language(); break;
            case COLORS: colors(); break;
            case FOLDERS: folders(); break;
            case FOLDER: folder(); break;
            case CHATS:
            default: chatSettings(); break;
        }
    }

    // ── Chat settings ─────────────────────────────────────────────

    private void chatSettings() {
        // The text-size slider runs from 12 to 24. Each change is stored at once and only the
        // preview is rebuilt, because render() would also remove the slider being dragged.
        LinearLayout look = ui.card(box);
        ui.slider(look, getString(R.string.settings_text_size),
                12, 24, ChatPrefs.textSize(this), v -> {
            ChatPrefs.setTextSize(this, v);
            refreshPreview();
        });

        // Live preview of the text size, corners and wallpaper.
        FrameLayout holder = new FrameLayout(this);
        // Full width with wrapped height, so the preview's height comes from the two sample
        // bubbles.
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.setMargins(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(8));
        look.addView(holder, hlp);
        // Kept in the field so the slider callbacks, which run later, can find the holder to
        // redraw.
        preview = holder;
        refreshPreview();

        ui.row(look, R.drawable.ic_photo, 0,
                getString(R.string.settings_change_wallpaper), null, null,
                () -> open(this, WALLPAPER));
        // The colours row appears only with a session, since colors() finishes at once without
        // one.
        if (chats.loggedIn()) ui.row(look, R.drawable.ic_palette, 0,
                getString(R.string.colors_change), null, null,
                () -> open(this, COLORS));

        // The built-in themes: the active one is marked, the others are one
        // tap away.
        LinearLayout theme = ui.card(box);
        ui.header(theme, getString(R.string.settings_theme));
        int[] themeNames = {R.string.theme_dark, R.string.theme_light,
                R.string.theme_black};
        // Read once per render, so the ✓ shows the theme that was active when the page was built.
        String active = AppTheme.current(this);
        // themeNames and AppTheme.TAGS are walked with the same index, so both must have the same
        // length and order. Tapping the theme already active does nothing.
        for (int i = 0; i < AppTheme.TAGS.length; i++) {
            final String tag = AppTheme.TAGS[i];
            ui.row(theme, 0, 0, getString(themeNames[i]), null,
                    tag.equals(active) ? "✓" : null, () -> {
                        if (!tag.equals(AppTheme.current(this))) {
                            AppTheme.set(this, tag);
                        }
                    });
        }

        LinearLayout more = ui.card(box);
        // The corner slider runs from 4 to 22 and follows the same pattern as the text size:
        // store, then rebuild only the preview.
        ui.slider(more, getString(R.string.settings_corners),
                4, 22, ChatPrefs.corners(this), v -> {
            ChatPrefs.setCorners(this, v);
            refreshPreview();
        });

        ui.note(box, getString(R.string.settings_chats_note));

        LinearLayout reset = ui.card(box);
        // After confirmation the look is reset and the whole page re-rendered, so both sliders,
        // the preview and the theme marks show the restored values.
        ui.dangerRow(reset, 0, getString(R.string.settings_chats_reset), () ->
                ChatSheet.confirm(this, null, getString(R.string.settings_chats_reset_confirm),
                        getString(R.string.settings_n_reset_ok), true,
                        () -> { ChatPrefs.resetLook(this); render(); }));
    }

    /**
     * Rebuilds the preview in place on each call: background, clip and both bubbles are recreated,
     * so every value read from ChatPrefs is current.
     */
    private void refreshPreview() {
        FrameLayout holder = (FrameLayout) preview;
        holder.removeAllViews();
        // The current wallpaper, clipped to rounded corners.
        GradientDrawable whole = new GradientDrawable();
        whole.setCornerRadius(ui.dp(14));
        // A new ChatWallpaper is made on each call, so the preview always follows the wallpaper
        // stored at that moment.
        holder.setBackground(new ChatWallpaper(this));
        holder.setClipToOutline(true);
        // The provider reads the view size when the outline is requested, so the 14dp rounded clip
        // fits whatever height the bubbles give the holder. setClipToOutline makes the wallpaper
        // and the children keep that shape.
        holder.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ui.dp(14));
            }
        });

        // The two bubbles stack in this column, and each aligns itself to its own side with layout
        // gravity.
        LinearLayout column = ui.column();
        column.setPadding(ui.dp(10), ui.dp(12), ui.dp(10), ui.dp(12));
        column.addView(bubble(getString(R.string.settings_preview_in), false));
        column.addView(bubble(getString(R.string.settings_preview_out), true));
        holder.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds one sample bubble. Text size and corner radius are read from ChatPrefs on each call,
     * so the preview tracks both sliders.
     */
    private View bubble(String text, boolean out) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(ChatPrefs.textSize(this));
        view.setTextColor(0xFFFFFFFF);
        view.setPadding(ui.dp(12), ui.dp(7), ui.dp(12), ui.dp(7));
        GradientDrawable bg = new GradientDrawable();
        // full is the user's corner setting converted to pixels; tail is a fixed 5dp.
        float full = ui.dp(ChatPrefs.corners(this)), tail = ui.dp(5);
        // GradientDrawable takes four x/y radius pairs in the order top-left, top-right,
        // bottom-right, bottom-left. Outgoing bubbles get the small radius at bottom-right and
        // incoming ones at bottom-left, so each has its tail corner on its own side.
        bg.setCornerRadii(out
                ? new float[]{full, full, full, full, tail, tail, full, full}
                : new float[]{full, full, full, full, full, full, tail, tail});
        bg.setColor(out ? 0xFF2B5278 : 0xFF182533);
        view.setBackground(bg);
        // LinearLayout params: the bubble sits in a column and aligns by
        // gravity to its side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = out ? Gravity.END : Gravity.START;
        lp.topMargin = ui.dp(6);
        // Caps the width at two thirds of the screen width in pixels, using integer division. For
        // example, 1080 px gives 720 px.
        view.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 2 / 3);
        view.setLayoutParams(lp);
        return view;
    }

    // ── Wallpaper ─────────────────────────────────────────────────

    private void wallpapers() {
        // The page is built as cards in this order: actions, the optional colour grid, then a
        // three-column grid of wallpaper tiles.
        LinearLayout actions = ui.card(box);
        // The picker is limited to images. Its result reaches wallpaperPicked through the launcher
        // registered in onCreate.
        ui.row(actions, R.drawable.ic_photo, 0, getString(R.string.settings_wallpaper_gallery),
                null, null, () -> pickWallpaper.launch(new androidx.activity.result
                        .PickVisualMediaRequest.Builder()
                        .setMediaType(androidx.activity.result.contract.ActivityResultContracts
                                .PickVisualMedia.ImageOnly.INSTANCE)
                        .build()));
        ui.row(actions, R.drawable.ic_palette, 0, getString(R.string.settings_wallpaper_color),
                null, null, this::pickColor);
        // Because cards are appended in order, the colour grid appears directly under the actions
        // card when unfolded.
        if (colorsOpen) colorGrid();

        String current = ChatPrefs.wallpaper(this);
        java.util.List<String> options = new java.util.ArrayList<>();
        // Tile keys are built as "doodle:N" and "gradient:N", with N counting up from 0 to the
        // counts ChatWallpaper declares. For example, counts 3 and 2 give doodle:0 to doodle:2 and
        // gradient:0 to gradient:1.
        for (int i = 0; i < ChatWallpaper.DOODLES; i++) options.add("doodle:" + i);
        for (int i = 0; i < ChatWallpaper.GRADIENTS; i++) options.add("gradient:" + i);
        // A picked photo or colour has no number to show — it gets its own
        // tile at the front.
        if (current.startsWith("color:") || "photo".equals(current)) {
            // Inserting at index 0 shifts every numbered tile one place right. A photo or colour
            // that is not current gets no tile, so only the active one is shown here.
            options.add(0, current);
        }

        LinearLayout grid = ui.card(box);
        grid.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        LinearLayout row = null;
        for (int i = 0; i < options.size(); i++) {
            // A new row starts at every third option (i = 0, 3, 6, …), and each option goes into
            // the row created last.
            if (i % 3 == 0) { row = new LinearLayout(this); grid.addView(row); }
            row.addView(wallTile(options.get(i), options.get(i).equals(current)), tileLp());
        }
        // Pads the last row with empty weighted views so its tiles keep the width of those in full
        // rows. With 7 options, 7 % 3 = 1, so fillers are added at i = 1 and 2; with 6 options the
        // loop never runs.
        for (int i = options.size() % 3; i != 0 && i < 3; i++) row.addView(new View(this), tileLp());
    }

    /**
     * Width 0 with weight 1 splits each row evenly among its three cells. The 190dp height is
     * fixed.
     */
    private LinearLayout.LayoutParams tileLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ui.dp(190), 1);
        lp.setMargins(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
        return lp;
    }

    /**
     * Each tile is drawn by a ChatWallpaper for its key. A tap stores that key and re-renders,
     * which moves the check mark to the tapped tile.
     */
    private View wallTile(String key, boolean selected) {
        FrameLayout tile = new FrameLayout(this);
        tile.setBackground(new ChatWallpaper(this, key));
        tile.setClipToOutline(true);
        tile.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), ui.dp(10));
            }
        });
        // Only the selected tile gets the 40dp check badge, centred on the tile.
        if (selected) {
            android.widget.ImageView check = new android.widget.ImageView(this);
            check.setImageResource(R.drawable.ic_check);
            check.setImageTintList(android.content.res.ColorStateList.valueOf(0xFFFFFFFF));
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0x88000000);
            check.setBackground(dot);
            check.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
            tile.addView(check, new FrameLayout.LayoutParams(ui.dp(40), ui.dp(40), Gravity.CENTER));
        }
        tile.setOnClickListener(v -> { ChatPrefs.setWallpaper(this, key); render(); });
        return tile;
    }

    /**
     * The grid is built only inside wallpapers(), so toggling the flag needs a full render to show
     * or hide it.
     */
    private void pickColor() {
        colorsOpen = !colorsOpen; // the grid unfolds under the row
        render();
    }

    /**
     * Six swatches per row, so the twelve WALL_COLORS fill two rows. Each tap stores the colour
     * key and re-renders.
     */
    private void colorGrid() {
        LinearLayout grid = ui.card(box);
        grid.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        String current = ChatPrefs.wallpaper(this);
        LinearLayout row = null;
        for (int i = 0; i < WALL_COLORS.length; i++) {
            if (i % 6 == 0) { row = new LinearLayout(this); row.setGravity(Gravity.CENTER); grid.addView(row); }
            int color = WALL_COLORS[i];
            // Eight hex digits include the alpha: 0xFF101820 becomes "color:#FF101820". The ring
            // below relies on this exact text matching the stored wallpaper key.
            final String key = String.format("color:#%08X", color);
            View dot = new View(this);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            // The current colour gets a 3dp ring in the accent colour; the others get a faint 1dp
            // outline.
            shape.setStroke(ui.dp(key.equals(current) ? 3 : 1),
                    key.equals(current) ? ui.accent() : 0x40FFFFFF);
            dot.setBackground(shape);
            // The alpha is masked off for the description: 0xFF101820 & 0xFFFFFF gives "#101820".
            dot.setContentDescription(String.format("#%06X", color & 0xFFFFFF));
            dot.setOnClickListener(v -> { ChatPrefs.setWallpaper(this, key); render(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40));
            lp.setMargins(ui.dp(5), ui.dp(5), ui.dp(5), ui.dp(5));
            row.addView(dot, lp);
        }
    }

    /**
     * Receives the photo-picker result.
     */
    private void wallpaperPicked(android.net.Uri uri) {
        if (uri == null) return; // closed without choosing
        // The copy runs on a plain thread so the file I/O stays off the main thread. Only the
        // final preference change and redraw are posted back.
        new Thread(() -> {
            // Copied into our own file, so the chat screen can decode it
            // later.
            java.io.File photo = ChatPrefs.wallpaperPhoto(this);
            // Data goes first into a sibling file whose name ends in ".part". The photo file
            // itself is touched only by the rename below.
            java.io.File part = new java.io.File(photo.getPath() + ".part");
            boolean ok = false;
            try (java.io.InputStream in = getContentResolver().openInputStream(uri);
                 java.io.OutputStream out = new java.io.FileOutputStream(part)) {
                // A null stream leaves ok false, and so does any exception caught below. Either
                // way the partial file is then deleted.
                if (in != null) {
                    byte[] buf = new byte[64 * 1024];
                    // Copies in 64 KB chunks until read() returns a count of zero or less.
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    ok = true;
                }
            } catch (Exception ignored) {}
            // Only a complete copy replaces the photo in use.
            if (ok) ok = part.renameTo(photo);
            // After any failure the partial copy is removed and the earlier photo file is left as
            // it was.
            if (!ok) part.delete();
            // ok changes after its declaration, so the lambda needs this effectively final copy.
            boolean saved = ok;
            runOnUiThread(() -> {
                // A failure is silent: nothing is stored and nothing is redrawn.
                if (!saved) return;
                ChatWallpaper.forgetPhoto();
                // Storing "photo" makes wallpapers() put it as the front tile, marked as selected.
                ChatPrefs.setWallpaper(this, "photo");
                render();
            });
        }).start();
    }

    // ── Privacy ───────────────────────────────────────────────────

    private void privacy() {
        // This check comes before chats.me() is used, because this method can run without a
        // session, for example when the page is opened directly.
        if (!chats.loggedIn()) { finish(); return; }
        JSONObject me = chats.me();

        LinearLayout account = ui.card(box);
        ui.header(account, getString(R.string.settings_security));
        ui.row(account, R.drawable.ic_lock, 0, getString(R.string.chat_change_password),
                null, null, () -> ChatProfileActivity.open(this, ChatProfileActivity.PASSWORD));
        // Both an empty value and the text "null" are shown as settings_none.
        String email = me.optString("email", "");
        ui.row(account, R.drawable.ic_mail, 0, getString(R.string.chat_email), null,
                email.isEmpty() || "null".equals(email)
                        ? getString(R.string.settings_none) : email,
                () -> ChatProfileActivity.open(this, ChatProfileActivity.EMAIL));

        // A missing blocked array shows a count of 0.
        JSONArray blocked = me.optJSONArray("blocked");
        ui.row(account, R.drawable.ic_block, 0, getString(R.string.chat_blocked_list), null,
                String.valueOf(blocked == null ? 0 : blocked.length()),
                () -> ChatProfileActivity.open(this, ChatProfileActivity.BLOCKED));

        ui.row(account, R.drawable.ic_devices, 0, getString(R.string.chat_devices), null,
                null, () -> SessionsActivity.open(this));

        ui.note(box, getString(R.string.settings_privacy_note));

        // If the account carries no privacy object, every rule row shows "…" and a tap explains
        // instead of offering choices.
        JSONObject privacy = me.optJSONObject("privacy");
        LinearLayout rules = ui.card(box);
        ui.header(rules, getString(R.string.privacy_rules));

        // One row per rule, showing the account's current choice.
        String[][] options = {
                {"lastSeen", getString(R.string.privacy_last_seen)},
                {"photo", getString(R.string.privacy_photo)},
                {"bio", getString(R.string.chat_bio)},
                {"posts", getString(R.string.privacy_posts)},
                {"messages", getString(R.string.privacy_messages)},
                {"groups", getString(R.string.privacy_groups)}};
        for (String[] option : options) {
            // "posts" is not offered on this screen.
            if ("posts".equals(option[0])) { continue; }
            // A rule key missing from an existing privacy object is shown as "everyone".
            String current = privacy == null ? null : privacy.optString(option[0], "everyone");
            ui.row(rules, 0, 0, option[1], null, current == null ? "…" : ruleName(current), () -> {
                // An old server answers with no settings at all: say so
                // instead of offering choices that cannot be saved.
                if (privacy == null) {
                    ChatSheet.info(this, getString(R.string.privacy_old_server));
                    return;
                }
                // These values are in the same order as the labels passed to ChatSheet.list, so
                // the choice index maps straight to a value; choice 2 sends "nobody". The callback
                // only reports errors, and redrawing the page is left to onAccountChanged.
                String[] values = {"everyone", "contacts", "nobody"};
                ChatSheet.choose(this, option[1],
                        ChatSheet.list(ruleName("everyone"), ruleName("contacts"), ruleName("nobody")),
                        choice -> chats.setPrivacy(option[0], values[choice], (nothing, error) -> {
                            if (error != null) ChatSheet.info(this, error);
                        }));
            });
        }

        ui.note(box, getString(R.string.privacy_rules_note));

        LinearLayout danger = ui.card(box);
        ui.header(danger, getString(R.string.settings_delete_header));
        ui.dangerRow(danger, R.drawable.ic_delete, getString(R.string.chat_delete_account),
                () -> ChatProfileActivity.open(this, ChatProfileActivity.DELETE));
    }

    /**
     * Anything other than "nobody" or "contacts", including unknown values, is shown as everyone.
     */
    private String ruleName(String value) {
        return getString("nobody".equals(value) ? R.string.privacy_nobody
                : "contacts".equals(value) ? R.string.privacy_contacts : R.string.privacy_everyone);
    }

    // ── Notifications ─────────────────────────────────────────────

    private void notifications() {
        LinearLayout from = ui.card(box);
        ui.header(from, getString(R.string.settings_n_from));
        // The two "from" switches share ChatPrefs.notify and differ only in its flag: false for
        // private chats, true for groups.
        ui.switchRow(from, R.drawable.ic_person, getString(R.string.settings_n_private), null,
                ChatPrefs.notify(this, false), on -> ChatPrefs.setNotify(this, false, on));
        ui.switchRow(from, R.drawable.ic_group, getString(R.string.settings_n_groups), null,
                ChatPrefs.notify(this, true), on -> ChatPrefs.setNotify(this, true, on));

        LinearLayout how = ui.card(box);
        ui.header(how, getString(R.string.settings_n_how));
        // These switches write raw keys ("n_sound", "n_vibrate", "n_text") through ChatPrefs.set
        // but read through named getters, so each key must stay the one its getter reads.
        ui.switchRow(how, 0, getString(R.string.settings_n_sound), null,
                ChatPrefs.sound(this), on -> ChatPrefs.set(this, "n_sound", on));
        ui.switchRow(how, 0, getString(R.string.settings_n_vibrate), null,
                ChatPrefs.vibrate(this), on -> ChatPrefs.set(this, "n_vibrate", on));
        ui.switchRow(how, 0, getString(R.string.settings_n_text),
                getString(R.string.settings_n_text_sub),
                ChatPrefs.previewText(this), on -> ChatPrefs.set(this, "n_text", on));

        LinearLayout system = ui.card(box);
        ui.row(system, R.drawable.ic_settings, 0, getString(R.string.settings_n_system), null, null, () -> {
            ChatNotifier.ensureChannel(this); // make sure the channel exists first
            startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName()));
        });

        LinearLayout reset = ui.card(box);
        // After confirmation the notification settings are reset and the page re-rendered, so
        // every switch shows the restored value.
        ui.dangerRow(reset, 0, getString(R.string.settings_n_reset), () ->
                ChatSheet.confirm(this, null, getString(R.string.settings_n_reset_confirm),
                        getString(R.string.settings_n_reset_ok), true,
                        () -> { ChatPrefs.resetNotifications(this); render(); }));
        ui.note(box, getString(R.string.settings_n_reset_note));
    }

    // ── Data and storage ──────────────────────────────────────────

    private void data() {
        LinearLayout auto = ui.card(box);
        ui.header(auto, getString(R.string.data_autodownload));
        // Both auto-download switches share the data_photos subtitle and write the keys
        // "dl_mobile" and "dl_wifi".
        ui.switchRow(auto, 0, getString(R.string.data_mobile), getString(R.string.data_photos),
                ChatPrefs.downloadMobile(this), on -> ChatPrefs.set(this, "dl_mobile", on));
        ui.switchRow(auto, 0, getString(R.string.data_wifi), getString(R.string.data_photos),
                ChatPrefs.downloadWifi(this), on -> ChatPrefs.set(this, "dl_wifi", on));
        ui.note(box, getString(R.string.data_autodownload_note));

        LinearLayout storage = ui.card(box);
        ui.header(storage, getString(R.string.settings_storage));
        // The size rows start with a "…" placeholder and no action. They are kept in locals so the
        // measuring thread below can fill them in.
        LinearLayout cache = ui.row(storage, R.drawable.ic_data_usage, 0,
                getString(R.string.settings_cache), getString(R.string.settings_cache_sub), "…", null);
        LinearLayout kept = ui.row(storage, R.drawable.ic_lock, 0,
                getString(R.string.settings_kept), getString(R.string.settings_kept_sub), "…", null);

        LinearLayout clear = ui.card(box);
        // This row is created without an action; the listener is attached afterwards on the
        // returned row.
        LinearLayout purge = ui.row(clear, R.drawable.ic_delete, 0,
                getString(R.string.settings_clear_cache), null, null, null);
        // After confirmation the deletion runs on its own thread. When it ends, render is posted,
        // which rebuilds the page and starts a fresh size measurement.
        purge.setOnClickListener(v -> ChatSheet.confirm(this, null,
                getString(R.string.settings_clear_confirm), getString(R.string.settings_clear_cache), true, () ->
                new Thread(() -> {
                    for (java.io.File root : cacheFiles()) deleteTree(root);
                    runOnUiThread(this::render);
                }).start()));
        ui.note(box, getString(R.string.settings_cache_note));

        // Clears the unsent draft of every chat.
        if (chats.loggedIn()) {
            // Each chat whose draft is not empty gets an empty draft. The loop runs on the UI
            // thread, and the notice appears after it finishes.
            LinearLayout drafts = ui.card(box);
            ui.row(drafts, R.drawable.ic_edit, 0, getString(R.string.settings_delete_drafts),
                    null, null, () -> ChatSheet.confirm(this, null,
                            getString(R.string.settings_delete_drafts_confirm),
                            getString(R.string.settings_delete_drafts), true, () -> {
                        for (JSONObject item : chats.chatList()) {
                            long id = item.optLong("id");
                            if (!chats.draft(id).isEmpty()) {
                                chats.setDraft(id, "");
                            }
                        }
                        Notice.show(box.getRootView(), getString(R.string.settings_drafts_deleted));
                    }));
        }

        // The cache total covers the same roots that Clear cache deletes. The kept total is the
        // chat_files directory plus the chat.db database, which clearing never touches.
        new Thread(() -> {
            long cacheBytes = 0;
            for (java.io.File root : cacheFiles()) cacheBytes += size(root);
            long keptBytes = size(new java.io.File(getFilesDir(), "chat_files"))
                    + size(getDatabasePath("chat.db"));

            // cacheBytes is reassigned in the loop, so the lambda needs this copy; keptBytes is
            // already effectively final.
            long finalCache = cacheBytes;
            runOnUiThread(() -> {
                // The rows exist before the sizes do — the screen never
                // waits on a walk of the disk.
                SettingsUi.setValue(cache, bytes(finalCache));
                SettingsUi.setValue(kept, bytes(keptBytes));
                // The purge row's subtitle shows how much clearing would free.
                SettingsUi.setSub(purge, bytes(finalCache));
            });
        }).start();
    }

    /** What "Clear cache" may delete: the cache dir except the outbox, and
     *  the downloaded chat media. */
    private java.util.List<java.io.File> cacheFiles() {
        // Every direct child of the cache directory except "chat_out" becomes a root, plus
        // chat_media under the files directory.
        java.util.List<java.io.File> roots = new java.util.ArrayList<>();
        // listFiles() returns null when the directory cannot be listed; in that case only
        // chat_media is returned.
        java.io.File[] items = getCacheDir().listFiles();
        if (items != null) {
            for (java.io.File item : items) {
                if (!item.getName().equals("chat_out")) roots.add(item);
            }
        }
        // chat_media is added even when it does not exist, because size() and deleteTree() both
        // return early for missing files.
        roots.add(new java.io.File(getFilesDir(), "chat_media"));
        return roots;
    }

    /**
     * Sums file lengths recursively; directories add nothing of their own, and null or missing
     * roots give 0. A directory holding files of 100 and 300 bytes gives 400.
     */
    private static long size(java.io.File root) {
        if (root == null || !root.exists()) return 0;
        if (root.isFile()) return root.length();
        long total = 0;
        java.io.File[] kids = root.listFiles();
        if (kids != null) for (java.io.File kid : kids) total += size(kid);
        return total;
    }

    /**
     * Children are deleted before their parent, since File.delete fails on a non-empty directory.
     * Each delete's result is ignored, so anything that fails is simply left behind.
     */
    private static void deleteTree(java.io.File root) {
        if (root == null || !root.exists()) return;
        java.io.File[] kids = root.listFiles();
        if (kids != null) for (java.io.File kid : kids) deleteTree(kid);
        root.delete();
    }

    /**
     * Below 1 MiB the value is shown in whole KB, never less than 1: 0 bytes gives 1, 512 gives
     * round(0.5) = 1, and 300000 gives 293. From 1 MiB up it is shown in MB with one decimal in
     * the ROOT locale, so the separator is always a dot: 3500000 gives "3.3".
     */
    private String bytes(long value) {
        if (value < 1024 * 1024) {
            return getString(R.string.size_kb, Math.max(1, Math.round(value / 1024.0)));
        }
        return getString(R.string.size_mb,
                String.format(java.util.Locale.ROOT, "%.1f", value / (1024.0 * 1024.0)));
    }

    // ── Power ─────────────────────────────────────────────────────

    private void power() {
        LinearLayout card = ui.card(box);
        ui.header(card, getString(R.string.settings_power_header));
        // Stored through ChatPrefs under the key "a_clodik".
        ui.switchRow(card, R.drawable.ic_mood, getString(R.string.settings_a_clodik), getString(R.string.settings_a_clodik_sub),
                ChatPrefs.clodikMoves(this), on -> ChatPrefs.set(this, "a_clodik", on));
        // This switch does not go through ChatPrefs. It reads and writes "clodik_freedom" in the
        // "prefs" SharedPreferences file directly, defaults to false, and saves with apply(),
        // which writes asynchronously.
        ui.switchRow(card, R.drawable.ic_mood, getString(R.string.clodik_freedom),
                getString(R.string.settings_freedom_sub),
                getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("clodik_freedom", false),
                on -> getSharedPreferences("prefs", MODE_PRIVATE).edit()
                        .putBoolean("clodik_freedom", on).apply());
        ui.switchRow(card, R.drawable.ic_chats, getString(R.string.settings_a_chat), getString(R.string.settings_a_chat_sub),
                ChatPrefs.chatAnimations(this), on -> ChatPrefs.set(this, "a_chat", on));
        ui.note(box, getString(R.string.settings_power_note));
    }

    // ── Folders ───────────────────────────────────────────────────

    private void folders() {
        // The emoji header and the lead text are added straight to box, outside any card.
        TextView illustration = new TextView(this);
        illustration.setText("📁");
        illustration.setTextSize(64);
        illustration.setGravity(Gravity.CENTER);
        illustration.setPadding(0, ui.dp(8), 0, 0);
        box.addView(illustration);

        TextView lead = new TextView(this);
        lead.setText(R.string.folders_lead);
        lead.setGravity(Gravity.CENTER);
        lead.setAlpha(0.65f);
        lead.setPadding(ui.dp(32), ui.dp(4), ui.dp(32), ui.dp(12));
        box.addView(lead);

        LinearLayout folders = ui.card(box);
        ui.header(folders, getString(R.string.folders_title));
        // The "all chats" row has no action; it is shown only as a fixed first entry.
        ui.row(folders, R.drawable.ic_chats, 0, getString(R.string.folders_all), null, null, null);

        // Without a session the counts are computed against an empty list.
        java.util.List<JSONObject> chatList = chats.loggedIn()
                ? chats.chatList() : new java.util.ArrayList<>();
        // One row per stored folder, subtitled with its count from ChatFolders.count. A tap opens
        // the editor as a new instance carrying this folder's id.
        for (final JSONObject folder : ChatFolders.all(this)) {
            final long id = folder.optLong("id");
            ui.row(folders, R.drawable.ic_folder, 0, folder.optString("name"),
                    getString(R.string.folders_count, ChatFolders.count(folder, chatList)), null,
                    () -> startActivity(new android.content.Intent(this, SettingsActivity.class)
                            .putExtra(EXTRA_SCREEN, FOLDER)
                            .putExtra(EXTRA_FOLDER, id)));
        }
        // No EXTRA_FOLDER is added, so the editor reads 0 and creates a folder. The styling casts
        // below depend on the row's child order, with the icon at index 0 and a text column at
        // index 1 whose first child is the title; if that order changes they throw
        // ClassCastException.
        LinearLayout add = ui.row(folders, R.drawable.ic_add, 0,
                getString(R.string.folders_new), null, null,
                () -> startActivity(new android.content.Intent(this, SettingsActivity.class)
                        .putExtra(EXTRA_SCREEN, FOLDER)));
        // "New folder" is styled as an action: accent text and icon.
        ((TextView) ((LinearLayout) add.getChildAt(1)).getChildAt(0)).setTextColor(ui.accent());
        ((android.widget.ImageView) add.getChildAt(0))
                .setImageTintList(android.content.res.ColorStateList.valueOf(ui.accent()));

        ui.note(box, getString(R.string.folders_note));
    }

    // ── One folder ────────────────────────────────────────────────

    private void folder() {
        // 0 means a new folder; any other id is looked up in ChatFolders.
        long id = getIntent().getLongExtra(EXTRA_FOLDER, 0);
        // editing is filled only on the first render, so a later render keeps the typed name and
        // the switch states.
        if (editing == null) {
            JSONObject saved = id == 0 ? null : ChatFolders.find(this, id);
            try {
                // Parsing saved.toString() gives a separate object, so the switches change only
                // this copy until Save. A new folder gets its id from the clock, which is never 0
                // and so never mistaken for "new", plus an empty name and chat list. A
                // JSONException closes the editor.
                editing = saved != null ? new JSONObject(saved.toString())
                        : new JSONObject().put("id", System.currentTimeMillis())
                        .put("name", "").put("chats", new JSONArray());
            } catch (org.json.JSONException e) { finish(); return; }
        }

        LinearLayout title = ui.card(box);
        ui.header(title, getString(R.string.folders_name));
        final android.widget.EditText name = new android.widget.EditText(this);
        name.setText(editing.optString("name"));
        name.setHint(R.string.folders_name_hint);
        name.setSingleLine();
        // The name is limited to 24 characters.
        name.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(24)});
        // Each edit stores the trimmed text, so a name of only spaces becomes "" and fails the
        // check on Save.
        name.addTextChangedListener(com.cyronix.messenger.util.Views.watcher(s -> {
            try { editing.put("name", s.trim()); } catch (org.json.JSONException ignored) {}
        }));
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.setMargins(ui.dp(16), 0, ui.dp(16), ui.dp(8));
        title.addView(name, nameParams);

        LinearLayout kinds = ui.card(box);
        ui.header(kinds, getString(R.string.folders_kinds));
        // The kind switches store the booleans "private", "groups" and "unread" through put(); a
        // missing key reads as false.
        ui.switchRow(kinds, R.drawable.ic_person, getString(R.string.settings_n_private), null,
                editing.optBoolean("private"), on -> put("private", on));
        ui.switchRow(kinds, R.drawable.ic_group, getString(R.string.settings_n_groups), null,
                editing.optBoolean("groups"), on -> put("groups", on));
        ui.switchRow(kinds, R.drawable.ic_mail, getString(R.string.folders_unread),
                getString(R.string.folders_unread_sub), editing.optBoolean("unread"),
                on -> put("unread", on));

        if (chats.loggedIn()) {
            LinearLayout inChats = ui.card(box);
            ui.header(inChats, getString(R.string.folders_chats));
            JSONArray saved = editing.optJSONArray("chats");
            java.util.Set<Long> chosen = new java.util.HashSet<>();
            // Builds the set of chosen chat ids from the saved array; a missing array leaves it
            // empty.
            for (int i = 0; saved != null && i < saved.length(); i++) chosen.add(saved.optLong(i));
            for (JSONObject item : chats.chatList()) {
                final long chatId = item.optLong("id");
                ui.switchRow(inChats, 0, chats.title(item, getString(R.string.chat_saved),
                        getString(R.string.chat_deleted_account)), null, chosen.contains(chatId), on -> {
                    if (on) chosen.add(chatId); else chosen.remove(chatId);
                    // The whole "chats" array is replaced from the set on each toggle. Being a
                    // HashSet, it drops duplicate ids and does not keep their order.
                    try { editing.put("chats", new JSONArray(chosen)); }
                    catch (org.json.JSONException ignored) {}
                });
            }
        }

        com.google.android.material.button.MaterialButton save =
                new com.google.android.material.button.MaterialButton(this);
        save.setText(R.string.chat_save);
        // Save writes the folder only when the trimmed name is not empty, then closes the editor.
        // The folder list below re-renders in onResume, so it shows the saved result.
        save.setOnClickListener(v -> {
            if (editing.optString("name").isEmpty()) {
                name.setError(getString(R.string.folders_name_needed));
                return;
            }
            ChatFolders.put(this, editing);
            finish();
        });
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        saveParams.setMargins(ui.dp(12), ui.dp(8), ui.dp(12), 0);
        box.addView(save, saveParams);

        // The delete card appears only for an existing folder. After confirmation the folder is
        // removed and the editor closes.
        if (id != 0) {
            LinearLayout danger = ui.card(box);
            ui.dangerRow(danger, R.drawable.ic_delete, getString(R.string.folders_delete),
                    () -> ChatSheet.confirm(this, null, getString(R.string.folders_delete_confirm),
                            getString(R.string.folders_delete), true, () -> {
                        ChatFolders.remove(this, id);
                        finish();
                    }));
        }
    }

    /**
     * Shared by the kind switches. A JSONException is ignored, leaving the old value in place.
     */
    private void put(String key, boolean value) {
        try { editing.put(key, value); } catch (org.json.JSONException ignored) {}
    }

    // ── Colours ───────────────────────────────────────────────────

    private void colors() {
        // This page reads chats.me(), so it closes without a session.
        if (!chats.loggedIn()) { finish(); return; }
        JSONObject me = chats.me();
        // A key that is present counts as support even when its value is null.
        boolean supported = me.has("nameColor");
        // isNull is true both for a missing key and for a JSON null; either gives null, meaning no
        // choice. Otherwise the value is used as an index.
        Integer name = me.isNull("nameColor") ? null : me.optInt("nameColor");
        Integer profile = me.isNull("profileColor") ? null : me.optInt("profileColor");

        LinearLayout profileCard = ui.card(box);
        ui.header(profileCard, getString(R.string.colors_profile));

        LinearLayout profileBox = ui.column();
        profileBox.setGravity(Gravity.CENTER_HORIZONTAL);
        profileBox.setPadding(0, ui.dp(16), 0, ui.dp(16));
        android.graphics.drawable.Drawable gradient = ChatUi.profileBackground(me);
        if (gradient != null) profileBox.setBackground(gradient);
        ChatUi.AvatarView avatar = new ChatUi.AvatarView(this);
        avatar.set(me.optLong("id"), me.optString("name"), me.optString("avatar", null));
        profileBox.addView(avatar, new LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)));
        TextView nameView = new TextView(this);
        nameView.setText(me.optString("name"));
        nameView.setTextSize(20);
        nameView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setPadding(0, ui.dp(6), 0, 0);
        nameView.setGravity(Gravity.CENTER);
        profileBox.addView(nameView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boxLp.setMargins(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(8));
        profileCard.addView(profileBox, boxLp);

        LinearLayout swatches = ui.column();
        swatches.setPadding(ui.dp(8), 0, ui.dp(8), ui.dp(10));
        // Two rows of eight cover indexes 0 to 7 and 8 to 15, so PROFILE_COLORS must hold at least
        // 16 pairs of two colours each.
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER);
            for (int i = row * 8; i < row * 8 + 8; i++) {
                int first = ChatUi.PROFILE_COLORS[i][0], second = ChatUi.PROFILE_COLORS[i][1];
                // profile is checked for null before it is unboxed for the comparison.
                boolean chosen = profile != null && profile == i;
                final int index = i;
                // A tap keeps the current name colour and sends only the new profile index. The
                // result goes to done(), which reports only errors.
                line.addView(dot(first, second, chosen, () -> chats.setColors(name, index, this::done)), dotLp());
            }
            swatches.addView(line);
        }
        profileCard.addView(swatches);

        LinearLayout nameCard = ui.card(box);
        ui.header(nameCard, getString(R.string.colors_name));
        // Both examples use the colour the account shows now, not the swatch about to be tapped.
        int previewColor = ChatUi.nameColor(me, me.optLong("id"));

        // The name as it is used: as the sender on a bubble and in a quoted
        // reply.
        LinearLayout examples = ui.column();
        GradientDrawable exampleBackground = new GradientDrawable();
        exampleBackground.setCornerRadius(ui.dp(14));
        exampleBackground.setColor(0xFF182533);
        examples.setBackground(exampleBackground);
        examples.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(10));

        TextView senderName = new TextView(this);
        senderName.setText(me.optString("name"));
        senderName.setTextColor(previewColor);
        senderName.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        examples.addView(senderName);

        LinearLayout quote = ui.column();
        GradientDrawable quoteBackground = new GradientDrawable();
        quoteBackground.setCornerRadius(ui.dp(6));
        // Keeps the RGB and replaces the alpha with 0x26, about 15%: 0xFF3366CC becomes
        // 0x263366CC.
        quoteBackground.setColor((previewColor & 0x00FFFFFF) | 0x26000000);
        quote.setBackground(quoteBackground);
        quote.setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4));
        TextView quoteName = new TextView(this);
        quoteName.setText(me.optString("name"));
        quoteName.setTextColor(previewColor);
        quoteName.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        quoteName.setTextSize(13);
        quote.addView(quoteName);
        TextView quoteText = new TextView(this);
        quoteText.setText(R.string.colors_quote);
        quoteText.setTextSize(13);
        quoteText.setTextColor(0xFFFFFFFF);
        quote.addView(quoteText);
        LinearLayout.LayoutParams quoteLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        quoteLp.setMargins(0, ui.dp(4), 0, ui.dp(4));
        examples.addView(quote, quoteLp);

        TextView bubble = new TextView(this);
        bubble.setText(R.string.colors_name_preview);
        bubble.setTextColor(0xFFFFFFFF);
        examples.addView(bubble);
        LinearLayout.LayoutParams examplesLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        examplesLp.setMargins(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(8));
        nameCard.addView(examples, examplesLp);

        LinearLayout nameSwatches = new LinearLayout(this);
        nameSwatches.setGravity(Gravity.CENTER);
        nameSwatches.setPadding(ui.dp(8), 0, ui.dp(8), ui.dp(10));
        // One row holds every name colour. Passing 0 as the second colour draws a plain circle.
        for (int i = 0; i < ChatUi.NAME_COLORS.length; i++) {
            final int index = i;
            boolean chosen = name != null && name == i;
            nameSwatches.addView(dot(ChatUi.NAME_COLORS[i], 0, chosen,
                    () -> chats.setColors(index, profile, this::done)), dotLp());
        }
        nameCard.addView(nameSwatches);

        LinearLayout reset = ui.card(box);
        // Sending null for both clears the name and profile colours together.
        ui.row(reset, R.drawable.ic_restart, 0, getString(R.string.colors_reset), null, null,
                () -> chats.setColors(null, null, this::done));
        // When the account lacks "nameColor", the old-server notice replaces the usual note.
        ui.note(box, getString(supported ? R.string.colors_note : R.string.privacy_old_server));
    }

    /**
     * The shared result callback for setColors. It shows only errors and leaves redrawing to
     * onAccountChanged.
     */
    private void done(Void unused, String error) {
        if (error != null) ChatSheet.info(this, error);
    }

    /**
     * Each swatch is 36dp square with 3dp side margins and 4dp top and bottom margins.
     */
    private LinearLayout.LayoutParams dotLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36));
        lp.setMargins(ui.dp(3), ui.dp(4), ui.dp(3), ui.dp(4));
        return lp;
    }

    /** A round swatch in the main colour; a non-zero second colour fills its
     *  lower-right half. The chosen one gets a ring around it. */
    private View dot(final int main, final int shade, final boolean chosen, Runnable onClick) {
        // The swatch is painted in onDraw from the captured colours, so it needs no drawable.
        View circle = new View(this) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override protected void onDraw(android.graphics.Canvas canvas) {
                float w = getWidth(), h = getHeight();
                // A chosen swatch shrinks its fill by 5dp to leave room for the ring. At 36dp the
                // fill radius is 13dp, and the 2.5dp ring centred at 16.5dp spans about 15.25dp to
                // 17.75dp, leaving a visible gap.
                float radius = Math.min(w, h) / 2f - ui.dp(chosen ? 5 : 1);
                Path clip = new Path();
                clip.addCircle(w / 2, h / 2, radius, Path.Direction.CW);
                canvas.save();
                // The clip keeps the full rectangle and the triangle inside the circle. restore()
                // comes before the ring so the ring is not clipped.
                canvas.clipPath(clip);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(main);
                canvas.drawRect(0, 0, w, h, paint);
                // A shade of 0 means none, so fully transparent black cannot be used as a second
                // colour.
                if (shade != 0) {
                    // The triangle runs from the top-right corner to the bottom-right, then to the
                    // bottom-left.
                    Path diagonal = new Path();
                    diagonal.moveTo(w, 0);
                    diagonal.lineTo(w, h);
                    diagonal.lineTo(0, h);
                    diagonal.close();
                    paint.setColor(shade);
                    canvas.drawPath(diagonal, paint);
                }
                canvas.restore();
                if (chosen) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(ui.dp(2.5f));
                    paint.setColor(main);
                    canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2f - ui.dp(1.5f), paint);
                }
            }
        };
        // The click action comes from the caller, so the same swatch serves both the profile and
        // the name rows.
        circle.setOnClickListener(v -> onClick.run());
        return circle;
    }

    // ── Language ──────────────────────────────────────────────────

    private void language() {
        LinearLayout card = ui.card(box);
        ui.header(card, getString(R.string.settings_language));
        // names and Lang.TAGS are walked with the same index, so both must have the same length
        // and order.
        int[] names = {R.string.lang_ru, R.string.lang_en, R.string.lang_udm,
                R.string.lang_kk, R.string.lang_tt};
        String current = Lang.current(this);
        for (int i = 0; i < Lang.TAGS.length; i++) {
            final String tag = Lang.TAGS[i];
            ui.row(card, 0, 0, getString(names[i]), null,
                    tag.equals(current) ? "✓" : null, () -> {
                        // Tapping the current language does nothing. Otherwise the new language is
                        // stored and every widget is asked to update.
                        if (tag.equals(Lang.current(this))) return;
                        Lang.set(this, tag);
                        com.cyronix.messenger.widget.WidgetUpdater.updateAll(this);
                    });
        }
    }
}
