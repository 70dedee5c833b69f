package com.cyronix.messenger.profile;

import static com.cyronix.messenger.profile.Phones.api;
import static com.cyronix.messenger.profile.Phones.await;
import static com.cyronix.messenger.profile.Phones.dialog;
import static com.cyronix.messenger.profile.Phones.onServer;
import static com.cyronix.messenger.profile.Phones.tap;
import static com.cyronix.messenger.profile.Phones.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.cyronix.messenger.R;
import com.cyronix.messenger.chat.ChatProfileActivity;
import com.cyronix.messenger.chat.SettingsActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account forms of ChatProfileActivity: what each one refuses, and what the server then holds. */
@RunWith(RobolectricTestRunner.class)
public class AccountFormsTest extends TwoPhones {

    /** Opens one row of the privacy screen (Settings tab → Privacy) and the form behind it. */
    private Activity form(int row) {
        // Settings tab, then the Privacy row, which starts SettingsActivity; its row then starts
        // the form, and started hands back each launched activity.
        tab(R.id.nav_settings_tab);
        tap(root(main), app.getString(R.string.settings_privacy));
        Activity privacy = started(SettingsActivity.class);
        tap(root(privacy), app.getString(row));
        return started(ChatProfileActivity.class);
    }

    /** The error the form shows on its field labelled {@code hint}, or null. */
    private static CharSequence error(View root, String hint) {
        // Picks the first TextInputLayout whose hint equals the label; get(0) throws if no field
        // carries it.
        return ((TextInputLayout) Phones.all(root, v -> v instanceof TextInputLayout
                && hint.equals(String.valueOf(((TextInputLayout) v).getHint()))).get(0)).getError();
    }

    @Test
    public void mismatchIsNeverSentAndAWrongOldPasswordIsRefused() {
        // Kept to prove that neither attempt changes the stored password hash.
        String before = server(alice).authHash;
        Activity form = form(R.string.chat_change_password);
        View root = root(form);
        field(root, app.getString(R.string.chat_password_old)).setText(PASSWORD);
        field(root, app.getString(R.string.chat_password_new)).setText("new-password-1");
        field(root, app.getString(R.string.chat_password_again)).setText("new-password-2");
        tap(root, app.getString(R.string.chat_save));
        // Checked with no wait: the mismatch is caught in the form before anything is sent.
        assertEquals(app.getString(R.string.chat_password_mismatch),
                String.valueOf(error(root, app.getString(R.string.chat_password_again))));

        field(root, app.getString(R.string.chat_password_old)).setText("not-my-password");
        field(root, app.getString(R.string.chat_password_again)).setText("new-password-1");
        tap(root, app.getString(R.string.chat_save));
        // A wrong old password needs the server's refusal, so the wait is for the old-password
        // field's error, and the form stays open.
        await(() -> error(root, app.getString(R.string.chat_password_old)) != null);
        assertFalse(form.isFinishing());
        assertEquals(before, server(alice).authHash);
    }

    @Test
    public void emailChangesWithTheCodeSentToIt() {
        Activity form = form(R.string.chat_email);
        View root = root(form);
        // The send-code button's text is waited for before the form is used.
        await(() -> text(root, app.getString(R.string.chat_send_code)) != null);
        String email = aliceName + "@new.test";
        field(root, app.getString(R.string.chat_email)).setText(email);
        tap(root, app.getString(R.string.chat_send_code));
        await(() -> onServer(() -> api().codes.get(email)) != null);
        field(root, app.getString(R.string.chat_code)).setText(onServer(() -> api().codes.get(email)));
        tap(root, app.getString(R.string.chat_save));
        await(form::isFinishing);
        assertEquals(email, server(alice).email);
    }

    @Test
    public void blockedPersonIsListedAndUnblocked() {
        long bobId = bob.myId();
        // Phones.call waits for the block to complete, so the list loads with Bob already on it.
        Phones.<Void>call(done -> alice.block(bobId, true, done));
        Activity form = form(R.string.chat_blocked_list);
        View root = root(form);
        await(() -> text(root, "@" + bobName) != null);
        tap(root, app.getString(R.string.chat_unblock));
        // Unblocking clears the server's list, and the form then shows its empty message.
        await(() -> server(alice).blocked.isEmpty());
        await(() -> text(root, app.getString(R.string.chat_blocked_none)) != null);
    }

    @Test
    public void takenUsernameIsRefusedAndAFreeOneTaken() {
        tab(R.id.nav_profile);
        View page = Phones.all(root(main), v -> v instanceof com.cyronix.messenger.chat.ProfilePage).get(0);
        described(page, R.string.chat_menu).performClick();
        tap(dialog(), app.getString(R.string.profile_change_username));
        Activity form = started(ChatProfileActivity.class);
        View root = root(form);
        String label = app.getString(R.string.chat_username);

        field(root, label).setText("9lives");
        tap(root, app.getString(R.string.chat_save));
        // Refused by the form's own rules without waiting, so no request is made.
        assertEquals(app.getString(R.string.chat_username_rules), String.valueOf(error(root, label)));

        field(root, label).setText(bobName);
        tap(root, app.getString(R.string.chat_save));
        // A taken name is refused by the server; the wait is for an error other than the rules
        // message, and the username on the server stays unchanged.
        await(() -> error(root, label) != null
                && !app.getString(R.string.chat_username_rules).equals(String.valueOf(error(root, label))));
        assertEquals(aliceName, server(alice).username);

        String free = aliceName + "_x";
        // A leading @ is accepted: the server ends up holding the name without it, and the profile
        // page shows it with one.
        field(root, label).setText("@" + free);
        tap(root, app.getString(R.string.chat_save));
        await(form::isFinishing);
        assertEquals(free, server(alice).username);
        await(() -> text(page, "@" + free) != null);
    }

    @Test
    public void deletedAccountIsGoneAndSignedOut() {
        long id = alice.myId();
        Activity form = form(R.string.chat_delete_account);
        View root = root(form);
        field(root, app.getString(R.string.chat_password)).setText(PASSWORD);
        // The row and the confirmation both carry the action's name.
        tap(root, app.getString(R.string.chat_delete_account));
        tap(dialog(), app.getString(R.string.chat_delete_account));
        // Deletion marks the user deleted on the server, clears its email, and signs the phone out
        // while closing the form.
        await(() -> onServer(() -> api().users.get(id).deleted));
        await(() -> !alice.loggedIn() && form.isFinishing());
        assertNull(onServer(() -> api().users.get(id).email));
    }
}
