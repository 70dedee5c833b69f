package com.cyronix.messenger.games;

import android.view.View;

/**
 * Contract between a game's playing field and {@link GameActivity}, which owns the chrome —
 * title bar, score strip, and the game-over overlay. Boards report to a {@link Host} instead of
 * drawing their own menus.
 */
interface GameBoard {

    /**
     * Returns the view the host adds into its board frame.
     */
    View view();

    /** Wires the board to its host; may report the current score right away. */
    void setHost(Host host);

    /** Starts a fresh run. */
    void restart();

    default void onResume() {}
    default void onPause() {}

    /** Formats a score for the score strip. */
    String scoreText(int score);

    /** Whether the host should keep and show a best score. */
    default boolean hasBest() { return true; }

    /** Show the host chrome's reset button. */
    default boolean hasRestart() { return true; }

    /** Show the host chrome's undo button. */
    default boolean hasUndo() { return false; }

    /** Hide the host's score strip and give the whole screen to the board. */
    default boolean fullScreen() { return false; }

    /** Undoes the last move; returns false when there is nothing to undo. */
    default boolean undo() { return false; }

    interface Host {
        void onScore(int score);

        void onGameOver(int score);

        /** Shows a short notice to the player. */
        void onMessage(String message);

        /**
         * The host runs next after its own overlay has been hidden.
         */
        void onWin(String title, String note, Runnable next);
    }
}
