/*
 * Test helper shared by the game tests: a GameBoard.Host that records every callback a board
 * makes, plus static utilities. show builds a board inside a fresh AppCompatActivity, lets the
 * looper lay it out, and only then attaches this host. swipe sends a down/up touch pair. find,
 * withText and texts walk a view tree depth-first.
 */
package com.cyronix.messenger.games;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/** A game board on a plain screen, with a host that records what the board reports. */
final class BoardHost implements GameBoard.Host {

    /**
     * Holds the latest score from either onScore or onGameOver.
     */
    int score;
    /**
     * Counts how many times onGameOver was called.
     */
    int overs;
    String winTitle, winNote;
    /**
     * The continuation passed with a win, kept so a test can start the next round.
     */
    Runnable next;
    final List<String> messages = new ArrayList<>();

    @Override public void onScore(int score) { this.score = score; }

    @Override public void onGameOver(int score) {
        this.score = score;
        overs++;
    }

    @Override public void onMessage(String message) { messages.add(message); }

    @Override public void onWin(String title, String note, Runnable next) {
        winTitle = title;
        winNote = note;
        this.next = next;
    }

    /** Builds the board on a screen with the app's theme, lays it out and hosts it. */
    static <T extends GameBoard> T show(Function<AppCompatActivity, T> make, BoardHost host) {
        // The board is given a host only after the main looper has run the layout pass, so
        // callbacks made during the first layout are not recorded.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        T board = make.apply(activity);
        activity.setContentView(board.view());
        shadowOf(Looper.getMainLooper()).idle();
        board.setHost(host);
        return board;
    }

    /**
     * Sends only DOWN and then UP, both with the same down time and the UP 50 ms later, with no
     * MOVE events; the coordinates are local to the view.
     */
    static void swipe(View v, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Checks the view itself before its children, in child order, and returns the first match or
     * null.
     */
    static View find(View v, Predicate<View> which) {
        if (which.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), which);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Matches by prefix, so a caller can tell a bet label apart from longer text by adding a
     * trailing space.
     */
    static View withText(View root, String startsWith) {
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(startsWith));
    }

    /**
     * Collects the text of every TextView in the tree, parents before children.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
