package com.cyronix.messenger.games;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cyronix.messenger.data.Store;

import com.cyronix.standin.GamesApi;
import com.cyronix.standin.StandIn;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The test JVM's stand-in server, seen from the games side. */
final class GamesServer {

    static StandIn get() {
        return StandIn.shared();
    }

    /** The shared server with no players, so no earlier test's revision reaches this one's phone. */
    static StandIn fresh() {
        StandIn s = get();
        synchronized (s) {
            games().players.clear();
            games().backups.clear();
        }
        return s;
    }

    /**
     * A Store (and Chats, which a game on screen holds in the foreground) for this test's application:
     * both keep the first context they are given, and each test has an application (and preferences) of its own.
     */
    static Store store(Context app) {
        try {
            for (Class<?> type : new Class<?>[] {Store.class, com.cyronix.messenger.chat.Chats.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Store.init(app);
        return Store.get();
    }

    static GamesApi games() {
        return get().api(GamesApi.class);
    }

    /** The best score of a game on the server, over all players; -1 with none. */
    static int best(String game) {
        StandIn s = get();
        synchronized (s) {
            int best = -1;
            for (GamesApi.Player p : games().players.values()) {
                JsonObject scores = p.state.has("best") ? p.state.getAsJsonObject("best") : null;
                if (scores != null && scores.has(game)) best = Math.max(best, scores.get(game).getAsInt());
            }
            return best;
        }
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
