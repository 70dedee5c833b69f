/*
 * Robolectric tests drive the messenger end to end against an in-process chat server, with the
 * client from Chats.get acting as this phone and a second client from ChatServer.otherPhone acting
 * as the other person. setUp resets the server and builds per-test names from a counter and the
 * clock, so accounts never clash between tests. tearDown destroys every screen the test started,
 * signs both clients out and resets the server again. Most tests call twoPeople to register both
 * people, bring them online and open their shared direct chat. They then act on one client and
 * await the effect on the other client, on the server's stored data, or in views found by the
 * text-matching helpers.
 */
package com.cyronix.messenger.chat;

import static com.cyronix.messenger.chat.ChatServer.await;
import static com.cyronix.messenger.chat.ChatServer.call;
import static com.cyronix.messenger.chat.ChatServer.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyronix.standin.ChatApi;
import com.cyronix.standin.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The messenger, with two people on the stand-in server: this phone (the app: Chats.get and its screens)
 * and another phone (a second Chats client with its own storage).
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    /**
     * Static, so it keeps counting across the tests of this class; each setUp increments it, and
     * that alone keeps names distinct within one run.
     */
    private static int next;
    private Context app;
    private Chats alice;
    private Chats bob;
    private String aliceName;
    private String bobName;
    /**
     * Every activity opened through start is added here, so tearDown can take each one through
     * pause, stop and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Reset before either client is obtained, so nothing an earlier test left on the server
        // can meet this test's accounts.
        ChatServer.newProcess();
        app = RuntimeEnvironment.getApplication();
        int n = ++next;
        // The clock suffix is nanoTime modulo 100000, so it is always 0 to 99999; on the third
        // test with a clock ending in 48217 the name is alice3_48217.
        aliceName = "alice" + n + "_" + (System.nanoTime() % 100000);
        bobName = "bob" + n + "_" + (System.nanoTime() % 100000);
        // Granted up front because the notification tests read what was posted through the shadow
        // NotificationManager, and posting needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        alice = Chats.get(app);
        // Bob gets his own client with its own storage, separate from the app's Chats.get instance
        // that Alice uses.
        bob = ChatServer.otherPhone(app, bobName);
    }

    @After
    public void tearDown() throws Exception {
        // Screens go down before sign-out, so no open activity is left listening on a client that
        // is about to log out.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        // Signed out, their streams end; no Chats or Store of this test is left for the next test class.
        if (alice.loggedIn()) alice.logout();
        if (bob.loggedIn()) bob.logout();
        // Runs whatever the logouts posted to the main looper before the server is reset under it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ChatServer.newProcess();
    }


    /** Both signed in and online; returns the chat Bob opened with Alice. */
    private long twoPeople() {
        ChatServer.register(alice, aliceName, "alice-password");
        ChatServer.register(bob, bobName, "bob-password");
        alice.foreground(true);
        bob.foreground(true);
        // Both must be connected before openDirect is called, since each side then checks the
        // result it gets back.
        await(() -> alice.isConnected() && bob.isConnected());
        long chat = ChatServer.<Long>call(done -> bob.openDirect(alice.myId(), done));
        // Alice opening the chat from her side must give the same id Bob got, so a pair of people
        // share one direct chat whichever of them opens it.
        assertEquals(chat, (long) ChatServer.<Long>call(done -> alice.openDirect(bob.myId(), done)));
        return chat;
    }

    private static String text(JSONObject message) {
        // Null-tolerant: a missing message and a message without a "text" key both give null,
        // because optString falls back to the null passed in.
        return message == null ? null : message.optString("text", null);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist as soon
        // as this returns.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Depth-first, in child order, with the root itself first when it is a TextView; other views
     * are walked through but never collected.
     */
    private static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    private static boolean shows(View root, String text) {
        // A substring match, not an equality check, so a row reading "Bob: hello Alice" counts as
        // showing "hello Alice".
        for (TextView view : texts(root)) if (view.getText().toString().contains(text)) return true;
        return false;
    }

    // ── Account ────────────────────────────────────────────────

    /** MainActivity's Chats tab. */
    private static ChatsPage page(View root) {
        // Returns the first ChatsPage in a depth-first walk, or null when the tree has none.
        if (root instanceof ChatsPage) return (ChatsPage) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ChatsPage found = page(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the sign-in form's field that has this hint. */
    private void type(View root, int hint, String value) {
        // The form field is located by the hint of its TextInputLayout, and the text goes into
        // that layout's inner EditText.
        com.google.android.material.textfield.TextInputLayout field =
                find(root, com.google.android.material.textfield.TextInputLayout.class, app.getString(hint));
        assertNotNull(app.getString(hint), field);
        field.getEditText().setText(value);
    }

    /** Taps the shown view with the label; the form's go button before the tab of the same name. */
    private void tap(View root, int label) {
        // Only visible views whose text equals the label exactly are considered; hidden copies of
        // the same label in other form states are skipped.
        View button = null;
        for (TextView view : texts(root)) {
            if (!app.getString(label).equals(view.getText().toString()) || !view.isShown()) continue;
            boolean tab = view.getParent() instanceof com.google.android.material.button.MaterialButtonToggleGroup;
            // A view outside the toggle group always takes the place of the current pick, but a
            // tab is only kept when nothing was found yet. So a form with a "Register" tab and a
            // "Register" button presses the button in either order.
            if (button == null || !tab) button = view;
        }
        assertNotNull(app.getString(label), button);
        button.performClick();
        // Idling the main looper lets the click's posted work run before the caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Covers the whole account cycle through the real MainActivity: registration with an e-mailed
     * code, sign-out, a wrong and then a right password, and finally a refused sign-in once the
     * account is banned.
     */
    @Test
    public void registerOnTheChatsTabThenLogInByEmailAndABannedAccountIsRefused() {
        com.cyronix.messenger.MainActivity main = start(com.cyronix.messenger.MainActivity.class,
                new Intent(app, com.cyronix.messenger.MainActivity.class));
        // The Chats tab is searched for inside the activity's decor view; every later lookup is
        // scoped to this page.
        View root = page(main.getWindow().getDecorView());
        assertNotNull(root);
        await(() -> find(root, TextView.class, app.getString(com.cyronix.messenger.R.string.messenger_name)) != null);
        await(() -> find(root, TextView.class, app.getString(com.cyronix.messenger.R.string.chat_register)) != null);
        tap(root, com.cyronix.messenger.R.string.chat_register);
        // The server has e-mail on: the form asks for the address and its code.
        await(() -> find(root, TextView.class, app.getString(com.cyronix.messenger.R.string.chat_send_code)).isShown());
        String email = aliceName + "@mail.test";
        type(root, com.cyronix.messenger.R.string.chat_email, email);
        tap(root, com.cyronix.messenger.R.string.chat_send_code);
        // Nothing is mailed; the code is read straight out of the server's map, keyed by the
        // address it was sent to.
        await(() -> ChatServer.api().codes.containsKey(email));
        type(root, com.cyronix.messenger.R.string.chat_code, ChatServer.api().codes.get(email));
        type(root, com.cyronix.messenger.R.string.chat_username, aliceName);
        type(root, com.cyronix.messenger.R.string.chat_name, "Alice");
        type(root, com.cyronix.messenger.R.string.chat_password, "alice-password");
        type(root, com.cyronix.messenger.R.string.chat_password_again, "alice-password");
        tap(root, com.cyronix.messenger.R.string.chat_register_go);
        await(alice::loggedIn);
        assertEquals("Alice", alice.me().optString("name"));
        // Taken from the server by login name, so the same record can be checked below and banned
        // later in the test.
        ChatApi.User stored = ChatServer.api().byLogin(aliceName);
        // The server keeps a hash of the derived key and the sealed private key, never the password.
        assertFalse(StandIn.GSON.toJson(stored).contains("alice-password"));
        await(() -> shows(root, app.getString(com.cyronix.messenger.R.string.chat_empty)));

        alice.logout();
        await(() -> find(root, TextView.class, app.getString(com.cyronix.messenger.R.string.chat_login_go)) != null);
        // The address is typed in upper case; because the wrong password gets the password error
        // rather than another failure, the account is still found. The field keeps this text when
        // the correct password is entered next.
        type(root, com.cyronix.messenger.R.string.chat_login_hint, email.toUpperCase());
        type(root, com.cyronix.messenger.R.string.chat_password, "wrong-password");
        tap(root, com.cyronix.messenger.R.string.chat_login_go);
        await(() -> shows(root, app.getString(com.cyronix.messenger.R.string.chat_e_password)));
        type(root, com.cyronix.messenger.R.string.chat_password, "alice-password");
        tap(root, com.cyronix.messenger.R.string.chat_login_go);
        await(() -> shows(root, app.getString(com.cyronix.messenger.R.string.chat_empty)));
        assertTrue(alice.loggedIn());

        alice.logout();
        // The server's data is changed under its own lock, while Alice is signed out.
        synchronized (ChatServer.get()) {
            ChatServer.api().ban(stored, true);
        }
        await(() -> find(root, TextView.class, app.getString(com.cyronix.messenger.R.string.chat_login_go)) != null);
        type(root, com.cyronix.messenger.R.string.chat_login_hint, aliceName);
        type(root, com.cyronix.messenger.R.string.chat_password, "alice-password");
        tap(root, com.cyronix.messenger.R.string.chat_login_go);
        // Both the client's banned flag and the banned message on screen have to appear, and the
        // sign-in must not complete.
        await(() -> alice.banned && shows(root, app.getString(com.cyronix.messenger.R.string.chat_banned)));
        assertFalse(alice.loggedIn());
    }

    /**
     * Exercises a reset by e-mail code, in order: request the code, check that a wrong code is
     * rejected, check that the right one signs in with a fresh key pair, then sign in again with
     * the new password.
     */
    @Test
    public void aPasswordResetByEmailCodeSignsInWithNewKeys() {
        ChatServer.register(alice, aliceName, "alice-password");
        String oldKey = alice.myPublicKey();
        alice.logout();
        String email = aliceName + "@mail.test";
        ChatServer.<Void>call(done -> alice.emailCode(email, "reset", done));
        String code;
        // The code the server issued for the reset is read under the server lock.
        synchronized (ChatServer.get()) {
            code = ChatServer.api().codes.get(email);
        }
        assertEquals(app.getString(com.cyronix.messenger.R.string.chat_e_code),
                ChatServer.<Void>error(done -> alice.resetPassword(email, "000000".equals(code) ? "111111" : "000000", "new-password", done)));
        ChatServer.<Void>call(done -> alice.resetPassword(email, code, "new-password", done));
        assertTrue(alice.loggedIn());
        // After the reset the public key differs from the one made at registration, so the account
        // now has new keys.
        assertFalse(oldKey.equals(alice.myPublicKey()));
        alice.logout();
        // Uses call, so if the new password is refused the callback's error surfaces here.
        ChatServer.<Void>call(done -> alice.login(aliceName, "new-password", done));
    }

    // ── Chat list ──────────────────────────────────────────────

    @Test
    public void theChatListShowsTheNewChatWithPreviewUnreadDraftAndTyping() throws Exception {
        // Bob sends first, so the chat is new to Alice's list and carries one unread message.
        long chat = twoPeople();
        bob.sendText(chat, "hello Alice", 0);
        await(() -> alice.chat(chat) != null && alice.chat(chat).optInt("unread") == 1);
        JSONObject row = alice.chatList().get(0);
        assertEquals(chat, row.optLong("id"));
        assertEquals("hello Alice", row.getJSONObject("last").optString("text"));
        // A direct chat's title is the peer's display name, which these tests expect to be the
        // login followed by " Name"; the two strings passed in are the saved and deleted titles.
        assertEquals(bobName + " Name", alice.title(row, "saved", "deleted"));

        // The page is hosted in a bare activity, which lets it be tested without MainActivity;
        // setShown(true) switches its updates on.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChatsPage page = new ChatsPage(host);
        host.setContentView(page);
        page.setShown(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(page, "hello Alice"));
        assertTrue(shows(page, bobName + " Name"));
        // The unread count of 1 from Bob's single message.
        assertTrue(shows(page, "1"));

        // A draft saved on Alice's client shows up in the row once the looper has run.
        alice.setDraft(chat, "half a thought");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(page, "half a thought"));

        bob.sendTyping(chat);
        // The typing label appears on the row, and Alice's client lists Bob among the people
        // typing in this chat.
        await(() -> shows(page, app.getString(com.cyronix.messenger.R.string.chat_typing)));
        assertTrue(alice.typing(chat).contains(bob.myId()));
        page.setShown(false);
    }

    @Test
    public void aNewGroupIsMadeOnThePickPeopleScreen() {
        // twoPeople leaves a cached direct chat with Bob, which gives the picker someone to offer.
        twoPeople();
        PickPeopleActivity screen = start(PickPeopleActivity.class, new Intent(app, PickPeopleActivity.class));
        View root = screen.getWindow().getDecorView();
        // Before any search the screen offers the people of the cached chats.
        await(() -> find(root, TextView.class, bobName + " Name") != null);
        ((View) find(root, TextView.class, bobName + " Name").getParent().getParent()).performClick();
        type(root, com.cyronix.messenger.R.string.chat_group_name, "Chess club");
        tap(root, com.cyronix.messenger.R.string.chat_create_group);
        // Creating the group finishes the picker and starts the conversation screen for the new
        // group.
        await(screen::isFinishing);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        // The group id travels in EXTRA_CHAT; it reads 0 if the extra is absent.
        long group = opened.getLongExtra(ChatActivity.EXTRA_CHAT, 0);
        assertEquals("Chess club", alice.chat(group).optString("title"));
        await(() -> bob.chat(group) != null);
        // Bob's copy lists two members: Alice and himself.
        assertEquals(2, bob.chat(group).optJSONArray("members").length());
    }

    // ── Conversation ───────────────────────────────────────────

    @Test
    public void aSealedTextGoesBothWaysAndTheServerHoldsCiphertextOnly() {
        // Alice sends through the real conversation screen and Bob reads on his client; the
        // server's stored copy is then checked for plaintext.
        long chat = twoPeople();
        ChatActivity screen = start(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_CHAT, chat));
        assertFalse(screen.isFinishing());
        View root = screen.getWindow().getDecorView();

        // Typed into the composer and sent with the send button.
        android.widget.EditText input = find(root, android.widget.EditText.class,
                app.getString(com.cyronix.messenger.R.string.chat_message_hint));
        input.setText("the secret is 42");
        View send = find(root, android.widget.ImageButton.class, app.getString(com.cyronix.messenger.R.string.chat_send));
        // The send button is pressed with a touch-down followed by a touch-up, the way a real tap
        // arrives.
        send.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        send.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));

        await(() -> !bob.messages(chat, Long.MAX_VALUE, 10).isEmpty());
        JSONObject got = bob.messages(chat, Long.MAX_VALUE, 10).get(0);
        assertEquals("the secret is 42", text(got));
        // Bob reads it: the open chat's tick turns double (wider) when the read mark arrives.
        await(() -> tickWidth(root) > 0);
        // Width of the single tick on Alice's sent message, before Bob reads it.
        int single = tickWidth(root);
        // The read mark comes back to Alice, and her tick is drawn wider, as a double tick.
        bob.markRead(chat);
        await(() -> tickWidth(root) > single);
        synchronized (ChatServer.get()) {
            // The stored message body has no trace of the plaintext and carries two keys, one for
            // each person in this chat.
            ChatApi.Message stored = ChatServer.api().chats.get(chat).messages.get(got.optLong("id"));
            assertFalse(stored.body.contains("secret"));
            assertEquals(2, stored.keys.size());
        }

        // Bob answers with the id of the message he received, which makes his message a reply to
        // it.
        bob.sendText(chat, "got it", got.optLong("id"));
        await(() -> shows(root, "got it"));
        // Alice's list is oldest first, so index 1 holds Bob's reply, right after her own message.
        JSONObject reply = alice.messages(chat, Long.MAX_VALUE, 10).get(1);
        assertEquals(got.optLong("id"), reply.optLong("replyTo"));
        // On screen, so no notification for it (the other phone's own notifications share this test system).
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification note : shadowOf(nm).getAllNotifications()) {
            assertFalse((bobName + " Name").equals(note.extras.getString(Notification.EXTRA_TITLE)));
        }
    }

    /** The width of the tick on the own messages shown, 0 when none. */
    private static int tickWidth(View root) {
        // When several own messages carry ticks, the last one found in the walk sets the width.
        int width = 0;
        for (TextView view : texts(root)) {
            if (!(view.getText() instanceof android.text.Spanned)) continue;
            android.text.Spanned text = (android.text.Spanned) view.getText();
            for (android.text.style.ImageSpan span : text.getSpans(0, text.length(), android.text.style.ImageSpan.class)) {
                // Only image spans drawn by ChatUi.Ticks count; any other image inside a message
                // is ignored.
                if (span.getDrawable() instanceof com.cyronix.messenger.chat.ChatUi.Ticks) width = span.getDrawable().getIntrinsicWidth();
            }
        }
        return width;
    }

    /** A view of the type whose hint, text or description is the label. */
    static <T extends View> T find(View root, Class<T> type, String label) {
        // Depth-first search that returns the first view of the type whose hint, text or content
        // description equals the label exactly.
        if (type.isInstance(root)) {
            CharSequence hint = root instanceof TextView ? ((TextView) root).getHint()
                    : root instanceof com.google.android.material.textfield.TextInputLayout
                    ? ((com.google.android.material.textfield.TextInputLayout) root).getHint() : null;
            CharSequence text = root instanceof TextView ? ((TextView) root).getText() : null;
            // String.valueOf turns a missing hint, text or description into "null", so the label
            // "null" would match any such view.
            if (label.equals(String.valueOf(hint)) || label.equals(String.valueOf(text))
                    || label.equals(String.valueOf(root.getContentDescription()))) return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aMessageThatCannotBeOpenedShowsAsSuch() throws Exception {
        // Alice's key on the server is replaced so that Bob's next message is sealed for a key her
        // phone does not hold.
        long chat = twoPeople();
        synchronized (ChatServer.get()) {
            // The user record is changed under the server lock.
            ChatApi.User a = ChatServer.api().byLogin(aliceName);
            // Another key for Alice on the server: Bob wraps for a key Alice's phone doesn't hold.
            a.pubkey = ChatCrypto.encodePublic(ChatCrypto.newKeyPair().getPublic());
        }
        // Bob reloads Alice's profile and waits until he holds a public key that differs from
        // hers, so his next send uses the wrong key.
        bob.refreshUsers(java.util.Collections.singletonList(alice.myId()));
        ChatServer.await(() -> !alice.myPublicKey().equals(bob.user(alice.myId()).optString("pubkey")));
        bob.sendText(chat, "you can't read this", 0);
        await(() -> !alice.messages(chat, Long.MAX_VALUE, 10).isEmpty());
        JSONObject got = alice.messages(chat, Long.MAX_VALUE, 10).get(0);
        // Alice's client keeps the message but flags it as undecryptable.
        assertTrue(got.optBoolean("undecryptable"));
        // The notification preview for such a message is the app's undecryptable text, not any
        // content.
        assertEquals(app.getString(com.cyronix.messenger.R.string.chat_undecryptable), ChatNotifier.preview(app, got));
    }

    /**
     * Once Bob blocks Alice, her send is refused. The message stays pending and marked failed, and
     * is delivered by retry after Bob unblocks her.
     */
    @Test
    public void aRefusedSendStaysFailedAndReportsTheServersCode() {
        long chat = twoPeople();
        ChatServer.<Void>call(done -> bob.block(alice.myId(), true, done));
        List<String> errors = new ArrayList<>();
        alice.addListener(new Chats.Listener() {
            // Error codes passed to onSendError are collected so the test can wait for exactly
            // one.
            @Override public void onSendError(long c, String error) {
                errors.add(error);
            }
        });
        alice.sendText(chat, "are you there?", 0);
        await(() -> errors.size() == 1);
        // The listener gets the server's code unchanged, "blocked_by", not a translated message.
        assertEquals("blocked_by", errors.get(0));
        // The refused message is still in Alice's pending list, now with its failed flag set.
        JSONObject pending = alice.pending(chat).get(0);
        assertTrue(pending.optBoolean("failed"));

        ChatServer.<Void>call(done -> bob.block(alice.myId(), false, done));
        // The retry uses the pending entry's id. The wait after it needs both that Alice's pending
        // list has emptied and that Bob received the message.
        alice.retry(pending.optLong("id"));
        await(() -> alice.pending(chat).isEmpty() && !bob.messages(chat, Long.MAX_VALUE, 5).isEmpty());
        assertEquals("are you there?", text(bob.messages(chat, Long.MAX_VALUE, 5).get(0)));
    }

    /**
     * Each change made on one client is checked on the other: an edit, a reaction toggled on and
     * off, a pin with its system line, unpinning all, and a delete for everyone.
     */
    @Test
    public void editReactPinAndDeleteForEveryoneReachTheOtherSide() throws Exception {
        long chat = twoPeople();
        alice.sendText(chat, "see you at 5", 0);
        await(() -> bob.messages(chat, Long.MAX_VALUE, 5).size() == 1);
        // The id Bob sees is the same id Alice's client later uses for her copy of the message.
        long id = bob.messages(chat, Long.MAX_VALUE, 5).get(0).optLong("id");
        await(() -> alice.message(id) != null); // the server's answer to the sender may come after the push

        alice.edit(id, "see you at 6");
        await(() -> "see you at 6".equals(text(bob.message(id))));
        // An edited message carries a positive edit time.
        assertTrue(bob.message(id).optLong("edited") > 0);

        ChatServer.<Void>call(done -> bob.react(bob.message(id), "👍", done));
        // Alice's copy of the message is checked for Bob's reaction, which shows the reaction
        // reached her side.
        await(() -> "👍".equals(alice.message(id) == null ? null : bob.myReaction(alice.message(id))));
        ChatServer.<Void>call(done -> bob.react(bob.message(id), "👍", done)); // the same again takes it back
        assertNull(bob.myReaction(bob.message(id)));

        ChatServer.<Void>call(done -> alice.pin(alice.message(id), true, false, true, done));
        // Both the pinned list and the message's own pinned state have to show it on Bob's side.
        await(() -> bob.pinned(chat).size() == 1 && bob.isPinned(bob.message(id)));
        // Pinned for both in a private chat: a "pinned" line comes with it.
        await(() -> {
            for (JSONObject m : bob.messages(chat, Long.MAX_VALUE, 10)) {
                if (m.has("sys") && "pinned".equals(m.optJSONObject("sys").optString("e"))) return true;
            }
            return false;
        });
        ChatServer.<Void>call(done -> bob.unpinAll(chat, done));
        assertTrue(bob.pinned(chat).isEmpty());

        // The true flag deletes for everyone: the message is gone on Bob's side and on Alice's.
        ChatServer.<Void>call(done -> alice.delete(java.util.Collections.singletonList(id), true, done));
        await(() -> bob.message(id) == null);
        assertNull(alice.message(id));
    }

    @Test
    public void historyComesInPagesOnAPhoneThatSawNothing() throws Exception {
        long chat = twoPeople();
        // 55 texts, plus one "pinned" system line from the pin below, give 56 messages in all on
        // the server.
        for (int i = 1; i <= 55; i++) bob.sendText(chat, "line " + i, 0);
        await(() -> bob.pending(chat).isEmpty());
        JSONObject first = bob.messages(chat, Long.MAX_VALUE, 100).get(0);
        ChatServer.<Void>call(done -> bob.pin(first, true, false, true, done)); // and a "pinned" line: 56

        // A second device for Alice, with its own empty storage, so the whole history has to come
        // from the server.
        Chats phone = ChatServer.otherPhone(app, aliceName + "_tablet");
        ChatServer.<Void>call(done -> phone.login(aliceName, "alice-password", done));
        // The pin bar's message is far back in the history, yet it is there before any page loads.
        await(() -> phone.pinned(chat).size() == 1);
        assertEquals("line 1", text(phone.pinned(chat).get(0)));
        // The first load returns 50 messages; the older page then has the remaining 6 (56 minus
        // 50), and a third load finds nothing older.
        assertEquals(50, (int) ChatServer.<Integer>call(done -> phone.loadMessages(chat, false, done)));
        assertEquals(6, (int) ChatServer.<Integer>call(done -> phone.loadMessages(chat, true, done)));
        assertEquals(0, (int) ChatServer.<Integer>call(done -> phone.loadMessages(chat, true, done)));
        List<JSONObject> all = phone.messages(chat, Long.MAX_VALUE, 100);
        assertEquals(56, all.size());
        assertEquals("line 1", text(all.get(0)));
        assertEquals("line 55", text(all.get(54)));
        phone.logout();
    }

    /**
     * Group permissions and roles are enforced on the server side, not only checked by the client.
     */
    @Test
    public void groupRulesHoldOnTheServer() throws Exception {
        twoPeople();
        // The creator becomes owner, and Bob, added at creation, becomes an ordinary member.
        long group = ChatServer.<Long>call(done -> alice.createGroup("Study group",
                java.util.Collections.singletonList(bob.myId()), done));
        await(() -> bob.chat(group) != null);
        assertEquals("member", member(bob.chat(group), bob.myId()).optString("role"));
        assertEquals("owner", member(alice.chat(group), alice.myId()).optString("role"));

        // Bob may not write text any more; the server refuses and tells why.
        JSONObject noText = new JSONObject().put("text", false);
        // Text is turned off for Bob alone; his client sees it through the "myPerms" object of the
        // chat.
        ChatServer.<Long>call(done -> alice.setMemberPerms(group, bob.myId(), noText, done));
        await(() -> !bob.chat(group).optJSONObject("myPerms").optBoolean("text"));
        List<String> errors = new ArrayList<>();
        bob.addListener(new Chats.Listener() {
            @Override public void onSendError(long c, String error) {
                errors.add(error);
            }
        });
        bob.sendText(group, "hi all", 0);
        await(() -> errors.contains("not_allowed"));
        // The refused send stays in Bob's pending list, as in the blocked-send test.
        assertEquals(1, bob.pending(group).size());

        // A member can't remove the owner; the owner removes Bob, whose chat goes away.
        assertEquals(app.getString(com.cyronix.messenger.R.string.chat_e_no_right),
                ChatServer.<Long>error(done -> bob.removeMember(group, alice.myId(), done)));
        ChatServer.<Long>call(done -> alice.removeMember(group, bob.myId(), done));
        await(() -> bob.chat(group) == null);
        // The removal leaves a system message with event "removed" as the group's last message on
        // Alice's side.
        JSONObject last = alice.chat(group).getJSONObject("last");
        assertEquals("removed", last.getJSONObject("sys").optString("e"));
    }

    private static JSONObject member(JSONObject chat, long id) {
        // Linear search of the chat's member array by id; returns null when the id is not among
        // them.
        JSONArray members = chat.optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.optJSONObject(i).optLong("id") == id) return members.optJSONObject(i);
        }
        return null;
    }

    // ── Media ──────────────────────────────────────────────────

    @Test
    public void aFileIsSentEncryptedAndTheOtherSideDownloadsAndOpensIt() throws Exception {
        // A 540,000-byte file (27 characters times 20,000) is sent encrypted. Bob fetches it only
        // after a truncated copy on the server has been refused, and the full copy then opens byte
        // for byte.
        long chat = twoPeople();
        File picked = new File(app.getCacheDir(), "notes.txt");
        byte[] content = "meet at the library at five".repeat(20000).getBytes(StandardCharsets.UTF_8);
        Files.write(picked.toPath(), content);
        // ChatMedia.file describes the picked file as an attachment, which is then sent along with
        // a caption.
        JSONObject att = ChatMedia.file(app, Uri.fromFile(picked));
        alice.sendMedia(chat, "the notes", 0, new JSONArray().put(att));
        await(() -> !bob.messages(chat, Long.MAX_VALUE, 10).isEmpty());
        JSONObject got = bob.messages(chat, Long.MAX_VALUE, 10).get(0);
        assertEquals("the notes", text(got));
        JSONObject received = got.getJSONArray("atts").getJSONObject(0);
        // Receiving the message does not download the file; Bob holds no copy until he fetches it.
        assertFalse(bob.hasMedia(received));
        byte[] blob;
        synchronized (ChatServer.get()) {
            blob = ChatServer.api().media.get(received.getString("id"));
            // The stored blob has exactly the length ChatCrypto.encryptedSize gives for the
            // plaintext length, and ISO-8859-1 maps each byte to one character, so the plaintext
            // cannot be found in it.
            assertEquals(ChatCrypto.encryptedSize(content.length), blob.length);
            assertFalse(new String(blob, StandardCharsets.ISO_8859_1).contains("library"));
            // Cut after its first chunk, the file must not open as a shorter one.
            ChatServer.api().media.put(received.getString("id"),
                    java.util.Arrays.copyOf(blob, (int) ChatCrypto.encryptedSize(ChatCrypto.FILE_CHUNK)));
        }
        assertNotNull(ChatServer.<File>error(done -> bob.fetch(got.optLong("id"), 0, done)));
        assertFalse(bob.hasMedia(received));
        synchronized (ChatServer.get()) {
            // The full blob goes back under the lock before the fetch is tried again.
            ChatServer.api().media.put(received.getString("id"), blob);
        }
        File file = ChatServer.<File>call(done -> bob.fetch(got.optLong("id"), 0, done));
        assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(file.toPath())));
        assertTrue(bob.hasMedia(received));
        // With the download finished, the progress query for "dl:" plus the media id returns -1.
        assertEquals(-1, bob.progress("dl:" + received.getString("id")));
    }

    @Test
    public void savedMessagesAreTheChatWithYourself() {
        ChatServer.register(alice, aliceName, "alice-password");
        // Opening a direct chat with one's own id makes the saved-messages chat; its peer is Alice
        // herself.
        long saved = ChatServer.<Long>call(done -> alice.openDirect(alice.myId(), done));
        assertEquals(alice.myId(), alice.peer(alice.chat(saved)));
        // The title of that chat is the first of the two strings passed in.
        assertEquals("Saved", alice.title(alice.chat(saved), "Saved", "Deleted"));
        alice.sendText(saved, "buy milk", 0);
        // The send has to leave the pending list and appear as a stored message.
        await(() -> alice.pending(saved).isEmpty() && alice.messages(saved, Long.MAX_VALUE, 5).size() == 1);
        assertEquals("buy milk", text(alice.messages(saved, Long.MAX_VALUE, 5).get(0)));
    }

    @Test
    public void aNewProfilePhotoReachesTheOtherSideAndAStickerPreviews() throws Exception {
        long chat = twoPeople();
        File picked = new File(app.getCacheDir(), "me.png");
        // A 600 by 400 image, not square, so the square check below shows the avatar was cropped.
        android.graphics.Bitmap square = android.graphics.Bitmap.createBitmap(600, 400, android.graphics.Bitmap.Config.ARGB_8888);
        square.eraseColor(0xff3366cc);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            square.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatServer.<Void>call(done -> alice.setAvatar(Uri.fromFile(picked), done));
        String avatar = alice.me().optString("avatar");
        assertFalse(avatar.isEmpty() || "null".equals(avatar));
        // Alice's avatar history for herself now holds one entry.
        assertEquals(1, ChatServer.<JSONArray>call(done -> alice.avatars(alice.myId(), done)).length());

        // Bob sees the new avatar id on Alice's profile before he downloads the file.
        await(() -> avatar.equals(bob.user(alice.myId()).optString("avatar")));
        File file = ChatServer.<File>call(done -> bob.avatar(avatar, done));
        android.graphics.Bitmap got = android.graphics.BitmapFactory.decodeFile(file.getPath());
        assertEquals(got.getWidth(), got.getHeight()); // cut to a square

        bob.sendSticker(chat, "emoji:0", 0);
        await(() -> !alice.messages(chat, Long.MAX_VALUE, 5).isEmpty());
        JSONObject sticker = alice.messages(chat, Long.MAX_VALUE, 5).get(0);
        assertEquals("emoji:0", sticker.optString("sticker"));
        // The preview is the sticker's emoji, a space, and the app's sticker label.
        assertEquals(Stickers.emojiOf("emoji:0") + " " + app.getString(com.cyronix.messenger.R.string.chat_sticker),
                ChatNotifier.preview(app, sticker));
    }

    @Test
    public void aPhotoDownloadsByItselfInTheOpenChatAndOpensInTheViewer() throws Exception {
        // Alice has the chat open on screen when Bob's photo arrives, so the bubble downloads the
        // photo without a tap.
        long chat = twoPeople();
        File picked = new File(app.getCacheDir(), "sunset.png");
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(320, 200, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xffcc6633);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatActivity screen = start(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_CHAT, chat));
        // ChatMedia.media builds the attachment from the picked image, and the caption is empty.
        bob.sendMedia(chat, "", 0, new JSONArray().put(ChatMedia.media(app, Uri.fromFile(picked))));
        await(() -> !alice.messages(chat, Long.MAX_VALUE, 5).isEmpty());
        JSONObject message = alice.messages(chat, Long.MAX_VALUE, 5).get(0);
        JSONObject att = message.getJSONArray("atts").getJSONObject(0);
        assertEquals("photo", att.optString("kind"));
        assertEquals(app.getString(com.cyronix.messenger.R.string.chat_photo), ChatNotifier.preview(app, message));
        // Auto-download is on: the bubble fetched it without a tap.
        await(() -> alice.hasMedia(att));
        // The downloaded file decodes as a bitmap, so a real image landed on Alice's phone.
        assertNotNull(android.graphics.BitmapFactory.decodeFile(alice.mediaFile(att.getString("id")).getPath()));

        // openChat on the conversation screen starts the viewer, and that intent is then started
        // as its own activity.
        ImageViewerActivity.openChat(screen, chat, message.optLong("id"), 0);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        ImageViewerActivity shown = start(ImageViewerActivity.class, viewer);
        assertFalse(shown.isFinishing());
    }

    // ── Contacts ───────────────────────────────────────────────

    @Test
    public void contactsListThePeopleOfYourChats() {
        // The contacts page is built from the people of cached chats; Bob is there once twoPeople
        // has opened a chat with him.
        twoPeople();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ContactsPage page = new ContactsPage(host);
        host.setContentView(page);
        page.setShown(true);
        await(() -> shows(page, bobName + " Name"));
        page.setShown(false);
    }

    // ── Notifications and the local cache ─────────────────────

    @Test
    public void aMessageForAChatNotOnScreenIsNotifiedAndTheCacheShowsItAfterARestart() throws Exception {
        // Bob opens a conversation Alice's phone has never seen: its first message is notified too.
        ChatServer.register(alice, aliceName, "alice-password");
        // Bob is registered but not brought to the foreground; only Alice's connection is waited
        // for.
        ChatServer.register(bob, bobName, "bob-password");
        alice.foreground(true);
        await(alice::isConnected);
        ChatServer.<JSONArray>call(alice::sessions); // queued behind her first sync, so the chat is new to her phone
        long chat = ChatServer.<Long>call(done -> bob.openDirect(alice.myId(), done));
        bob.sendText(chat, "dinner at eight?", 0);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Exactly one notification, titled with Bob's display name and showing the message text.
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification note = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(bobName + " Name", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("dinner at eight?", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Muted for good: the next message comes in silence.
        ChatServer.<Long>call(done -> alice.mute(chat, -1, done));
        assertTrue(Chats.muted(alice.chat(chat)));
        bob.sendText(chat, "hello?", 0);
        // The second message is stored on Alice's phone, yet the only notification still shows the
        // first text, so nothing new was posted.
        await(() -> alice.messages(chat, Long.MAX_VALUE, 5).size() == 2);
        assertEquals("dinner at eight?",
                shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The app starts again with the server gone: the chats show from the cache.
        ChatServer.newProcess();
        Chats again = Chats.get(app);
        assertTrue(again.loggedIn());
        assertEquals("hello?", again.chat(chat).getJSONObject("last").optString("text"));
        assertEquals("dinner at eight?", text(again.messages(chat, Long.MAX_VALUE, 5).get(0)));
        // The new instance takes Alice's place, so tearDown signs this one out.
        alice = again;
    }

    // ── QR profile links ──────────────────────────────────────────

    @Test
    public void theScannerAcceptsTheProfileLinkTheAppWrites() throws Exception {
        // The private PROFILE pattern is read by reflection, so the link that ProfilePage writes
        // is checked against the exact pattern the QR sheet uses.
        java.lang.reflect.Field field = QrSheet.class.getDeclaredField("PROFILE");
        field.setAccessible(true);
        java.util.regex.Matcher m = ((java.util.regex.Pattern) field.get(null)).matcher(ProfilePage.link("some_body"));
        assertTrue(m.matches());
        // The pattern's first group captures the username from the link.
        assertEquals("some_body", m.group(1));
        // The same username under another host does not match, so only links in the app's own form
        // are accepted.
        assertFalse(((java.util.regex.Pattern) field.get(null)).matcher("https://elsewhere.example/@some_body").matches());
    }
}
