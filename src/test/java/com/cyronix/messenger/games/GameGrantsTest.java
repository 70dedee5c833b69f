package com.cyronix.messenger.games;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Admin grants: a game on screen takes its own currency, otherwise the stored state changes. */
@RunWith(RobolectricTestRunner.class)
public class GameGrantsTest {

    private Context app;

    @Before
    public void setUp() {
        GamesServer.fresh();
        app = RuntimeEnvironment.getApplication();
        GamesServer.store(app);
    }

    private JSONObject state(String prefs) throws Exception {
        return new JSONObject(app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("state", "{}"));
    }

    @Test
    public void theGameOnScreenTakesItsCurrencyAndKeepsIt() throws Exception {
        ActivityController<GameActivity> pet = GameActivityTest.open(Game.PET);
        long before = state("pet").getLong("coins");
        GameGrants.apply(app, "pet_coins", 40);
        GameGrants.apply(app, "zen_coins", 5);          // not the pet's: stored for Zen
        // The pet saves its own copy on pause; a grant written behind its back would be lost here.
        pet.pause().stop().destroy();
        assertEquals(before + 40, state("pet").getLong("coins"));
        assertEquals(5, state("zen").getDouble("coins"), 0);

        assertEquals("\u221220 " + app.getString(com.cyronix.messenger.R.string.grant_zen_gems),
                GameGrants.describe(app, "zen_gems", -20));
        assertEquals("+1.5K " + app.getString(com.cyronix.messenger.R.string.grant_tycoon_coins),
                GameGrants.describe(app, "tycoon_coins", 1500));
    }
}
