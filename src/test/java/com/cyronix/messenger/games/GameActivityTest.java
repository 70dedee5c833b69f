/*
 * Robolectric tests that open each game through GameActivity with its enum name as the "game"
 * extra. setUp resets GamesServer and points the app's game storage at it before any activity is
 * built. The tests check several things: that each game puts the expected board class into
 * gameHost, and that the undo, restart and best controls follow the board's hasUndo, hasRestart
 * and hasBest. They also check that a merge score reaches the best score and the server on pause,
 * that a tic-tac-toe win raises the overlay, and that a stored ban shows the ban overlay.
 */
package com.cyronix.messenger.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyronix.messenger.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;

/** Playing the games through GameActivity: boards, score strip, best score, undo, overlays. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private Context app;

    @Before
    public void setUp() {
        // GamesServer is reset and then given the application context, before any test builds an
        // activity.
        GamesServer.fresh();
        app = RuntimeEnvironment.getApplication();
        GamesServer.store(app);
    }

    /**
     * setup() drives the activity through create, start and resume with the game named in the
     * extra.
     */
    static ActivityController<GameActivity> open(Game game) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("game", game.name());
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    /**
     * The board is taken to be the first child of the gameHost frame.
     */
    static View board(GameActivity activity) {
        return ((FrameLayout) activity.findViewById(R.id.gameHost)).getChildAt(0);
    }

    static String text(GameActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void swipe(View v, float fromX, float fromY, float toX, float toY) {
        BoardHost.swipe(v, fromX, fromY, toX, toY);
    }

    @Test
    public void everyGameOpensOnItsOwnBoardWithItsChrome() {
        // Expected simple class names for each game; a game missing from the map yields null,
        // which fails the comparison in the loop.
        Map<Game, String> boards = new EnumMap<>(Game.class);
        boards.put(Game.PET, "PetView");
        boards.put(Game.ZEN, "ZenView");
        boards.put(Game.TYCOON, "TycoonView");
        boards.put(Game.BUBBLES, "BubbleView");
        boards.put(Game.ROULETTE, "RouletteView");
        boards.put(Game.SLOTS, "SlotsView");
        boards.put(Game.BLOCKS, "BlocksView");
        boards.put(Game.TICTACTOE, "TicTacToeView");
        boards.put(Game.MERGE, "MergeView");
        boards.put(Game.WATER, "WaterView");
        boards.put(Game.COIN, "CoinView");
        for (Game game : Game.values()) {
            ActivityController<GameActivity> controller = open(game);
            GameActivity activity = controller.get();
            View board = board(activity);
            assertEquals(game.name(), boards.get(game), board.getClass().getSimpleName());
            assertEquals(app.getString(game.title), text(activity, R.id.gameTitle));
            GameBoard b = (GameBoard) board;
            // Each control must be visible exactly when the board reports that it supports it.
            assertEquals(game.name(), b.hasUndo(), activity.findViewById(R.id.gameUndo).getVisibility() == View.VISIBLE);
            assertEquals(game.name(), b.hasRestart(), activity.findViewById(R.id.gameRestart).getVisibility() == View.VISIBLE);
            assertEquals(game.name(), b.hasBest(), activity.findViewById(R.id.gameBest).getVisibility() == View.VISIBLE);
            assertEquals(game.name(), View.GONE, activity.findViewById(R.id.gameOverlay).getVisibility());
            // Each activity is taken down before the next game is opened.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void mergeMovesScoresKeepsTheBestUndoesAndSyncsOnPause() {
        ActivityController<GameActivity> controller = open(Game.MERGE);
        GameActivity activity = controller.get();
        View board = board(activity);
        // The best score is read from the GAMES preferences under the key best_MERGE.
        SharedPreferences games = app.getSharedPreferences(GameData.GAMES, Context.MODE_PRIVATE);
        // Left, up, right and down in turn until two tiles merge: their sum is the score and the best.
        float w = board.getWidth(), h = board.getHeight();
        // Fractions of the board's size: the first entry goes from 0.8 to 0.2 across, which is a
        // left swipe, followed by up, right and down.
        float[][] swipes = {{.8f, .5f, .2f, .5f}, {.5f, .8f, .5f, .2f}, {.2f, .5f, .8f, .5f}, {.5f, .2f, .5f, .8f}};
        // Swipes in that cycle, at most 1000 times, and stops as soon as best_MERGE is nonzero.
        for (int i = 0; i < 1000 && games.getInt("best_MERGE", 0) == 0; i++) {
            float[] s = swipes[i % 4];
            swipe(board, w * s[0], h * s[1], w * s[2], h * s[3]);
        }
        int points = games.getInt("best_MERGE", 0);
        // A first merge of two tiles has to score at least 4.
        assertTrue(points >= 4);
        assertEquals(app.getString(R.string.game_score, points), text(activity, R.id.gameScore));
        assertEquals(app.getString(R.string.game_best, points), text(activity, R.id.gameBest));

        // Undo takes the scoring move back; the best stays and reaches the server on pause.
        activity.findViewById(R.id.gameUndo).performClick();
        assertEquals(app.getString(R.string.game_score, 0), text(activity, R.id.gameScore));
        // Pausing syncs the best score, and the test waits until the server holds the same value.
        controller.pause();
        GamesServer.await(() -> GamesServer.best("MERGE") == points);
    }

    @Test
    public void aWonRoundShowsTheWinOverlayAndNextPlaysOn() {
        GameActivity activity = open(Game.TICTACTOE).get();
        TicTacToeView board = (TicTacToeView) board(activity);
        // X takes the top row while O plays the middle one.
        for (int cell : new int[]{0, 3, 1, 4, 2}) TicTacToeViewTest.tap(board, cell);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameOverlay).getVisibility());
        assertEquals(app.getString(R.string.ttt_win, "X"), text(activity, R.id.overlayTitle));
        // After X wins, the overlay says that O starts the next round.
        assertEquals(app.getString(R.string.ttt_next_starts, "O"), text(activity, R.id.overlayText));

        // The primary button plus one second of looper time must hide the overlay.
        activity.findViewById(R.id.overlayPrimary).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.gameOverlay).getVisibility());
    }

    @Test
    public void aBannedPlayerSeesTheBanOverlay() {
        // The banned flag is written before the activity opens, so it is there when the game
        // starts.
        app.getSharedPreferences(GameData.GAMES, Context.MODE_PRIVATE).edit().putBoolean("banned", true).apply();
        GameActivity activity = open(Game.BUBBLES).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameOverlay).getVisibility());
        assertEquals(app.getString(R.string.game_banned_title), text(activity, R.id.overlayTitle));
        // The ban overlay has no primary button, yet the board is still created underneath it.
        assertEquals(View.GONE, activity.findViewById(R.id.overlayPrimary).getVisibility());
        assertTrue(board(activity) instanceof BubbleView);
    }
}
