/*
 * Switches the messages tab between two layouts built into one inner container: a sign-in and
 * registration form when signed out, and a chat list with a search capsule, folder tabs, a
 * RecyclerView and a floating menu button when signed in. rebuild() picks the layout from
 * chats.loggedIn() and resets the search state. setShown registers the page as a Chats listener,
 * and those callbacks either refresh the header and list in place or rebuild when the sign-in
 * state has flipped. refreshList merges the folder-filtered or title-matched chats with the people
 * found on the server into one mixed row list of String headers and JSONObject rows, and the
 * Adapter maps that list to view types. Server work goes through Chats with callbacks, and
 * runSearch drops replies whose query is no longer the current one.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.Notice;
import com.cyronix.messenger.util.Views;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// The messages tab: a search row (with a clear button), folders and the
// list of your chats (or, in the search, people + chat titles). Sending a
// message happens in ChatActivity, which opens when a row is tapped.
// When you are not signed in the same page shows the authorization form
// instead. New chats, groups and saved messages live in the floating
// button's menu.
public class ChatsPage extends FrameLayout implements Chats.Listener {

    // Lets the page ask the main screen to switch to another section.
    public interface Host { void openSection(int section); }

    /**
     * The shared Chats instance from Chats.get. Every server call, lookup and listener
     * registration on this page goes through it.
     */
    private final Chats chats;
    /**
     * The only child of the page. rebuild() clears it with removeAllViews, so the whole
     * state-specific layout, including the floating button, is swapped without touching the page
     * itself.
     */
    private final FrameLayout content;
    private Host host;
    private View mascot;

    /**
     * Null while the authorization form is shown. refreshList returns early on null, so listener
     * callbacks in the signed-out state leave the list alone.
     */
    private Adapter adapter;
    /**
     * Recreated on every list build. newChatMenu and the person rows use it to focus or clear the
     * search.
     */
    private EditText search;
    /**
     * Created by topBar in both layouts, so refreshHeader can update the header whether or not the
     * user is signed in.
     */
    private TextView title;

    /**
     * The trimmed search text. An empty string means list mode, and any other value switches
     * refreshList into search sections.
     */
    private String query = "";
    /**
     * Server results for the current query. The list is replaced as a whole and never edited in
     * place, so the adapter's rows stay stable.
     */
    private List<JSONObject> found = new ArrayList<>();
    /**
     * Kept as one Runnable instance so that removeCallbacks can cancel a pending search. A new
     * lambda on each keystroke would not match and could not be removed.
     */
    private final Runnable searchLater = this::runSearch;

    /**
     * Mirrors the last setShown value, so repeated calls with the same value do not add the
     * listener twice or remove it twice.
     */
    private boolean attached;
    /**
     * The sign-in state that the current layout was built for. It is set on every rebuild, and
     * onAccountChanged compares it to decide between a refresh and a full rebuild.
     */
    private Boolean builtLoggedIn;

    // Folder tab shown on this device; 0 means "all chats". Changed by
    // tapping a tab and reset when the folder no longer exists.
    private long folder;

    // Whether e-mail is enabled on the server (read from the config).
    // Controls which auth fields are shown.
    private boolean emailOn;

    /**
     * Builds a layout at once, so the page has content before it is shown. The Chats listener is
     * only added later, by setShown(true).
     */
    public ChatsPage(Context context) {
        super(context);
        chats = Chats.get(context);
        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        rebuild();
    }

    /**
     * Converts density-independent units to pixels and rounds to the nearest pixel. For example,
     * at density 2.625, dp(16) is round(42.0) = 42 and dp(10) is round(26.25) = 26.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Resolves a theme color attribute against this view's context. The fallback is used when the
     * theme does not define the attribute.
     */
    private int attr(int attrRes, int fallback) {
        return MaterialColors.getColor(this, attrRes, fallback);
    }

    public void setHost(Host host) {
        this.host = host;
    }

    // The mascot shown under the title. The page keeps the given view and
    // moves it into each rebuilt layout.
    public void setMascot(View view) {
        // The page keeps this view across rebuilds, and topBar moves it into whichever layout is
        // current.
        mascot = view;
        // The rebuild places the new mascot at once. It also clears any search text, query and
        // pending search.
        rebuild();
    }

    /**
     * Acts only on real transitions. When hidden, the page receives no Chats callbacks, so showing
     * it rebuilds in case the sign-in state changed in the meantime.
     */
    public void setShown(boolean shown) {
        if (shown == attached) return;
        attached = shown;
        if (shown) {
            chats.addListener(this);
            chats.foreground(true);
            rebuild();
        } else {
            chats.removeListener(this);
            chats.foreground(false);
        }
    }

    // --- layout -------------------------------------------------------

    // One method for both states: the chat list when signed in, the
    // authorization form otherwise.
    private void rebuild() {
        // The order matters. Views are dropped first, then the adapter is nulled so late
        // refreshList calls do nothing. The pending search is cancelled, and query and found are
        // cleared. A search reply that arrives afterwards compares its query, say "ab", with ""
        // and is ignored.
        content.removeAllViews();
        adapter = null;
        removeCallbacks(searchLater);
        query = "";
        found = new ArrayList<>();

        // Recorded before building, so onAccountChanged always compares against the layout that is
        // actually on screen.
        builtLoggedIn = chats.loggedIn();
        if (builtLoggedIn) buildList(); else buildAuth();
    }

    // --- authorization form ---------------------------------------------

    private void buildAuth() {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        content.addView(root);

        // The header and the mascot stay visible: this is the same screen as
        // the list, only empty.
        topBar(root);

        // fillViewport lets the body stretch to the full height when the form is shorter than the
        // screen. The height of 0 with weight 1 gives the scroll view all the space below the top
        // bar.
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(dp(24), dp(8), dp(24), dp(24));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView icon = new TextView(context);
        icon.setText("💬");
        icon.setTextSize(48);
        icon.setGravity(Gravity.CENTER);
        body.addView(icon);

        TextView heading = new TextView(context);
        heading.setText(R.string.chat_welcome);
        heading.setTextSize(22);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setGravity(Gravity.CENTER);
        body.addView(heading);

        TextView note = new TextView(context);
        // The text is read from chats.banned only at build time. A later change in that flag shows
        // only after the next rebuild.
        note.setText(chats.banned
                ? context.getString(R.string.chat_banned)
                : context.getString(R.string.chat_welcome_sub));
        // A banned account sees the notice in red.
        if (chats.banned) note.setTextColor(0xffe5534b);
        note.setGravity(Gravity.CENTER);
        note.setAlpha(0.8f);
        note.setPadding(0, dp(6), 0, dp(16));
        body.addView(note);

        // With single selection required, exactly one of the two buttons stays checked.
        // getCheckedButtonId therefore always matches either login or register once check() has
        // run.
        MaterialButtonToggleGroup toggle = new MaterialButtonToggleGroup(context);
        toggle.setSingleSelection(true);
        toggle.setSelectionRequired(true);
        MaterialButton login = new MaterialButton(context, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        // The toggle group tracks checked buttons by view id, so each button needs its own
        // generated id for getCheckedButtonId comparisons to tell them apart.
        login.setId(View.generateViewId());
        login.setText(R.string.chat_login);
        MaterialButton register = new MaterialButton(context, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        register.setId(View.generateViewId());
        register.setText(R.string.chat_register);
        toggle.addView(login, new LinearLayout.LayoutParams(0, -2, 1));
        toggle.addView(register, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(toggle, new LinearLayout.LayoutParams(-1, -2));

        // The field helper appends each field to its parent, so the order of these calls is the
        // vertical order of the form.
        TextInputLayout loginField = field(context, body,
                R.string.chat_login_hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        TextInputLayout username = field(context, body,
                R.string.chat_username, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The "@" is only a visual prefix and is not part of the text. A typed leading "@" is
        // removed later by replaceFirst("^@", "").
        username.setPrefixText("@");
        TextInputLayout nameField = field(context, body,
                R.string.chat_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        TextInputLayout email = field(context, body,
                R.string.chat_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // The code line: the field takes the remaining width, the button
        // fetches the code. The whole row is hidden when e-mail is off.
        LinearLayout codeRow = new LinearLayout(context);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(codeRow, new LinearLayout.LayoutParams(-1, -2));
        // field() adds the code input with full-width params. Replacing them with a width of 0 and
        // weight 1 lets it share the row with the send-code button.
        TextInputLayout code = field(context, codeRow,
                R.string.chat_code, InputType.TYPE_CLASS_NUMBER);
        code.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        MaterialButton sendCode = new MaterialButton(context, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        sendCode.setText(R.string.chat_send_code);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(-2, -2);
        sendParams.setMarginStart(dp(8));
        // Matches the 10dp top margin that field() gives the input, so the button lines up with
        // the text box.
        sendParams.topMargin = dp(10);
        codeRow.addView(sendCode, sendParams);

        TextInputLayout passwordField = field(context, body,
                R.string.chat_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Only the first password field gets the visibility toggle. The repeat field stays masked.
        passwordField.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        TextInputLayout password2 = field(context, body,
                R.string.chat_password_again, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        TextView passwordNote = new TextView(context);
        passwordNote.setText(R.string.chat_password_note);
        passwordNote.setTextSize(12);
        passwordNote.setAlpha(0.7f);
        passwordNote.setPadding(dp(4), dp(8), dp(4), dp(8));
        body.addView(passwordNote);

        MaterialButton go = new MaterialButton(context);
        go.setMinHeight(dp(52));
        body.addView(go, new LinearLayout.LayoutParams(-1, -2));

        TextView forgot = new TextView(context);
        forgot.setText(R.string.chat_forgot);
        // Hyperlink role and color, not a neutral hint.
        forgot.setTextColor(attr(androidx.appcompat.R.attr.colorPrimary, 0xff3f7de0));
        forgot.setGravity(Gravity.CENTER);
        forgot.setPadding(0, dp(14), 0, dp(4));
        forgot.setOnClickListener(view -> forgotPassword());
        body.addView(forgot);

        TextView error = new TextView(context);
        error.setTextColor(attr(androidx.appcompat.R.attr.colorError, 0xffe53935));
        error.setGravity(Gravity.CENTER);
        error.setPadding(0, dp(8), 0, 0);
        body.addView(error);

        // The visibility of fields depends on both the mode and the server config.
        Runnable render = () -> {
            // Read from the toggle every time, so render always follows the current mode.
            boolean create = toggle.getCheckedButtonId() == register.getId();
            loginField.setVisibility(create ? GONE : VISIBLE);
            username.setVisibility(create ? VISIBLE : GONE);
            nameField.setVisibility(create ? VISIBLE : GONE);
            email.setVisibility(create && emailOn ? VISIBLE : GONE);
            codeRow.setVisibility(create && emailOn ? VISIBLE : GONE);
            password2.setVisibility(create ? VISIBLE : GONE);
            passwordNote.setVisibility(create ? VISIBLE : GONE);
            forgot.setVisibility(create ? GONE : VISIBLE);
            // The sign-in hint depends on whether e-mail is enabled.
            loginField.setHint(context.getString(
                    emailOn ? R.string.chat_login_hint : R.string.chat_username));
            go.setText(create ? R.string.chat_register_go : R.string.chat_login_go);
            error.setText("");
        };
        // The listener also fires for the button that becomes unchecked. Reacting only to checked
        // events renders once per switch.
        toggle.addOnButtonCheckedListener((group, id, checked) -> { if (checked) render.run(); });
        // The listener is attached before check(), so selecting login here already renders. The
        // explicit run that follows applies the same state again.
        toggle.check(login.getId());
        render.run();

        // Ask the server whether e-mail is enabled; without an answer the
        // e-mail fields stay hidden.
        chats.config((enabled, failure) -> { emailOn = Boolean.TRUE.equals(enabled); render.run(); });

        sendCode.setOnClickListener(view -> {
            // The only check is that an "@" is present. For example, "a@b" passes and "ab" shows
            // the bad e-mail error.
            String value = text(email).trim();
            if (!value.contains("@")) {
                error.setText(R.string.chat_email_bad);
                return;
            }
            // The button stays disabled until the reply arrives, and then for a cooldown of 1
            // second after a failure or 45 seconds after a code was sent.
            sendCode.setEnabled(false);
            // The "register" purpose tells the server which flow the code belongs to. The reset
            // flow in forgotPassword passes "reset".
            chats.emailCode(value, "register", (sent, failure) -> {
                error.setText(failure != null ? failure
                        : context.getString(R.string.chat_code_sent, value));
                // Cooldown before another code can be requested.
                sendCode.postDelayed(() -> sendCode.setEnabled(true),
                        failure != null ? 1000 : 45000);
            });
        });

        go.setOnClickListener(view -> {
            // The mode is read again at tap time, not captured when the form is built.
            boolean create = toggle.getCheckedButtonId() == register.getId();
            String pass = text(passwordField);
            error.setText("");

            if (create) {
                // The rule allows a letter followed by 3 to 31 letters, digits or underscores, for
                // 4 to 32 characters in all. For example, "@bob_1" becomes "bob_1" and passes,
                // "abc" is too short and "1bob" starts with a digit.
                String uname = text(username).trim().replaceFirst("^@", "");
                if (!uname.matches("[A-Za-z][A-Za-z0-9_]{3,31}")) {
                    error.setText(R.string.chat_username_rules);
                    return;
                }
                if (emailOn) {
                    // When e-mail is on, registration needs an e-mail containing "@" and a code
                    // that is exactly 6 characters after trimming. The number input type limits
                    // what the keyboard offers, but this check only counts length.
                    if (!text(email).contains("@") || text(code).trim().length() != 6) {
                        error.setText(R.string.chat_need_code);
                        return;
                    }
                }
            } else if (text(loginField).trim().isEmpty()) {
                error.setText(R.string.chat_login_empty);
                return;
            }
            // This check runs in both modes, on the untrimmed password, so spaces count toward the
            // 8 characters.
            if (pass.length() < 8) {
                error.setText(R.string.chat_password_short);
                return;
            }
            // The repeat field is compared only when registering, since it is hidden when signing
            // in.
            if (create && !pass.equals(text(password2))) {
                error.setText(R.string.chat_password_mismatch);
                return;
            }
            // Disabling the button blocks a second submission while the request is running. The
            // done callback enables it again.
            go.setEnabled(false);
            go.setText(R.string.chat_working);

            // Shared by register and login. It restores the button and runs render, which resets
            // the button label and clears the error. Nothing here switches the layout on success.
            Chats.Done<Void> done = (server, failure) -> {
                go.setEnabled(true);
                render.run();
                // render() clears the error, so the error is set after it.
                if (failure != null) {
                    // Any failure text containing "banned" is replaced with the localized ban
                    // notice. Other failures are shown as the server sent them.
                    error.setText(failure.contains("banned")
                            ? context.getString(R.string.chat_banned) : failure);
                }
            };
            if (create) {
                // Derived the same way as during validation, so the name sent is the one that
                // passed the pattern.
                String uname = text(username).trim().replaceFirst("^@", "");
                // A blank display name falls back to the username. For example, an empty name with
                // username "bob_1" registers as "bob_1".
                String display = text(nameField).trim().isEmpty() ? uname : text(nameField).trim();
                // The e-mail and code are sent only when the server has e-mail on. Otherwise both
                // are null.
                chats.register(uname, display, pass,
                        emailOn ? text(email).trim() : null,
                        emailOn ? text(code).trim() : null, done);
            } else {
                // The login identifier is trimmed and loses a leading "@", so "@bob_1" and "bob_1"
                // sign in the same way.
                chats.login(text(loginField).trim().replaceFirst("^@", ""), pass, done);
            }
        });
    }

    /**
     * Runs a two-sheet flow. The first sheet asks for an e-mail and requests a "reset" code. The
     * second sheet takes the code and a new password and calls resetPassword.
     */
    private void forgotPassword() {
        Context context = getContext();
        // emailOn stays false until the config reply says otherwise, so a tap before that reply
        // also gets the no-e-mail notice.
        if (!emailOn) {
            // Without e-mail there is no way to send a reset code.
            ChatSheet.info(context, context.getString(R.string.chat_forgot_no_email));
            return;
        }
        ChatSheet sheet = ChatSheet.create(context)
                .title(context.getString(R.string.chat_forgot))
                .message(context.getString(R.string.chat_reset_warning));
        EditText email = sheet.field(context.getString(R.string.chat_email), "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The click handler returns without dismissing on invalid input, which keeps the sheet
        // open with the field error. The sheet is dismissed only before the request starts.
        sheet.buttonsKeepOpen(context.getString(android.R.string.cancel),
                context.getString(R.string.chat_send_code), () -> {
                    String value = email.getText().toString().trim();
                    if (!value.contains("@")) {
                        email.setError(context.getString(R.string.chat_email_bad));
                        return;
                    }
                    sheet.dismiss();
                    // The e-mail value is captured here and reused for resetPassword, so the
                    // second sheet does not ask for it again.
                    chats.emailCode(value, "reset", (code, failure) -> {
                        if (failure != null) {
                            ChatSheet.info(context, failure);
                            return;
                        }
                        // The code field and the new password. If one of the
                        // checks fails the sheet stays open.
                        ChatSheet step = ChatSheet.create(context)
                                .title(context.getString(R.string.chat_new_password))
                                .message(context.getString(R.string.chat_code_sent, value));
                        EditText codeField = step.field(context.getString(R.string.chat_code), "",
                                InputType.TYPE_CLASS_NUMBER);
                        EditText pass = step.field(context.getString(R.string.chat_password_new), "",
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        EditText pass2 = step.field(context.getString(R.string.chat_password_again), "",
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        step.buttonsKeepOpen(context.getString(android.R.string.cancel),
                                context.getString(R.string.chat_save), () -> {
                                    // The password is not trimmed and follows the same 8-character
                                    // rule as registration.
                                    String password = pass.getText().toString();
                                    if (password.length() < 8) {
                                        pass.setError(context.getString(R.string.chat_password_short));
                                        return;
                                    }
                                    if (!password.equals(pass2.getText().toString())) {
                                        pass2.setError(context.getString(R.string.chat_password_mismatch));
                                        return;
                                    }
                                    step.dismiss();
                                    // The code is trimmed, but its length is not checked in this
                                    // flow. On success nothing is shown, and only a failure opens
                                    // an info sheet.
                                    chats.resetPassword(value, codeField.getText().toString().trim(),
                                            password, (server, resetFailure) -> {
                                                if (resetFailure != null) {
                                                    ChatSheet.info(context, resetFailure);
                                                }
                                            });
                                }).show();
                    });
                }).show();
    }

    /**
     * Builds an outlined input and appends it to parent with full width and a 10dp top margin,
     * then returns the layout. The inner edit box is created from layout.getContext(), so it takes
     * the layout's themed context. Callers may replace the params afterwards, as the code row
     * does.
     */
    private TextInputLayout field(Context context, ViewGroup parent, int hint, int inputType) {
        TextInputLayout layout = new TextInputLayout(context, null,
                com.google.android.material.R.attr.textInputOutlinedStyle);
        layout.setHint(getContext().getString(hint));
        // Single line, so the field does not grow with the text.
        TextInputEditText edit = new TextInputEditText(layout.getContext());
        edit.setSingleLine();
        edit.setInputType(inputType);
        layout.addView(edit);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(10);
        parent.addView(layout, params);
        return layout;
    }

    /**
     * Returns "" when there is no edit box or no text, so callers can trim and compare without
     * null checks.
     */
    private static String text(TextInputLayout layout) {
        return layout.getEditText() == null || layout.getEditText().getText() == null
                ? "" : layout.getEditText().getText().toString();
    }

    // --- list of chats ---------------------------------------------------

    private void buildList() {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        content.addView(root);

        topBar(root);

        // ?attr/selectableItemBackgroundBorderless is an attribute, not a
        // drawable: resolve it to a resource id first.
        TypedValue ripple = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);

        // The search capsule: a search icon, the field and a clear button
        // that appears when there is text.
        LinearLayout searchRow = new LinearLayout(context);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(dp(10), 0, dp(4), 0);
        // The rounded capsule behind the icon, the field and the clear button. Its color comes
        // from the theme, with a fallback when the attribute is missing.
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(dp(20));
        box.setColor(MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorSurfaceContainerHigh, 0xff2a2a30));
        searchRow.setBackground(box);

        ImageView lens = new ImageView(context);
        lens.setImageResource(R.drawable.ic_search);
        lens.setAlpha(0.7f);
        searchRow.addView(lens, new LinearLayout.LayoutParams(dp(18), dp(18)));

        // Kept in a field, because newChatMenu focuses it and the person rows clear it.
        search = new EditText(context);
        search.setBackground(null);
        search.setHint(R.string.chat_search_hint);
        search.setTextSize(15);
        search.setPadding(dp(5), 0, dp(4), 0);
        search.setSingleLine();
        // "Search" action on the keyboard instead of "Enter".
        search.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, -1, 1));

        ImageButton clear = new ImageButton(context);
        clear.setImageResource(R.drawable.ic_close);
        clear.setContentDescription(context.getString(R.string.chat_cancel));
        clear.setBackgroundResource(ripple.resourceId);
        clear.setAlpha(0.7f);
        // Hidden at first. The text watcher shows it as soon as the field has any text.
        clear.setVisibility(View.GONE);
        // Clearing the text goes through the watcher, which resets query and found, hides this
        // button and refreshes the list.
        clear.setOnClickListener(view -> search.setText(""));
        searchRow.addView(clear, new LinearLayout.LayoutParams(dp(36), dp(36)));

        // Tapping anywhere in the capsule focuses the field.
        searchRow.setOnClickListener(view -> {
            search.requestFocus();
            Views.showKeyboard(search);
        });

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, dp(40));
        rowParams.setMargins(dp(12), 0, dp(12), dp(6));
        root.addView(searchRow, rowParams);

        // The button follows the raw text, while query is trimmed. Text made only of spaces
        // therefore shows the clear button but keeps list mode.
        search.addTextChangedListener(Views.watcher(s -> {
            clear.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
            query = s.trim();
            // People are searched on the server from two characters on,
            // after a short pause in typing.
            removeCallbacks(searchLater);
            // For example, typing "a" gives query "a", starts no server search and empties found.
            // Typing "an" schedules runSearch after 350 ms. Each further keystroke cancels the
            // pending run first, so only the last pause searches.
            if (query.length() >= 2) postDelayed(searchLater, 350); else found = new ArrayList<>();
            // Runs on every keystroke, so local title matches update at once while the people
            // search waits.
            refreshList();
        }));

        // Adds the tab row between the search capsule and the list, or nothing when there are no
        // folders.
        folderTabs(root);

        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Assigning the adapter here makes refreshList active for this layout.
        list.setAdapter(adapter = new Adapter());
        list.setClipToPadding(false);
        // Room below the last row for the bottom bar and the floating button.
        list.setPadding(0, 0, 0, dp(150));
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        // Floating button for a new chat, placed above the bottom bar.
        FloatingActionButton fab = new FloatingActionButton(context);
        fab.setImageResource(R.drawable.ic_edit);
        fab.setContentDescription(context.getString(R.string.chat_new));
        fab.setOnClickListener(this::newChatMenu);
        // The button goes into content, not root, so it floats over the list at the bottom end.
        // The 74dp bottom margin keeps it above the bottom bar.
        FrameLayout.LayoutParams fabParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        fabParams.setMargins(dp(16), dp(16), dp(16), dp(74));
        content.addView(fab, fabParams);

        // Sets the header for the current connection state and fills the list once. Later updates
        // come from the watcher and the listener callbacks.
        refreshHeader();
        refreshList();
    }

    // The header of the tab: a title, with the mascot below it. The shared
    // mascot view is detached from its old parent before being added here.
    private void topBar(LinearLayout root) {
        Context context = getContext();
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(16), dp(10), dp(12), dp(4));
        // Reassigned on every build, so refreshHeader always targets the header that is currently
        // on screen.
        title = new TextView(context);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine();
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(bar);

        if (mascot != null) {
            // A view can have only one parent. Removing it from the old layout first keeps addView
            // from throwing when the mascot moves into the new one.
            if (mascot.getParent() != null) {
                ((ViewGroup) mascot.getParent()).removeView(mascot);
            }
            LinearLayout.LayoutParams mascotParams =
                    new LinearLayout.LayoutParams(-1, dp(28));
            // The negative top margin pulls the mascot 4dp up toward the title.
            mascotParams.setMargins(dp(12), -dp(4), dp(12), 0);
            root.addView(mascot, mascotParams);
        }
        refreshHeader();
    }

    /**
     * Shows the floating button's menu, anchored to the tapped view, with three actions: start a
     * direct chat, pick people for a group, or open saved messages.
     */
    private void newChatMenu(View anchor) {
        Context context = getContext();
        ChatSheet.create(context).at(anchor)
                .item(R.drawable.ic_person, context.getString(R.string.chat_new_direct), () -> {
                    // A direct chat starts from the search: type a name.
                    search.requestFocus();
                    Views.showKeyboard(search);
                })
                .item(R.drawable.ic_group, context.getString(R.string.chat_new_group), () ->
                        context.startActivity(
                                new Intent(context, PickPeopleActivity.class)))
                // Saved messages are the direct chat with yourself.
                .item(R.drawable.ic_bookmark, context.getString(R.string.chat_saved), this::openSaved)
                .show();
    }

    /**
     * Opens the direct chat with the user's own id. The chat is opened only on success with a
     * positive id, and failures are ignored without a message.
     */
    private void openSaved() {
        chats.openDirect(chats.myId(), (id, failure) -> {
            if (failure == null && id > 0) ChatActivity.open(getContext(), id);
        });
    }

    /**
     * Captures the query at launch. If the user keeps typing, for example sending "an" and then
     * typing "ann", the reply for "an" no longer equals query and is dropped.
     */
    private void runSearch() {
        String now = query;
        chats.search(now, (people, failure) -> {
            if (!now.equals(query)) return;
            // A null people list becomes an empty one, so refreshList can always check
            // found.isEmpty().
            found = people == null ? new ArrayList<>() : people;
            refreshList();
            // The list is refreshed before the failure notice, so whatever arrived is still shown.
            if (failure != null) Notice.show(this, failure);
        });
    }

    /**
     * Returns early when no header exists yet. Otherwise it shows the app name when connected and
     * a connecting title when not.
     */
    private void refreshHeader() {
        if (title == null) return;
        title.setText(chats.isConnected() ? R.string.messenger_name : R.string.chat_connecting_title);
    }

    // --- folders --------------------------------------------------------

    // Tabs show the folders in the order ChatFolders gives them, after an
    // "All" tab. Without any folders the tab row is skipped entirely.
    private void folderTabs(LinearLayout root) {
        // The tab row lists an "All" tab followed by each folder. Tapping a tab sets folder and
        // restyles every tab.
        Context context = getContext();
        List<JSONObject> folders = ChatFolders.all(context);
        // With no folders, folder is reset to 0, so inFolder returns every chat.
        if (folders.isEmpty()) { folder = 0; return; }

        // The selected folder may no longer exist.
        if (folder != 0 && ChatFolders.find(context, folder) == null) folder = 0;

        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(context);
        row.setPadding(dp(10), 0, dp(10), dp(6));
        scroll.addView(row);

        // All tabs are restyled together when one is tapped.
        List<TextView> tabs = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // ids, titles and tabs are parallel lists. Index 0 is the "All" tab with id 0, and index
        // i+1 is the i-th folder.
        ids.add(0L); titles.add(context.getString(R.string.folders_all));
        for (JSONObject f : folders) { ids.add(f.optLong("id")); titles.add(f.optString("name")); }
        int accent = attr(androidx.appcompat.R.attr.colorPrimary, 0xff5fa8e8);
        for (int i = 0; i < ids.size(); i++) {
            // Captured per tab, so each click handler sets its own folder id.
            final long id = ids.get(i);
            TextView tab = new TextView(context);
            tab.setText(titles.get(i));
            tab.setTextSize(14);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setPadding(dp(14), dp(6), dp(14), dp(6));
            tab.setOnClickListener(view -> {
                folder = id;
                // ids.get(j) is a Long that is unboxed for the comparison with the long folder, so
                // the values are compared, not the objects.
                for (int j = 0; j < tabs.size(); j++) styleTab(tabs.get(j), ids.get(j) == folder, accent);
                refreshList();
            });
            styleTab(tab, id == folder, accent);
            tabs.add(tab);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMarginEnd(dp(6));
            row.addView(tab, params);
        }
        root.addView(scroll);
    }

    // The selected tab gets a faint accent pill, the accent text color and
    // full opacity; the others are dimmed. Colors are from the theme.
    private void styleTab(TextView tab, boolean on, int accent) {
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(dp(16));
        // The mask keeps the accent's red, green and blue bytes and replaces its alpha with 0x33,
        // which is 51 of 255 or about 20 % opacity. Unselected tabs get a fully transparent pill.
        pill.setColor(on ? (accent & 0x00ffffff) | 0x33000000 : 0x00000000);
        tab.setBackground(pill);
        tab.setTextColor(on ? accent : attr(
                com.google.android.material.R.attr.colorOnSurface, 0xffffffff));
        tab.setAlpha(on ? 1f : 0.75f);
    }

    // Applies the folder to the chat list. The search ignores folders: what
    // you type is looked for among all chats.
    private List<JSONObject> inFolder(List<JSONObject> all) {
        // Returns the given list unchanged when "All" is selected or the folder cannot be found.
        if (folder == 0) return all;
        JSONObject current = ChatFolders.find(getContext(), folder);
        if (current == null) return all;
        List<JSONObject> result = new ArrayList<>();
        // Membership is decided by ChatFolders.contains for each chat, keeping the order of
        // chatList().
        for (JSONObject chat : all) if (ChatFolders.contains(current, chat)) result.add(chat);
        return result;
    }

    /**
     * Builds the rows for the adapter: a String is a header or a message line, and a JSONObject is
     * a chat or a person. It returns early while no adapter exists.
     */
    private void refreshList() {
        if (adapter == null) return;
        List<Object> rows = new ArrayList<>();
        // In the search, title matches among chats and people found on the
        // server are shown in two sections at once.
        List<JSONObject> visible = query.isEmpty() ? inFolder(chats.chatList()) : chats.chatList();
        if (query.isEmpty()) {
            rows.addAll(visible);
            // An empty list or folder gets its own line.
            if (visible.isEmpty()) {
                rows.add(getContext().getString(folder == 0
                        ? R.string.chat_empty : R.string.folders_empty));
            }
        } else {
            // The needle is lowercased with Locale.ROOT and loses a leading "@". For example,
            // "@Ann" becomes "ann" and matches a chat titled "Joanna".
            String needle = query.toLowerCase(Locale.ROOT).replaceFirst("^@", "");
            List<JSONObject> byTitle = new ArrayList<>();
            for (JSONObject chat : visible) {
                if (titleOf(chat).toLowerCase(Locale.ROOT).contains(needle)) byTitle.add(chat);
            }
            // A section header is added only when that section has rows.
            if (!byTitle.isEmpty()) {
                rows.add(getContext().getString(R.string.chat_section_chats));
                rows.addAll(byTitle);
            }
            if (!found.isEmpty()) {
                rows.add(getContext().getString(R.string.chat_section_people));
                rows.addAll(found);
            } else if (query.length() >= 2 && byTitle.isEmpty()) {
                rows.add(getContext().getString(R.string.chat_nothing_found));
            }
        }
        // Replaces all rows at once and redraws the whole list.
        adapter.set(rows);
    }

    /**
     * Passes the localized labels that Chats.title falls back to for saved messages and for
     * deleted accounts.
     */
    private String titleOf(JSONObject chat) {
        return chats.title(chat, getContext().getString(R.string.chat_saved),
                getContext().getString(R.string.chat_deleted_account));
    }

    // --- Chats.Listener ---------------------------------------------------

    @Override public void onAccountChanged() {
        // Rebuild only when the sign-in state differs from the one the page
        // was built for; otherwise just refresh the list.
        if (builtLoggedIn != null && builtLoggedIn == chats.loggedIn()) {
            if (builtLoggedIn) { refreshHeader(); refreshList(); }
            return;
        }
        // The sign-in state flipped, so the other layout is built.
        rebuild();
    }
    /**
     * Each of these callbacks redraws only what depends on it: chat and typing changes the list,
     * user changes the header and the list, and the connection state the header.
     */
    @Override public void onChatsChanged() { refreshList(); }
    @Override public void onUsersChanged() { refreshHeader(); refreshList(); }
    @Override public void onTyping(long chatId) { refreshList(); }

    @Override public void onConnection(boolean up) { refreshHeader(); }

    // --- rows ------------------------------------------------------------

    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Object> rows = new ArrayList<>();

        void set(List<Object> next) {
            rows = next;
            notifyDataSetChanged();
        }

        @Override public int getItemViewType(int position) {
            Object item = rows.get(position);
            if (item instanceof String) return 0;
            return ((JSONObject) item).has("members") ? 1 : 2;
        }

        @Override public int getItemCount() { return rows.size(); }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            Context context = parent.getContext();
            if (type == 0) {
                TextView header = new TextView(context);
                header.setPadding(dp(18), dp(12), dp(18), dp(6));
                header.setTextSize(13);
                header.setAlpha(0.7f);
                header.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                // RecyclerView.ViewHolder is abstract, so a plain header needs an empty anonymous
                // subclass.
                return new RecyclerView.ViewHolder(header) {};
            }
            // Types 1 and 2 share the Row class, so a recycled Row can be bound as a chat or a
            // person. Each bind method must therefore reset every view the other one sets.
            return new Row(context);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object item = rows.get(position);
            // The view type is checked again to pick the bind method, because a Row alone does not
            // say whether it holds a chat or a person.
            if (holder instanceof Row) {
                if (getItemViewType(position) == 1) ((Row) holder).bindChat((JSONObject) item);
                else ((Row) holder).bindUser((JSONObject) item);
            } else {
                ((TextView) holder.itemView).setText((String) item);
            }
        }
    }

    /**
     * One list row: an avatar on the left, then a column with the title and time on top and the
     * preview and unread badge below.
     */
    private final class Row extends RecyclerView.ViewHolder {
        final ChatUi.AvatarView avatar;
        final TextView title;
        final TextView preview;
        final TextView time;
        final TextView badge;

        Row(Context context) {
            super(new LinearLayout(context));
            LinearLayout self = (LinearLayout) itemView;
            self.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            self.setGravity(Gravity.CENTER_VERTICAL);
            self.setPadding(dp(14), dp(8), dp(14), dp(8));
            TypedValue ripple = new TypedValue();
            // The ripple attribute is resolved to a resource id before it can be used as a
            // background.
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
            self.setBackgroundResource(ripple.resourceId);

            avatar = new ChatUi.AvatarView(context);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(52), dp(52));
            avatarParams.setMarginEnd(dp(12));
            self.addView(avatar, avatarParams);

            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            self.addView(column, new LinearLayout.LayoutParams(0, -2, 1));

            LinearLayout top = new LinearLayout(context);
            title = new TextView(context);
            title.setTextSize(16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setSingleLine();
            // Long names are cut at the end so they don't push the time aside.
            title.setEllipsize(TextUtils.TruncateAt.END);
            top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            time = new TextView(context);
            time.setTextSize(12);
            time.setAlpha(0.6f);
            top.addView(time);
            column.addView(top);

            // Preview line with the unread badge at its end.
            LinearLayout bottom = new LinearLayout(context);
            bottom.setGravity(Gravity.CENTER_VERTICAL);
            preview = new TextView(context);
            preview.setTextSize(14);
            preview.setSingleLine();
            preview.setEllipsize(TextUtils.TruncateAt.END);
            preview.setAlpha(0.75f);
            bottom.addView(preview, new LinearLayout.LayoutParams(0, -2, 1));

            badge = new TextView(context);
            badge.setTextSize(12);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setTextColor(0xffffffff);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(dp(22));
            badge.setPadding(dp(6), dp(1), dp(6), dp(1));
            // bindChat recolors this drawable in place for muted chats, and its cast relies on the
            // background set here being a GradientDrawable.
            GradientDrawable pill = new GradientDrawable();
            pill.setCornerRadius(dp(11));
            pill.setColor(attr(androidx.appcompat.R.attr.colorPrimary, 0xff3f7de0));
            badge.setBackground(pill);
            LinearLayout.LayoutParams badgeParams =
                    new LinearLayout.LayoutParams(-2, -2);
            badgeParams.setMarginStart(dp(6));
            bottom.addView(badge, badgeParams);
            column.addView(bottom);
        }

        // An existing chat: title, avatar, last message, counter.
        void bindChat(JSONObject chat) {
            Context context = itemView.getContext();
            long id = chat.optLong("id");
            // A chat counts as a group only when "kind" equals "group". Any other kind is handled
            // as a direct chat.
            boolean group = "group".equals(chat.optString("kind"));
            long peer = chats.peer(chat);

            title.setText(titleOf(chat));
            // A direct chat whose peer is the user's own id is saved messages, and it gets the
            // saved icon instead of a person.
            if (!group && peer == chats.myId()) {
                avatar.setSaved();
                avatar.setOnline(false);
            } else if (group) {
                avatar.set(id, chat.optString("title"), chat.optString("avatar", null));
                avatar.setOnline(false);
            } else {
                JSONObject user = chats.user(peer);
                // An unknown peer shows "?" with no avatar image and no online state.
                avatar.set(peer, user == null ? "?" : user.optString("name"),
                        user != null ? user.optString("avatar", null) : null);
                avatar.setOnline(user != null && user.optBoolean("online"));
            }

            JSONObject last = chat.optJSONObject("last");
            // The time comes from the last message's "created" value, and is empty when the chat
            // has no messages.
            time.setText(last != null ? ChatUi.shortWhen(context, last.optLong("created")) : "");

            // The preview line has three states: "typing" in the accent color,
            // otherwise the unsent draft with a red prefix, otherwise the last
            // message.
            List<Long> typing = chats.typing(id);
            int accent = attr(androidx.appcompat.R.attr.colorPrimary, 0xff3f7de0);
            if (!typing.isEmpty()) {
                preview.setText(R.string.chat_typing);
                preview.setTextColor(accent);
                preview.setAlpha(1f);
            } else {
                preview.setTextColor(attr(
                        com.google.android.material.R.attr.colorOnSurface, 0xff000000));
                preview.setAlpha(0.75f);
                String draft = chats.draft(id);
                if (!draft.isEmpty()) {
                    SpannableString text = new SpannableString(
                            context.getString(R.string.chat_draft, draft));
                    // Only the prefix is painted red, so the text keeps a neutral
                    // color.
                    String label = context.getString(R.string.chat_draft, "");
                    text.setSpan(new ForegroundColorSpan(0xffe5534b),
                            0, Math.min(label.length(), text.length()),
                            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    preview.setText(text);
                } else {
                    preview.setText(previewOf(context, chat, last));
                }
            }

            // A count of 0 or less hides the badge.
            int unread = chat.optInt("unread");
            badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            // A muted chat keeps the badge, but in a neutral color.
            boolean silent = Chats.muted(chat);
            ((GradientDrawable) badge.getBackground()).setColor(silent
                    ? 0xff8a8f98 : attr(androidx.appcompat.R.attr.colorPrimary, 0xff3f7de0));
            // Muted chats get a speaker-off icon after the title.
            title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                    silent ? R.drawable.ic_volume_off : 0, 0);
            title.setCompoundDrawablePadding(dp(4));
            // Index 2 of the relative drawables is the end drawable, which is set only for muted
            // chats. It is dimmed to alpha 110 of 255 and resized to 16dp, replacing its intrinsic
            // bounds.
            if (title.getCompoundDrawablesRelative()[2] != null) {
                title.getCompoundDrawablesRelative()[2].setAlpha(110);
                title.getCompoundDrawablesRelative()[2].setBounds(0, 0, dp(16), dp(16));
            }
            // For example, 100 unread shows "99+", and 99 shows "99".
            badge.setText(unread > 99 ? "99+" : String.valueOf(unread));

            // Set on every bind, so a recycled row opens the chat it currently shows.
            itemView.setOnClickListener(view -> ChatActivity.open(context, id));
        }

        // A person from the search: a tap opens (or creates) the direct chat.
        void bindUser(JSONObject user) {
            Context context = itemView.getContext();
            long id = user.optLong("id");
            title.setText(user.optString("name"));
            avatar.set(id, user.optString("name"), user.optString("avatar", null));
            avatar.setOnline(user.optBoolean("online"));
            // These resets undo what bindChat may have set on a recycled row: the time, the badge
            // and the muted icon.
            time.setText("");
            // The username and last-seen status instead of a message preview,
            // in the normal text color.
            preview.setTextColor(attr(
                    com.google.android.material.R.attr.colorOnSurface, 0xff000000));
            preview.setAlpha(0.75f);
            preview.setText("@" + user.optString("username") + " · "
                    + ChatUi.lastSeen(context, user));
            badge.setVisibility(View.GONE);
            title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            itemView.setOnClickListener(view -> chats.openDirect(id, (chatId, failure) -> {
                // Errors are shown in a dialog, without leaving the search.
                if (failure != null) { ChatSheet.info(context, failure); return; }
                // The search is reset only after a successful opening.
                search.setText("");
                ChatActivity.open(context, chatId);
            }));
        }
    }

    /**
     * Chooses the preview in order: a placeholder when there is no message, system text for "sys"
     * events, a "you" prefix for your own messages, the sender's name in groups, and otherwise the
     * plain text.
     */
    String previewOf(Context context, JSONObject chat, JSONObject last) {
        if (last == null) return context.getString(R.string.chat_no_messages);

        if (last.has("sys")) return systemText(context, chats, last);

        String text = ChatNotifier.preview(context, last);
        long sender = last.optLong("sender");
        // In saved messages the peer is the user, so their own messages get no "you" prefix there.
        if (sender == chats.myId() && chats.peer(chat) != chats.myId()) {
            return context.getString(R.string.chat_you_prefix, text);
        }
        if ("group".equals(chat.optString("kind"))) {
            JSONObject user = chats.user(sender);
            // In a group whose sender is not known locally, the text is shown without a name.
            if (user != null) return user.optString("name") + ": " + text;
        }
        return text;
    }

    // Turns a system event stored in a message ("sys") into one line of text:
    // who created the group, added or removed people, left, renamed it,
    // changed the avatar or pinned a message.
    static String systemText(Context context, Chats chats, JSONObject message) {
        JSONObject data = message.optJSONObject("sys");
        if (data == null) return "";
        JSONObject actor = chats.user(message.optLong("sender"));
        // An unknown actor is shown as "…", so the line still reads even before the user is
        // loaded.
        String who = actor == null ? "…" : actor.optString("name");

        StringBuilder names = new StringBuilder();
        JSONArray ids = data.optJSONArray("users");
        // The null check runs on every pass, so a missing "users" array gives an empty string. For
        // example, ids [5, 9] where 9 is unknown give "Ann, …".
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject user = chats.user(ids.optLong(i));
            if (names.length() > 0) names.append(", ");
            names.append(user == null ? "…" : user.optString("name"));
        }

        // The event name is read from "e". Any unknown name returns "", so the preview shows
        // nothing for it.
        switch (data.optString("e")) {
            case "created":
                return context.getString(R.string.chat_sys_created, who, data.optString("title"));
            case "added":
                return context.getString(R.string.chat_sys_added, who, names);
            case "removed":
                return context.getString(R.string.chat_sys_removed, who, names);
            case "left":
                return context.getString(R.string.chat_sys_left, who);
            case "title":
                return context.getString(R.string.chat_sys_title, who, data.optString("title"));
            case "avatar":
                return context.getString(R.string.chat_sys_avatar, who);
            case "pinned": {
                // A shortened quote of the pinned message, if it is known.
                JSONObject pinned = chats.message(data.optLong("message"));
                String text = pinned == null ? "" : ChatNotifier.preview(context, pinned);
                // Longer quotes are cut to 39 characters plus "…". For example, a 50-character
                // text becomes 40 characters, while one of exactly 40 is kept whole.
                if (text.length() > 40) text = text.substring(0, 39) + "…";
                // When the pinned message is unknown or its preview is empty, the line says only
                // that something was pinned.
                return text.isEmpty() ? context.getString(R.string.chat_sys_pinned_any, who)
                        : context.getString(R.string.chat_sys_pinned, who, text);
            }
            default:
                return "";
        }
    }
}
