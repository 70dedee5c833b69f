/*
 * Runs a hex-grid bubble shooter drawn on a custom View. Touch events set an aim point, and
 * lifting the finger fires a bubble whose flight is advanced frame by frame inside onDraw. When
 * the bubble lands it snaps to a grid cell, groups of three or more of one colour are cleared, and
 * cells no longer connected to row 0 drop off. A new top row arrives every fifth landed shot. The
 * grid, parity, score and shooter colours are shared state changed by land and its helpers and
 * read by drawing. onSizeChanged must run before any layout maths, because r, rowH and deadRow
 * start at zero.
 */
package com.cyronix.messenger.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/** Palette-bubble shooter: aim, bounce, match 3, drop orphans, rows descend. */
class BubbleView extends View implements GameBoard {

    private static final int COLS = 9;
    /**
     * Height of the grid array. addRow pushes every row down by one and overwrites the last row,
     * so anything stored there is lost.
     */
    private static final int MAX_ROWS = 20;
    private static final int COLORS = 5;
    private static final int SHOTS_PER_ROW = 5;
    private static final int START_ROWS = 5;
    /**
     * In hex packing, rows of touching circles sit r times √3 apart; this gives rowH.
     */
    private static final float SQRT3 = (float) Math.sqrt(3);

    private final Random random = new Random();
    /**
     * Indexed [row][col]. Drawing reads Palette.COLORS[value - 1], so stored values must stay
     * within 1..COLORS.
     */
    private final int[][] grid = new int[MAX_ROWS][COLS];   // 0 = empty, else 1..COLORS
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint aim = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Host host;
    private int score;
    private int shots;
    /**
     * odd(row) combines this with the row index. addRow flips it, so every bubble keeps its
     * horizontal offset when its row index grows by one.
     */
    private int parity;         // decides which rows are shifted by half a bubble
    private boolean over;

    private float r;            // bubble radius
    private float rowH;         // vertical step
    /**
     * checkEnd ends the game if any bubble sits on this row or below it. onDraw draws a marker
     * line one radius above this row's centre.
     */
    private int deadRow;        // first row that ends the game

    // Shooter state.
    private int current, next;
    /**
     * onTouchEvent caps aimY at one radius above the shooter, so the aim point never lies below
     * it.
     */
    private float aimX, aimY;   // finger position
    private boolean aiming;
    // Flight.
    private boolean flying;
    private float bx, by, vx, vy;
    /**
     * Uptime in milliseconds of the last flight step; stepFlight measures dt from this value.
     */
    private long lastFrame;
    // Falling bubbles.
    private final List<float[]> falling = new ArrayList<>();   // x, y, vy, color

    BubbleView(Context context) {
        super(context);
        shine.setColor(0x66FFFFFF);
        line.setStrokeWidth(4f);
        aim.setColor(MaterialColors.getColor(context, com.google.android.material.R.attr.colorOutline, 0xFF888888));
        // Runs before setHost, so the host callback in restart is skipped here.
        restart();
    }

    @Override public View view() { return this; }

    @Override public void setHost(Host host) { this.host = host; }

    @Override public String scoreText(int score) {
        return getContext().getString(com.cyronix.messenger.R.string.game_score, score);
    }

    @Override
    public void restart() {
        // Every row is cleared, including rows pushed down earlier, before START_ROWS rows are
        // refilled with any of the COLORS values.
        for (int[] row : grid) {
            Arrays.fill(row, 0);
        }
        parity = 0;
        for (int row = 0; row < START_ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                grid[row][col] = 1 + random.nextInt(COLORS);
            }
        }
        score = 0;
        shots = 0;
        over = false;
        flying = false;
        falling.clear();
        // Picked after the grid is filled, so both shooter colours come from colours present on
        // the board.
        current = pickColor();
        next = pickColor();
        if (host != null) {
            host.onScore(score);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // The width must hold COLS bubbles plus a half-bubble shift: 2r·COLS + r = width. For
        // width 1080, r = 1080/19 ≈ 56.8 and rowH ≈ 98.4.
        r = width / (COLS * 2f + 1);     // leaves a half-bubble offset per row
        rowH = r * SQRT3;
        // Keeps bubbles about five radii above the bottom. For height 1920: (1920 − 284.2) / 98.4
        // ≈ 16.6, which truncates to 16.
        deadRow = (int) ((height - r * 5) / rowH);
    }

    // --- layout maths ---

    private boolean odd(int row) {
        return ((row + parity) & 1) == 1;
    }

    private float cx(int row, int col) {
        // A shifted row moves right by one radius: column 0 is centred at r on even rows and at 2r
        // on odd rows.
        return r + col * 2 * r + (odd(row) ? r : 0);
    }

    private float cy(int row) {
        return r + row * rowH;
    }

    private float shooterX() {
        return getWidth() / 2f;
    }

    private float shooterY() {
        return getHeight() - r * 2;
    }

    /**
     * A cell in a shifted row touches columns col and col+1 in the rows above and below; an
     * unshifted row touches col−1 and col. Returned pairs can fall off the grid, so callers check
     * inside().
     */
    private int[][] neighbours(int row, int col) {
        int below = odd(row) ? col : col - 1;
        return new int[][]{
            {row, col - 1}, {row, col + 1},
            {row - 1, below}, {row - 1, below + 1},
            {row + 1, below}, {row + 1, below + 1},
        };
    }

    /** Random colour among those still on the board, else any — keeps shots winnable. */
    private int pickColor() {
        boolean[] present = new boolean[COLORS + 1];
        int kinds = 0;
        for (int[] row : grid) {
            for (int cell : row) {
                if (cell > 0 && !present[cell]) {
                    present[cell] = true;
                    kinds++;
                }
            }
        }
        if (kinds == 0) {
            return 1 + random.nextInt(COLORS);
        }
        // Counts down through the present colours. With colours 2 and 4 present and pick = 1,
        // colour 2 only lowers pick to 0, and colour 4 is returned.
        int pick = random.nextInt(kinds);
        for (int colour = 1; colour <= COLORS; colour++) {
            if (present[colour] && pick-- == 0) {
                return colour;
            }
        }
        return 1;
    }

    // --- input ---

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a game is over or a bubble is in flight, touches are consumed without changing the
        // aim. This prevents a shot from being retargeted mid-flight.
        if (over || flying) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                aiming = true;
                aimX = event.getX();
                aimY = Math.min(event.getY(), shooterY() - r);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Only fires if DOWN or MOVE set aiming first. CANCEL clears aiming without
                // firing.
                if (aiming) {
                    shoot();
                }
                aiming = false;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                aiming = false;
                invalidate();
                break;
        }
        return true;
    }

    /** Unit aim direction, clamped away from horizontal so shots always go up. */
    private float[] direction() {
        float dx = aimX - shooterX();
        // The y axis is flipped so that atan2 measures angles upward. The clamp keeps the angle
        // between 10° and 170°, and sin is negated back into screen coordinates. A finger level
        // with the shooter on the right gives 0°, which is clamped to 10°, producing (0.985,
        // −0.174).
        float dy = -(aimY - shooterY());                    // up is +
        double angle = Math.atan2(dy, dx);
        double min = Math.toRadians(10), max = Math.toRadians(170);
        angle = Math.max(min, Math.min(max, angle));
        return new float[]{(float) Math.cos(angle), (float) -Math.sin(angle)};
    }

    private void shoot() {
        float[] d = direction();
        // The bubble travels 1.8 view widths per second in every direction.
        float speed = getWidth() * 1.8f;                    // px/s
        bx = shooterX();
        by = shooterY();
        vx = d[0] * speed;
        vy = d[1] * speed;
        flying = true;
        lastFrame = SystemClock.uptimeMillis();
    }

    private void stepFlight(long now) {
        // dt is capped at 50 ms, so a long gap between frames advances the bubble by at most that
        // much.
        float dt = Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // Sub-step so fast shots cannot tunnel through the grid.
        int steps = Math.max(1, (int) Math.ceil((float) Math.hypot(vx, vy) * dt / (r / 3)));
        // Stops early once land() clears flying, so a landed bubble is not moved further.
        for (int i = 0; i < steps && flying; i++) {
            float ndt = dt / steps;
            bx += vx * ndt;
            by += vy * ndt;
            // Side bounces.
            if (bx < r) {
                // Mirrors the overshoot about the wall line x = r and reverses the horizontal
                // speed. The right wall below works the same way.
                bx = 2 * r - bx;
                vx = -vx;
            } else if (bx > getWidth() - r) {
                bx = 2 * (getWidth() - r) - bx;
                vx = -vx;
            }
            // Lands when the bubble reaches the ceiling or comes within 1.8 radii of any bubble
            // centre.
            if (by <= r || touchesBubble()) {
                land();
            }
        }
    }

    private boolean touchesBubble() {
        // Only the three rows around the bubble's height are scanned; rows outside the grid are
        // skipped.
        int nearRow = Math.round((by - r) / rowH);
        for (int row = nearRow - 1; row <= nearRow + 1; row++) {
            if (row < 0 || row >= MAX_ROWS) {
                continue;
            }
            for (int col = 0; col < COLS; col++) {
                if (grid[row][col] != 0 && Math.hypot(cx(row, col) - bx, cy(row) - by) < r * 1.8f) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the empty cell nearest the bubble in those three rows. A cell qualifies only if it is
     * in row 0 or touches an occupied cell.
     */
    private void land() {
        flying = false;
        // Nearest free cell adjacent to what's there (or the top row).
        int bestRow = -1;
        int bestCol = -1;
        double best = Double.MAX_VALUE;
        int nearRow = Math.max(0, Math.round((by - r) / rowH));
        for (int row = Math.max(0, nearRow - 1); row <= Math.min(MAX_ROWS - 1, nearRow + 1); row++) {
            for (int col = 0; col < COLS; col++) {
                if (grid[row][col] != 0 || (row > 0 && !hasNeighbour(row, col))) {
                    continue;
                }
                double d = Math.hypot(cx(row, col) - bx, cy(row) - by);
                if (d < best) {
                    best = d;
                    bestRow = row;
                    bestCol = col;
                }
            }
        }
        if (bestRow < 0) {                                  // fallback: directly under impact
            bestRow = Math.min(MAX_ROWS - 1, nearRow);
            // Fallback that inverts cx() for the nearest row and clamps the result to the column
            // range.
            bestCol = Math.max(0, Math.min(COLS - 1, Math.round((bx - r - (odd(bestRow) ? r : 0)) / (r * 2))));
        }
        grid[bestRow][bestCol] = current;
        // Matches are cleared before the shot counts toward a new row. checkEnd runs last, so it
        // sees the board after any addRow.
        resolve(bestRow, bestCol);
        shots++;
        if (shots % SHOTS_PER_ROW == 0) {
            addRow();
        }
        current = next;
        next = pickColor();
        checkEnd();
    }

    private boolean hasNeighbour(int row, int col) {
        for (int[] n : neighbours(row, col)) {
            if (inside(n[0], n[1]) && grid[n[0]][n[1]] != 0) {
                return true;
            }
        }
        return false;
    }

    private void resolve(int row, int col) {
        // Fewer than three connected cells of one colour leaves the board and score unchanged, and
        // the host is not notified.
        List<int[]> same = flood(row, col, grid[row][col]);
        if (same.size() < 3) {
            return;
        }
        for (int[] cell : same) {
            drop(cell[0], cell[1]);
        }
        // Each matched bubble scores 10 and each orphan scores 20. Four matched plus two orphans
        // gives 40 + 40 = 80.
        score += same.size() * 10;
        // Anything no longer attached to the ceiling falls off.
        boolean[][] anchored = new boolean[MAX_ROWS][COLS];
        Deque<int[]> queue = new ArrayDeque<>();
        // Breadth-first search seeded from every occupied cell in row 0. Anything it cannot reach
        // is treated as hanging loose.
        for (int col2 = 0; col2 < COLS; col2++) {
            if (grid[0][col2] != 0) {
                anchored[0][col2] = true;
                queue.add(new int[]{0, col2});
            }
        }
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            for (int[] n : neighbours(cell[0], cell[1])) {
                if (inside(n[0], n[1]) && !anchored[n[0]][n[1]] && grid[n[0]][n[1]] != 0) {
                    anchored[n[0]][n[1]] = true;
                    queue.add(n);
                }
            }
        }
        for (int row2 = 0; row2 < MAX_ROWS; row2++) {
            for (int col2 = 0; col2 < COLS; col2++) {
                if (grid[row2][col2] != 0 && !anchored[row2][col2]) {
                    drop(row2, col2);
                    score += 20;
                }
            }
        }
        if (host != null) {
            host.onScore(score);
        }
    }

    /**
     * Breadth-first search that includes the start cell. Marking cells seen when they are queued
     * stops a cell from being added twice.
     */
    private List<int[]> flood(int row, int col, int colour) {
        List<int[]> out = new ArrayList<>();
        boolean[][] seen = new boolean[MAX_ROWS][COLS];
        Deque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{row, col});
        seen[row][col] = true;
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            out.add(cell);
            for (int[] n : neighbours(cell[0], cell[1])) {
                if (inside(n[0], n[1]) && !seen[n[0]][n[1]] && grid[n[0]][n[1]] == colour) {
                    seen[n[0]][n[1]] = true;
                    queue.add(n);
                }
            }
        }
        return out;
    }

    private void drop(int row, int col) {
        // Spawns the sprite at the cell's centre with an upward speed between 0 and 6r px/s, then
        // empties the cell.
        falling.add(new float[]{cx(row, col), cy(row), -random.nextFloat() * r * 6, grid[row][col]});
        grid[row][col] = 0;
    }

    private void addRow() {
        for (int row = MAX_ROWS - 1; row > 0; row--) {
            // Cloning keeps row 1 from sharing row 0's array. Without it, filling the new top row
            // would also overwrite row 1.
            grid[row] = grid[row - 1].clone();
        }
        parity ^= 1;
        for (int col = 0; col < COLS; col++) {
            grid[0][col] = 1 + random.nextInt(COLORS);
        }
    }

    /**
     * Scans rows in order and stops at the first bubble found on deadRow or below. Only a fully
     * empty board gives the 500 bonus and five fresh rows.
     */
    private void checkEnd() {
        boolean cleared = true;
        for (int row = 0; row < MAX_ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                if (grid[row][col] != 0) {
                    cleared = false;
                    if (row >= deadRow) {
                        over = true;
                        if (host != null) {
                            host.onGameOver(score);
                        }
                        return;
                    }
                }
            }
        }
        if (cleared) {
            score += 500;
            for (int i = 0; i < START_ROWS; i++) {
                addRow();
            }
            if (host != null) {
                host.onScore(score);
            }
        }
    }

    // --- drawing ---

    @Override
    protected void onDraw(Canvas canvas) {
        // Flight advances here, once per drawn frame. The postInvalidateOnAnimation call at the
        // end keeps frames coming while a bubble flies or orphans fall.
        long now = SystemClock.uptimeMillis();
        if (flying) {
            stepFlight(now);
        }
        line.setColor(0x55E53935);
        float deadY = cy(deadRow) - r;
        canvas.drawLine(0, deadY, getWidth(), deadY, line);

        for (int row = 0; row < MAX_ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                if (grid[row][col] != 0) {
                    bubble(canvas, cx(row, col), cy(row), grid[row][col]);
                }
            }
        }
        // Falling orphans.
        if (!falling.isEmpty()) {
            // Falling bubbles use a fixed 16 ms step per frame rather than the measured time used
            // for flight. Gravity is 60r px/s².
            float dt = 0.016f;
            // Iterates backwards so that remove(i) does not skip the next entry.
            for (int i = falling.size() - 1; i >= 0; i--) {
                float[] f = falling.get(i);
                float gravity = r * 60;
                f[2] += gravity * dt;
                f[1] += f[2] * dt;
                if (f[1] > getHeight() + r) {
                    falling.remove(i);
                } else {
                    bubble(canvas, f[0], f[1], (int) f[3]);
                }
            }
        }
        if (aiming && !flying) {
            drawAim(canvas);
        }
        if (flying) {
            bubble(canvas, bx, by, current);
        } else {
            bubble(canvas, shooterX(), shooterY(), current);
        }
        // Little preview of the next bubble.
        float nx = shooterX() - r * 3, ny = shooterY() + r * 0.3f;
        fill.setColor(Palette.COLORS[next - 1]);
        canvas.drawCircle(nx, ny, r * 0.7f, fill);

        if (flying || !falling.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Draws 18 dots spaced 1.2 radii apart. Bouncing flips dx and pins x to the wall. The preview
     * ignores bubbles and stops once it rises above the ceiling.
     */
    private void drawAim(Canvas canvas) {
        // Dotted preview of the shot path, bouncing off the sides.
        float[] d = direction();
        float x = shooterX(), y = shooterY(), dx = d[0], dy = d[1];
        float step = r * 1.2f;
        for (int i = 0; i < 18; i++) {
            x += dx * step;
            y += dy * step;
            if (x < r) {
                dx = -dx;
                x = r;
            } else if (x > getWidth() - r) {
                dx = -dx;
                x = getWidth() - r;
            }
            if (y < r) {
                break;
            }
            canvas.drawCircle(x, y, r * 0.15f, aim);
        }
    }

    /**
     * Draws a darker rim at 0.96r, the base colour at 0.82r, and a translucent highlight offset up
     * and to the left.
     */
    private void bubble(Canvas canvas, float x, float y, int colour) {
        int base = Palette.COLORS[colour - 1];
        fill.setColor(Palette.darker(base));
        canvas.drawCircle(x, y, r * 0.96f, fill);
        fill.setColor(base);
        canvas.drawCircle(x, y, r * 0.82f, fill);
        canvas.drawCircle(x - r * 0.3f, y - r * 0.3f, r * 0.22f, shine);
    }

    private boolean inside(int row, int col) {
        return row >= 0 && row < MAX_ROWS && col >= 0 && col < COLS;
    }
}
