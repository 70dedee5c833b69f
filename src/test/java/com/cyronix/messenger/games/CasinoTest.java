/*
 * Robolectric tests of the two casino boards, each hosted through BoardHost. Each test replaces
 * the board's private random field by reflection with Rigged, so the spin lands on a known result.
 * It places a bet, lets the spin finish or cuts it off by removing the view, and then reads the
 * totals from CasinoBank. The expected numbers assume a starting bank of 1000 chips.
 */
package com.cyronix.messenger.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cyronix.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/** Roulette and Slots on the casino chips: stakes leave the bank, wins are paid into it. */
@RunWith(RobolectricTestRunner.class)
public class CasinoTest {

    /** A random source that gives the listed ints, then anything. */
    private static final class Rigged extends SecureRandom {
        /**
         * Values queued in the order given, used up one per nextInt(bound) call.
         */
        final Deque<Integer> next = new ArrayDeque<>();

        Rigged(Integer... values) {
            next.addAll(Arrays.asList(values));
        }

        /**
         * Returns the queued value whatever the bound is; once the queue is empty it falls back to
         * SecureRandom, and no other method is overridden.
         */
        @Override public int nextInt(int bound) {
            return next.isEmpty() ? super.nextInt(bound) : next.poll();
        }
    }

    /**
     * Looks only at fields declared on the object's own runtime class, not its superclasses, and
     * throws if the name is missing.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Object get(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Lets the spin run out, draws its last frame and runs the payout it posts. */
    private static void finishSpin(View animated, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        animated.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rouletteRedBetPaysDoubleItsStake() throws Exception {
        BoardHost host = new BoardHost();
        RouletteView roulette = BoardHost.show(RouletteView::new, host);
        Context c = roulette.getContext();
        set(roulette, "random", new Rigged(1));   // wheel index 1 is pocket 32, red
        assertEquals(32, RouletteView.WHEEL[1]);

        // Tapping the red bet already takes the stake out of the bank, before any spin.
        BoardHost.withText(roulette, c.getString(R.string.roulette_red) + " ").performClick();
        assertEquals(1000 - 50, CasinoBank.chips(c));   // the 50 chip is picked at first
        BoardHost.withText(roulette, c.getString(R.string.roulette_spin)).performClick();
        // Roulette is given 4300 ms to finish.
        finishSpin((View) get(roulette, "wheel"), 4300);

        // 1000 − 50 stake + 100 paid gives 1050; the bank's bet and won totals read 50 and 100.
        assertEquals(1000 - 50 + 100, CasinoBank.chips(c));
        assertEquals(50, CasinoBank.bet(c));
        assertEquals(100, CasinoBank.won(c));
        assertTrue(host.messages.toString(), host.messages.get(0).startsWith(
                c.getString(R.string.roulette_result, 32, c.getString(R.string.roulette_red_word))));
    }

    @Test
    public void slotsThreeCherriesPayFourTimesAnAllInBet() throws Exception {
        BoardHost host = new BoardHost();
        SlotsView slots = BoardHost.show(SlotsView::new, host);
        Context c = slots.getContext();
        // Each reel strip is scanned from index 31 down to 0, so cherries[r] ends up as the lowest
        // index holding symbol 0 on reel r.
        int[][] strips = (int[][]) get(slots, "strips");
        Integer[] cherries = new Integer[3];
        for (int r = 0; r < 3; r++) {
            for (int i = 31; i >= 0; i--) if (strips[r][i] == 0) cherries[r] = i;
        }
        set(slots, "random", new Rigged(cherries));

        CasinoUi.BetPicker picker = (CasinoUi.BetPicker) get(slots, "picker");
        // All-in moves the whole bank of 1000 into the stake, so the bank reads 0 as soon as the
        // spin starts.
        BoardHost.withText(picker, c.getString(R.string.casino_all_in_short)).performClick();
        assertTrue(picker.allIn());
        BoardHost.withText(slots, c.getString(R.string.slots_spin)).performClick();
        assertEquals(0, CasinoBank.chips(c));
        finishSpin((View) get(slots, "reels"), 2100);

        // The 1000 stake paid four times gives 4000.
        assertEquals(4000, CasinoBank.chips(c));
        assertEquals(4000, CasinoBank.won(c));
    }

    /** Leaving the game mid-spin, e.g. by Back, still pays the spin that took the stakes. */
    @Test
    public void spinCutOffByLeavingTheGameIsStillPaid() throws Exception {
        // Removing the roulette view right after the spin starts, then idling, must still pay the
        // red win, leaving 1050.
        RouletteView roulette = BoardHost.show(RouletteView::new, new BoardHost());
        Context c = roulette.getContext();
        set(roulette, "random", new Rigged(1));   // pocket 32, red
        BoardHost.withText(roulette, c.getString(R.string.roulette_red) + " ").performClick();
        BoardHost.withText(roulette, c.getString(R.string.roulette_spin)).performClick();
        ((ViewGroup) roulette.getParent()).removeView(roulette);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000 - 50 + 100, CasinoBank.chips(c));

        SlotsView slots = BoardHost.show(SlotsView::new, new BoardHost());
        int[][] strips = (int[][]) get(slots, "strips");
        Integer[] cherries = new Integer[3];
        for (int r = 0; r < 3; r++) {
            for (int i = 31; i >= 0; i--) if (strips[r][i] == 0) cherries[r] = i;
        }
        set(slots, "random", new Rigged(cherries));
        BoardHost.withText(slots, c.getString(R.string.slots_spin)).performClick();
        // The bank's bet total includes roulette's 50, so subtracting it leaves the slots stake.
        long stake = CasinoBank.bet(c) - 50;
        ((ViewGroup) slots.getParent()).removeView(slots);
        shadowOf(Looper.getMainLooper()).idle();
        // 1050 − stake + 4 × stake; for example, a stake of 50 gives 1200.
        assertEquals(1050 + 3 * stake, CasinoBank.chips(c));   // three cherries pay four times
    }
}
