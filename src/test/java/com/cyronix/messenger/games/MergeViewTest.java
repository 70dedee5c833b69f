package com.cyronix.messenger.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 2048 rules: sliding, merging once per move, and the end. */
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
    public void swipesMergeIntoTheScoreUntilNothingMoves() {
        BoardHost host = new BoardHost();
        MergeView board = BoardHost.show(MergeView::new, host);
        float w = board.getWidth(), h = board.getHeight();
        // Left, up, right and down in turn, as a player might, until no swipe can change the board.
        float[][] swipes = {{.8f, .5f, .2f, .5f}, {.5f, .8f, .5f, .2f}, {.2f, .5f, .8f, .5f}, {.5f, .2f, .5f, .8f}};
        for (int i = 0; i < 100_000 && host.overs == 0; i++) {
            float[] s = swipes[i % 4];
            BoardHost.swipe(board, w * s[0], h * s[1], w * s[2], h * s[3]);
        }
        assertEquals(1, host.overs);
        assertTrue(host.score > 0 && host.score % 4 == 0); // each merge adds its new tile: 4 or more
        assertFalse(board.move(0));
    }
}
