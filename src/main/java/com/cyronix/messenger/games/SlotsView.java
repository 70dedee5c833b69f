/*
 * Runs a three-reel slot game that takes a bet from the shared chip bank, spins, pays on the
 * middle row and animates the result. The constructor builds one fixed 32-cell strip per reel and
 * lays out the controls. spin() debits the bet, draws three random stop cells and hands them to
 * the inner Reels view. Reels eases each reel to its stop and then calls back, so the payout is
 * computed from the same cells it shows. The spinning flag, read by refresh(), locks the spin
 * button and bet picker until that callback clears it.
 */
package com.cyronix.messenger.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.cyronix.messenger.R;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Three-reel slot machine paying on the middle line. The bulb frame, driven by
 * {@link CasinoUi.Bulbs}, chases while the reels settle one after another.
 */
class SlotsView extends ScrollView implements GameBoard {

    /** Symbols in order: cherry, lemon, bell, star, diamond, 7. */
    static final String[] SYMBOLS = {"\uD83C\uDF52", "\uD83C\uDF4B", "\uD83D\uDD14", "\u2B50", "\uD83D\uDC8E", "7\uFE0F\u20E3"};
    /**
     * Weights sum to 32, which exactly fills each strip, so a symbol lands on the payline with
     * chance weight/32 per reel. Three 7s, for example, come up (2/32)³, which is 1 in 4096 spins.
     */
    private static final int[] WEIGHTS = {10, 8, 6, 4, 2, 2};   // per reel, /32
    /**
     * Indexed by symbol like SYMBOLS; the same values are printed in the pay table below.
     */
    private static final int[] TRIPLE = {4, 6, 10, 15, 30, 50};  // x bet on 3-of-a-kind
    /** Index of the 7 symbol. */
    private static final int SEVEN = 5;
    /** Multiplier for exactly two cherries. */
    private static final double TWO_CHERRIES = 2.5;
    /**
     * Choices for the bet picker. The smallest also sets the balance below which the refill button
     * is offered.
     */
    private static final int[] BETS = {10, 25, 50, 100};
    /**
     * Time in ms for each reel to settle, left to right, so the reels stop one after another.
     */
    private static final long[] STOP_MS = {1100, 1550, 2000};

    private final SecureRandom random = new SecureRandom();
    /**
     * One shuffled strip per reel, filled in the constructor; each cell holds a symbol index.
     */
    private final int[][] strips = new int[3][];

    private final TextView balance;
    private final TextView betLine;
    private final TextView stats;
    private final Reels reels;
    private final CasinoUi.BetPicker picker;
    private final MaterialButton spin;
    private final MaterialButton refill;

    private Host host;
    /**
     * True from a successful debit until the reel callback pays out. It blocks a second spin and,
     * through refresh(), disables the controls.
     */
    private boolean spinning;

    SlotsView(Context c) {
        super(c);
        setBackground(new CasinoUi.Felt(c));
        setFillViewport(true);

        // Weighted strips, shuffled with a fixed seed per reel.
        for (int r = 0; r < 3; r++) {
            // Cells are filled in symbol order, each symbol repeated by its weight, so p ends at
            // exactly 32.
            int p = 0;
            int[] s = new int[32];
            for (int symbol = 0; symbol < SYMBOLS.length; symbol++)
                for (int i = 0; i < WEIGHTS[symbol]; i++) s[p++] = symbol;
            // A Fisher-Yates shuffle with a fixed seed gives every run the same strip layout. Only
            // the stop positions come from SecureRandom.
            Random shuffle = new Random(17 + r);
            for (int i = s.length - 1; i > 0; i--) {
                int j = shuffle.nextInt(i + 1), t = s[i]; s[i] = s[j]; s[j] = t;
            }
            strips[r] = s;
        }

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(14), dp(10), dp(14), dp(4));
        addView(col);

        balance = CasinoUi.label(c, 26, CasinoUi.GOLD, true);
        col.addView(balance);
        betLine = CasinoUi.label(c, 13, CasinoUi.CREAM, false);
        betLine.setAlpha(0.85f);
        col.addView(betLine);

        reels = new Reels(c);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(300));
        rp.topMargin = dp(8);
        col.addView(reels, rp);

        // Starts at BETS[1], which is 25. Any change re-renders the bet line through refresh().
        picker = new CasinoUi.BetPicker(c, BETS, BETS[1]);
        picker.setOnChange(this::refresh);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.topMargin = dp(12);
        col.addView(picker, pp);

        spin = CasinoUi.goldButton(c, R.string.slots_spin);
        spin.setOnClickListener(v -> spin());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(8);
        col.addView(spin, bp);

        refill = CasinoUi.outlineButton(c, 0);
        refill.setText(c.getString(R.string.casino_refill, CasinoBank.START_CHIPS));
        // Tops the bank up, then refresh() updates the balance and hides this button again once
        // chips reach the smallest bet.
        refill.setOnClickListener(v -> {
            CasinoBank.refill(getContext());
            refresh();
        });
        col.addView(refill);

        // Pay table: every symbol with its multiplier, the 777 on gold.
        LinearLayout pay = new LinearLayout(c);
        pay.setOrientation(LinearLayout.VERTICAL);
        pay.setBackground(CasinoUi.panel(c));
        pay.setPadding(dp(10), dp(8), dp(10), dp(8));
        TextView title = CasinoUi.label(c, 12, CasinoUi.GOLD, true);
        title.setText(R.string.slots_paytable);
        title.setAllCaps(true);
        title.setLetterSpacing(0.1f);
        pay.addView(title);
        // Walks the symbols from the highest index down in pairs, giving rows (5,4), (3,2) and
        // (1,0). Each cell has weight 1, so it takes half of its row.
        for (int s = SYMBOLS.length - 1; s >= 0; s -= 2) {
            LinearLayout row = new LinearLayout(c);
            for (int k = s; k > s - 2; k--) {
                // The 7 cell gets larger, bold text and its own colour so it stands out in the
                // table.
                TextView x = CasinoUi.label(c, k == SEVEN ? 16 : 14,
                        k == SEVEN ? 0xFFFFD54F : CasinoUi.CREAM, k == SEVEN);
                x.setText(SYMBOLS[k] + SYMBOLS[k] + SYMBOLS[k] + "  \u00D7" + TRIPLE[k]);
                row.addView(x, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            pay.addView(row);
        }
        TextView cherries = CasinoUi.label(c, 13, CasinoUi.CREAM, false);
        cherries.setText(c.getString(R.string.slots_two_cherries, "\uD83C\uDF52\uD83C\uDF52", "\u00D72.5"));
        pay.addView(cherries);
        LinearLayout.LayoutParams pp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp2.topMargin = dp(12);
        col.addView(pay, pp2);

        stats = CasinoUi.label(c, 12, CasinoUi.CREAM, false);
        stats.setAlpha(0.7f);
        stats.setPadding(0, dp(8), 0, 0);
        col.addView(stats);

        TextView foot = CasinoBank.footer(c);
        foot.setTextColor(CasinoUi.CREAM);
        col.addView(foot);

        refresh();
    }

    private int dp(float v) {
        return CasinoUi.dp(getContext(), v);
    }

    private void spin() {
        if (spinning) return;
        Context c = getContext();
        long chips = CasinoBank.chips(c);
        long bet = picker.value(chips);
        // The bet is checked and taken before anything moves. A zero bet or a failed take only
        // posts a message and leaves spinning and the reels untouched.
        if (bet <= 0 || !CasinoBank.take(c, bet)) {
            if (host != null) host.onMessage(c.getString(R.string.casino_not_enough));
            return;
        }
        spinning = true;
        reels.fx.stop();
        // Each stop is a cell index from 0 to 31 on its reel's strip. The reels land exactly
        // there, so s, m and r below match what the payline shows.
        int[] stops = {random.nextInt(32), random.nextInt(32), random.nextInt(32)};
        refresh();

        reels.spin(stops, () -> {
            int s = strips[0][stops[0]], m = strips[1][stops[1]], r = strips[2][stops[2]];
            boolean three = s == m && m == r;
            long win = 0;
            // For example, a bet of 50 on three of symbol 3 pays 50 × 15 = 750.
            if (three) win = bet * TRIPLE[s];
            else {
                // Cherries are counted only when there is no triple, so three cherries pay the
                // triple rate of 4, not 2.5. Exactly two cherries on a bet of 25 pays
                // Math.round(62.5) = 63.
                int cherries = (s == 0 ? 1 : 0) + (m == 0 ? 1 : 0) + (r == 0 ? 1 : 0);
                if (cherries == 2) win = Math.round(bet * TWO_CHERRIES);
            }
            // The balance is read before paying so the count-up can animate from the old value to
            // the new one.
            long before = CasinoBank.chips(c);
            CasinoBank.pay(c, win);
            // Cleared before refresh() so the button and picker are enabled again.
            spinning = false;
            refresh();

            // Three bells pay 10× and reach tier 2, while three lemons (6×) and two cherries
            // (2.5×) stay at tier 1. Only triples light the payline band, on all three reels.
            if (win > 0) {
                // Win tiers: 3 = jackpot (three sevens), 2 = big (10x+), 1 = plain.
                int tier = three && s == SEVEN ? 3
                        : win >= bet * 10 ? 2 : 1;
                String flash = tier == 3 ? c.getString(R.string.casino_jackpot)
                        : tier == 2 ? c.getString(R.string.casino_big_win) : null;
                reels.win(three ? 3 : 0, "+" + CasinoBank.fmt(win), flash, tier);
                CasinoUi.countUp(balance, before, before + win,
                        v -> c.getString(R.string.casino_chips, CasinoBank.fmt(v)));
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            } else if (host != null) {
                host.onMessage(c.getString(R.string.casino_lose, CasinoBank.fmt(bet)));
            }
        });
    }

    private void refresh() {
        Context c = getContext();
        long chips = CasinoBank.chips(c);
        balance.setText(c.getString(R.string.casino_chips, CasinoBank.fmt(chips)));
        // The bet shown is what picker.value returns for the current balance, the same call spin()
        // uses.
        long bet = picker.value(chips);
        betLine.setText(picker.allIn()
                ? c.getString(R.string.casino_bet_all_in, CasinoBank.fmt(bet))
                : c.getString(R.string.casino_bet, CasinoBank.fmt(bet)));
        spin.setEnabled(!spinning);
        picker.setEnabled(!spinning);
        // The refill button is shown only while idle and holding fewer chips than the smallest
        // bet, 10.
        refill.setVisibility(!spinning && chips < BETS[0] ? View.VISIBLE : View.GONE);
        stats.setText(CasinoBank.stats(c));
    }

    @Override public void setHost(Host h) {
        host = h;
        // Reports a score of 0 at once. The score, best and restart hooks below return nothing,
        // since the game keeps no score of its own.
        h.onScore(0);
    }

    @Override public String scoreText(int score) {
        return "";
    }

    @Override public boolean hasBest() {
        return false;
    }

    @Override public boolean hasRestart() {
        return false;
    }

    @Override public void restart() {
    }

    @Override public View view() {
        return this;
    }

    // ------------------------------------------------------------------ reels

    /**
     * Three scrolling reels inside a signboard frame. While spinning the strips
     * scroll with per-reel easing; on a three-of-a-kind win the payline band
     * glows on the lit reels.
     */
    private final class Reels extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sign = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final CasinoUi.Bulbs bulbs = new CasinoUi.Bulbs();
        private final CasinoUi.WinFx fx = new CasinoUi.WinFx();

        /**
         * Positions are counted in strip cells. The integer part indexes the strip, and the
         * fraction is the scroll offset between cells.
         */
        private final float[] pos = {0, 0, 0};   // current strip position per reel
        private final float[] from = new float[3];
        private final float[] to = new float[3];
        /**
         * A nonzero value marks a spin in progress; zero means idle.
         */
        private long start;
        /**
         * Time at which the win display ends; zero when no win is showing.
         */
        private long winUntil;
        private int lit;                         // number of reels with a glowing payline band
        private Runnable done;

        Reels(Context c) {
            super(c);
            text.setTextAlign(Paint.Align.CENTER);
            sign.setTextAlign(Paint.Align.CENTER);
            sign.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        }

        void spin(int[] stops, Runnable callback) {
            done = callback;
            lit = 0;
            winUntil = 0;
            bulbs.mode = 1;
            start = SystemClock.uptimeMillis();
            for (int i = 0; i < 3; i++) {
                from[i] = pos[i];
                // floor(pos/32)*32 keeps the current lap, and i+3 whole laps are added on top.
                // Because laps are multiples of 32, each reel ends on stops[i]. For example, reel
                // 0 at pos 5 with stop 10 gets next = 96 and to = 106, a travel of 101 cells.
                float next = (i + 3) * 32f + (float) Math.floor(pos[i] / 32f) * 32f;
                to[i] = next + stops[i];     // always forward, at least 3 laps
            }
            invalidate();
        }

        void win(int lines, String amount, String flash, int tier) {
            lit = lines;
            long now = SystemClock.uptimeMillis();
            fx.start(amount, flash, tier, getWidth(), getHeight(), now);
            bulbs.mode = 2;
            // Bigger tiers keep the bulbs and glow running longer: 4000, 2800 or 1800 ms.
            winUntil = now + (tier == 3 ? 4000 : tier == 2 ? 2800 : 1800);
            invalidate();
        }

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // A spin still running when the view leaves the window is settled at once, so the
            // payout still happens without waiting for onDraw.
            if (start != 0) {
                start = 0;
                bulbs.mode = 0;
                // Positions snap the same way onDraw does, and done runs directly instead of being
                // posted.
                for (int i = 0; i < 3; i++) pos[i] = to[i] % 32;
                if (done != null) done.run();
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            boolean active = false;
            if (start != 0) {
                long el = now - start;
                boolean settled = true;
                for (int i = 0; i < 3; i++) {
                    // Each reel uses a cubic ease-out. At 550 ms reel 0 has f = 0.5 and eased = 1
                    // − 0.5³ = 0.875, so it has covered 87.5% of its travel and slows toward the
                    // end.
                    float f = Math.min(1f, el / (float) STOP_MS[i]);
                    float eased = 1f - (float) Math.pow(1f - f, 3);
                    pos[i] = from[i] + (to[i] - from[i]) * eased;
                    if (f < 1f) settled = false;
                }
                if (settled) {
                    start = 0;
                    bulbs.mode = 0;
                    // Reducing to[i] modulo 32 keeps pos within 0 to 31, so the next spin starts
                    // from lap 0. done is posted so the payout runs after this frame rather than
                    // inside onDraw.
                    for (int i = 0; i < 3; i++) pos[i] = to[i] % 32;
                    if (done != null) post(done);
                } else active = true;
            }
            // Once the win time has passed, the bulbs go back to idle. The band stays drawn while
            // lit is nonzero, but it stops animating.
            if (winUntil != 0 && now > winUntil) {   // win display is over
                winUntil = 0;
                bulbs.mode = 0;
            }

            float w = getWidth(), h = getHeight();
            float den = getResources().getDisplayMetrics().density;

            // Cabinet: glossy burgundy body, gold rim with the bulb frame inside.
            paint.setColor(0xFF000000);
            // Paint alpha scales a shader's output, so an opaque colour is set before each
            // gradient to draw it at full strength.
            paint.setShader(new LinearGradient(0, 0, 0, h, 0xFF8E1B2B, 0xFF3A0812, Shader.TileMode.CLAMP));
            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, 22 * den, 22 * den, paint);
            paint.setColor(0xFF000000);
            paint.setShader(new LinearGradient(0, 0, w, h, 0xFFFFE9A8, 0xFF9C7322, Shader.TileMode.CLAMP));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * den);
            rect.inset(3 * den, 3 * den);
            canvas.drawRoundRect(rect, 19 * den, 19 * den, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);

            // Bulb frame.
            rect.set(12 * den, 12 * den, w - 12 * den, h - 12 * den);
            // The value returned by bulbs.draw joins the flag that decides whether another frame
            // is requested.
            active |= bulbs.draw(canvas, rect, 3.2f * den, now);

            // Sign headline.
            float top = 44 * den;
            sign.setTextSize(26 * den);
            sign.setShader(new LinearGradient(0, 20 * den, 0, 46 * den,
                    0xFFFFF3C4, CasinoUi.GOLD, Shader.TileMode.CLAMP));
            sign.setShadowLayer(6 * den, 0, 0, 0xAAFFC107);
            canvas.drawText("\u2605 7 7 7 \u2605", w / 2f, top, sign);
            sign.setShader(null);

            // Reel windows.
            float gap = 8 * den;
            // Three columns share the width left after a 26 dp margin on each side and two gaps.
            // The window height splits into three rows, and the middle row is the payline.
            float colW = (w - 26 * den * 2 - gap * 2) / 3f;
            float rTop = top + 26 * den - 6 * den;
            float rBot = h - 26 * den;
            float rowH = (rBot - rTop) / 3f;
            text.setTextSize(rowH * 0.62f);
            for (int r = 0; r < 3; r++) {
                float x = 26 * den + r * (colW + gap);
                rect.set(x, rTop, x + colW, rBot);
                // Light window with a vertical sheen.
                paint.setColor(0xFF000000);
                paint.setShader(new LinearGradient(0, rTop, 0, rBot,
                        new int[]{0xFFB9B2A4, 0xFFFFFDF7, 0xFFB9B2A4}, null, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(rect, 10 * den, 10 * den, paint);
                paint.setShader(null);
                // Payline band on lit reels.
                if (r < lit) {
                    float y = rTop + rowH * 1.5f;
                    // Alpha swings between 20 and 200 with the sine. It is shifted into the top
                    // byte over the RGB value.
                    int glow = (int) (110 + 90 * Math.sin(now / 90.0));
                    paint.setColor((glow << 24) | 0xFFD54F);
                    canvas.drawRect(x, y - rowH / 2, x + colW, y + rowH / 2, paint);
                }

                // Strip: draw the five cells around the current position.
                canvas.save();
                canvas.clipRect(rect);
                float p = pos[r];
                int ip = (int) Math.floor(p);
                float frac = p - ip;
                // Five cells, k from −2 to 2, cover the three visible rows plus one above and one
                // below. floorMod wraps the index around the strip. cy shifts cells up by frac as
                // pos grows, and at frac 0 cell ip sits exactly on the middle row.
                for (int k = -2; k <= 2; k++) {
                    int idx = Math.floorMod(ip + k, 32);
                    float cy = rTop + rowH * 1.5f + (k - frac) * rowH;
                    // The baseline is dropped by 0.22 of a row so the glyph sits roughly centred
                    // on the cell.
                    canvas.drawText(SYMBOLS[strips[r][idx]], x + colW / 2, cy + rowH * 0.22f, text);
                }
                canvas.restore();
            }

            // Payline marker across the reels.
            float midY = rTop + rowH * 1.5f;
            // The marker switches colour while a band is lit or a win display is running.
            paint.setColor(lit > 0 || winUntil != 0 ? 0xFFFFD54F : 0xCCE53935);
            canvas.drawRect(26 * den - gap, midY - 1.5f * den, w - 26 * den + gap, midY + 1.5f * den, paint);
            for (float arrow : new float[]{26 * den - 10 * den, w - 26 * den + 10 * den}) {
                canvas.drawCircle(arrow, midY, 5 * den, paint);
            }

            active |= fx.draw(canvas, w, h, now);
            // Keeps the glowing band animating until the win display ends.
            if (lit > 0 && winUntil != 0) active = true;
            // Frames are requested only while something moves. Otherwise the view stays static
            // until the next invalidate.
            if (active) postInvalidateOnAnimation();
        }
    }
}
