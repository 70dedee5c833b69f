/*
 * Runs a European roulette table inside a scrolling Android view. The column holds the balance, a
 * drawn wheel, a chip-size picker, a grid of outside bets plus a straight-number button, and
 * clear, spin and refill controls. Placing a bet takes the chip size from the CasinoBank balance
 * at once, so stakes live only in the bets array and the numberBets map until a spin pays them
 * out, or until clearBets or onPause refunds them. A spin draws a wheel index, locks the table
 * through the spinning flag, and hands the index to the inner Wheel, which animates and then runs
 * the payout callback. Each change to the bets or balance ends in refresh, which rewrites the
 * labels and enables or disables controls from spinning, the staked total and the balance.
 */
package com.cyronix.messenger.games;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cyronix.messenger.R;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** European roulette. Bet a chip size, stake it on an outside area and/or a straight number, spin. */
class RouletteView extends ScrollView implements GameBoard {

    /** European wheel in physical order, used to position the ball. */
    static final int[] WHEEL = {
            0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10, 5, 24,
            16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26
    };

    // Outside bet ids; also the order of the payout table.
    private static final int RED = 0, BLACK = 1, EVEN = 2, ODD = 3, LOW = 4, HIGH = 5,
            D1 = 6, D2 = 7, D3 = 8, ZERO = 9;

    /**
     * Red pockets. isRed scans this list, and any number from 1 to 36 that is not in it counts as
     * black, both in wins and in the wheel drawing.
     */
    private static final int[] REDS = {1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36};
    /**
     * Chip sizes offered by the picker. The constructor starts on 50, and refresh compares the
     * balance with the smallest, 10, to decide whether to show the refill button.
     */
    private static final int[] CHIPS = {10, 50, 100, 500};
    /**
     * String ids indexed by the outside bet ids, so its length also sizes bets and betButtons.
     */
    private static final int[] BET_NAMES = {R.string.roulette_red, R.string.roulette_black,
            R.string.roulette_even, R.string.roulette_odd, R.string.roulette_low,
            R.string.roulette_high, R.string.roulette_d1, R.string.roulette_d2,
            R.string.roulette_d3, R.string.roulette_zero};
    /**
     * Multipliers on a stake that bet() has already taken, so they include the stake coming back.
     * For example, 50 on RED landing on red pays 100, a net gain of 50, and 50 on D2 landing on 20
     * pays 150.
     */
    private static final int[] BET_PAYOUT = {2, 2, 2, 2, 2, 2, 3, 3, 3, 36};
    /**
     * Length of the spin animation in milliseconds, read by Wheel.onDraw.
     */
    private static final long SPIN_MS = 4200;

    private final Wheel wheel;
    private final CasinoUi.BetPicker picker;
    private final TextView balance;
    private final TextView stakedLine;
    private final TextView stats;
    private final MaterialButton clear;
    private final MaterialButton spin;
    private final MaterialButton refill;
    private final MaterialButton numbersButton;
    private final MaterialButton[] betButtons;
    /**
     * Chips staked per outside bet id. Each tap adds to the entry, and all entries are zeroed
     * after the payout or a clear.
     */
    private final long[] bets = new long[BET_NAMES.length];
    /**
     * Straight bets keyed by pocket number 0 to 36. Repeated bets on one number are summed into
     * one entry.
     */
    private final Map<Integer, Long> numberBets = new HashMap<>();
    /**
     * Draws both the pocket index and the random extra part of the wheel's turn.
     */
    private final SecureRandom random = new SecureRandom();
    private GameBoard.Host host;
    /**
     * True from the draw in spin() until the payout callback finishes. Every bet and clear path
     * checks it first, and refresh disables the controls while it is set.
     */
    private boolean spinning;

    /**
     * Builds the layout top to bottom and wires each control to its handler. refresh runs at the
     * end so the labels are filled before the first draw.
     */
    RouletteView(Context context) {
        super(context);
        betButtons = new MaterialButton[BET_NAMES.length];
        setBackground(new CasinoUi.Felt(context));
        setFillViewport(true);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(10), dp(12), dp(4));
        addView(root);

        balance = CasinoUi.label(context, 26, CasinoUi.GOLD, true);
        root.addView(balance);
        stakedLine = CasinoUi.label(context, 13, CasinoUi.CREAM, false);
        stakedLine.setAlpha(0.85f);
        root.addView(stakedLine);

        wheel = new Wheel(context);
        LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(290));
        wl.topMargin = dp(4);
        root.addView(wheel, wl);

        picker = new CasinoUi.BetPicker(context, CHIPS, CHIPS[1]);
        // A new chip size changes the chip line in stakedLine, so the picker redraws through
        // refresh.
        picker.setOnChange(this::refresh);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pl.topMargin = dp(6);
        root.addView(picker, pl);

        // Bet table: three columns of outside areas, then the full-width straight bet.
        GridLayout table = new GridLayout(context);
        table.setColumnCount(3);
        table.setBackground(CasinoUi.panel(context));
        table.setPadding(dp(4), dp(4), dp(4), dp(4));
        for (int b = 0; b < BET_NAMES.length; b++) {
            betButtons[b] = betButton(context, table, b);
            // A final copy of the loop index for the lambda; outside bet ids equal their button
            // index.
            int bet = b;
            betButtons[b].setOnClickListener(v -> placeOutside(bet));
        }
        // Passing -1 matches none of RED, BLACK or ZERO, so the straight-number button gets the
        // plain translucent fill.
        numbersButton = betButton(context, table, -1);
        numbersButton.setOnClickListener(v -> pickNumber());
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tl.topMargin = dp(10);
        root.addView(table, tl);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        clear = CasinoUi.outlineButton(context, R.string.roulette_clear);
        clear.setOnClickListener(v -> clearBets());
        spin = CasinoUi.goldButton(context, R.string.roulette_spin);
        spin.setOnClickListener(v -> spin());
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cl.setMargins(dp(3), 0, dp(3), 0);
        row.addView(clear, cl);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.4f);
        sl.setMargins(dp(3), 0, dp(3), 0);
        row.addView(spin, sl);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rl.topMargin = dp(8);
        root.addView(row, rl);

        // 0 passes no label resource; the text is set just below with the refill amount.
        refill = CasinoUi.outlineButton(context, 0);
        refill.setText(context.getString(R.string.casino_refill, CasinoBank.START_CHIPS));
        refill.setOnClickListener(v -> {
            CasinoBank.refill(getContext());
            refresh();
        });
        root.addView(refill);

        stats = CasinoUi.label(context, 12, CasinoUi.CREAM, false);
        stats.setAlpha(0.7f);
        stats.setPadding(0, dp(6), 0, 0);
        root.addView(stats);

        TextView footer = CasinoBank.footer(context);
        footer.setTextColor(CasinoUi.CREAM);
        root.addView(footer);

        refresh();
    }

    private int dp(float value) {
        return CasinoUi.dp(getContext(), value);
    }

    /**
     * Adds one bet cell to the grid and returns it. With width 0 and a column weight of 1, each
     * cell takes an equal share of its row. RED, BLACK and ZERO get their pocket colours as the
     * fill.
     */
    private MaterialButton betButton(Context context, GridLayout table, int bet) {
        MaterialButton b = CasinoUi.outlineButton(context, 0);
        b.setTextSize(12);
        b.setMaxLines(2);
        b.setInsetTop(0);
        b.setInsetBottom(0);
        b.setCornerRadius(dp(8));
        b.setMinHeight(dp(50));
        b.setPadding(dp(4), dp(6), dp(4), dp(6));
        int fill = bet == RED ? 0xFFB71C1C : bet == BLACK ? 0xFF141414
                : bet == ZERO ? 0xFF1B7A3E : 0x22000000;
        b.setBackgroundTintList(ColorStateList.valueOf(fill));
        GridLayout.LayoutParams p = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        p.width = 0;
        p.setMargins(dp(3), dp(3), dp(3), dp(3));
        table.addView(b, p);
        return b;
    }

    /** Take the next bet from the balance. Zero (with an announcement) when it cannot be afforded. */
    private long bet() {
        // Nothing is taken while a spin is running, and no message is shown for that case.
        if (spinning) {
            return 0;
        }
        Context context = getContext();
        // The picker is given the current balance, since refresh shows an all-in choice whose
        // stake depends on it.
        long stake = picker.value(CasinoBank.chips(context));
        // A zero stake or a failed take falls through to the message. On success the chips are
        // already gone from the balance, so the caller must record the stake in bets or numberBets
        // for it to be paid or refunded later.
        if (stake > 0 && CasinoBank.take(context, stake)) {
            return stake;
        }
        if (host != null) {
            host.onMessage(context.getString(R.string.casino_not_enough));
        }
        return 0;
    }

    /**
     * Adds one chip of the current size to an outside area and pulses its button. A zero from
     * bet() covers both a running spin and a short balance.
     */
    private void placeOutside(int bet) {
        long stake = bet();
        if (stake == 0) {
            return;
        }
        bets[bet] += stake;
        betButtons[bet].animate().scaleX(1.06f).scaleY(1.06f).setDuration(90)
                .withEndAction(() -> betButtons[bet].animate().scaleX(1f).scaleY(1f)
                        .setDuration(120).start()).start();
        refresh();
    }

    /**
     * Opens a 0 to 36 picker dialog. Chips are only taken when the positive button is pressed,
     * through bet(), which checks spinning and the balance at that moment.
     */
    private void pickNumber() {
        if (spinning) {
            return;
        }
        // This local NumberPicker shadows the chip picker field, so the title uses this.picker to
        // show the chip size.
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(36);
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(getContext().getString(R.string.roulette_number_title,
                        CasinoBank.fmt(this.picker.value(CasinoBank.chips(getContext())))))
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.roulette_place, (dialog, which) -> {
                    long stake = bet();
                    if (stake == 0) {
                        return;
                    }
                    // Summing into an existing entry means two 50 bets on 17 are held as one 100
                    // straight bet.
                    numberBets.merge(picker.getValue(), stake, Long::sum);
                    refresh();
                })
                .show();
    }

    /**
     * Sum of all outside and straight stakes, which is what has been taken from the balance since
     * the last payout or clear.
     */
    private long totalBet() {
        long total = 0;
        for (long b : bets) {
            total += b;
        }
        for (long b : numberBets.values()) {
            total += b;
        }
        return total;
    }

    /**
     * Returns every stake to the balance before emptying both stores; doing it in the other order
     * would refund zero.
     */
    private void clearBets() {
        if (spinning) {
            return;
        }
        CasinoBank.refund(getContext(), totalBet());
        Arrays.fill(bets, 0);
        numberBets.clear();
        refresh();
    }

    /**
     * Linear scan over the 18 red numbers.
     */
    private static boolean isRed(int number) {
        for (int red : REDS) {
            if (red == number) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether an outside bet id wins for a pocket. Zero beats every outside bet except ZERO,
     * and the ZERO id reaches default and loses for any other number. Example: 20 wins BLACK (it
     * is not in REDS), EVEN, HIGH and D2.
     */
    private static boolean wins(int bet, int number) {
        if (number == 0) {
            return bet == ZERO;
        }
        switch (bet) {
            case RED:
                return isRed(number);
            case BLACK:
                return !isRed(number);
            case EVEN:
                return number % 2 == 0;
            case ODD:
                return number % 2 == 1;
            case LOW:
                return number <= 18;
            case HIGH:
                return number >= 19;
            case D1:
                return number <= 12;
            case D2:
                return number >= 13 && number <= 24;
            case D3:
                return number >= 25;
            default:
                return false;
        }
    }

    /**
     * Refuses with a message when nothing is staked. Otherwise it draws the result, locks the
     * table and lets the wheel animation decide when the payout runs.
     */
    private void spin() {
        if (spinning) {
            return;
        }
        long staked = totalBet();
        if (staked == 0) {
            if (host != null) {
                host.onMessage(getContext().getString(R.string.roulette_no_bets));
            }
            return;
        }
        spinning = true;
        // This is an index into WHEEL, not a pocket number. WHEEL[wheelIndex] is the pocket that is
        // paid, and the same index goes to the wheel so the ball stops where the payout says.
        int wheelIndex = random.nextInt(WHEEL.length);
        // Runs with spinning already set, so every bet control is disabled for the spin.
        refresh();
        // The spinning flag stays set until this callback runs, so bets cannot change between the
        // draw and the payout. The callback is posted from onDraw once the animation ends, or run
        // at once if the wheel leaves the window mid-spin.
        wheel.spinTo(wheelIndex, () -> {
            // Pocket number at the drawn index; for example, index 3 gives 19.
            int landed = WHEEL[wheelIndex];
            long payout = 0;
            // Only areas with a stake are tested, and each winner returns its stake times its
            // BET_PAYOUT entry.
            for (int i = 0; i < bets.length; i++) {
                if (bets[i] > 0 && wins(i, landed)) {
                    payout += bets[i] * BET_PAYOUT[i];
                }
            }
            // A straight win pays 36 times, stake included: 10 on 17 with 17 landing adds 360.
            Long straight = numberBets.get(landed);
            if (straight != null) {
                payout += straight * 36;
            }

            Context context = getContext();
            // The balance is read before paying so the count-up can run from the old figure to the
            // new one.
            long oldChips = CasinoBank.chips(context);
            CasinoBank.pay(context, payout);
            String colour = landed == 0
                    ? context.getString(R.string.roulette_green)
                    : context.getString(isRed(landed)
                            ? R.string.roulette_red_word : R.string.roulette_black_word);
            String message = context.getString(R.string.roulette_result, landed, colour)
                    + " " + (payout > 0
                    ? context.getString(R.string.casino_win, CasinoBank.fmt(payout))
                    : context.getString(R.string.casino_lose, CasinoBank.fmt(staked)));
            if (host != null) {
                host.onMessage(message);
            }
            // Stakes are dropped only after the payout, because they were taken when placed and
            // losing stakes are not returned.
            Arrays.fill(bets, 0);
            numberBets.clear();
            // Unlocked before refresh so the controls come back enabled.
            spinning = false;
            refresh();
            if (payout > 0) {
                // Win tier: 3 jackpot, 2 big win, 1 plain win.
                int tier = straight != null ? 3
                        : payout >= staked * 5 ? 2 : 1;
                String title = tier == 3
                        ? context.getString(R.string.casino_jackpot)
                        : tier == 2
                        ? context.getString(R.string.casino_big_win) : null;
                wheel.win("+" + CasinoBank.fmt(payout), title, tier);
                CasinoUi.countUp(balance, oldChips, oldChips + payout,
                        value -> context.getString(R.string.casino_chips, CasinoBank.fmt(value)));
                performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            }
        });
    }

    /**
     * Recomputes every label from the bank balance, totalBet and the two bet stores, so it can
     * follow any change. It only reads bet state and updates views.
     */
    private void refresh() {
        Context context = getContext();
        long chips = CasinoBank.chips(context);
        long staked = totalBet();
        balance.setText(context.getString(R.string.casino_chips, CasinoBank.fmt(chips)));

        long stake = picker.value(chips);
        String chipLine = picker.allIn()
                ? context.getString(R.string.casino_bet_all_in, CasinoBank.fmt(stake))
                : context.getString(R.string.casino_chip, CasinoBank.fmt(stake));
        // The staked total is put in front only once something is staked, joined to the chip line
        // by a middle dot.
        stakedLine.setText(staked > 0
                ? context.getString(R.string.casino_staked, CasinoBank.fmt(staked)) + " · " + chipLine
                : chipLine);

        for (int i = 0; i < BET_NAMES.length; i++) {
            String label = context.getString(BET_NAMES[i]) + " ×" + BET_PAYOUT[i];
            // A staked button gets a second line with its chip total and a thicker, lighter
            // outline.
            betButtons[i].setText(bets[i] > 0 ? label + "\n● " + CasinoBank.fmt(bets[i]) : label);
            betButtons[i].setStrokeColor(ColorStateList.valueOf(
                    bets[i] > 0 ? 0xFFFFE082 : CasinoUi.GOLD));
            betButtons[i].setStrokeWidth(dp(bets[i] > 0 ? 3 : 1));
            betButtons[i].setEnabled(!spinning);
        }
        long numberTotal = 0;
        for (long n : numberBets.values()) {
            numberTotal += n;
        }
        String numberLabel = context.getString(R.string.roulette_numbers) + " ×36";
        numbersButton.setText(numberTotal > 0
                ? numberLabel + "\n● " + CasinoBank.fmt(numberTotal)
                + " (" + numberBets.size() + ")" : numberLabel);
        numbersButton.setStrokeWidth(dp(numberTotal > 0 ? 3 : 1));
        numbersButton.setEnabled(!spinning);

        spin.setEnabled(!spinning);
        picker.setEnabled(!spinning);
        clear.setEnabled(!spinning && staked > 0);
        // Refill shows only when idle, with nothing on the table and less than the smallest chip
        // left.
        refill.setVisibility(!spinning && chips < CHIPS[0] && staked == 0
                ? VISIBLE : GONE);
        stats.setText(CasinoBank.stats(context));
    }

    /**
     * Expects a non-null host, which is called straight away with a score of 0; other methods
     * check host for null before sending messages.
     */
    @Override
    public void setHost(GameBoard.Host host) {
        this.host = host;
        host.onScore(0);
    }

    @Override
    public String scoreText(int score) {
        return "";
    }

    /**
     * When idle, pausing refunds all stakes through clearBets. During a spin the bets stay, and
     * the payout callback settles them.
     */
    @Override
    public void onPause() {
        if (!spinning) {
            clearBets();
        }
    }

    @Override
    public boolean hasBest() {
        return false;
    }

    @Override
    public boolean hasRestart() {
        return false;
    }

    @Override
    public void restart() {}

    @Override
    public View view() {
        return this;
    }

    /** The board being drawn: the wheel, the ball travelling its track, the win fx. */
    private final class Wheel extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF oval = new RectF();
        final CasinoUi.WinFx fx = new CasinoUi.WinFx();
        /**
         * uptimeMillis when the current spin began. 0 means no spin is running, which onDraw and
         * onDetachedFromWindow both test.
         */
        long start;
        /**
         * uptimeMillis until which the blinking win look lasts.
         */
        long winUntil;
        /**
         * Wheel index to reveal once the spin ends, when it is copied into result.
         */
        int pendingPocket;
        /**
         * Offset for every pocket's position: pocket i sits at wheelAngle plus i sectors, with 0
         * at the top when the offset is 0.
         */
        float wheelAngle;
        float wheelFromAngle;
        float wheelToAngle;
        /**
         * Ball position in the same degree frame as wheelAngle. The ball lies over pocket i when
         * ballAngle equals wheelAngle plus i times 360/37, modulo 360.
         */
        float ballAngle = 0f;
        float ballFromAngle;
        float ballToAngle;
        /**
         * Runs from 0 on the outer track to 1 when fully settled, and shrinks the ball's orbit in
         * onDraw.
         */
        float ballDrop = 0f;
        /**
         * Index into WHEEL of the last settled result, or -1 before the first spin and while
         * spinning.
         */
        int result = -1;
        /**
         * Payout callback from spin(), run once when the animation ends.
         */
        Runnable done;

        Wheel(Context context) {
            super(context);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(Typeface.DEFAULT_BOLD);
        }

        /**
         * Sets up one spin from the current angles, so the motion continues from where the last
         * one stopped, then starts drawing. Any running win effect is stopped first.
         */
        void spinTo(int index, Runnable finished) {
            done = finished;
            result = -1;
            fx.stop();
            winUntil = 0;
            start = SystemClock.uptimeMillis();
            float sweep = 360f / WHEEL.length;
            // The wheel always spins one way, the ball the other, ending over the chosen pocket.
            wheelFromAngle = wheelAngle;
            // Three to four forward turns, with a random extra part so the wheel does not stop in
            // the same place each time.
            wheelToAngle = wheelAngle + 1080f + random.nextFloat() * 360f;
            ballFromAngle = ballAngle;
            // Aligns the ball with the pocket at the final wheel angle, since onDraw centres
            // pocket i at wheelAngle + i * sweep.
            ballToAngle = wheelToAngle + index * sweep;
            // Full turns are taken off until the ball ends at least 1800 degrees (five turns)
            // behind where it started, which keeps the alignment. Example: ballFrom 0, wheelTo
            // 1200 and index 3 give 1229.2, which after nine subtractions is -2010.8.
            while (ballToAngle > ballFromAngle - 1800f) {
                ballToAngle -= 360f;
            }
            pendingPocket = index;
            invalidate();
        }

        /**
         * Starts the win effect and holds the blinking rim for 4, 2.8 or 1.8 seconds by tier.
         */
        void win(String payout, String title, int tier) {
            long now = SystemClock.uptimeMillis();
            fx.start(payout, title, tier, getWidth(), getHeight(), now);
            winUntil = now + (tier == 3 ? 4000
                    : tier == 2 ? 2800 : 1800);
            invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // A spin still running when the view leaves the window is settled at once, so the
            // payout still happens without waiting for onDraw.
            if (start != 0) {
                start = 0;
                // Reducing both angles by 360 keeps them congruent, so the ball stays over the
                // pocket.
                wheelAngle = wheelToAngle % 360f;
                ballAngle = ballToAngle % 360f;
                result = pendingPocket;
                // The callback runs directly here, while onDraw posts it. start is cleared first,
                // so it cannot fire twice for one spin.
                if (done != null) done.run();
            }
        }

        /**
         * Advances the spin from the clock, then paints the bulb rim, the pocket ring, the hub,
         * the ball, the result number and the win effect, asking for another frame while anything
         * moves.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            boolean animating = false;
            if (start != 0) {
                // Progress from 0 to 1 over SPIN_MS, clamped so a late frame lands exactly on the
                // target angles.
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) SPIN_MS);
                // Cubic ease-out, fast at first and slowing to a stop; at t = 0.5 the angles are
                // 87.5% of the way there.
                float eased = 1f - (float) Math.pow(1f - t, 3);
                wheelAngle = wheelFromAngle + (wheelToAngle - wheelFromAngle) * eased;
                ballAngle = ballFromAngle + (ballToAngle - ballFromAngle) * eased;
                ballDrop = Math.max(0f, (t - 0.55f) / 0.45f); // ball settles for the last 45%
                animating = t < 1f;
                if (!animating) {
                    start = 0;
                    wheelAngle %= 360f;
                    ballAngle %= 360f;
                    // The callback is posted, so it runs after this draw pass rather than inside
                    // it.
                    result = pendingPocket;
                    if (done != null) {
                        post(done);
                    }
                }
            }
            long now = SystemClock.uptimeMillis();
            float dp = getResources().getDisplayMetrics().density;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The radius leaves 16 dp of margin for the bulbs, which are drawn at r + 9 dp with 6
            // dp glows.
            float r = Math.min(getWidth(), getHeight()) / 2f - 16 * dp;
            boolean won = winUntil > now;

            // The bulb rim. Chases around while spinning, blinks when you win, steady otherwise.
            int bulbs = 28;
            for (int i = 0; i < bulbs; i++) {
                double a = 2 * Math.PI * i / bulbs;
                float bx = cx + (float) Math.cos(a) * (r + 9 * dp);
                float by = cy + (float) Math.sin(a) * (r + 9 * dp);
                boolean lit;
                if (animating) {
                    // Every fourth bulb is lit, and the pattern shifts one bulb each 60 ms so it
                    // chases round.
                    lit = (i + now / 60) % 4 == 0;
                } else if (won) {
                    // Alternate bulbs swap every 130 ms.
                    lit = (i + now / 130) % 2 == 0;
                } else {
                    lit = i % 2 == 0;
                }
                int colour = lit ? 0xFFFFF3C4 : 0xFF8A6A2A;
                if (lit) {
                    paint.setColor(0x55FFE082);
                    canvas.drawCircle(bx, by, 6 * dp, paint);
                }
                paint.setColor(colour);
                canvas.drawCircle(bx, by, 3 * dp, paint);
            }
            animating |= won; // keep the bulbs and sparks alive

            float sector = 360f / WHEEL.length;
            paint.setStyle(Paint.Style.FILL);
            // Dished body: a metal rim, then the spinning number ring.
            paint.setColor(0xFF000000);
            paint.setShader(new RadialGradient(
                    cx, cy, r, 0xFF8A5A2B, 0xFF3E2410, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r, paint);
            paint.setShader(null);
            paint.setColor(0xFFC9A04A);
            canvas.drawCircle(cx, cy, r * 0.93f, paint);

            float ringOuter = r * 0.9f;
            float ringInner = r * 0.62f;
            oval.set(cx - ringOuter, cy - ringOuter, cx + ringOuter, cy + ringOuter);
            text.setTextSize(r * 0.075f);

            for (int i = 0; i < WHEEL.length; i++) {
                int n = WHEEL[i];
                // Canvas angles start at three o'clock and run clockwise, so the -90 puts pocket 0
                // at twelve o'clock when wheelAngle is 0. The half sector centres the arc on that
                // angle.
                float arcStart = wheelAngle + i * sector - 90f - sector / 2f;
                paint.setColor(n == 0 ? 0xFF1E8C4E : isRed(n) ? 0xFFC62828 : 0xFF1B1B1F);
                canvas.drawArc(oval, arcStart, sector, true, paint);
                if (i == result && start == 0) {
                    paint.setColor(0x55FFFFFF); // the winning sector, shown until the next spin
                    canvas.drawArc(oval, arcStart, sector, true, paint);
                }
                float mid = arcStart + sector / 2f;
                double rad = Math.toRadians(mid);
                float tx = cx + (float) Math.cos(rad) * r * 0.8f;
                float ty = cy + (float) Math.sin(rad) * r * 0.8f;
                canvas.save();
                // Turning by mid + 90 makes each number read outward along its pocket.
                canvas.rotate(mid + 90f, tx, ty);
                text.setColor(0xFFFFFFFF);
                canvas.drawText(String.valueOf(n), tx, ty + r * 0.027f, text);
                canvas.restore();
            }

            // The centre hub.
            paint.setColor(0xFF0B5D3B);
            canvas.drawCircle(cx, cy, ringInner, paint);
            paint.setColor(0xFFC9A04A);
            canvas.drawCircle(cx, cy, ringInner * 0.18f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * 0.03f);
            // Four spokes 45 degrees apart, each drawn through the centre and turning with the
            // wheel.
            for (int i = 0; i < 4; i++) {
                double rad = Math.toRadians(wheelAngle + i * 45);
                canvas.drawLine(
                        cx - (float) Math.cos(rad) * ringInner * 0.5f,
                        cy - (float) Math.sin(rad) * ringInner * 0.5f,
                        cx + (float) Math.cos(rad) * ringInner * 0.5f,
                        cy + (float) Math.sin(rad) * ringInner * 0.5f, paint);
            }
            paint.setStyle(Paint.Style.FILL);

            // The ball rides just over the ring, dropping as it slows.
            float trackR = r * (0.86f - ballDrop * 0.12f);
            double rad = Math.toRadians(ballAngle - 90f);
            paint.setColor(0xFFF5F5F5);
            canvas.drawCircle(cx + (float) Math.cos(rad) * trackR,
                    cy + (float) Math.sin(rad) * trackR, 0.04f * r, paint);

            // The large result number shows only once the spin has settled.
            if (result >= 0 && start == 0) {
                int n = WHEEL[result];
                text.setTextSize(r * 0.3f);
                text.setColor(n == 0 ? 0xFF7CF0A8 : isRed(n) ? 0xFFFF8A80 : 0xFFFFFFFF);
                canvas.drawText(String.valueOf(n), cx, cy + r * 0.1f, text);
            }

            // A true return from the effect means it still needs frames.
            if (fx.draw(canvas, getWidth(), getHeight(), now)) {
                animating = true;
            }
            // Another frame is requested while spinning, during the win window or while the effect
            // runs; otherwise drawing stops until the next invalidate.
            if (animating) {
                postInvalidateOnAnimation();
            }
        }
    }
}
