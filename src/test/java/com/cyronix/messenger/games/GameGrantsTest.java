package com.cyronix.messenger.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyronix.messenger.data.Store;
import com.cyronix.standin.GamesApi;
import com.cyronix.standin.StandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/** Admin grants: a game on screen takes its own currency, otherwise the stored state changes. */
@RunWith(RobolectricTestRunner.class)
public class GameGrantsTest {

    private Context app;
    private StandIn server;
    private GamesApi api;

    @Before
    public void setUp() {
        server = GamesServer.fresh();
        api = GamesServer.games();
        app = RuntimeEnvironment.getApplication();
        GamesServer.store(app);
    }

    private JSONObject state(String prefs) throws Exception {
        return new JSONObject(app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("state", "{}"));
    }

    /** Store's heartbeat, which brings the admin's grants. */
    private static void ping() throws Exception {
        Method ping = Store.class.getDeclaredMethod("ping");
        ping.setAccessible(true);
        ping.invoke(Store.get());
    }

    @Test
    public void grantsFromThePingChangeTheStoredStateOfGamesNotOnScreen() throws Exception {
        String me = Store.get().installId();
        synchronized (server) {
            api.grant(me, "pet_coins", 40);        // a pet never saved starts with 60
            api.grant(me, "zen_gems", 7.6);
            api.grant(me, "chips", -1500);         // balances never go below zero
            api.grant(me, "tycoon_coins", 1500);
        }
        ping();
        GamesServer.await(() -> {
            synchronized (server) {
                return api.pendingGrants(me).size() == 0;   // the app confirmed them
            }
        });
        assertEquals(100, state("pet").getLong("coins"));
        assertEquals(8, state("zen").getLong("gems"));
        assertEquals(ZenView.FORMAT, state("zen").getInt("format"));
        assertEquals(0, CasinoBank.chips(app));
        assertEquals(1500, Double.longBitsToDouble(app.getSharedPreferences(GameData.TAP, Context.MODE_PRIVATE)
                .getLong("coins", 0)), 0);

        assertEquals("\u221220 " + app.getString(com.cyronix.messenger.R.string.grant_zen_gems),
                GameGrants.describe(app, "zen_gems", -20));
        assertEquals("+1.5K " + app.getString(com.cyronix.messenger.R.string.grant_tycoon_coins),
                GameGrants.describe(app, "tycoon_coins", 1500));
    }

    @Test
    public void theGameOnScreenTakesItsCurrencyAndKeepsIt() throws Exception {
        ActivityController<GameActivity> pet = GameActivityTest.open(Game.PET);
        assertTrue(Store.get().isForeground()); // the heartbeat that brings grants runs while a game is shown
        long before = state("pet").getLong("coins");
        GameGrants.apply(app, "pet_coins", 40);
        GameGrants.apply(app, "zen_coins", 5);          // not the pet's: stored for Zen
        // The pet saves its own copy on pause; a grant written behind its back would be lost here.
        pet.pause().stop().destroy();
        assertEquals(before + 40, state("pet").getLong("coins"));
        assertEquals(5, state("zen").getDouble("coins"), 0);
    }

    @Test
    public void aGrantHandedOutAgainBeforeItsConfirmationLandsIsNotAppliedTwice() throws Exception {
        org.json.JSONArray grants = new org.json.JSONArray();
        for (int i = 0; i < 101; i++) {
            grants.put(new JSONObject().put("id", "g" + i).put("currency", "pet_coins").put("amount", 1));
        }
        Method take = Store.class.getDeclaredMethod("takeGrants", org.json.JSONArray.class);
        take.setAccessible(true);
        take.invoke(Store.get(), grants);
        take.invoke(Store.get(), grants);   // the next ping, answered before the server had the confirmation
        assertEquals(60 + 101, state("pet").getLong("coins"));
    }
}
