package com.cyronix.messenger.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.chat.Chats;
import com.cyronix.messenger.data.Store;
import com.cyronix.standin.ChatApi;
import com.cyronix.standin.CoreApi;
import com.cyronix.standin.StandIn;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app as a user starts it, against the test JVM's stand-in server. */
final class App {
    private App() {
    }

    static StandIn server() {
        return StandIn.shared();
    }

    static CoreApi core() {
        return server().api(CoreApi.class);
    }

    /** A fresh app process: no Store, Chats or once-per-process flags left from an earlier test. */
    static void newProcess() {
        server();
        try {
            reset(Store.class, "instance");
            reset(Chats.class, "instance");
            // Snackbars queue behind one left showing by an earlier test's activity.
            reset(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
            Field banner = MainActivity.class.getDeclaredField("updateBannerShown");
            banner.setAccessible(true);
            banner.set(null, false);
            Field test = MainActivity.class.getDeclaredField("pendingTest"); // an admin test asked by an earlier test
            test.setAccessible(true);
            test.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The intro clip plays only while the server says so; most tests want the screen itself.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putBoolean("intro_video", false).commit();
    }

    private static void reset(Class<?> type, String field) throws ReflectiveOperationException {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the server answers on other threads. */
    static void await(BooleanSupplier done) {
        // Counted in real sleeps: under Robolectric System.currentTimeMillis() is the looper's clock.
        for (int i = 0; i < 2000; i++) {
            if (done.getAsBoolean()) return;
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
                // a stopped stream thread's interrupt is no reason to stop waiting
            }
        }
        throw new AssertionError("still waiting after 20 s");
    }

    /** Signs a new messenger account in on this phone (the e-mail code is the one the stand-in printed). */
    static void login(String username) {
        Chats chats = Chats.get(RuntimeEnvironment.getApplication());
        String email = username + "@mail.test";
        call(done -> chats.emailCode(email, "register", done));
        String code;
        synchronized (server()) {
            code = server().api(ChatApi.class).codes.get(email);
        }
        call(done -> chats.register(username, "Name " + username, "password-" + username, email, code, done));
    }

    private static void call(Consumer<Chats.Done<Void>> call) {
        AtomicReference<String[]> got = new AtomicReference<>();
        call.accept((value, error) -> got.set(new String[]{error}));
        await(() -> got.get() != null);
        if (got.get()[0] != null) throw new AssertionError(got.get()[0]);
    }

    /**
     * A schedule of its own for one test, seen by the signed-in user only: Monday to Sunday, both weeks, a
     * lesson in the first slot of the given times (and "Physics" in the second slot on Mondays).
     */
    static CoreApi.Schedule schedule(String id, String start, String end) {
        com.cyronix.messenger.model.AppData data = com.cyronix.messenger.model.AppData.createDefault();
        data.title = id;
        data.timeSlots.get(0).start = start;
        data.timeSlots.get(0).end = end;
        for (int day = 0; day < 7; day++) {
            data.oddWeek.get(day).set(0, "Mathematics Ivanov I.I. 305");
            data.evenWeek.get(day).set(0, "Mathematics Ivanov I.I. 305");
        }
        data.oddWeek.get(0).set(1, "Physics");
        data.normalize();
        data.updatedAt = 1;
        CoreApi.Schedule schedule = new CoreApi.Schedule(id, "Group " + id);
        schedule.password = "pw-" + id;
        schedule.doc = com.google.gson.JsonParser.parseString(data.toJson()).getAsJsonObject();
        long me = Chats.get(RuntimeEnvironment.getApplication()).myId();
        synchronized (server()) {
            schedule.users.put(me, System.currentTimeMillis());
            core().schedules.put(id, schedule);
        }
        return schedule;
    }

    /** Shows that schedule, as the schedule picker does. */
    static void select(String id) {
        Chats.get(RuntimeEnvironment.getApplication()).loadSchedules();
        await(() -> Store.get().schedules().stream().anyMatch(s -> s.id.equals(id)));
        Store.get().selectSchedule(id);
        Chats.get(RuntimeEnvironment.getApplication()).loadSchedule(id);
        await(() -> id.equals(Store.get().data().title));
    }

    private static int names;

    /** A username no earlier test took. */
    static String newName() {
        return "user" + System.nanoTime() % 1_000_000_000L + (names++);
    }

    /** The first view under root that is of the type and passes the test, or null. */
    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible view whose content description or text is the given string, or its clickable holder. */
    static View labelled(View root, String label) {
        View found = find(root, View.class, v -> v.isShown() && (label.contentEquals(v.getContentDescription() == null
                ? "" : v.getContentDescription())
                || v instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) v).getText())));
        View clickable = found;
        while (clickable != null && !clickable.isClickable() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        return clickable != null && clickable.isClickable() ? clickable : found;
    }
}
