/*
 * Hosts every account screen in one activity and picks the form from the mode extra. Both the
 * title and the form switch on the mode, and an unknown mode gets the profile form. render empties
 * the box and rebuilds the form. It runs on create, when a server answer the form waits for
 * arrives (e-mail settings, the blocked list), and on account changes for the screens that show
 * the account. Saves go through Chats and report back through field errors, a Notice or a
 * ChatSheet. A logout reported by Chats closes any mode.
 */
package com.cyronix.messenger.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyronix.messenger.BaseActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.Notice;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

/**
 * The account screens: edit the profile (no mode), and the modes photo, username, password,
 * email, blocked and delete. Each mode is one small form built with SettingsUi; every change goes
 * to the server through Chats, and the screen redraws when the account changes.
 */
public class ChatProfileActivity extends BaseActivity implements Chats.Listener {

    /**
     * Holds one of the mode constants below; when it is absent, the profile editor opens.
     */
    static final String EXTRA_MODE = "mode";

    static final String PHOTO = "photo", USERNAME = "username", PASSWORD = "password",
            EMAIL = "email", BLOCKED = "blocked", DELETE = "delete";

    /**
     * Passing a null mode opens the profile editor.
     */
    public static void open(Context context, String mode) {
        context.startActivity(new Intent(context, ChatProfileActivity.class)
                .putExtra(EXTRA_MODE, mode));
    }

    private SettingsUi ui;
    private Chats chats;
    /** Null for the profile editor. */
    private String mode;
    private LinearLayout box;
    /** Whether the server sends e-mail; null until it answers. */
    private Boolean emailOn;
    /**
     * Launches the system photo picker; a picked photo arrives at photoPicked.
     */
    private androidx.activity.result.ActivityResultLauncher<
            androidx.activity.result.PickVisualMediaRequest> pickPhoto;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new SettingsUi(this);
        chats = Chats.get(this);
        mode = getIntent().getStringExtra(EXTRA_MODE);
        // Registered on every create, before the login check, because result launchers must be
        // registered before the activity starts.
        pickPhoto = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
                this::photoPicked);
        if (!chats.loggedIn()) { finish(); return; }
        // The box has to exist before render. The picker opened next runs only on a fresh create
        // (saved is null), so a recreated screen does not reopen it.
        box = ui.screen(this, getString(title()));
        render();
        // "Choose photo" goes straight to the picker; the screen behind shows the current photo.
        if (PHOTO.equals(mode) && saved == null) pickPhoto();
        if (EMAIL.equals(mode)) {
            // A null answer counts as e-mail off. Either way the form is redrawn once the answer
            // arrives.
            chats.config((on, error) -> { emailOn = Boolean.TRUE.equals(on); render(); });
        }
        if (BLOCKED.equals(mode)) loadBlocked();
    }

    /**
     * The listener is attached only while the screen is visible, so onAccountChanged never runs
     * while it is stopped.
     */
    @Override protected void onStart() { super.onStart(); chats.addListener(this); }
    @Override protected void onStop() { super.onStop(); chats.removeListener(this); }

    @Override
    public void onAccountChanged() {
        if (!chats.loggedIn()) { finish(); return; }
        // The forms keep what is typed in them; only the screens that show the account redraw.
        if (mode == null || PHOTO.equals(mode)) render();
        // An unblock here or a block elsewhere changes the account's list.
        if (BLOCKED.equals(mode)) loadBlocked();
    }

    private int title() {
        if (mode == null) return R.string.profile_edit;
        switch (mode) {
            case PHOTO: return R.string.chat_change_photo;
            case USERNAME: return R.string.chat_username_change;
            case PASSWORD: return R.string.chat_change_password;
            // The e-mail title is fixed at create time from whether the account already has an
            // address.
            case EMAIL: return hasEmail() ? R.string.chat_email_change : R.string.chat_email_add;
            case BLOCKED: return R.string.chat_blocked_list;
            case DELETE: return R.string.chat_delete_account;
            default: return R.string.chat_my_profile;
        }
    }

    /**
     * Every form is rebuilt from scratch, so a redraw drops anything typed into it.
     */
    private void render() {
        box.removeAllViews();
        if (mode == null) { profile(); return; }
        switch (mode) {
            case PHOTO: photo(); break;
            case USERNAME: username(); break;
            case PASSWORD: password(); break;
            case EMAIL: email(); break;
            case BLOCKED: blocked(); break;
            case DELETE: delete(); break;
            default: profile(); break;
        }
    }

    // ── Profile ───────────────────────────────────────────────────

    private void profile() {
        JSONObject me = chats.me();
        avatar(me, () -> open(this, PHOTO));

        LinearLayout photo = ui.card(box);
        ui.row(photo, R.drawable.ic_camera, 0, getString(R.string.chat_change_photo), null, null,
                () -> open(this, PHOTO));

        // The name is kept whole on the server; the two fields split it at the first space.
        String full = me.optString("name").trim();
        // Example: "Anna Maria Petrova" gives first "Anna" and last "Maria Petrova"; "Cher" gives
        // first "Cher" and an empty last name.
        int space = full.indexOf(' ');
        LinearLayout names = ui.card(box);
        ui.header(names, getString(R.string.account_info));
        TextInputLayout first = field(names, R.string.account_your_name,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                space < 0 ? full : full.substring(0, space));
        TextInputLayout last = field(names, R.string.account_last_name,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                space < 0 ? "" : full.substring(space + 1).trim());
        // org.json's optString turns a JSON null into the text "null", so that text means no bio.
        String bio = me.optString("bio", "");
        TextInputLayout about = field(names, R.string.account_bio_hint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                "null".equals(bio) ? "" : bio);
        ui.note(box, getString(R.string.account_bio_note));

        button(R.string.chat_save, save -> {
            // The parts are joined and trimmed, so an empty last name adds no trailing space. Both
            // empty is refused, with the chat_name text as the error.
            String name = (text(first) + " " + text(last)).trim();
            if (name.isEmpty()) {
                first.setError(getString(R.string.chat_name));
                return;
            }
            first.setError(null);
            busy(save, true);
            // The button stays disabled until the answer. On success the screen stays open and
            // only a notice confirms it.
            chats.setProfile(name, text(about), (nothing, error) -> {
                busy(save, false);
                if (error != null) ChatSheet.info(this, error);
                else Notice.show(box, getString(R.string.chat_saved_ok));
            });
        });

        LinearLayout account = ui.card(box);
        String username = me.optString("username");
        ui.row(account, R.drawable.ic_at, 0, "@" + username, getString(R.string.chat_username_label),
                null, () -> open(this, USERNAME));
        String id = String.valueOf(me.optLong("id"));
        // A tap copies the numeric id as plain text; the notice shows even when no clipboard
        // service is available.
        ui.row(account, R.drawable.ic_person, 0, id, getString(R.string.account_id_sub), null, () -> {
            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("id", id));
            Notice.show(box, getString(R.string.chat_copied));
        });
        ui.note(box, getString(R.string.account_id_note));

        LinearLayout out = ui.card(box);
        // Logging out needs a confirmation and then closes the screen.
        ui.dangerRow(out, R.drawable.ic_logout, getString(R.string.account_logout), () ->
                ChatSheet.confirm(this, null, getString(R.string.chat_logout_confirm),
                        getString(R.string.account_logout), true, () -> {
                            chats.logout();
                            finish();
                        }));
    }

    /** The account's photo, large and centred; a tap runs {@code onTap}. */
    private void avatar(JSONObject me, Runnable onTap) {
        ChatUi.AvatarView avatar = new ChatUi.AvatarView(this);
        // A null avatar lets the view draw from the id and name.
        avatar.set(me.optLong("id"), me.optString("name"), me.optString("avatar", null));
        if (onTap != null) avatar.setOnClickListener(v -> onTap.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(112), ui.dp(112));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, ui.dp(12), 0, ui.dp(12));
        box.addView(avatar, lp);
    }

    // ── Photo ─────────────────────────────────────────────────────

    private void photo() {
        JSONObject me = chats.me();
        avatar(me, null);
        String current = me.optString("avatar", "");
        // An empty value or the text "null" (a JSON null read through optString) both mean there
        // is no photo.
        boolean has = !current.isEmpty() && !"null".equals(current);

        LinearLayout actions = ui.card(box);
        ui.row(actions, R.drawable.ic_photo, 0, getString(R.string.chat_photo_pick), null, null,
                this::pickPhoto);
        if (has) {
            ui.row(actions, R.drawable.ic_download, 0, getString(R.string.chat_save_photo), null,
                    null, () -> chats.avatar(current, (file, error) -> {
                        if (file == null) {
                            if (error != null) ChatSheet.info(this, error);
                            return;
                        }
                        try {
                            ChatMedia.saveToGallery(this, file);
                            Notice.show(box, getString(R.string.chat_photo_saved));
                        } catch (java.io.IOException e) {
                            ChatSheet.info(this, String.valueOf(e.getMessage()));
                        }
                    }));
            LinearLayout danger = ui.card(box);
            ui.dangerRow(danger, R.drawable.ic_delete, getString(R.string.chat_photo_remove), () ->
                    ChatSheet.confirm(this, null,
                            getString(R.string.profile_delete_photo_confirm),
                            getString(R.string.chat_delete), true,
                            () -> chats.deleteAvatar(current, (result, error) -> {
                                if (error != null) ChatSheet.info(this, error);
                            })));
        }
    }

    private void pickPhoto() {
        // The picker is limited to images.
        pickPhoto.launch(new androidx.activity.result.PickVisualMediaRequest.Builder()
                .setMediaType(androidx.activity.result.contract.ActivityResultContracts
                        .PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    private void photoPicked(android.net.Uri uri) {
        // Null arrives when the picker is closed without a choice.
        if (uri == null) return; // closed without choosing
        // The notice shows before the upload starts; errors appear in a sheet.
        Notice.show(box, getString(R.string.chat_working));
        chats.setAvatar(uri, (result, error) -> {
            if (error != null) ChatSheet.info(this, error);
        });
    }

    // ── Username ──────────────────────────────────────────────────

    private void username() {
        LinearLayout card = ui.card(box);
        TextInputLayout field = field(card, R.string.chat_username,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                chats.me().optString("username"));
        // The field shows its own @, so stored usernames are shown without one.
        field.setPrefixText("@");
        ui.note(box, getString(R.string.chat_username_rules));
        button(R.string.chat_save, save -> {
            // The same rule as at registration: a Latin letter, then 3 to 31 letters, digits or
            // underscores. A typed leading "@" is dropped, since the field shows one.
            String name = text(field).replaceFirst("^@", "");
            // The pattern allows 4 to 32 characters in all: "ann_k" passes, "ann" is too short and
            // "1ann" starts with a digit. "@ann_k" passes once its @ is dropped.
            if (!name.matches("[A-Za-z][A-Za-z0-9_]{3,31}")) {
                field.setError(getString(R.string.chat_username_rules));
                return;
            }
            field.setError(null);
            busy(save, true);
            chats.setUsername(name, (nothing, error) -> {
                busy(save, false);
                // A server refusal shows on the field; success closes the screen.
                if (error != null) field.setError(error);
                else finish();
            });
        });
    }

    // ── Password ──────────────────────────────────────────────────

    private void password() {
        int secret = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        LinearLayout card = ui.card(box);
        TextInputLayout old = field(card, R.string.chat_password_old, secret, "");
        old.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        TextInputLayout fresh = field(card, R.string.chat_password_new, secret, "");
        fresh.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        // The repeat field has no visibility toggle, unlike the other two.
        TextInputLayout again = field(card, R.string.chat_password_again, secret, "");
        ui.note(box, getString(R.string.chat_password_note));
        button(R.string.chat_save, save -> {
            old.setError(null);
            fresh.setError(null);
            again.setError(null);
            // At least 8 characters, as at registration and reset.
            if (raw(fresh).length() < 8) {
                fresh.setError(getString(R.string.chat_password_short));
                return;
            }
            if (!raw(fresh).equals(raw(again))) {
                again.setError(getString(R.string.chat_password_mismatch));
                return;
            }
            busy(save, true);
            chats.changePassword(raw(old), raw(fresh), (nothing, error) -> {
                busy(save, false);
                if (error != null) {
                    // Any server error goes under the old-password field, whatever its cause.
                    old.setError(error);
                    return;
                }
                Notice.show(box, getString(R.string.chat_password_changed));
                // The 1.2-second delay keeps the notice visible before the screen closes.
                box.postDelayed(this::finish, 1200);
            });
        });
    }

    // ── E-mail ────────────────────────────────────────────────────

    private boolean hasEmail() {
        // Empty or the text "null" means the account has no address.
        String email = chats.me().optString("email", "");
        return !email.isEmpty() && !"null".equals(email);
    }

    private void email() {
        LinearLayout current = ui.card(box);
        ui.row(current, R.drawable.ic_mail, 0, getString(R.string.chat_email), null,
                hasEmail() ? chats.me().optString("email") : getString(R.string.chat_email_none),
                null);
        // Until the server answers nothing can be sent; without e-mail on the server, a note says so.
        if (emailOn == null) return;
        if (!emailOn) {
            ui.note(box, getString(R.string.chat_email_off));
            return;
        }

        LinearLayout form = ui.card(box);
        // The form appears only after the server confirmed e-mail is on.
        TextInputLayout address = field(form, R.string.chat_email,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "");
        LinearLayout codeRow = new LinearLayout(this);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        codeRow.setPadding(0, 0, ui.dp(16), 0);
        form.addView(codeRow, new LinearLayout.LayoutParams(-1, -2));
        TextInputLayout code = field(codeRow, R.string.chat_code, InputType.TYPE_CLASS_NUMBER, "");
        // Zero width with weight 1 lets the code field share its row with the send button.
        code.setLayoutParams(fieldLp(0, 1));
        MaterialButton send = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        send.setText(R.string.chat_send_code);
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(-2, -2);
        sendLp.setMarginStart(ui.dp(8));
        codeRow.addView(send, sendLp);
        TextView status = new TextView(this);
        status.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(8));
        form.addView(status);

        send.setOnClickListener(v -> {
            String value = text(address);
            // The only check made here is for an @.
            if (!value.contains("@")) {
                address.setError(getString(R.string.chat_email_bad));
                return;
            }
            address.setError(null);
            send.setEnabled(false);
            // Sends the typed address with "email" as the second argument; the answer or error
            // goes into the status line.
            chats.emailCode(value, "email", (sent, error) -> {
                status.setText(error != null ? error : getString(R.string.chat_code_sent, value));
                // Another code may be asked for after a pause, sooner after a failure.
                send.postDelayed(() -> send.setEnabled(true), error != null ? 1000 : 45000);
            });
        });

        button(R.string.chat_save, save -> {
            String value = text(address);
            // The code has to be exactly 6 characters after trimming; "12345" only brings the
            // need-code note.
            if (!value.contains("@") || text(code).length() != 6) {
                status.setText(R.string.chat_need_code);
                return;
            }
            busy(save, true);
            chats.changeEmail(value, text(code), (nothing, error) -> {
                busy(save, false);
                if (error != null) status.setText(error);
                else finish();
            });
        });
    }

    // ── Blocked ───────────────────────────────────────────────────

    /** The blocked people from the server; null until it answers. */
    private java.util.List<JSONObject> blockedUsers;

    /**
     * After an error the list becomes empty, so the "none" text is shown along with the error
     * sheet.
     */
    private void loadBlocked() {
        chats.blockedUsers((list, error) -> {
            if (error != null) ChatSheet.info(this, error);
            blockedUsers = list != null ? list : new java.util.ArrayList<>();
            render();
        });
    }

    private void blocked() {
        // Nothing is drawn until the first answer arrives.
        if (blockedUsers == null) return;
        if (blockedUsers.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(R.string.chat_blocked_none);
            none.setGravity(Gravity.CENTER);
            none.setAlpha(0.65f);
            none.setPadding(ui.dp(32), ui.dp(48), ui.dp(32), 0);
            box.addView(none);
            return;
        }
        LinearLayout card = ui.card(box);
        for (JSONObject user : blockedUsers) {
            long id = user.optLong("id");
            String name = user.optString("name", "");
            String username = user.optString("username", "");
            // A person without a name is shown as "#" plus the id, for example "#42"; a tap opens
            // their profile.
            LinearLayout row = ui.row(card, 0, 0, name.isEmpty() ? "#" + id : name,
                    username.isEmpty() ? null : "@" + username, null,
                    () -> ChatInfoActivity.openUser(this, id));
            ChatUi.AvatarView face = new ChatUi.AvatarView(this);
            face.set(id, name, user.optString("avatar", null));
            LinearLayout.LayoutParams faceLp = new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40));
            faceLp.setMarginEnd(ui.dp(14));
            // Inserted at index 1 of the row built by ui.row, not appended, so the face comes
            // before the row's later children and the unblock button.
            row.addView(face, 1, faceLp);
            MaterialButton unblock = new MaterialButton(this, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            unblock.setText(R.string.chat_unblock);
            unblock.setOnClickListener(v -> {
                // On success the button stays disabled; only an error enables it again.
                unblock.setEnabled(false);
                chats.block(id, false, (result, error) -> {
                    if (error != null) {
                        unblock.setEnabled(true);
                        ChatSheet.info(this, error);
                    }
                });
            });
            row.addView(unblock);
        }
    }

    // ── Delete ────────────────────────────────────────────────────

    private void delete() {
        TextView warning = new TextView(this);
        warning.setText(R.string.chat_delete_account_confirm);
        warning.setTextSize(15);
        warning.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(8));
        box.addView(warning);
        LinearLayout card = ui.card(box);
        TextInputLayout password = field(card, R.string.chat_password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
        password.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        LinearLayout danger = ui.card(box);
        ui.dangerRow(danger, R.drawable.ic_delete, getString(R.string.chat_delete_account), () -> {
            // An empty password is refused locally, with the chat_password_short text as the
            // error.
            if (raw(password).isEmpty()) {
                password.setError(getString(R.string.chat_password_short));
                return;
            }
            password.setError(null);
            ChatSheet.confirm(this, null, getString(R.string.chat_delete_account_confirm),
                    getString(R.string.chat_delete_account), true,
                    () -> chats.deleteAccount(raw(password), (nothing, error) -> {
                        if (error != null) password.setError(error);
                        else finish();
                    }));
        });
    }

    // ── Parts ─────────────────────────────────────────────────────

    private TextInputLayout field(LinearLayout parent, int hint, int inputType, String value) {
        TextInputLayout layout = new TextInputLayout(this, null,
                com.google.android.material.R.attr.textInputOutlinedStyle);
        layout.setHint(getString(hint));
        TextInputEditText edit = new TextInputEditText(layout.getContext());
        // Only fields that ask for multiple lines, such as the bio, may wrap; all others stay
        // single-line.
        if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) edit.setSingleLine();
        edit.setInputType(inputType);
        edit.setText(value);
        layout.addView(edit);
        parent.addView(layout, fieldLp(-1, 0));
        return layout;
    }

    private LinearLayout.LayoutParams fieldLp(int width, float weight) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, -2, weight);
        // A zero-width field drops its end margin, so the neighbour in its row sets the spacing.
        lp.setMargins(ui.dp(16), ui.dp(8), width == 0 ? 0 : ui.dp(16), ui.dp(8));
        return lp;
    }

    private void button(int label, java.util.function.Consumer<MaterialButton> onClick) {
        MaterialButton button = new MaterialButton(this);
        button.setText(label);
        // The tag keeps the label text so busy can put it back.
        button.setTag(getString(label));
        button.setMinHeight(ui.dp(52));
        button.setOnClickListener(v -> onClick.accept(button));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        box.addView(button, lp);
    }

    /** Disables the button with "working…" while a request runs, and restores it after. */
    private void busy(MaterialButton button, boolean working) {
        button.setEnabled(!working);
        // The saved tag label is restored when the work ends.
        button.setText(working ? getString(R.string.chat_working) : (String) button.getTag());
    }

    private static String raw(TextInputLayout layout) {
        // Returns an empty string when the layout has no edit text or no text yet.
        return layout.getEditText() == null || layout.getEditText().getText() == null
                ? "" : layout.getEditText().getText().toString();
    }

    private static String text(TextInputLayout layout) {
        return raw(layout).trim();
    }
}
