/*
 * Lists the signed-in account's sessions, fetched through Chats, and lets the user end one other
 * session or all of them. onCreate builds the screen and draws a working note while the list is
 * still null; load() then asks Chats for the list, and render() rebuilds the whole column from it.
 * Each end request runs only after the user confirms it in a sheet, and goes through ended(),
 * which shows any error and reloads the list from the server. The activity listens to Chats only
 * between onStart and onStop, and it closes itself once the account is no longer logged in.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.cyronix.messenger.BaseActivity;
import com.cyronix.messenger.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's devices: this one on top, the others below; a tap on another ends it, and one row
 * ends all the others at once.
 */
public class SessionsActivity extends BaseActivity implements Chats.Listener {

    public static void open(Context context) {
        context.startActivity(new Intent(context, SessionsActivity.class));
    }

    private SettingsUi ui;
    private Chats chats;
    private LinearLayout box;
    /** The last list from the server; null while it loads. */
    private JSONArray sessions;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new SettingsUi(this);
        chats = Chats.get(this);
        // Without a logged-in account there are no sessions to show, so the screen closes before
        // building anything; box stays unset, so render must not run on this path.
        if (!chats.loggedIn()) { finish(); return; }
        box = ui.screen(this, getString(R.string.chat_sessions));
        // Draws the working note first, because sessions stays null until load's callback fills
        // it.
        render();
        load();
    }

    @Override protected void onStart() { super.onStart(); chats.addListener(this); }
    @Override protected void onStop() { super.onStop(); chats.removeListener(this); }

    @Override
    public void onAccountChanged() {
        if (!chats.loggedIn()) finish();
    }

    private void load() {
        // On an error only a sheet shows the message, and whatever was drawn before stays; a null
        // list without an error becomes an empty array, so render shows just this device's card.
        chats.sessions((list, error) -> {
            if (error != null) {
                ChatSheet.info(this, error);
                return;
            }
            sessions = list != null ? list : new JSONArray();
            render();
        });
    }

    private void render() {
        box.removeAllViews();
        if (sessions == null) {
            ui.note(box, getString(R.string.chat_working));
            return;
        }
        JSONObject current = null;
        List<JSONObject> others = new ArrayList<>();
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.optJSONObject(i);
            if (session == null) continue;
            // Only the first session flagged current goes on top; any later one flagged current is
            // treated like the others and gets an end action.
            if (session.optBoolean("current") && current == null) current = session;
            else others.add(session);
        }

        LinearLayout mine = ui.card(box);
        ui.header(mine, getString(R.string.chat_this_device));
        // If the server flags no session as current, this card keeps only its header.
        if (current != null) session(mine, current, null);
        // With no other sessions, the end-all row, its hint and the second card are all left out.
        if (others.isEmpty()) return;
        ui.dangerRow(mine, R.drawable.ic_logout, getString(R.string.chat_end_others), () ->
                ChatSheet.confirm(this, null, getString(R.string.chat_end_others_confirm),
                        getString(R.string.chat_end_others), true,
                        () -> chats.endOtherSessions(this::ended)));
        ui.note(box, getString(R.string.chat_end_others_hint));

        LinearLayout active = ui.card(box);
        ui.header(active, getString(R.string.chat_active_sessions));
        for (JSONObject session : others) {
            // Each lambda captures its own session, so a tap ends that row's id; optLong gives 0
            // when the id is missing.
            session(active, session, () ->
                    ChatSheet.confirm(this, null, getString(R.string.chat_end_session_confirm),
                            getString(R.string.chat_end_session), true,
                            () -> chats.endSession(session.optLong("id"), this::ended)));
        }
        ui.note(box, getString(R.string.chat_end_session_hint));
    }

    /** One device: its name, the app version and when it was last active (or online now). */
    private void session(LinearLayout card, JSONObject session, Runnable onClick) {
        String name = session.optString("name", "");
        long last = session.optLong("lastActive");
        // Current or online sessions show the online string instead of a last-active time.
        String when = session.optBoolean("current") || session.optBoolean("online")
                ? getString(R.string.chat_session_online)
                : ChatUi.shortWhen(this, last);
        // A nameless current session shows the this-phone string, and any other nameless one shows
        // its id: id 42 gives "#42".
        ui.row(card, R.drawable.ic_devices, 0,
                !name.isEmpty() ? name : session.optBoolean("current")
                        ? getString(R.string.chat_this_phone) : "#" + session.optLong("id"),
                getString(R.string.chat_session_info, session.optString("app", "?"), when),
                null, onClick);
    }

    /**
     * Serves both ending one session and ending all others; it reloads even after an error, so the
     * list follows the server either way.
     */
    private void ended(Void nothing, String error) {
        if (error != null) ChatSheet.info(this, error);
        load();
    }
}
