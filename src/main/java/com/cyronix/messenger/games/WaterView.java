/*
 * Runs a Water Sort puzzle view in which each tube is an int array filled from index 0 (the
 * bottom), with 0 meaning empty and other values indexing Palette.COLORS from 1. A level is
 * generated, checked with a bounded depth-first search, and copied into the live tubes by restart.
 * A tap on ACTION_UP selects a source tube and then a target, and only starts a timed pour. onDraw
 * animates that pour and applies it through finishPour once the lift, flow and return times have
 * passed. The view reports the level to the host as its score and saves progress to preferences on
 * each win.
 */
package com.cyronix.messenger.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Water Sort — the pour animates: lift, move over the target, tilt, stream falls. */
class WaterView extends View implements GameBoard {

    /**
     * Slots per tube; every tube array has this length, and each color appears exactly this many
     * times.
     */
    private static final int CAP = 4;
    /**
     * Phase lengths of one pour animation; onDraw compares the elapsed time against their running
     * sums, so their total (820 ms) is the full pour length.
     */
    private static final long LIFT_MS = 220;
    private static final long FLOW_MS = 420;
    private static final long BACK_MS = 200;

    private Host host;
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glass = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path shape = new Path();
    private final SharedPreferences prefs;

    private int level;
    private int[][] start;      // initial layout of the current level (for restart)
    private int[][] tubes;
    /**
     * Holds board snapshots taken just before each completed pour, so popping one reverts exactly
     * one pour.
     */
    private final ArrayDeque<int[][]> undo = new ArrayDeque<>();
    /**
     * Index of the tapped source tube, or -1 when nothing is selected.
     */
    private int selected = -1;
    private boolean solved;

    // pour animation
    private long pourStart;
    /**
     * Source, target, unit count and color of the pour in progress; they are only meaningful while
     * pourStart is non-zero, which also blocks input and undo.
     */
    private int pourA, pourB, pourN, pourColor;

    /**
     * Derived by relayout from the view size and the tube count, and read by hit-testing and
     * drawing.
     */
    private float tubeW, tubeH;
    private int perRow;

    WaterView(Context context) {
        super(context);
        prefs = context.getSharedPreferences("games", Context.MODE_PRIVATE);
        // Level is persisted under "water_level" and defaults to 1; newLevel runs before any host
        // is set, which is why it null-checks host.
        level = prefs.getInt("water_level", 1);
        glass.setStyle(Paint.Style.STROKE);
        glass.setStrokeWidth(2.5f * context.getResources().getDisplayMetrics().density);
        glass.setColor(MaterialColors.getColor(context, R.attr.colorOutline, 0xFF888888));
        newLevel();
    }

    @Override
    public void setHost(Host host) {
        this.host = host;
        host.onScore(level);
    }

    private void newLevel() {
        // The number of colors grows by one every two levels, starting at 3, and is capped one
        // below the palette length; for example, level 5 gives 3 + 4/2 = 5 colors and so 7 tubes.
        int colors = Math.min(Palette.COLORS.length - 1, 3 + (level - 1) / 2);
        // Layouts are regenerated until one is neither already solved nor shown unsolvable by the
        // search.
        do {
            start = generate(colors);
        } while (isSolved(start) || !solvable(start));
        restart();
        if (host != null) host.onScore(level);
        relayout();
    }

    private int[][] generate(int colors) {
        List<Integer> balls = new ArrayList<>();
        // colors*CAP units are shuffled and dealt row by row into the first `colors` tubes,
        // leaving the two extra tubes empty.
        for (int c = 1; c <= colors; c++) for (int i = 0; i < CAP; i++) balls.add(c);
        Collections.shuffle(balls, random);
        int[][] tubes = new int[colors + 2][CAP];
        for (int i = 0; i < balls.size(); i++) tubes[i / CAP][i % CAP] = balls.get(i);
        return tubes;
    }

    private static int height(int[] tube) {
        int h = 0;
        while (h < CAP && tube[h] != 0) h++;
        return h;
    }

    private static int pourable(int[][] t, int from, int to) {
        if (from == to) return 0;
        int hf = height(t[from]);
        int ht = height(t[to]);
        if (hf == 0 || ht == CAP) return 0;
        int color = t[from][hf - 1];
        // The top colors must match unless the target is empty.
        if (ht > 0 && t[to][ht - 1] != color) return 0;
        int n = 0;
        while (hf - 1 - n >= 0 && t[from][hf - 1 - n] == color) n++;
        return Math.min(n, CAP - ht);
    }

    private static void pour(int[][] t, int from, int to, int n) {
        int hf = height(t[from]);
        int ht = height(t[to]);
        for (int k = 0; k < n; k++) {
            // Units are taken from the top down and stacked upward, so a single-color run keeps
            // its order; n must not exceed what pourable allowed.
            t[to][ht + k] = t[from][hf - 1 - k];
            t[from][hf - 1 - k] = 0;
        }
    }

    private static boolean isSolved(int[][] t) {
        for (int[] tube : t) {
            int h = height(tube);
            // A solved tube is either empty or full of a single color.
            if (h != 0 && h != CAP) return false;
            for (int i = 1; i < h; i++) if (tube[i] != tube[0]) return false;
        }
        return true;
    }

    /** Is the level solvable at all? DFS over the pour tree, capped by the number of visited states. */
    private static boolean solvable(int[][] start) {
        // Keys sort the tube strings, so layouts that differ only in tube order count as one
        // visited state.
        Set<String> seen = new HashSet<>();
        ArrayDeque<int[][]> stack = new ArrayDeque<>();
        stack.push(start);
        while (!stack.isEmpty()) {
            if (seen.size() > 40_000) return true; // too tough for the search — just accept it
            int[][] t = stack.pop();
            if (isSolved(t)) return true;
            if (!seen.add(key(t))) continue;
            for (int a = 0; a < t.length; a++) for (int b = 0; b < t.length; b++) {
                int n = pourable(t, a, b);
                if (n == 0) continue;
                // Moving a whole single-color tube into an empty one only swaps positions, so
                // those branches are pruned.
                if (height(t[b]) == 0 && isUniform(t[a])) continue; // pointless pour
                int[][] next = copy(t);
                pour(next, a, b, n);
                stack.push(next);
            }
        }
        return false;
    }

    private static boolean isUniform(int[] tube) {
        int h = height(tube);
        for (int i = 1; i < h; i++) if (tube[i] != tube[0]) return false;
        return true;
    }

    private static String key(int[][] t) {
        String[] parts = new String[t.length];
        for (int i = 0; i < t.length; i++) parts[i] = Arrays.toString(t[i]);
        Arrays.sort(parts);
        return String.join("|", parts);
    }

    private static int[][] copy(int[][] t) {
        int[][] c = new int[t.length][];
        for (int i = 0; i < t.length; i++) c[i] = t[i].clone();
        return c;
    }

    // Input

    /** Tap — select a tube, pour into another one, or cancel the selection. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps this view receiving the gesture, while only the
        // finger lift acts.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
        // Taps are ignored once the level is solved or while a pour animates, so the board cannot
        // change under the animation.
        if (solved || pourStart != 0) return true;
        int tapped = tubeAt(event.getX(), event.getY());
        if (tapped < 0) {
            selected = -1;
        } else if (selected < 0) {
            if (height(tubes[tapped]) > 0) selected = tapped;
        } else if (tapped == selected) {
            selected = -1;
        } else {
            int n = pourable(tubes, selected, tapped);
            if (n > 0) {
                startPour(selected, tapped, n);
                selected = -1;
            } else {
                // An invalid target becomes the new selection if it holds any units, and otherwise
                // clears the selection.
                selected = height(tubes[tapped]) > 0 ? tapped : -1; // reselect
            }
        }
        invalidate();
        return true;
    }

    private void startPour(int from, int to, int n) {
        pourA = from;
        pourB = to;
        pourN = n;
        // The color is captured before the pour is applied, since the animation draws it while the
        // board still shows the old state.
        pourColor = tubes[from][height(tubes[from]) - 1];
        pourStart = SystemClock.uptimeMillis();
        invalidate();
    }

    private void finishPour() {
        pourStart = 0;
        // The snapshot is taken before the board changes, so undo restores the pre-pour layout.
        undo.push(copy(tubes));
        pour(tubes, pourA, pourB, pourN);
        if (isSolved(tubes)) {
            solved = true;
            if (host != null) host.onWin(
                    getContext().getString(com.cyronix.messenger.R.string.water_solved_title, level),
                    getContext().getString(com.cyronix.messenger.R.string.water_solved_text),
                    () -> {
                        // The win callback advances and saves the level, then builds the next one.
                        level++;
                        prefs.edit().putInt("water_level", level).apply();
                        newLevel();
                    });
        }
    }

    // Geometry

    private int tubeAt(float x, float y) {
        for (int i = 0; i < tubes.length; i++) {
            float[] pos = tubePos(i);
            // The hit box reaches 0.3 of a tube width beyond each side, 0.3 of its height above,
            // and 0.1 below, which makes taps more forgiving.
            if (x >= pos[0] - tubeW * 0.3f && x <= pos[0] + tubeW * 1.3f
                    && y >= pos[1] - tubeH * 0.3f && y <= pos[1] + tubeH * 1.1f) return i;
        }
        return -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        relayout();
    }

    private void relayout() {
        // This skips work before the first layout, since onSizeChanged calls it again once a width
        // exists.
        if (getWidth() == 0 || tubes == null) return;
        // More than six tubes split into two rows of ceil(n/2); for example, 7 tubes give perRow 4
        // and 2 rows.
        perRow = tubes.length > 6 ? (tubes.length + 1) / 2 : tubes.length;
        float slot = (float) getWidth() / perRow;
        tubeW = Math.min(slot * 0.58f, 56 * getResources().getDisplayMetrics().density);
        int rows = (tubes.length + perRow - 1) / perRow;
        // The height is 3.6 times the width, but is capped so every row plus 45% spacing fits the
        // view height.
        tubeH = Math.min(tubeW * 3.6f, getHeight() / (rows * 1.45f));
    }

    private float[] tubePos(int i) {
        int rows = (tubes.length + perRow - 1) / perRow;
        int row = i / perRow;
        // the last row may hold fewer tubes; each row is centered horizontally
        int inRow = row == rows - 1 ? tubes.length - perRow * (rows - 1) : perRow;
        float slot = (float) getWidth() / perRow;
        // Returns the tube's top-left corner, with the tube centered in its slot.
        float x = (getWidth() - inRow * slot) / 2f + (i % perRow) * slot + (slot - tubeW) / 2f;
        float slotH = (float) getHeight() / rows;
        return new float[]{x, row * slotH + (slotH - tubeH) / 2f};
    }

    private static float ease(float t) {
        // Quadratic ease-in-out mapping 0 to 0, 0.5 to 0.5 and 1 to 1.
        return t < .5f ? 2 * t * t : (float) (1 - Math.pow(-2 * t + 2, 2) / 2);
    }

    // Rendering

    @Override
    protected void onDraw(Canvas canvas) {
        // Four segments share 90% of the tube height, leaving headroom at the mouth.
        float segH = tubeH * 0.9f / CAP;
        long elapsed = pourStart == 0 ? -1 : SystemClock.uptimeMillis() - pourStart;
        long total = LIFT_MS + FLOW_MS + BACK_MS;
        // The pour is applied inside the frame that first passes the total time, and that frame
        // then draws the settled board.
        if (elapsed >= total) {
            finishPour();
            elapsed = -1;
        }
        // 0 during the lift — the flow starts only once the tube is over the target
        float flowT = elapsed < 0 ? 0 : Math.max(0, Math.min(1, (elapsed - LIFT_MS) / (float) FLOW_MS));

        int tiltTube = elapsed < 0 ? -1 : pourA;
        for (int i = 0; i < tubes.length; i++) {
            // The moving tube is skipped here and drawn rotated after the static tubes.
            if (i == tiltTube) continue;
            float[] pos = tubePos(i);
            float lift = i == selected ? -tubeH * 0.12f : 0;
            float incoming = (elapsed >= 0 && i == pourB) ? pourN * flowT : 0;
            drawTube(canvas, pos[0], pos[1] + lift, tubes[i], 0, incoming, segH);
        }
        if (elapsed < 0) return;

        // Lift, hold over the target, then return
        float ease;
        // The ease factor rises from 0 to 1 during the lift, holds at 1 while liquid flows, and
        // falls back to 0 during the return.
        if (elapsed < LIFT_MS) ease = ease(elapsed / (float) LIFT_MS);
        else if (elapsed < LIFT_MS + FLOW_MS) ease = 1;
        else ease = 1 - ease((elapsed - LIFT_MS - FLOW_MS) / (float) BACK_MS);

        float[] fromPos = tubePos(pourA);
        float[] toPos = tubePos(pourB);
        float dir = toPos[0] >= fromPos[0] ? 1 : -1;
        float restX = fromPos[0] + tubeW / 2f;
        // The hover point is offset 0.55 of a tube width back toward the source side, so the
        // tilted mouth lands over the target.
        float hoverX = toPos[0] + tubeW / 2f - dir * tubeW * 0.55f;
        float restY = fromPos[1];
        float hoverY = toPos[1] - tubeH * 0.28f;
        float x = restX + (hoverX - restX) * ease;
        float y = restY + (hoverY - restY) * ease;

        // The stream from the tilted tube to the target middle
        if (flowT > 0 && flowT < 1) {
            float pouredSoFar = pourN * flowT;
            int targetFilled = height(tubes[pourB]);
            // The stream ends at the target's rising surface, which is its current height plus the
            // fraction poured so far.
            float surface = toPos[1] + tubeH - (targetFilled + pouredSoFar) * segH;
            paint.setColor(Palette.COLORS[pourColor - 1]);
            float cx = toPos[0] + tubeW / 2f;
            float w = tubeW * 0.16f;
            canvas.drawRect(cx - w / 2, y, cx + w / 2, surface, paint);
        }

        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(dir * 75f * ease);
        // Translating to the top center before rotating pivots the tube around its mouth, and the
        // fill shrinks by the same fraction the target gains.
        drawTube(canvas, -tubeW / 2f, 0, tubes[pourA], pourN * flowT, 0, segH);
        canvas.restore();
        // This keeps requesting frames until finishPour clears pourStart.
        postInvalidateOnAnimation();
    }

    private void drawTube(Canvas canvas, float x, float y, int[] tube, float removed,
                          float incoming, float segH) {
        float r = tubeW / 2f;
        // Small corners at the mouth and half-width corners at the bottom give the tube its
        // rounded base.
        float cornerTop = tubeW * 0.12f;
        float bottom = y + tubeH;

        // Glass outline, tube fill clipped to this visible shape
        shape.reset();
        rect.set(x, y, x + tubeW, bottom);
        shape.addRoundRect(rect, new float[]{cornerTop, cornerTop, cornerTop, cornerTop, r, r, r, r},
                Path.Direction.CW);
        canvas.save();
        // Clipping to the outline lets square fill rectangles follow the rounded bottom.
        canvas.clipPath(shape);
        float kept = height(tube) - removed;
        for (int seg = 0; seg < CAP; seg++) {
            int color = tube[seg];
            // kept can be fractional: with height 3 and removed 1.5, segment 0 draws full, segment
            // 1 draws half height, and segment 2 is skipped.
            if (color == 0 || seg >= kept) break;
            paint.setColor(Palette.COLORS[color - 1]);
            // The extra pixel overlaps neighboring segments to avoid visible seams.
            canvas.drawRect(x, bottom - Math.min(seg + 1, kept) * segH,
                    x + tubeW, bottom - seg * segH + 1, paint);
        }
        if (incoming > 0) {
            float filled = height(tube);
            paint.setColor(Palette.COLORS[pourColor - 1]);
            canvas.drawRect(x, bottom - (filled + incoming) * segH,
                    x + tubeW, bottom - filled * segH + 1, paint);
        }
        canvas.restore();
        // The outline is stroked after the clip is restored, so its outer half is not cut off.
        canvas.drawPath(shape, glass);
    }

    @Override
    public String scoreText(int score) {
        return getContext().getString(com.cyronix.messenger.R.string.game_level, score);
    }

    @Override
    public void restart() {
        // Working on a copy keeps start intact for later restarts; clearing pourStart drops any
        // pour that has not yet been applied.
        tubes = copy(start);
        undo.clear();
        selected = -1;
        solved = false;
        pourStart = 0;
        invalidate();
    }

    @Override
    public boolean undo() {
        // Undo is refused mid-pour and after a win, where the host's win flow owns the board.
        if (undo.isEmpty() || pourStart != 0 || solved) return false;
        tubes = undo.pop();
        selected = -1;
        invalidate();
        return true;
    }

    @Override
    public boolean hasUndo() {
        return true;
    }

    @Override
    public boolean hasBest() {
        return false;
    }

    @Override
    public View view() {
        return this;
    }
}
