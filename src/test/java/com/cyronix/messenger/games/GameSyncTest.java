package com.cyronix.messenger.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyronix.standin.GamesApi;
import com.cyronix.standin.StandIn;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Progress sync and the leaderboard, through GameData against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GameSyncTest {

    private StandIn server;
    private GamesApi api;
    private Context app;
    private SharedPreferences games;

    @Before
    public void setUp() {
        server = GamesServer.fresh();
        api = GamesServer.games();
        app = RuntimeEnvironment.getApplication();
        GamesServer.store(app);
        games = app.getSharedPreferences(GameData.GAMES, Context.MODE_PRIVATE);
    }

    /**
     * Blocks until GameData.sync reports completion, and fails the test if GamesServer.await gives
     * up first.
     */
    private void sync() {
        AtomicBoolean done = new AtomicBoolean();
        GameData.sync(app, () -> done.set(true));
        GamesServer.await(done::get);
    }

    /**
     * Only a synced record named exactly Ann counts, so finding it also proves the typed name was
     * trimmed before upload.
     */
    private GamesApi.Player me() {
        synchronized (server) {
            for (GamesApi.Player p : api.players.values()) if (p.synced && p.name.equals("Ann")) return p;
        }
        throw new AssertionError("the app's player is not on the server");
    }

    @Test
    public void syncUploadsProgressAndTakesBackTheServersChanges() {
        games.edit().putInt("best_MERGE", 512).apply();
        GameData.setPlayerName(app, "  Ann  ");
        sync();
        GamesApi.Player p = me();
        assertEquals(512, p.state.getAsJsonObject("best").get("MERGE").getAsInt());
        assertFalse(GameData.isBanned(app));

        // The admin resets 2048 and bans the player while the phone goes on playing.
        synchronized (server) {
            api.reset(p.id, "MERGE");
            api.setBanned(p.id, true);
        }
        // The phone's newer 1024 does not survive: after an admin reset the server's value wins
        // over the local best, so the check below reads 0 rather than 1024.
        games.edit().putInt("best_MERGE", 1024).apply();
        sync();
        assertEquals(0, games.getInt("best_MERGE", -1));
        assertTrue(GameData.isBanned(app));

        // From now on the phone's uploads are kept again.
        games.edit().putInt("best_MERGE", 64).apply();
        // Once the reset has been taken, an upload of 64 lands on the server and the phone keeps
        // it too.
        sync();
        synchronized (server) {
            assertEquals(64, p.state.getAsJsonObject("best").get("MERGE").getAsInt());
        }
        assertEquals(64, games.getInt("best_MERGE", -1));
    }

    @Test
    public void leaderboardShowsThePlayersOrSaysItIsOffline() throws Exception {
        synchronized (server) {
            // Bob is put straight into the server's table as a second synced player with a best of
            // 900 in BUBBLES.
            GamesApi.Player bob = api.player("bob-device");
            bob.name = "Bob";
            bob.synced = true;
            bob.state = JsonParser.parseString("{\"best\":{\"BUBBLES\":900}}").getAsJsonObject();
        }
        games.edit().putInt("best_BUBBLES", 1200).apply();
        GameData.setPlayerName(app, "Ann");
        AtomicReference<JSONObject> board = new AtomicReference<>();
        // The leaderboard is requested from the sync callback, so it is fetched only after Ann's
        // 1200 has been uploaded.
        GameData.sync(app, () -> GameData.leaderboard(board::set));
        GamesServer.await(() -> board.get() != null);

        List<String> shown = BoardHost.texts(Leaderboard.build(app, board.get()));
        assertTrue(shown.toString(), shown.contains("Ann") && shown.contains("1200") && shown.contains("Bob"));
        // A null board is rendered as the offline message.
        assertTrue(BoardHost.texts(Leaderboard.build(app, null)).contains(app.getString(
                com.cyronix.messenger.R.string.leaderboard_offline)));
    }
}
