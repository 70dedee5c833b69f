package com.cyronix.messenger.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.cyronix.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tic-tac-toe: taps place marks in turn, three in a row wins, the other player starts the next round. */
@RunWith(RobolectricTestRunner.class)
public class TicTacToeViewTest {

    /** Taps the middle of a cell, laid out as TicTacToeView lays out its board. */
    static void tap(TicTacToeView v, int cell) {
        float w = v.getWidth(), h = v.getHeight();
        float statusH = h * 0.12f;
        float side = Math.min(w, h - statusH) * 0.9f;
        float size = side / 3f;
        float left = (w - side) / 2f, top = statusH + (h - statusH - side) / 2f;
        float x = left + (cell % 3 + 0.5f) * size, y = top + (cell / 3 + 0.5f) * size;
        BoardHost.swipe(v, x, y, x, y);
    }

    @Test
    public void threeInARowWinsAndTheOtherPlayerOpensTheNextRound() {
        BoardHost host = new BoardHost();
        TicTacToeView board = BoardHost.show(TicTacToeView::new, host);
        Context c = board.getContext();
        // X plays the diagonal while O answers on the edge; X's third mark ends the round.
        for (int cell : new int[]{0, 1, 4, 2}) tap(board, cell);
        assertNull(host.winTitle);
        tap(board, 8);
        assertEquals(c.getString(R.string.ttt_win, "X"), host.winTitle);
        assertEquals(c.getString(R.string.ttt_next_starts, "O"), host.winNote);
        assertEquals(c.getString(R.string.ttt_score, 1, 0), board.scoreText(host.score));
        assertFalse(board.play(5));

        host.next.run();
        // O opens; a full board with no line is a draw.
        host.winTitle = null;
        for (int cell : new int[]{0, 1, 2, 4, 3, 5, 7, 6, 8}) tap(board, cell);
        assertEquals(c.getString(R.string.ttt_draw), host.winTitle);
        assertEquals(c.getString(R.string.ttt_next_starts, "X"), host.winNote);
        assertEquals(c.getString(R.string.ttt_score, 1, 0), board.scoreText(host.score));
    }
}
