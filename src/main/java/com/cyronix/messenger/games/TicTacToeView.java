package com.cyronix.messenger.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

/**
 * Tic-tac-toe for two players on one phone. X and O take turns; three in a row wins the round,
 * a full board is a draw. The tally of won rounds is the score strip, and the player who did not
 * start a round starts the next one. Restart clears the tally.
 */
class TicTacToeView extends View implements GameBoard {

    static final int X = 1, O = 2;
    static final int[][] LINES = {
            {0, 1, 2}, {3, 4, 5}, {6, 7, 8},
            {0, 3, 6}, {1, 4, 7}, {2, 5, 8},
            {0, 4, 8}, {2, 4, 6}
    };
    private static final String[] MARKS = {"", "X", "O"};
    private static final int X_COLOR = 0xFF3D8BF2, O_COLOR = 0xFFEF5350;
    private static final long DRAW_MS = 180;

    private final int[] cells = new int[9];
    private final long[] placedAt = new long[9];
    private int turn = X, starter = X;
    private int xWins, oWins;
    private int[] winLine;
    private boolean roundOver;
    private Host host;

    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint status = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float left, top, cell;

    TicTacToeView(Context context) {
        super(context);
        grid.setStyle(Paint.Style.STROKE);
        grid.setStrokeCap(Paint.Cap.ROUND);
        grid.setColor(MaterialColors.getColor(context, R.attr.colorOutline, 0xFF888888));
        mark.setStyle(Paint.Style.STROKE);
        mark.setStrokeCap(Paint.Cap.ROUND);
        status.setTextAlign(Paint.Align.CENTER);
        status.setFakeBoldText(true);
        status.setColor(MaterialColors.getColor(context, R.attr.colorOnSurface, 0xFF202020));
    }

    @Override public View view() { return this; }

    @Override public void setHost(Host host) {
        this.host = host;
        host.onScore(0);
    }

    @Override public String scoreText(int score) {
        return getContext().getString(com.cyronix.messenger.R.string.ttt_score, xWins, oWins);
    }

    @Override public boolean hasBest() { return false; }

    @Override public void restart() {
        xWins = oWins = 0;
        starter = X;
        newRound();
        if (host != null) host.onScore(0);
    }

    private void newRound() {
        java.util.Arrays.fill(cells, 0);
        winLine = null;
        roundOver = false;
        turn = starter;
        invalidate();
    }

    // ---- rules ----

    /** The three cells of a completed line, or null when nobody has three in a row. */
    static int[] winningLine(int[] board) {
        for (int[] l : LINES)
            if (board[l[0]] != 0 && board[l[0]] == board[l[1]] && board[l[1]] == board[l[2]]) return l;
        return null;
    }

    /** Places the mark of the player to move on an empty cell; false when the move is not allowed. */
    boolean play(int index) {
        if (roundOver || index < 0 || index >= 9 || cells[index] != 0) return false;
        cells[index] = turn;
        placedAt[index] = SystemClock.uptimeMillis();
        winLine = winningLine(cells);
        boolean full = true;
        for (int c : cells) if (c == 0) full = false;
        if (winLine != null || full) {
            roundOver = true;
            if (winLine != null) {
                if (turn == X) xWins++; else oWins++;
            }
            Context c = getContext();
            String title = winLine != null
                    ? c.getString(com.cyronix.messenger.R.string.ttt_win, MARKS[turn])
                    : c.getString(com.cyronix.messenger.R.string.ttt_draw);
            starter = starter == X ? O : X;
            if (host != null) {
                host.onScore(xWins + oWins);
                host.onWin(title, c.getString(com.cyronix.messenger.R.string.ttt_next_starts, MARKS[starter]),
                        this::newRound);
            }
        } else {
            turn = turn == X ? O : X;
        }
        invalidate();
        return true;
    }

    // ---- touch ----

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP && cell > 0) {
            int col = (int) Math.floor((e.getX() - left) / cell);
            int row = (int) Math.floor((e.getY() - top) / cell);
            if (col >= 0 && col < 3 && row >= 0 && row < 3 && play(row * 3 + col)) {
                performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            }
        }
        return true;
    }

    // ---- drawing ----

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The status line takes the top 12% of the height; the board is the largest square below.
        float statusH = h * 0.12f;
        float side = Math.min(w, h - statusH) * 0.9f;
        cell = side / 3f;
        left = (w - side) / 2f;
        top = statusH + (h - statusH - side) / 2f;
    }

    @Override protected void onDraw(Canvas canvas) {
        float side = cell * 3;
        status.setTextSize(Math.max(cell * 0.2f, 12f));
        if (!roundOver) {
            status.setColor(turn == X ? X_COLOR : O_COLOR);
            canvas.drawText(getContext().getString(com.cyronix.messenger.R.string.ttt_turn, MARKS[turn]),
                    getWidth() / 2f, top - cell * 0.3f, status);
        }
        grid.setStrokeWidth(cell * 0.05f);
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(left + i * cell, top, left + i * cell, top + side, grid);
            canvas.drawLine(left, top + i * cell, left + side, top + i * cell, grid);
        }
        long now = SystemClock.uptimeMillis();
        boolean animating = false;
        mark.setStrokeWidth(cell * 0.1f);
        for (int i = 0; i < 9; i++) {
            if (cells[i] == 0) continue;
            // A new mark is drawn in over DRAW_MS.
            float t = Math.min(1f, (now - placedAt[i]) / (float) DRAW_MS);
            if (t < 1f) animating = true;
            float cx = left + (i % 3 + 0.5f) * cell, cy = top + (i / 3 + 0.5f) * cell;
            float r = cell * 0.3f * t;
            mark.setColor(cells[i] == X ? X_COLOR : O_COLOR);
            if (cells[i] == X) {
                canvas.drawLine(cx - r, cy - r, cx + r, cy + r, mark);
                canvas.drawLine(cx + r, cy - r, cx - r, cy + r, mark);
            } else {
                canvas.drawCircle(cx, cy, r, mark);
            }
        }
        if (winLine != null) {
            mark.setColor(0xCCFFB300);
            mark.setStrokeWidth(cell * 0.08f);
            int a = winLine[0], b = winLine[2];
            canvas.drawLine(left + (a % 3 + 0.5f) * cell, top + (a / 3 + 0.5f) * cell,
                    left + (b % 3 + 0.5f) * cell, top + (b / 3 + 0.5f) * cell, mark);
        }
        if (animating) postInvalidateOnAnimation();
    }
}
