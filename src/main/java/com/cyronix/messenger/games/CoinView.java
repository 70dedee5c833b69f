/*
 * A coin-toss game board: a vertical column stacks a result line, the animated Coin, a toss button
 * and a stats line, and the host is told the number of tosses as the score. A toss decides heads
 * or tails first with SecureRandom, disables the button and hands that outcome to Coin. Coin
 * animates a flip that always ends on the chosen face and then posts landed(). Only at that point
 * are the counters, history and texts updated. The button and a tap on the coin both go through
 * flip(), and both Coin and CoinView draw from the same random.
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
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.cyronix.messenger.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

class CoinView extends LinearLayout implements GameBoard {

    private final TextView result, stats;
    private final Coin coin;
    private final MaterialButton toss;

    /**
     * Totals since the last restart; their sum is the score reported to the host.
     */
    private int heads, tails;
    private final SecureRandom random = new SecureRandom();
    /**
     * Newest toss first, holding at most HISTORY entries; true means heads.
     */
    private final List<Boolean> history = new ArrayList<>();
    private static final int HISTORY = 24;

    /**
     * Stays null until setHost, so landed() and restart() check it before reporting.
     */
    private Host host;

    CoinView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(16);
        setPadding(pad, 0, pad, pad);

        result = new TextView(context);
        result.setGravity(Gravity.CENTER);
        result.setTextSize(22f);
        result.setTypeface(Typeface.DEFAULT_BOLD);
        result.setText(R.string.coin_call);
        addView(result, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        coin = new Coin(context);
        // Height 0 with weight 1 lets the coin take whatever height the text lines and the button
        // leave over.
        addView(coin, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        toss = new MaterialButton(context);
        toss.setText(R.string.coin_toss);
        toss.setTextSize(18f);
        toss.setOnClickListener(v -> flip());
        LayoutParams tp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(56));
        tp.setMargins(dp(4), 0, dp(4), 0);
        addView(toss, tp);

        stats = new TextView(context);
        stats.setGravity(Gravity.CENTER);
        stats.setTextSize(13f);
        stats.setTextColor(MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF666666));
        stats.setPadding(0, dp(8), 0, 0);
        addView(stats);
        // With no tosses yet, this shows only the 0/0 counts line and no history row.
        updateStats();
    }

    private void flip() {
        // A flip already in flight is ignored, so the outcome and the callback of a running
        // animation are never replaced.
        if (coin.flipping()) return;
        boolean outcome = random.nextBoolean();
        result.setText(R.string.coin_flying);
        setButtons(false);
        // landed() runs only after the final animation frame, so the counters and text never
        // reveal the result while the coin is still spinning.
        coin.flip(outcome, () -> landed(outcome));
    }

    private void landed(boolean outcome) {
        if (outcome) heads++; else tails++;
        history.add(0, outcome);
        // Inserting at index 0 and then removing index HISTORY drops the oldest entry. For
        // example, the 25th toss makes the size 25, and index 24 (the oldest) is removed.
        if (history.size() > HISTORY) history.remove(HISTORY);
        Context c = getContext();
        result.setText(c.getString(R.string.coin_result,
                c.getString(outcome ? R.string.coin_heads : R.string.coin_tails)));
        if (host != null) host.onScore(heads + tails);
        // The haptic tick comes from the coin view, so it fires as the coin lands and not when the
        // toss is pressed.
        coin.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        setButtons(true);
        updateStats();
    }

    private void setButtons(boolean enabled) {
        toss.setEnabled(enabled);
    }

    private void updateStats() {
        Context c = getContext();
        // The first line holds the counts. A second line lists the short face labels newest first,
        // each followed by a space that trim() strips from the end.
        StringBuilder sb = new StringBuilder(c.getString(R.string.coin_stats, heads, tails));
        if (!history.isEmpty()) {
            sb.append('\n');
            String eagle = c.getString(R.string.coin_heads_short);
            String tail = c.getString(R.string.coin_tails_short);
            for (boolean h : history) sb.append(h ? eagle : tail).append(' ');
        }
        stats.setText(sb.toString().trim());
    }

    // ── the coin itself: a 2D flip that lands on the face chosen in advance ──

    private final class Coin extends View {

        /**
         * paint draws the shadow, rim and face; text draws the design on the face.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();

        private boolean showHeads = true;   // current face
        private boolean target;             // where it will settle
        private int halfTurns;              // odd when the face has to change, even when it stays
        private long start;                 // 0 = at rest
        /**
         * Callback posted once, on the frame where the animation reaches its end.
         */
        private Runnable done;

        Coin(Context context) {
            super(context);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            setContentDescription(context.getString(R.string.coin_toss));
        }

        /**
         * True from flip() until the last animation frame in onDraw sets start back to 0.
         */
        boolean flipping() { return start != 0L; }

        /** Throws the coin: it spins {@code halfTurns} half-turns and lands on {@code target}. */
        void flip(boolean target, Runnable onLanded) {
            this.target = target;
            this.done = onLanded;
            // Gives 10, 12, 14 or 16 half-turns, plus one when the face must change. For example,
            // showing heads with target tails and nextInt returning 2 gives 10 + 4 + 1 = 15, and
            // an odd count ends on the other face.
            halfTurns = 10 + random.nextInt(4) * 2 + (target == showHeads ? 0 : 1);
            start = SystemClock.uptimeMillis();
            // The first redraw starts the animation; onDraw then keeps requesting frames until t
            // reaches 1.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            float width = getWidth(), height = getHeight();
            // The coin radius is 30% of the shorter side, and its resting centre sits at 62% of
            // the height.
            float radius = Math.min(width, height) * 0.30f;
            float x = width / 2f;
            float floor = height * 0.62f;

            boolean face = showHeads;
            float lift = 0f;
            float squash = 1f;

            if (start != 0L) {
                // Animation progress from 0 to 1 over FLIP_MS, clamped so late frames still land
                // exactly on t = 1.
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) FLIP_MS);
                lift = (float) Math.sin(t * Math.PI) * height * 0.40f;       // up and back down in an arc
                // Ease-out: at t = 0.5 the angle has covered 1 − 0.25 = 75% of the turns. For
                // example, 15 half-turns give 11.25π.
                double angle = Math.PI * halfTurns * (1.0 - Math.pow(1f - t, 2)); // spins fast, settles
                squash = (float) Math.abs(Math.cos(angle));
                // Rounds angle/π to the nearest whole number, so the face swaps each time the coin
                // passes edge-on at an odd multiple of π/2. For example, 11.25π gives floor(11.75)
                // = 11, which is odd, so the opposite face shows. At t = 1 the parity of halfTurns
                // gives the target.
                face = ((int) Math.floor(angle / Math.PI + 0.5)) % 2 == 0 ? showHeads : !showHeads;
                // On the last frame the face is pinned to the target and no further frame is
                // requested. The callback is posted, so it runs after this draw and not inside it.
                if (t >= 1f) {
                    start = 0L;
                    face = target;
                    showHeads = target;
                    if (done != null) post(done);
                    squash = 1f;
                } else {
                    postInvalidateOnAnimation();
                }
            }

            float y = floor - lift;

            // Shadow: shrinks as the coin rises.
            float contact = 1f - lift / (height * 0.5f);
            paint.setShader(null);
            paint.setColor(0x33000000);
            // contact = 1 − lift/(0.5·height). At the peak lift of 0.4·height it is 0.2, so the
            // shadow shrinks to a fifth of its resting width.
            oval.set(x - radius * contact, floor + radius * 0.95f,
                    x + radius * contact, floor + radius * 0.95f + radius * 0.18f * contact);
            c.drawOval(oval, paint);

            // The coin: an ellipse whose x-radius squashes towards 0 at the flip's edge-on instant.
            float half = Math.max(radius * 0.04f, radius * squash);
            // half is floored at 4% of the radius so the edge-on coin still shows as a thin rim.
            // The darker rim is drawn first and the 90% inner face over it: a gold gradient for
            // heads, grey for tails.
            paint.setColor(0xFFB8860B);
            oval.set(x - half, y - radius, x + half, y + radius);   // edge rim
            c.drawOval(oval, paint);
            // A new gradient is built each frame because its end points follow the squashed width.
            paint.setShader(new LinearGradient(x - half, y - radius, x + half, y + radius,
                    face ? 0xFFFFE08A : 0xFFE9EEF2, face ? 0xFFD4A017 : 0xFFA9B4BD, Shader.TileMode.CLAMP));
            oval.set(x - half * 0.90f, y - radius * 0.90f, x + half * 0.90f, y + radius * 0.90f);
            c.drawOval(oval, paint);
            paint.setShader(null);

            // The design appears while the coin still presents a face to the player.
            if (squash > 0.25f) {
                // The design appears only while squash exceeds 0.25 and is scaled horizontally
                // about the centre to match the ellipse. restore() removes the scale before the
                // next frame.
                c.save();
                c.scale(squash, 1f, x, y);
                if (face) {
                    text.setTextSize(radius * 0.9f);
                    c.drawText("\uD83E\uDD85", x, y + radius * 0.32f, text); // eagle
                } else {
                    text.setTextSize(radius * 1.0f);
                    text.setColor(0xFF5B6770);
                    c.drawText("1", x, y + radius * 0.25f, text);            // the big "1"
                    text.setTextSize(radius * 0.22f);
                    c.drawText("₽", x, y + radius * 0.60f, text);
                }
                c.restore();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returns true for every event so the view keeps receiving the gesture; the flip fires
            // on release and not while one is running.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && !flipping()) CoinView.this.flip();
            return true;
        }
    }

    /**
     * Length of one flip animation in milliseconds.
     */
    private static final long FLIP_MS = 1500L;

    // ── GameBoard ──

    @Override
    public View view() { return this; }

    /**
     * With no best score, the host hides the best label and never stores one for this game.
     */
    @Override
    public boolean hasBest() { return false; }

    @Override
    public void setHost(Host host) {
        this.host = host;
        // Reports the current toss count at once, so the score strip is correct even for a board
        // that already has tosses.
        host.onScore(heads + tails);
    }

    @Override
    public String scoreText(int score) {
        return getContext().getString(R.string.coin_tosses, score);
    }

    @Override
    public void restart() {
        // The counts and history are reset, and the host gets score 0 so its strip matches.
        heads = tails = 0;
        history.clear();
        result.setText(R.string.coin_call);
        if (host != null) host.onScore(0);
        updateStats();
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding; for example, 16 at density 2.75 gives 44.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
