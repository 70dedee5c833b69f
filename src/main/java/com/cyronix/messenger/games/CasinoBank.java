/*
 * Stores a chip balance and lifetime bet, won and refill totals in a private SharedPreferences
 * file. Static helpers read the current values, compute new ones and write them back with apply().
 * take moves chips into the bet total, refund reverses that, pay adds to both balance and
 * winnings, and refill adds START_CHIPS while counting the refill. stats and fmt turn the totals
 * into display text.
 */
package com.cyronix.messenger.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.cyronix.messenger.R;

import java.util.Locale;

/** Per-device casino bankroll, bet/win counters and formatting. All state in the casino prefs. */
final class CasinoBank {

    /**
     * Balance reported before the first write, because chips() uses it as the default.
     */
    static final long START_CHIPS = 1000L;
    static final String PREFS = "casino";

    private CasinoBank() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static long chips(Context context) {
        return prefs(context).getLong("chips", START_CHIPS);
    }

    static long bet(Context context) {
        return prefs(context).getLong("bet", 0L);
    }

    static long won(Context context) {
        return prefs(context).getLong("won", 0L);
    }

    static int refills(Context context) {
        return prefs(context).getInt("refills", 0);
    }

    /** Takes {@code amount} chips into play; false if not affordable. */
    static boolean take(Context context, long amount) {
        long have = chips(context);
        // Rejects zero, negative or unaffordable amounts, so the balance never drops below zero
        // here.
        if (amount <= 0 || amount > have) {
            return false;
        }
        prefs(context).edit()
            .putLong("chips", have - amount)
            .putLong("bet", bet(context) + amount)
            .apply();
        return true;
    }

    /** Returns an un-played bet — counted neither as bet nor win. */
    static void refund(Context context, long amount) {
        // The bet total is floored at zero. Winnings are left unchanged.
        prefs(context).edit()
            .putLong("chips", chips(context) + amount)
            .putLong("bet", Math.max(0, bet(context) - amount))
            .apply();
    }

    /** Credits a payout. */
    static void pay(Context context, long amount) {
        // Zero or negative payouts are ignored, so a loss changes nothing.
        if (amount <= 0) {
            return;
        }
        prefs(context).edit()
            .putLong("chips", chips(context) + amount)
            .putLong("won", won(context) + amount)
            .apply();
    }

    static void refill(Context context) {
        prefs(context).edit()
            .putLong("chips", chips(context) + START_CHIPS)
            .putInt("refills", refills(context) + 1)
            .apply();
    }

    /** One line of career stats, or the prompt to place a first bet. */
    static String stats(Context context) {
        long bet = bet(context);
        long won = won(context);
        if (bet == 0) {
            return context.getString(R.string.casino_stats_empty);
        }
        // A tie counts as the house being up by zero. With bet 1500 and won 1200, the house is up
        // 300.
        String edge = bet >= won
            ? context.getString(R.string.casino_house_up, fmt(bet - won))
            : context.getString(R.string.casino_house_down, fmt(won - bet));
        return context.getString(R.string.casino_stats, fmt(bet), fmt(won), edge);
    }

    /** Thousands-separated amount, grouped with thin spaces. */
    static String fmt(long value) {
        // Locale.ROOT always groups with commas, which are then swapped for thin spaces. For
        // example, 1234567 becomes "1 234 567" with thin spaces.
        return String.format(Locale.ROOT, "%,d", value).replace(',', '\u2009');
    }

    /** Muted centred italic disclaimer line. */
    static TextView footer(Context context) {
        TextView view = new TextView(context);
        view.setText(R.string.casino_footer);
        view.setTextSize(11f);
        view.setAlpha(0.45f);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(view.getTypeface(), Typeface.ITALIC);
        // Converts 6 dp to pixels; a density of 2.0 gives 12 px.
        int pad = Math.round(context.getResources().getDisplayMetrics().density * 6);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }
}
