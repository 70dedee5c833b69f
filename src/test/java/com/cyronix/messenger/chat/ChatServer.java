package com.cyronix.messenger.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.cyronix.messenger.data.Store;
import com.cyronix.standin.ChatApi;
import com.cyronix.standin.StandIn;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The stand-in server the messenger tests share, and a second phone: another Chats client with its own storage,
 * for the other side of a conversation.
 */
public final class ChatServer {

    private ChatServer() {}

    static StandIn get() {
        return StandIn.shared();
    }

    static ChatApi api() {
        return get().api(ChatApi.class);
    }

    /** A fresh app process: no Chats or Store from an earlier test (their contexts are gone). */
    public static void newProcess() throws ReflectiveOperationException {
        get();
        for (Class<?> type : new Class<?>[]{Chats.class, Store.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Another phone's messenger client: the app's own Chats over storage of its own. */
    public static Chats otherPhone(Context app, String name) throws ReflectiveOperationException {
        File root = new File(app.getFilesDir().getParentFile(), "phone_" + name);
        Context phone = new ContextWrapper(app) {
            @Override public File getDatabasePath(String db) {
                File dir = new File(root, "databases");
                dir.mkdirs();
                return new File(dir, db);
            }

            @Override public File getFilesDir() {
                return dir("files");
            }

            @Override public File getCacheDir() {
                return dir("cache");
            }

            @Override public File getNoBackupFilesDir() {
                return dir("no_backup");
            }

            @Override public Context getApplicationContext() {
                return this;
            }

            private File dir(String sub) {
                File dir = new File(root, sub);
                dir.mkdirs();
                return dir;
            }
        };
        Constructor<Chats> make = Chats.class.getDeclaredConstructor(Context.class);
        make.setAccessible(true);
        return make.newInstance(phone);
    }

    /** Runs the main looper until the condition holds (server answers and events arrive on it). */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Calls a Chats method taking a Done and waits for its answer; fails on an error. */
    static <T> T call(java.util.function.Consumer<Chats.Done<T>> call) {
        AtomicReference<Object[]> got = new AtomicReference<>();
        call.accept((value, error) -> got.set(new Object[]{value, error}));
        await(() -> got.get() != null);
        if (got.get()[1] != null) throw new AssertionError("error: " + got.get()[1]);
        @SuppressWarnings("unchecked") T value = (T) got.get()[0];
        return value;
    }

    /** The error text a Chats call answers with (null when it succeeded). */
    static <T> String error(java.util.function.Consumer<Chats.Done<T>> call) {
        AtomicReference<Object[]> got = new AtomicReference<>();
        call.accept((value, error) -> got.set(new Object[]{value, error}));
        await(() -> got.get() != null);
        return (String) got.get()[1];
    }

    /** Registers an account (with the e-mail code the stand-in printed) on a client. */
    static void register(Chats chats, String username, String password) {
        String email = username.toLowerCase() + "@mail.test";
        ChatServer.<Void>call(done -> chats.emailCode(email, "register", done));
        String code;
        synchronized (get()) {
            code = api().codes.get(email);
        }
        ChatServer.<Void>call(done -> chats.register(username, username + " Name", password, email, code, done));
    }
}
