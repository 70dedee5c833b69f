/*
 * Drives the app's profile, group, device and settings screens under Robolectric as this phone's
 * user, while a second Chats client acts as the other person. Each test taps views found by their
 * text or content description. It starts whatever activity the app asked for through started, then
 * polls with await until the server's own records, read under its lock, or the screen show the
 * effect. Polling is needed because server answers arrive later on the main looper. TwoPhones
 * registers both accounts fresh before each test and tears the screens down after it.
 */
package com.cyronix.messenger.profile;

import static com.cyronix.messenger.profile.Phones.api;
import static com.cyronix.messenger.profile.Phones.await;
import static com.cyronix.messenger.profile.Phones.call;
import static com.cyronix.messenger.profile.Phones.dialog;
import static com.cyronix.messenger.profile.Phones.onServer;
import static com.cyronix.messenger.profile.Phones.tap;
import static com.cyronix.messenger.profile.Phones.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyronix.messenger.R;
import com.cyronix.messenger.chat.ChatInfoActivity;
import com.cyronix.messenger.chat.ChatPrefs;
import com.cyronix.messenger.chat.ChatProfileActivity;
import com.cyronix.messenger.chat.ChatUi;
import com.cyronix.messenger.chat.Chats;
import com.cyronix.messenger.chat.ProfilePage;
import com.cyronix.messenger.chat.SessionsActivity;
import com.cyronix.messenger.chat.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The profile and settings screens, with two people on the stand-in: this phone (the app's
 * Chats and its screens) and another phone (a second Chats client).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest extends TwoPhones {

    // User card

    @Test
    public void userCardShowsThePersonAndBlocksThem() {
        long bobId = bob.myId();
        // Bob sets a bio, passing null as the first argument, so the card can be checked for both
        // his username and this text.
        Phones.<Void>call(done -> bob.setProfile(null, "Plays the drums", done));
        Phones.<List<JSONObject>>call(done -> alice.search(bobName, done));

        // openUser only asks the app to start the card; started then builds that activity from the
        // recorded intent and asserts that it is a ChatInfoActivity.
        ChatInfoActivity.openUser(main, bobId);
        Activity card = started(ChatInfoActivity.class);
        assertNotNull(text(root(card), "@" + bobName));
        assertNotNull(text(root(card), "Plays the drums"));

        // Blocking takes two taps: the tile on the card, then the confirming button in the dialog
        // that the tile opens.
        tap(root(card), app.getString(R.string.chat_tile_block));
        tap(dialog(), app.getString(R.string.chat_block));
        // The server's block list is checked first, then the card's tile turning into unblock,
        // since the screen changes only after the server answers.
        await(() -> server(alice).blocked.contains(bobId));
        await(() -> text(root(card), app.getString(R.string.chat_unblock)) != null);
    }

    // Groups

    @Test
    public void ownerRenamesTheGroupAndBansAMember() {
        long bobId = bob.myId();
        Phones.<List<JSONObject>>call(done -> alice.search(bobName, done));
        // createGroup answers with the new group's id, which later reads of the server's chat
        // record use.
        long group = Phones.<Long>call(done -> alice.createGroup("Band", List.of(bobId), done));

        ChatInfoActivity.open(main, group);
        Activity info = started(ChatInfoActivity.class);
        // The edit and save buttons are icons, so they are found by content description; get(0)
        // throws when nothing matches.
        View edit = Phones.all(root(info), v -> app.getString(R.string.chat_edit_group)
                .equals(String.valueOf(v.getContentDescription()))).get(0);
        edit.performClick();
        // In edit mode the title shows as an EditText holding the current name, so it is found by
        // the text "Band".
        EditText name = (EditText) text(root(info), "Band");
        name.setText("Band two");
        Phones.all(root(info), v -> app.getString(R.string.chat_save)
                .equals(String.valueOf(v.getContentDescription()))).get(0).performClick();
        await(() -> onServer(() -> api().chats.get(group).title).equals("Band two"));

        // Bob's member row appears only once the member list has loaded, so the test waits for his
        // display name before tapping it.
        await(() -> text(root(info), bob.me().optString("name")) != null);
        tap(root(info), bob.me().optString("name"));
        // Ban is tapped twice: first in the member's sheet, then in the confirmation, which by
        // then is the latest dialog.
        tap(dialog(), app.getString(R.string.chat_ban));
        tap(dialog(), app.getString(R.string.chat_ban));
        // Both conditions are read in one locked call, so a ban that leaves Bob a member still
        // fails the wait.
        await(() -> onServer(() -> api().chats.get(group).bans.contains(bobId)
                && !api().chats.get(group).members.containsKey(bobId)));
    }

    @Test
    public void groupPermissionTurnedOffStopsMembersText() {
        long bobId = bob.myId();
        Phones.<List<JSONObject>>call(done -> alice.search(bobName, done));
        long group = Phones.<Long>call(done -> alice.createGroup("Quiet", List.of(bobId), done));
        // Bob's client stays in the foreground for the whole test, and the finally block resets it
        // even when an assertion fails; the wait makes sure his client holds the group before the
        // owner changes it.
        bob.foreground(true);
        try {
            await(() -> bob.chat(group) != null);

            ChatInfoActivity.open(main, group);
            Activity info = started(ChatInfoActivity.class);
            described(root(info), R.string.chat_edit_group).performClick();
            tap(root(info), app.getString(R.string.chat_group_perms));
            ((CompoundButton) text(dialog(), app.getString(R.string.chat_perm_text))).setChecked(false);
            tap(dialog(), app.getString(R.string.chat_save));
            // Only a present text key set to false passes; a perms object without the key keeps
            // the wait going.
            await(() -> onServer(() -> api().chats.get(group).perms.has("text")
                    && !api().chats.get(group).perms.get("text").getAsBoolean()));

            // A one-slot array lets the anonymous listener record the error, since captured locals
            // must be effectively final.
            String[] refused = new String[1];
            bob.addListener(new Chats.Listener() {
                @Override public void onSendError(long chat, String error) {
                    if (chat == group) refused[0] = error;
                }
            });
            // Sending is expected to fail on the server and come back through onSendError for this
            // group only; errors from other chats are ignored.
            bob.sendText(group, "can anyone hear me", 0);
            await(() -> refused[0] != null);
            // No message from Bob may be stored apart from system ones (sys non-null), so the
            // refused text was never kept.
            assertTrue(onServer(() -> api().chats.get(group).messages.values().stream()
                    .noneMatch(m -> m.sender == bobId && m.sys == null)));
        } finally {
            bob.foreground(false);
        }
    }

    // Profile tab: the photo and its history (the card and the QR: ProfileTabTest)

    private View profilePage() {
        // Opens the profile tab and returns the first ProfilePage in main's view tree; get(0)
        // throws if the tab shows none.
        tab(R.id.nav_profile);
        return Phones.all(root(main), v -> v instanceof ProfilePage).get(0);
    }

    @Test
    public void photoSetAndDeletedFromTheHistory() throws Exception {
        // A 64 by 48 PNG is written to the app's cache so that the picker's answer can point to a
        // real file.
        File picked = new File(app.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3D8BF2);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        View page = profilePage();
        tap(page, app.getString(R.string.profile_choose_photo));
        Activity photo = started(ChatProfileActivity.class);
        // The photo screen opens the picker at once; the picker answers with the file.
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertNotNull(picker);
        // The picker answers RESULT_OK with the file's Uri, as if the user had chosen that
        // picture.
        shadowOf(photo).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Exactly one photo must be in the server's history, along with a current avatar.
        await(() -> server(alice).avatar != null && server(alice).avatars.size() == 1);
        await(() -> text(root(photo), app.getString(R.string.chat_photo_remove)) != null);

        // On the profile tab the photo opens big, with its history, and is deleted from there.
        await(() -> !alice.me().optString("avatar", "").isEmpty());
        // The page redraws and asks for the history; one more request behind it on the same line
        // answers after it, so the history is in when this one is.
        shadowOf(Looper.getMainLooper()).idle();
        Phones.<JSONArray>call(done -> alice.avatars(alice.myId(), done));
        // Tapping the small avatar opens the photo big; the wait checks that no shown AvatarView
        // is left while the choose-photo text still shows.
        ChatUi.AvatarView small = (ChatUi.AvatarView) Phones.all(page,
                v -> v instanceof ChatUi.AvatarView && v.isShown()).get(0);
        small.performClick();
        await(() -> text(page, app.getString(R.string.profile_choose_photo)) != null
                && Phones.all(page, v -> v instanceof ChatUi.AvatarView && v.isShown()).isEmpty());
        // Deleting takes the menu, then the delete-photo entry, then the confirmation.
        described(page, R.string.chat_menu).performClick();
        tap(dialog(), app.getString(R.string.profile_delete_photo));
        tap(dialog(), app.getString(R.string.chat_delete));
        // After the only photo is deleted, the server has neither a current avatar nor any
        // history.
        await(() -> server(alice).avatar == null && server(alice).avatars.isEmpty());
        // With no photo left the page shows the small header again.
        await(() -> !Phones.all(page, v -> v instanceof ChatUi.AvatarView && v.isShown()).isEmpty());
    }

    private static List<View> swatches(Activity colors) {
        // Takes every clickable view whose class is anonymous, in tree order; the test counts on
        // these being exactly the swatches, profile colours first.
        return Phones.all(root(colors), v -> v.getClass().isAnonymousClass() && v.hasOnClickListeners());
    }

    @Test
    public void profileAndNameColoursAreKeptApart() {
        View page = profilePage();
        described(page, R.string.chat_menu).performClick();
        tap(dialog(), app.getString(R.string.colors_change));
        Activity colors = started(SettingsActivity.class);
        // The swatches: 16 profile colours, then 7 name colours.
        List<View> swatches = swatches(colors);
        assertEquals(16 + 7, swatches.size());
        // Swatch index 3 must save as profile colour 3 on the server.
        swatches.get(3).performClick();
        await(() -> Integer.valueOf(3).equals(server(alice).profileColor));

        // Picking a name colour keeps the profile colour chosen before, once the screen redrew
        // with it: the app holds the new account, and an answer asked after that comes after the
        // redraw (an account reload that the live stream started may land first).
        await(() -> alice.me().optInt("profileColor", -1) == 3);
        Phones.<JSONArray>call(done -> alice.avatars(alice.myId(), done));
        // The redraw builds new swatch views, so the first one differing by identity from the
        // earlier list shows the screen was rebuilt.
        await(() -> swatches(colors).get(0) != swatches.get(0));
        // Index 16 + 2 is the third name colour, which must be saved as nameColor 2.
        swatches(colors).get(16 + 2).performClick();
        await(() -> Integer.valueOf(2).equals(server(alice).nameColor));
        // The profile colour chosen earlier must still be 3 after the name colour is saved.
        assertEquals(Integer.valueOf(3), server(alice).profileColor);
    }

    // Account and privacy

    @Test
    public void privacyRuleHidesLastSeenAndPasswordChanges() {
        long aliceId = alice.myId();
        tab(R.id.nav_settings_tab);
        tap(root(main), app.getString(R.string.settings_privacy));
        Activity privacy = started(SettingsActivity.class);
        tap(root(privacy), app.getString(R.string.privacy_last_seen));
        tap(dialog(), app.getString(R.string.privacy_nobody));
        // The rule is stored on the server under the lastSeen key of Alice's privacy map.
        await(() -> "nobody".equals(onServer(() -> api().users.get(aliceId).privacy.get("lastSeen"))));

        // Bob sees no last-seen time of Alice any more.
        bob.refreshUsers(List.of(aliceId));
        // refreshUsers fetches Alice again for Bob's client; the wait holds until Bob's copy
        // carries lastSeenHidden.
        await(() -> bob.user(aliceId) != null && bob.user(aliceId).optBoolean("lastSeenHidden"));

        tap(root(privacy), app.getString(R.string.chat_change_password));
        Activity form = started(ChatProfileActivity.class);
        field(root(form), app.getString(R.string.chat_password_old)).setText(PASSWORD);
        field(root(form), app.getString(R.string.chat_password_new)).setText("battery-staple-2");
        field(root(form), app.getString(R.string.chat_password_again)).setText("battery-staple-2");
        tap(root(form), app.getString(R.string.chat_save));
        // The form finishes itself only after the change is accepted, so isFinishing marks
        // success.
        await(form::isFinishing);

        alice.logout();
        await(() -> !alice.loggedIn());
        // Signing in again with the new password proves the change; call fails the test on any
        // error.
        Phones.<Void>call(done -> alice.login(aliceName, "battery-staple-2", done));
        assertTrue(alice.loggedIn());
    }

    // Devices

    @Test
    public void anotherDeviceIsListedAndEnded() throws Exception {
        // A second client signed in as Alice makes two sessions for her on the server.
        Chats tablet = Phones.otherPhone(app, aliceName + "_tablet");
        Phones.<Void>call(done -> tablet.login(aliceName, PASSWORD, done));
        long aliceId = alice.myId();
        await(() -> onServer(() -> api().sessions.values().stream().filter(s -> s.user == aliceId).count()) == 2);

        tab(R.id.nav_settings_tab);
        tap(root(main), app.getString(R.string.chat_sessions));
        Activity devices = started(SessionsActivity.class);
        await(() -> text(root(devices), app.getString(R.string.chat_active_sessions)) != null);
        // The card under "Other devices" holds the tablet's row after its header.
        LinearLayout others = (LinearLayout) text(root(devices),
                app.getString(R.string.chat_active_sessions)).getParent();
        // The card holds only its header and the tablet's row, because this phone's own session is
        // not listed under other devices.
        assertEquals(2, others.getChildCount());
        others.getChildAt(1).performClick();
        tap(dialog(), app.getString(R.string.chat_end_session));

        // Ending the tablet leaves Alice one session, and the other-devices header goes away,
        // while this phone stays signed in.
        await(() -> onServer(() -> api().sessions.values().stream().filter(s -> s.user == aliceId).count()) == 1);
        await(() -> text(root(devices), app.getString(R.string.chat_active_sessions)) == null);
        assertTrue(alice.loggedIn());

        // This phone's own session ended elsewhere: its next call signs it out, with no error to read.
        onServer(() -> api().sessions.values().removeIf(s -> s.user == aliceId));
        // With every session of Alice gone from the server, opening the sessions screen makes the
        // client sign out and the screen finish; the latest dialog must not show the login error.
        tap(root(main), app.getString(R.string.chat_sessions));
        Activity again = started(SessionsActivity.class);
        await(() -> !alice.loggedIn() && again.isFinishing());
        assertEquals(null, text(dialog(), app.getString(R.string.chat_e_login)));
    }

    // Chat settings

    @Test
    public void textSizeShowsInThePreviewAndAFolderIsSaved() {
        tab(R.id.nav_settings_tab);
        tap(root(main), app.getString(R.string.settings_chats));
        Activity look = started(SettingsActivity.class);
        SeekBar size = (SeekBar) Phones.all(root(look), v -> v instanceof SeekBar).get(0);
        // Moving the slider to 21 stores text size 21 at once; the preview bubble's pixel size is
        // 21 times scaledDensity, so with density 2 it is 42, within half a pixel.
        size.setProgress(21);
        assertEquals(21, ChatPrefs.textSize(app));
        TextView bubble = text(root(look), app.getString(R.string.settings_preview_in));
        assertEquals(21 * app.getResources().getDisplayMetrics().scaledDensity, bubble.getTextSize(), 0.5f);

        tap(root(main), app.getString(R.string.folders_title));
        Activity folders = started(SettingsActivity.class);
        tap(root(folders), app.getString(R.string.folders_new));
        Activity editor = started(SettingsActivity.class);
        EditText name = (EditText) Phones.all(root(editor), v -> v instanceof EditText).get(0);
        name.setText("Work");
        // The editor is saved with the name set and the groups choice tapped.
        tap(root(editor), app.getString(R.string.settings_n_groups));
        tap(root(editor), app.getString(R.string.chat_save));
        // Saving finishes the editor at once, without waiting on the server.
        assertTrue(editor.isFinishing());

        // Back on the list, the folder is there.
        screens.get(screens.size() - 2).pause().resume();
        // The folder list is the second-last screen started; pausing and resuming it makes it
        // reload before this check.
        assertNotNull(text(root(folders), "Work"));
    }
}
