/*
 * Static helpers over five SharedPreferences files ("games", "tycoon", "zen", "casino", "pet")
 * that hold the arcade's state. export() gathers them into one JSON object, and apply() writes
 * such an object back, replacing what is stored. sync() posts the export with the stored revision
 * and player name to the games API and adopts the reply only when local state did not change
 * meanwhile. Tycoon amounts are doubles stored as raw long bits.
 */
package com.cyronix.messenger.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyronix.messenger.data.Store;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local home for arcade records, plus the bridge to the server-side games profile. */
public final class GameData {

    /**
     * Preferences file shared with GameActivity, which writes best scores there.
     */
    static final String GAMES = "games";
    static final String TAP = "tycoon";
    static final int TAP_UPGRADES = 8;
    /**
     * Enum names whose "best_" keys are sent to and restored from the server; bests of other games
     * stay local.
     */
    static final String[] SCORED = {
            "BUBBLES", "BLOCKS", "MERGE"
    };

    /**
     * Keys in the "games" file: the last server revision, the ban flag from the server, and the
     * player name.
     */
    private static final String KEY_REV = "rev", KEY_BANNED = "banned", KEY_NAME = "player_name";
    public static final int REBIRTH_PERCENT = 5;

    private GameData() {}

    private static SharedPreferences games(Context c) {
        return c.getSharedPreferences(GAMES, Context.MODE_PRIVATE);
    }

    private static SharedPreferences zen(Context c) {
        return c.getSharedPreferences("zen", Context.MODE_PRIVATE);
    }

    private static SharedPreferences casino(Context c) {
        return c.getSharedPreferences("casino", Context.MODE_PRIVATE);
    }

    private static SharedPreferences pet(Context c) {
        return c.getSharedPreferences("pet", Context.MODE_PRIVATE);
    }

    private static SharedPreferences tap(Context c) {
        return c.getSharedPreferences(TAP, Context.MODE_PRIVATE);
    }

    /** Formats an amount the way Tycoon does. */
    public static String fmt(double v) { return TycoonView.fmt(v); }

    public static String playerName(Context c) {
        return games(c).getString(KEY_NAME, "");
    }

    public static void setPlayerName(Context c, String name) {
        // The name is stored trimmed; a null name throws here.
        games(c).edit().putString(KEY_NAME, name.trim()).apply();
    }

    public static boolean isBanned(Context c) {
        return games(c).getBoolean(KEY_BANNED, false);
    }

    /** Snapshots all local game state for the server. */
    static JSONObject export(Context c) throws JSONException {
        SharedPreferences p = games(c);
        SharedPreferences t = tap(c);
        JSONObject best = new JSONObject();
        for (String k : SCORED) best.put(k, p.getInt("best_" + k, 0));
        JSONArray levels = new JSONArray();
        for (int i = 0; i < TAP_UPGRADES; i++) levels.put(t.getInt("lvl_" + i, 0));
        // The amounts are stored as double bits in long preferences; a missing key reads 0 bits,
        // which decodes to 0.0.
        JSONObject tapState = new JSONObject()
                .put("coins", java.lang.Double.longBitsToDouble(t.getLong("coins", 0)))
                .put("total", java.lang.Double.longBitsToDouble(t.getLong("total", 0)))
                .put("run", java.lang.Double.longBitsToDouble(t.getLong("run", 0)))
                .put("prestige", t.getInt("prestige", 0))
                .put("levels", levels);
        JSONObject zenState;
        // Zen and pet keep their state as a JSON string; an unreadable string is exported as an
        // empty object.
        try { zenState = new JSONObject(c.getSharedPreferences("zen", Context.MODE_PRIVATE).getString("state", "{}")); }
        catch (JSONException e) { zenState = new JSONObject(); }
        SharedPreferences casinoPrefs = c.getSharedPreferences("casino", Context.MODE_PRIVATE);
        JSONObject casinoState = new JSONObject()
                .put("chips", casinoPrefs.getLong("chips", CasinoBank.START_CHIPS)).put("bet", casinoPrefs.getLong("bet", 0L))
                .put("won", casinoPrefs.getLong("won", 0L)).put("refills", casinoPrefs.getInt("refills", 0));
        JSONObject petState;
        try { petState = new JSONObject(c.getSharedPreferences("pet", Context.MODE_PRIVATE).getString("state", "{}")); }
        catch (JSONException e) { petState = new JSONObject(); }
        // The payload's shape has keys pet, best, tap, zen and casino, plus waterLevel, which
        // defaults to 1.
        return new JSONObject().put("pet", petState).put("best", best)
                .put("waterLevel", p.getInt("water_level", 1))
                .put("tap", tapState).put("zen", zenState).put("casino", casinoState);
    }

    /** Replaces the local game state with the given server state. */
    static void apply(Context c, JSONObject state) {
        JSONObject best = state.optJSONObject("best");
        SharedPreferences.Editor e = games(c).edit();
        // A reply without "best" sets all three scored bests to 0.
        for (String k : SCORED) e.putInt("best_" + k, best == null ? 0 : best.optInt(k, 0));
        // The water level is clamped to at least 1, matching export's default.
        e.putInt("water_level", Math.max(1, state.optInt("waterLevel", 1)));
        e.apply();
        JSONObject tapState = state.optJSONObject("tap");
        // The tycoon file is cleared first, so any key the server omits is dropped, and a missing
        // "tap" leaves tycoon empty.
        SharedPreferences.Editor te = tap(c).edit().clear();
        if (tapState != null) {
            te.putLong("coins", java.lang.Double.doubleToLongBits(tapState.optDouble("coins", 0)));
            te.putLong("total", java.lang.Double.doubleToLongBits(tapState.optDouble("total", 0)));
            // "run" falls back to "total" when the server has no run value.
            te.putLong("run", java.lang.Double.doubleToLongBits(tapState.optDouble("run", tapState.optDouble("total", 0))));
            te.putInt("prestige", tapState.optInt("prestige", 0));
            JSONArray levels = tapState.optJSONArray("levels");
            // Levels beyond TAP_UPGRADES are ignored, and levels the array lacks stay unset after
            // the clear.
            for (int i = 0; levels != null && i < Math.min(TAP_UPGRADES, levels.length()); i++)
                te.putInt("lvl_" + i, levels.optInt(i, 0));
        }
        te.apply();

        JSONObject zenState = state.optJSONObject("zen");
        // Zen state is removed and written again only when the server sent one.
        SharedPreferences.Editor ze = c.getSharedPreferences("zen", Context.MODE_PRIVATE).edit().remove("state");
        if (zenState != null) ze.putString("state", zenState.toString());
        ze.apply();

        JSONObject petState = state.optJSONObject("pet");
        // Local pet state is kept when the reply has no "pet" but other keys; an entirely empty
        // state, or an empty pet object, deletes it.
        if (petState != null || state.length() == 0) {
            SharedPreferences.Editor pe = c.getSharedPreferences("pet", Context.MODE_PRIVATE).edit().remove("state");
            if (petState != null && petState.length() > 0) pe.putString("state", petState.toString());
            pe.apply();
        }

        JSONObject casinoState = state.optJSONObject("casino");
        // Cleared like tycoon, so a reply without "casino" resets the casino file.
        SharedPreferences.Editor ce = c.getSharedPreferences("casino", Context.MODE_PRIVATE).edit().clear();
        if (casinoState != null) {
            ce.putLong("chips", casinoState.optLong("chips", CasinoBank.START_CHIPS))
                    .putLong("bet", casinoState.optLong("bet", 0L))
                    .putLong("won", casinoState.optLong("won", 0L))
                    .putInt("refills", casinoState.optInt("refills", 0));
        }
        ce.apply();
    }

    /** Uploads the local state and adopts the server's reply, including the ban flag. */
    public static void sync(Context c, Runnable done) {
        // The application context is used because the reply callback can arrive after the calling
        // activity is gone.
        Context app = c.getApplicationContext();
        JSONObject body;
        try {
            body = new JSONObject()
                    .put("rev", games(app).getInt(KEY_REV, 0))
                    .put("name", playerName(app))
                    .put("state", export(app));
        } catch (JSONException e) { return; }
        // The exact uploaded state, compared later against a new export to detect local changes
        // made in flight.
        final String sent = body.optJSONObject("state").toString();
        // The reply's state and revision are adopted only while the local state still matches what
        // was uploaded, so local changes made while the request is in flight are kept, and a server
        // state they miss comes back with the next sync. The done callback runs even when the
        // request fails.
        Store.get().request("POST", "/api/games/sync", body.toString(), null, resp -> {
            if (resp.code == 200) {
                try {
                    JSONObject r = new JSONObject(resp.body);
                    JSONObject server = r.optJSONObject("state");
                    boolean stale = server != null && !export(app).toString().equals(sent);
                    // When stale, the revision that was sent is kept, so the next upload goes with
                    // the same revision. The ban flag is adopted either way.
                    games(app).edit().putInt(KEY_REV, stale ? body.optInt("rev") : r.optInt("rev", 0))
                            .putBoolean(KEY_BANNED, r.optBoolean("banned", false)).apply();
                    if (server != null && !stale) apply(app, server);
                } catch (JSONException ignored) { }
            }
            if (done != null) done.run();
        });
    }

    public static void leaderboard(Consumer<JSONObject> done) {
        // Passes null to done for any non-200 reply or a body that is not a JSON object.
        Store.get().request("GET", "/api/games/leaderboard", null, null, resp ->
                done.accept(resp.code == 200 ? tryJson(resp.body) : null));
    }

    private static JSONObject tryJson(String s) {
        try { return new JSONObject(s); } catch (JSONException e) { return null; }
    }
}
