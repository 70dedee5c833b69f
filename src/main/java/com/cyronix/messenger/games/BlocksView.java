package com.cyronix.messenger.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A block-drop tray game: drag polyomino pieces from a tray of three onto an
 * 8×8 field and clear full rows and columns for points. Multi-line clears
 * score quadratically, and consecutive clears build a streak that dies after
 * a few moves without a clear. Full lines play a short clear animation before
 * they are removed. The game ends when none of the remaining tray pieces fits
 * anywhere. Dealt trays are checked for joint solvability where possible.
 */
class BlocksView extends View implements GameBoard {

    private static final int BOARD_SIZE = 8;
    private static final int[][][] SHAPES;

    static {
        int[][][] s = {
            {{0, 0}},                                                   // · 1
            {{0, 0}, {0, 1}},                                           // ·· 2h
            {{0, 0}, {1, 0}},                                           // · 2v
            {{0, 0}, {0, 1}, {0, 2}},                                   // ··· 3h
            {{0, 0}, {1, 0}, {2, 0}},                                   // · 3v
            {{0, 0}, {0, 1}, {0, 2}, {0, 3}},                           // ···· 4h
            {{0, 0}, {1, 0}, {2, 0}, {3, 0}},                           // · 4v
            {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}},                   // ····· 5h
            {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}},                   // · 5v
            {{0, 0}, {0, 1}, {1, 0}, {1, 1}},                           // ██ 2x2
            {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2},
             {2, 0}, {2, 1}, {2, 2}},                                   // ███/███/███ 3x3
            {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}},           // ███/███ 3x2
            {{0, 0}, {0, 1}, {1, 0}, {1, 1}, {2, 0}, {2, 1}},           // ██/██/██ 2x3
            {{0, 0}, {1, 0}, {1, 1}},                                   // · L
            {{0, 1}, {1, 0}, {1, 1}},                                   // J
            {{0, 0}, {0, 1}, {1, 0}},                                   // ⌐
            {{0, 0}, {0, 1}, {1, 1}},                                   // ¬
            {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}},                   // big corner
            {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {2, 0}},                   // big corner
            {{0, 2}, {1, 2}, {2, 0}, {2, 1}, {2, 2}},                   // big corner mirrored
            {{0, 0}, {0, 1}, {0, 2}, {1, 2}, {2, 2}},                   // big corner mirrored
            {{0, 0}, {0, 1}, {0, 2}, {1, 1}},                           // T
            {{0, 1}, {1, 0}, {1, 1}, {1, 2}},                           // T inverted
            {{0, 0}, {1, 0}, {1, 1}, {2, 0}},                           // T sideways
            {{0, 1}, {1, 0}, {1, 1}, {2, 1}},                           // T sideways mirrored
            {{0, 0}, {0, 1}, {1, 1}, {1, 2}},                           // S
            {{0, 1}, {0, 2}, {1, 0}, {1, 1}},                           // S mirrored
            {{0, 0}, {1, 0}, {2, 0}, {2, 1}},                           // 3-line L
            {{0, 0}, {0, 1}, {1, 0}, {2, 0}},                           // long L
        };
        SHAPES = s;
    }

    // ---- bitmask engine ----
    // Bit index = (row * BOARD_SIZE + col). Placement masks are precomputed
    // once (upright orientations only) so each fit check is a single AND
    // during dealing's solvability probe and selection.

    private static final long[] ROW_MASK = new long[BOARD_SIZE];
    private static final long[] COL_MASK = new long[BOARD_SIZE];
    private static final long[][] PLACEMENTS = new long[SHAPES.length][];
    private static final int COMBO_MOVES = 3;
    private static final long COMBO_MS = 900;

    static {
        for (int i = 0; i < BOARD_SIZE; i++) {
            // Rows take 8 bits each. Row 7 uses the top byte, including the sign bit, so the masks
            // are only ever compared bitwise, never as numbers.
            ROW_MASK[i] = 0xFFL << (i * BOARD_SIZE);
            // Setting one bit in each byte picks the same column in all 8 rows. The row mask 0xFF
            // is 8 adjacent bits.
            COL_MASK[i] = 0x0101010101010101L << i;
        }
        for (int s = 0; s < SHAPES.length; s++) {
            int[] ext = size(SHAPES[s]);
            List<Long> list = new ArrayList<>();
            // Each shape is listed only at offsets where its bounding box stays on the board, so
            // no mask can wrap across a row edge. The upright orientation is the only one, and
            // shapes are never rotated.
            for (int r = 0; r + ext[0] <= BOARD_SIZE; r++) {
                for (int c = 0; c + ext[1] <= BOARD_SIZE; c++) {
                    long m = 0;
                    for (int[] p : SHAPES[s])
                        m |= 1L << ((r + p[0]) * BOARD_SIZE + (c + p[1]));
                    list.add(m);
                }
            }
            PLACEMENTS[s] = new long[list.size()];
            for (int i = 0; i < list.size(); i++) PLACEMENTS[s][i] = list.get(i);
        }
    }

    private static final long CLEAR_MS = 260;
    private static final long PLACE_MS = 180;
    private static final long FLOAT_MS = 800;
    private static final int ALL_CLEAR_BONUS = 300;

    private final Random random = new Random();
    private final int[][] field = new int[BOARD_SIZE][BOARD_SIZE];
    /** current tray pieces (0..2; null = slot used this turn) */
    private final int[][][] tray = new int[3][][];
    private final int[] trayColor = new int[3];

    private GameBoard.Host host;
    private float left, top, cell;
    private float trayTop;
    private int score, combo;
    private boolean over;

    // counts moves since the last clear; at COMBO_MOVES the streak dies
    private int movesSinceClear;
    // short-lived banner shown on streak clears and all-clears
    private String comboLabel;
    private long comboStart;

    // 0 marks an empty cell in field
    private static final int NO_PIECE = 0;
    private int dragging = -1;
    private float dragX, dragY;
    private int hoverRow = -1, hoverCol = -1;

    // clear animation: rows/cols that will vanish, when they started, and
    // per-cell placement times for a short "stamp" pop
    private boolean[] clearRows = new boolean[BOARD_SIZE];
    private boolean[] clearCols = new boolean[BOARD_SIZE];
    private long clearStart;
    private final long[][] placedAt = new long[BOARD_SIZE][BOARD_SIZE];

    private final int empty;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private final Paint floatText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String floatLabel;
    private long floatStart;
    private float floatX, floatY;

    BlocksView(Context context) {
        super(context);
        empty = MaterialColors.getColor(context, R.attr.colorSurfaceContainerHigh, 0xFFE0E0E0);
        restart();
    }

    @Override public View view() { return this; }
    @Override public void setHost(GameBoard.Host host) { this.host = host; }
    @Override public String scoreText(int s) {
        return getContext().getString(com.cyronix.messenger.R.string.game_score, s);
    }

    @Override public void restart() {
        for (int[] row : field) Arrays.fill(row, NO_PIECE);
        clearRows = new boolean[BOARD_SIZE];
        clearCols = new boolean[BOARD_SIZE];
        clearStart = 0;
        floatLabel = null;
        score = 0;
        combo = 0;
        movesSinceClear = 0;
        comboLabel = null;
        over = false;
        dragging = -1;
        refillTray();
        if (host != null) host.onScore(0);
        invalidate();
    }

    /** Deal three pieces that are proven jointly placeable, or (retry
     *  budget exhausted) fall back to singly-placeable pieces so the
     *  Game Over state is only ever shown on a genuinely dead board. */
    private void refillTray() {
        long m = boardMask();
        int[] choice = new int[3];
        boolean ok = false;
        for (int attempt = 0; attempt < 60 && !ok; attempt++) {
            for (int s = 0; s < 3; s++) choice[s] = random.nextInt(SHAPES.length);
            ok = solvable(m, choice, 0);
        }
        // After 60 random tries fail, each slot gets a shape that fits the current board on its
        // own. If nothing fits, any shape is dealt, and checkOver will then end the game.
        if (!ok) {
            // no jointly solvable tray was found; fall back to pieces that
            // fit anywhere right now so a claimed Game Over is truthful —
            // if even a 1×1 won't fit, the board is genuinely dead.
            List<Integer> placeable = new ArrayList<>();
            for (int s = 0; s < SHAPES.length; s++)
                if (fitsSomewhere(m, s)) placeable.add(s);
            for (int s = 0; s < 3; s++)
                choice[s] = placeable.isEmpty()
                        ? random.nextInt(SHAPES.length)   // truly dead — it is
                        : placeable.get(random.nextInt(placeable.size()));
        }
        for (int s = 0; s < 3; s++) {
            tray[s] = SHAPES[choice[s]];
            // The 7 is assumed to match the size of Palette.COLORS.
            trayColor[s] = Palette.COLORS[random.nextInt(7)];
        }
    }

    // ---- bitmask game logic ----

    private long boardMask() {
        long m = 0;
        for (int r = 0; r < BOARD_SIZE; r++)
            for (int c = 0; c < BOARD_SIZE; c++)
                // cells marked for clear will be gone when the animation
                // finishes — treat them as free space for solvability checks
                if (field[r][c] != NO_PIECE && !clearRows[r] && !clearCols[c])
                    m |= 1L << (r * BOARD_SIZE + c);
        return m;
    }

    private static long clearLines(long m) {
        long cleared = 0;
        for (int i = 0; i < BOARD_SIZE; i++) {
            if ((m & ROW_MASK[i]) == ROW_MASK[i]) cleared |= ROW_MASK[i];
            if ((m & COL_MASK[i]) == COL_MASK[i]) cleared |= COL_MASK[i];
        }
        // Full rows and columns are collected first and removed together. A cell where a full row
        // crosses a full column is removed once, and removing a row never spoils a column check.
        return m & ~cleared;
    }

    private static boolean fitsSomewhere(long mask, int shape) {
        for (long p : PLACEMENTS[shape])
            if ((p & mask) == 0) return true;
        return false;
    }

    /** True iff the three pieces (indices into SHAPES/trays 0..2, in any
     *  order) can be placed in sequence with clears resolving each step —
     *  so a dealt tray is jointly playable, not just individually. */
    private static boolean solvable(long m, int[] shapeAt, int usedMask) {
        if (usedMask == 0b111) return true;
        for (int t = 0; t < 3; t++) {
            if ((usedMask & (1 << t)) != 0) continue;
            // symmetry breaking: among identical shapes only try the
            // lowest unused tray index
            if (t > 0 && shapeAt[t] == shapeAt[t - 1] && (usedMask & (1 << (t - 1))) == 0)
                continue;
            for (long p : PLACEMENTS[shapeAt[t]]) {
                if ((p & m) != 0) continue;
                // Clears are resolved before the next piece is tried, so a tray counts as solvable
                // when an earlier placement opens room for a later piece. The search tries at most
                // 3! orders times the placements of each piece.
                if (solvable(clearLines(m | p), shapeAt, usedMask | (1 << t)))
                    return true;
            }
        }
        return false;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float pad = w * 0.04f;
        // The board fills the padded width but never more than 66% of the height, which leaves
        // room below for the combo bar and the tray.
        cell = Math.min((w - pad * 2) , h * 0.66f) / BOARD_SIZE;
        float boardSize = cell * BOARD_SIZE;
        left = (w - boardSize) / 2f;
        top = pad;
        trayTop = top + boardSize + cell * 0.8f;
    }

    /** Does {@code shape} fit with its top-left at {@code (r, c)}? */
    private boolean fits(int[][] shape, int r, int c) {
        for (int[] p : shape) {
            int rr = r + p[0], cc = c + p[1];
            if (rr < 0 || rr >= BOARD_SIZE || cc < 0 || cc >= BOARD_SIZE) return false;
            if (field[rr][cc] != NO_PIECE) return false;
        }
        return true;
    }

    private boolean fitsAnywhere(int[][] shape) {
        for (int r = 0; r < BOARD_SIZE; r++)
            for (int c = 0; c < BOARD_SIZE; c++)
                if (fits(shape, r, c)) return true;
        return false;
    }

    private void place(int slot, int row, int col) {
        long now = SystemClock.uptimeMillis();
        int[][] shape = tray[slot];
        for (int[] p : shape) {
            field[row + p[0]][col + p[1]] = trayColor[slot];
            placedAt[row + p[0]][col + p[1]] = now;
        }
        // score-delta float at the piece's centre
        int[] sz = size(shape);
        floatX = left + (col + sz[1] / 2f) * cell;
        floatY = top + (row + sz[0] / 2f) * cell;
        int before = score;
        score += shape.length;
        tray[slot] = null;

        // find full rows/cols; they play their clear animation first
        clearRows = new boolean[BOARD_SIZE];
        clearCols = new boolean[BOARD_SIZE];
        int cleared = 0;
        for (int r = 0; r < BOARD_SIZE; r++) {
            boolean rowFull = true, colFull = true;
            for (int c = 0; c < BOARD_SIZE; c++) {
                if (field[r][c] == NO_PIECE) rowFull = false;
                // One loop checks both directions: the outer index r is a row in field[r][c] and a
                // column in field[c][r]. clearCols is therefore indexed by column.
                if (field[c][r] == NO_PIECE) colFull = false;
            }
            if (rowFull) { clearRows[r] = true; cleared++; }
            if (colFull) { clearCols[r] = true; cleared++; }
        }
        if (cleared > 0) {
            combo++;
            movesSinceClear = 0;
            // Score grows with the square of the lines cleared, times the streak. For example,
            // clearing 2 lines on a streak of 3 adds 2*10*2*3 = 120 points, on top of the piece's
            // cell count.
            score += cleared * 10 * cleared * combo;
            clearStart = now;            // clear runs; data reset when it ends
            if (allCleared()) {
                score += ALL_CLEAR_BONUS * combo;
                comboLabel = getContext().getString(
                        com.cyronix.messenger.R.string.blocks_all_clear, ALL_CLEAR_BONUS * combo);
                comboStart = now;
            } else if (combo >= 2) {
                comboLabel = getContext().getString(com.cyronix.messenger.R.string.blocks_combo, combo);
                comboStart = now;
            }
        } else if (++movesSinceClear >= COMBO_MOVES) {
            combo = 0;                   // streak dies after N moves without a clear
        }
        floatLabel = "+" + (score - before)
                + (cleared > 1 ? "  ×" + cleared : "");
        floatStart = now;

        // The tray is refilled only once all three slots are used. With a clear pending, the
        // refill deals for the board after the clear, because boardMask leaves out the marked
        // cells.
        if (tray[0] == null && tray[1] == null && tray[2] == null) refillTray();
        if (host != null) host.onScore(score);
        // When lines were cleared, the game-over check waits for finishClear. Checking now would
        // still see the full lines as occupied.
        if (cleared == 0) checkOver();
    }

    private boolean allCleared() {
        // clearStart is nonzero only while a clear is pending, so this is true only when the
        // pending clear empties the whole board. A move that clears no lines can never earn the
        // bonus.
        return clearStart != 0 && boardMask() == 0;
    }

    private void finishClear() {
        for (int r = 0; r < BOARD_SIZE; r++)
            for (int c = 0; c < BOARD_SIZE; c++) {
                if (clearRows[r]) field[r][c] = NO_PIECE;
                // Here too the outer index serves as the column in field[c][r].
                if (clearCols[r]) field[c][r] = NO_PIECE;
            }
        clearRows = new boolean[BOARD_SIZE];
        clearCols = new boolean[BOARD_SIZE];
        clearStart = 0;
        checkOver();
    }

    private void checkOver() {
        for (int slot = 0; slot < 3; slot++) {
            if (tray[slot] != null && fitsAnywhere(tray[slot])) return;
        }
        over = true;
        if (host != null) host.onGameOver(score);
    }

    private float slotCenterX(int slot) { return getWidth() * (slot + 0.5f) / 3f; }

    /** Cell size used to render pieces from the tray. */
    private float trayCell() { return cell * 0.5f; }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // input is suspended during the clear animation
        if (over || clearStart != 0) return true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (e.getY() < trayTop - cell * 0.5f) return true;
                // The tray is split into three equal-width columns. Math.min keeps a touch at the
                // right edge in slot 2.
                int slot = Math.min(2, (int) (e.getX() / (getWidth() / 3f)));
                if (tray[slot] == null) return true;
                dragging = slot;
            // ACTION_DOWN falls through on purpose, so the first touch also places the piece under
            // the finger and computes its snap.
            case MotionEvent.ACTION_MOVE:
                if (dragging < 0) return true;
                dragX = e.getX();
                // The piece is drawn 2.2 cells above the touch point so the finger doesn't cover
                // it. Snapping uses the piece's top-left: the raised point minus half its width
                // and height, rounded to the nearest cell.
                dragY = e.getY() - cell * 2.2f; // finger offset above thumb
                // snap preview to the nearest board cell
                int[] sz = size(tray[dragging]);
                float anchorX = dragX - sz[1] * cell / 2f;
                float anchorY = dragY - sz[0] * cell / 2f;
                int col = Math.round((anchorX - left) / cell);
                int row = Math.round((anchorY - top) / cell);
                // A position that doesn't fit clears the hover. ACTION_UP then drops the piece
                // without placing it, and hoverRow < 0 is what signals that.
                if (fits(tray[dragging], row, col)) { hoverRow = row; hoverCol = col; }
                else { hoverRow = -1; hoverCol = -1; }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging >= 0 && hoverRow >= 0) place(dragging, hoverRow, hoverCol);
            // ACTION_UP falls through so that every drag, placed or not, ends by resetting the
            // drag and hover state.
            case MotionEvent.ACTION_CANCEL:
                dragging = -1;
                hoverRow = hoverCol = -1;
                invalidate();
                return true;
        }
        return true;
    }

    private static int[] size(int[][] shape) {
        int h = 0, w = 0;
        for (int[] p : shape) { h = Math.max(h, p[0] + 1); w = Math.max(w, p[1] + 1); }
        return new int[]{h, w};
    }

    @Override protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        float clearT = -1f;
        if (clearStart != 0) {
            clearT = (now - clearStart) / (float) CLEAR_MS;
            // Finishing the clear happens here in onDraw, so the field only changes and game over
            // is only checked when a frame is drawn after CLEAR_MS. Touch input stays blocked
            // until then, because clearStart stays nonzero.
            if (clearT >= 1f) { finishClear(); clearT = 1f; }
            else clearT = 1f - clearT; // 1 → 0 as the lines dissolve
        }
        boolean animating = false;

        // board: empty wells, stamped pieces, and shrinking clearing lines
        for (int r = 0; r < BOARD_SIZE; r++)
            for (int c = 0; c < BOARD_SIZE; c++) {
                float x = left + c * cell;
                float y = top + r * cell;
                block(canvas, x, y, cell, empty, 1f, false);
                if (field[r][c] == NO_PIECE) continue;

                boolean dying = clearRows[r] || clearCols[c];
                float alpha = 1f;
                float scale = 1f;
                float off = 0f;
                if (dying) {
                    // clearT runs from 1 to 0, so dying cells shrink to 40% size and fade out,
                    // staying centred through off.
                    scale = 0.4f + 0.6f * clearT;
                    alpha = clearT;
                    off = (1f - scale) * cell / 2f;
                } else {
                    // settle pop on place: overshoots slightly then eases back to 1
                    float age = (now - placedAt[r][c]) / (float) PLACE_MS;
                    if (age < 1f) {
                        scale = 0.6f + 0.4f * overshoot(age); animating = true;
                        off = (1f - scale) * cell / 2f;
                    }
                }
                block(canvas, x + off, y + off, cell * scale, field[r][c], alpha, true);
            }
        if (clearStart != 0) animating = true;

        // translucent target shadow at the snapped cell
        if (dragging >= 0 && hoverRow >= 0) {
            for (int[] p : tray[dragging]) {
                float x = left + (hoverCol + p[1]) * cell;
                float y = top + (hoverRow + p[0]) * cell;
                block(canvas, x, y, cell, trayColor[dragging], 0.35f, true);
            }
        }

        // tray pieces
        for (int slot = 0; slot < 3; slot++) {
            if (tray[slot] == null || slot == dragging) continue;
            int[] sz = size(tray[slot]);
            float c = trayCell();
            float cx = slotCenterX(slot) - sz[1] * c / 2f;
            // Pieces are vertically centred in a 5-cell-tall tray band, which is the tallest shape
            // in SHAPES.
            float cy = trayTop + (5 - sz[0]) * c / 2f;
            // Tray pieces that can't currently fit anywhere are dimmed to 35% alpha.
            boolean can = fitsAnywhere(tray[slot]);
            for (int[] p : tray[slot])
                block(canvas, cx + p[1] * c, cy + p[0] * c, c, trayColor[slot], can ? 1f : 0.35f, true);
        }

        // dragged piece follows the finger at full cell size
        if (dragging >= 0) {
            int[] sz = size(tray[dragging]);
            float dx = dragX - sz[1] * cell / 2f;
            float dy = dragY - sz[0] * cell / 2f;
            for (int[] p : tray[dragging])
                block(canvas, dx + p[1] * cell, dy + p[0] * cell, cell, trayColor[dragging], 0.9f, true);
        }

        // combo progress bar: shows streak count + moves remaining (COMBO_MOVES dots)
        if (combo >= 1) {
            float by = top + BOARD_SIZE * cell + cell * 0.55f;
            floatText.setTextAlign(Paint.Align.CENTER);
            floatText.setTextSize(cell * 0.36f);
            floatText.setFakeBoldText(true);
            floatText.setColor(0xFFFFB300);              // warm amber accent
            floatText.setAlpha(255);
            StringBuilder dots = new StringBuilder();
            for (int i = 0; i < COMBO_MOVES; i++)
                dots.append(i < COMBO_MOVES - movesSinceClear ? " ●" : " ○");
            canvas.drawText(
                    getContext().getString(com.cyronix.messenger.R.string.blocks_combo_bar, combo) + " " + dots,
                    getWidth() / 2f, by, floatText);
        }

        // combo / all-clear banner: pops in, holds, then fades
        if (comboLabel != null) {
            float t = (now - comboStart) / (float) COMBO_MS;
            if (t < 1f) {
                // The banner grows from 60% to 100% size over the first quarter of COMBO_MS. Alpha
                // stays full until t = 2/3 and then fades linearly to 0.
                float pop = t < 0.25f ? 0.6f + 1.6f * t : 1f;
                floatText.setTextAlign(Paint.Align.CENTER);
                floatText.setTextSize(cell * 0.9f * pop);
                floatText.setFakeBoldText(true);
                floatText.setColor(0xFFFFB300);                       // warm amber
                floatText.setAlpha((int) (255 * Math.min(1f, (1f - t) * 3f)));  // hold then fade
                floatText.setShadowLayer(cell * 0.12f, 0, 0, 0xAA000000);
                canvas.drawText(comboLabel, getWidth() / 2f, top + BOARD_SIZE * cell / 2f, floatText);
                floatText.clearShadowLayer();
                animating = true;
            } else {
                comboLabel = null;
            }
        }

        // floating score-delta
        if (floatLabel != null) {
            float t = (now - floatStart) / (float) FLOAT_MS;
            if (t < 1f) {
                floatText.setTextAlign(Paint.Align.CENTER);
                floatText.setTextSize(cell * 0.55f);
                floatText.setFakeBoldText(true);
                floatText.setColor(MaterialColors.getColor(this, androidx.appcompat.R.attr.colorPrimary));
                floatText.setAlpha((int) (255 * (1f - t)));
                canvas.drawText(floatLabel, floatX, floatY - t * cell * 1.5f, floatText);
                animating = true;
            } else {
                floatLabel = null;
            }
        }

        if (clearStart != 0 || animating) postInvalidateOnAnimation();
    }

    /** One rounded cell with a cheap 3D bevel (darker base, colour cap). */
    private void block(Canvas canvas, float x, float y, float size, int color,
                       float alpha, boolean bevel) {
        float pad = size * 0.06f;
        float r = size * 0.18f;
        rect.set(x + pad, y + pad, x + size - pad, y + size - pad);
        paint.setColor(bevel ? Palette.darker(color) : color);
        paint.setAlpha((int) (255 * alpha));
        canvas.drawRoundRect(rect, r, r, paint);
        if (bevel) {
            rect.set(x + pad, y + pad, x + size - pad, y + size - pad * 3f);
            paint.setColor(color);
            paint.setAlpha((int) (255 * alpha));
            canvas.drawRoundRect(rect, r, r, paint);
        }
    }

    /** Ease-out with a small overshoot (0 → 1 → ~1.1 → 1); settle pop on place. */
    private static float overshoot(float x) {
        float t = x - 1f;
        // This is the back-ease curve: f(0) = 0 and f(1) = 1. It peaks at about 1.1 near x ≈ 0.6,
        // which gives the settle pop its overshoot.
        return 1f + t * t * (2.7f * t + 1.7f);
    }
}
