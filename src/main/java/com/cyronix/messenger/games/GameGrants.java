package com.cyronix.messenger.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyronix.messenger.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Currency grants from the admin. Store hands each grant of a ping to {@link #apply}; a game on
 * screen takes its own currency through {@link Receiver#grant}, otherwise the stored state of
 * that game is changed, so the next sync carries it to the server.
 */
public final class GameGrants {

    /** A game view that takes grants of its currency while it is attached to a window. */
    interface Receiver {
        /** Returns true when this receiver took the grant; amount may be negative. */
        boolean grant(String currency, double amount);
    }

    /** The currency keys the server sends, in the order of the catalogue. */
    public static final String[] CURRENCIES = {
            "pet_coins", "zen_coins", "zen_gems", "tycoon_coins", "chips"
    };
    /** Labels of CURRENCIES, index by index. */
    public static final int[] NAMES = {
            R.string.grant_pet_coins, R.string.grant_zen_coins, R.string.grant_zen_gems,
            R.string.grant_tycoon_coins, R.string.grant_chips
    };

    private static final List<Receiver> receivers = new CopyOnWriteArrayList<>();

    private GameGrants() {}

    static void attach(Receiver r) {
        if (!receivers.contains(r)) receivers.add(r);
    }

    static void detach(Receiver r) {
        receivers.remove(r);
    }

    public static boolean known(String currency) {
        return index(currency) >= 0;
    }

    private static int index(String currency) {
        for (int i = 0; i < CURRENCIES.length; i++) if (CURRENCIES[i].equals(currency)) return i;
        return -1;
    }

    /** Gives (or, with a negative amount, takes) an amount of a currency; balances stay at 0 or above. */
    public static void apply(Context c, String currency, double amount) {
        for (Receiver r : receivers) if (r.grant(currency, amount)) return;
        Context app = c.getApplicationContext();
        switch (currency) {
            case "pet_coins":
                // A pet never saved starts with PetView's 60 coins.
                editState(app, "pet", PetView.FORMAT, s ->
                        s.put("coins", Math.max(0, s.optLong("coins", 60) + Math.round(amount))));
                break;
            case "zen_coins":
                editState(app, "zen", ZenView.FORMAT, s ->
                        s.put("coins", Math.max(0, s.optDouble("coins", 0) + amount)));
                break;
            case "zen_gems":
                editState(app, "zen", ZenView.FORMAT, s ->
                        s.put("gems", Math.max(0, s.optLong("gems", 0) + Math.round(amount))));
                break;
            case "tycoon_coins": {
                SharedPreferences t = app.getSharedPreferences(GameData.TAP, Context.MODE_PRIVATE);
                double coins = Double.longBitsToDouble(t.getLong("coins", Double.doubleToLongBits(0)));
                t.edit().putLong("coins", Double.doubleToLongBits(Math.max(0, coins + amount))).apply();
                break;
            }
            case "chips":
                app.getSharedPreferences(CasinoBank.PREFS, Context.MODE_PRIVATE).edit()
                        .putLong("chips", Math.max(0, CasinoBank.chips(app) + Math.round(amount)))
                        .apply();
                break;
            default:
                break;
        }
    }

    private interface Edit {
        void on(JSONObject state) throws JSONException;
    }

    /** Changes the JSON "state" of a game's prefs; with none saved yet, starts one of the game's format. */
    private static void editState(Context c, String prefs, int format, Edit edit) {
        SharedPreferences p = c.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        try {
            String saved = p.getString("state", null);
            JSONObject state = saved == null ? new JSONObject().put("format", format) : new JSONObject(saved);
            edit.on(state);
            p.edit().putString("state", state.toString()).apply();
        } catch (JSONException ignored) { }
    }

    /** The user's line for a grant, sign included: "+500 pet coins", "−20 zen gems". */
    public static String describe(Context c, String currency, double amount) {
        int i = index(currency);
        String label = i < 0 ? currency : c.getString(NAMES[i]);
        // Only Zen and Tycoon coins take fractions; the other balances are whole numbers.
        boolean whole = !"zen_coins".equals(currency) && !"tycoon_coins".equals(currency);
        double size = whole ? Math.round(Math.abs(amount)) : Math.abs(amount);
        return (amount < 0 ? "\u2212" : "+") + GameData.fmt(size) + " " + label;
    }
}
