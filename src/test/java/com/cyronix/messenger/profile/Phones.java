package com.cyronix.messenger.profile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyronix.messenger.chat.ChatServer;
import com.cyronix.messenger.chat.Chats;
import com.cyronix.standin.ChatApi;
import com.cyronix.standin.StandIn;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The stand-in server shared by the test JVM, a second phone (another Chats client with storage of
 * its own), waiting for answers on the main looper, and finding and tapping views by their text.
 */
final class Phones {

    private Phones() {}

    static StandIn server() {
        return StandIn.shared();
    }

    static ChatApi api() {
        return server().api(ChatApi.class);
    }

    /** A fresh app process: no Chats or Store left from an earlier test. */
    static void newProcess() throws ReflectiveOperationException {
        ChatServer.newProcess();
    }

    /** Another phone's messenger client: the app's own Chats over storage of its own. */
    static Chats otherPhone(Context app, String name) throws ReflectiveOperationException {
        return ChatServer.otherPhone(app, name);
    }

    /**
     * Runs the main looper until the condition holds (server answers arrive on it), moving its
     * clock on with the real one so that delayed steps run too.
     */
    static void await(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("waited in vain", i < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(15));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Calls a Chats method taking a Done and waits for its answer; fails on an error. */
    static <T> T call(Consumer<Chats.Done<T>> call) {
        AtomicReference<Object[]> got = new AtomicReference<>();
        call.accept((value, error) -> got.set(new Object[]{value, error}));
        await(() -> got.get() != null);
        if (got.get()[1] != null) throw new AssertionError("error: " + got.get()[1]);
        @SuppressWarnings("unchecked") T value = (T) got.get()[0];
        return value;
    }

    /** Registers an account with the e-mail code the stand-in keeps, and waits until it is in. */
    static void register(Chats chats, String username, String password) {
        String email = username.toLowerCase() + "@mail.test";
        Phones.<Void>call(done -> chats.emailCode(email, "register", done));
        String code;
        synchronized (server()) {
            code = api().codes.get(email);
        }
        Phones.<Void>call(done -> chats.register(username, username + " Name", password, email, code, done));
        await(chats::loggedIn);
    }

    /** A user of the stand-in, read under its lock. */
    static <T> T onServer(java.util.function.Supplier<T> read) {
        synchronized (server()) {
            return read.get();
        }
    }

    // ── Views ─────────────────────────────────────────────────────

    static List<View> all(View root, Predicate<View> match) {
        List<View> out = new ArrayList<>();
        collect(root, match, out);
        return out;
    }

    private static void collect(View view, Predicate<View> match, List<View> out) {
        if (match.test(view)) out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), match, out);
        }
    }

    /** The shown TextView whose text is exactly {@code text}, or null. */
    static TextView text(View root, String text) {
        for (View view : all(root, v -> v instanceof TextView
                && text.equals(String.valueOf(((TextView) v).getText())))) {
            if (view.isShown() || view.getVisibility() == View.VISIBLE) return (TextView) view;
        }
        return null;
    }

    /** Taps the view that shows {@code text}: the first shown one that listens, or whose parent does. */
    static void tap(View root, String text) {
        List<View> shown = all(root, v -> v instanceof TextView
                && (v.isShown() || v.getVisibility() == View.VISIBLE)
                && text.equals(String.valueOf(((TextView) v).getText())));
        assertTrue("no view shows \"" + text + "\"", !shown.isEmpty());
        for (View view : shown) {
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("nothing listens on \"" + text + "\"");
    }

    /** The content of the dialog on top (ChatSheet's sheets and the QR card are dialogs). */
    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog.getWindow().getDecorView();
    }
}
