/*
 * Builds the Settings tab as a scrolling column that render() clears and rebuilds whole: a title,
 * an account card, a card of rows that open settings screens, and an app card with the version,
 * update and credits rows. setShown ties the page to Chats: it listens and redraws only while
 * shown, and onAccountChanged redraws so the rows that need a login (profile, privacy, devices)
 * appear or vanish. Update checks go through the Updates object the activity sets; the checking,
 * checkedVersion and checkError fields carry a check's state across redraws, and showUpdateState
 * turns them into the row's subtitle and value. Host, onCredits and updates are optional, and a
 * tap on a row that needs a missing one does nothing.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyronix.messenger.R;
import com.cyronix.messenger.util.AppInfo;
import com.cyronix.messenger.util.Lang;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.function.BiConsumer;

/**
 * The Settings tab: the account, rows into SettingsActivity's screens, the app's version with the
 * update check, and the credits row (whose taps MainActivity counts).
 */
public class SettingsPage extends FrameLayout implements Chats.Listener {

    /** The update check, done by the activity. */
    public interface Updates {
        /** done(versionName, null): an update exists; ("", null): this build is current; (null, error): failed. */
        void check(BiConsumer<String, String> done);

        /** The version already known to be available, or null. */
        String available();

        /**
         * Starts installing the version that available() reports; onUpdateRow calls it only when
         * that value is non-null.
         */
        void install();
    }

    /**
     * Indexed by the current language's position in Lang.TAGS, so this order must follow that
     * array; a position past the end shows no value on the language row.
     */
    private static final int[] LANG_NAMES = {R.string.lang_ru, R.string.lang_en, R.string.lang_udm,
            R.string.lang_kk, R.string.lang_tt};

    private final Chats chats;
    private final SettingsUi ui;
    private final LinearLayout box;
    private ChatsPage.Host host;
    private Runnable onCredits;
    private Updates updates;
    /**
     * Gates both the Chats listener and redraws from async results.
     */
    private boolean shown;

    /** The update row's state while a check runs or after it: null before any check. */
    private boolean checking;
    private String checkedVersion;
    private String checkError;

    public SettingsPage(Context context) {
        super(context);
        chats = Chats.get(context);
        ui = new SettingsUi(context);
        // Set before anything is built, so every card here gets the 16 dp corners and every row
        // icon sits on its tinted square.
        ui.squares = true;
        ScrollView scroll = new ScrollView(context);
        box = ui.column();
        box.setPadding(0, ui.dp(8), 0, ui.dp(80));
        scroll.addView(box);
        addView(scroll, new LayoutParams(-1, -1));
    }

    public void setHost(ChatsPage.Host host) {
        this.host = host;
    }

    public void setOnCredits(Runnable onCredits) {
        this.onCredits = onCredits;
    }

    public void setUpdates(Updates updates) {
        this.updates = updates;
    }

    public void setShown(boolean shown) {
        // Repeating the same value returns early, so the listener is never added twice or removed
        // when it was never added.
        if (shown == this.shown) return;
        this.shown = shown;
        if (shown) {
            chats.addListener(this);
            render();
        } else {
            chats.removeListener(this);
        }
    }

    @Override
    public void onAccountChanged() {
        // A hidden tab skips account changes; setShown(true) redraws from scratch anyway.
        if (shown) render();
    }

    private void render() {
        Context context = getContext();
        // Everything is rebuilt on each call, so any state that must survive a redraw lives in
        // fields, not in the views.
        box.removeAllViews();

        TextView title = new TextView(context);
        title.setText(R.string.nav_settings);
        title.setTextSize(28);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(8));
        box.addView(title);

        boolean logged = chats.loggedIn();
        LinearLayout account = ui.card(box);
        if (logged) {
            // Missing fields come back from optString as empty strings, so the subtitle then shows
            // just "@".
            JSONObject me = chats.me();
            ui.row(account, R.drawable.ic_person, 0, me.optString("name"), "@" + me.optString("username"),
                    null, () -> open(R.id.nav_profile));
        } else {
            ui.row(account, R.drawable.ic_person, 0, context.getString(R.string.settings_account),
                    context.getString(R.string.settings_account_sub), null, () -> open(R.id.nav_chats));
        }

        LinearLayout main = ui.card(box);
        screenRow(main, R.drawable.ic_chats, R.string.settings_chats, R.string.settings_chats_sub, SettingsActivity.CHATS);
        screenRow(main, R.drawable.ic_folder, R.string.folders_title, R.string.folders_sub, SettingsActivity.FOLDERS);
        screenRow(main, R.drawable.ic_notification, R.string.settings_notifications,
                R.string.settings_notifications_sub, SettingsActivity.NOTIFICATIONS);
        if (logged) {
            screenRow(main, R.drawable.ic_lock, R.string.settings_privacy, R.string.settings_privacy_sub,
                    SettingsActivity.PRIVACY);
            // Shown only when logged in, because the sessions screen closes itself without an
            // account.
            ui.row(main, R.drawable.ic_devices, 0, context.getString(R.string.chat_sessions),
                    context.getString(R.string.settings_devices_sub), null, () -> SessionsActivity.open(context));
        }
        screenRow(main, R.drawable.ic_data_usage, R.string.settings_data, R.string.settings_data_sub, SettingsActivity.DATA);
        screenRow(main, R.drawable.ic_battery, R.string.settings_power, R.string.settings_power_sub, SettingsActivity.POWER);
        // indexOf gives -1 when the current tag is not in Lang.TAGS; the value is then null and
        // the row hides it.
        int lang = Arrays.asList(Lang.TAGS).indexOf(Lang.current(context));
        ui.row(main, R.drawable.ic_language, 0, context.getString(R.string.settings_language), null,
                lang >= 0 && lang < LANG_NAMES.length ? context.getString(LANG_NAMES[lang]) : null,
                () -> SettingsActivity.open(context, SettingsActivity.LANGUAGE));

        LinearLayout app = ui.card(box);
        ui.header(app, context.getString(R.string.settings_app));
        ui.row(app, R.drawable.ic_info, 0, context.getString(R.string.version_label, AppInfo.versionName(context)),
                context.getString(R.string.settings_app_sub), null, null);
        LinearLayout update = ui.row(app, R.drawable.ic_download, 0, context.getString(R.string.settings_updates),
                null, null, this::onUpdateRow);
        // Fills the update row's subtitle and value right after it is built, from the fields that
        // survived the rebuild.
        showUpdateState(update);
        ui.row(app, R.drawable.ic_mood, 0, context.getString(R.string.credits), null, null, () -> {
            if (onCredits != null) onCredits.run();
        });
    }

    private void screenRow(LinearLayout card, int icon, int title, int sub, String screen) {
        Context context = getContext();
        ui.row(card, icon, 0, context.getString(title), context.getString(sub), null,
                () -> SettingsActivity.open(context, screen));
    }

    private void open(int section) {
        if (host != null) host.openSection(section);
    }

    /**
     * The order of the checks sets the priority: a running check, then a known update (even after
     * a failed check), then an error, then a finished check, then the idle prompt. A check that
     * returned ("", null) leaves checkedVersion as "", which is non-null, so the row shows the
     * up-to-date text.
     */
    private void showUpdateState(LinearLayout row) {
        Context context = getContext();
        String available = updates != null ? updates.available() : null;
        String sub;
        String value = null;
        if (checking) {
            sub = context.getString(R.string.update_checking);
        } else if (available != null) {
            sub = context.getString(R.string.update_row_available, available);
            value = context.getString(R.string.update_row_install);
        } else if (checkError != null) {
            sub = context.getString(R.string.update_check_failed, checkError);
        } else if (checkedVersion != null) {
            sub = context.getString(R.string.update_latest);
        } else {
            sub = context.getString(R.string.update_row_check);
        }
        // A null value hides the right-hand text, so only the available branch shows an install
        // label.
        SettingsUi.setSub(row, sub);
        SettingsUi.setValue(row, value);
    }

    /** A tap installs a known update, otherwise asks the server. */
    private void onUpdateRow() {
        // Taps while a check runs are ignored, so two checks never overlap.
        if (updates == null || checking) return;
        if (updates.available() != null) {
            updates.install();
            return;
        }
        // Clearing the old results before redrawing leaves only the checking text on the row.
        checking = true;
        checkError = null;
        checkedVersion = null;
        render();
        // The result replaces all three fields; a hidden tab only stores it and shows it on the
        // next setShown(true).
        updates.check((version, error) -> {
            checking = false;
            checkedVersion = version;
            checkError = error;
            if (shown) render();
        });
    }
}
