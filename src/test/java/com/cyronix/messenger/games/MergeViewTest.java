package com.cyronix.messenger.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cyronix.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 2048 rules: sliding, merging once per move, the win and the end. */
@RunWith(RobolectricTestRunner.class)
public class MergeViewTest {

    @Test
    public void aLineSlidesAndEachTileMergesOncePerMove() {
        int[] line = {1, 1, 1, 1};
        assertEquals(8, MergeView.slide(line));
        assertArrayEquals(new int[]{2, 2, 0, 0}, line);
        line = new int[]{1, 1, 2, 0};
        assertEquals(4, MergeView.slide(line));
        assertArrayEquals(new int[]{2, 2, 0, 0}, line);
        line = new int[]{0, 3, 0, 3};
        assertEquals(16, MergeView.slide(line));
        assertArrayEquals(new int[]{4, 0, 0, 0}, line);
    }

    @Test
    public void swipesMoveTheBoardWinAt2048AndEndWhenNothingMoves() {
        BoardHost host = new BoardHost();
        MergeView board = BoardHost.show(MergeView::new, host);
        float y = board.getHeight() / 2f, x = board.getWidth() / 2f;

        board.setGrid(new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 10}, {0, 0, 0, 10}});
        BoardHost.swipe(board, x, board.getHeight() * 0.8f, x, board.getHeight() * 0.2f);   // up
        assertEquals(MergeView.WIN, board.grid()[0][3]);
        assertEquals(2048, host.score);
        assertEquals(board.getContext().getString(R.string.g2048_win), host.winTitle);

        // Play goes on after the win; one merge is left, and whatever tile comes after it nothing moves.
        host.winTitle = null;
        board.setGrid(new int[][]{{3, 3, 5, 6}, {7, 8, 9, 10}, {8, 7, 10, 9}, {7, 8, 9, 10}});
        BoardHost.swipe(board, board.getWidth() * 0.8f, y, board.getWidth() * 0.2f, y);   // left
        assertEquals(4, board.grid()[0][0]);
        assertEquals(2048 + 16, host.score);
        assertEquals(1, host.overs);
        assertNull(host.winTitle);
        assertFalse(board.move(0));
    }
}
