/*
 * Activity that hosts one Game. It reads the game from the intent by enum name, builds its board
 * into the gameHost frame, and shows undo, restart and best-score controls according to the
 * board's flags. As the board's Host, it formats the score strip, stores best scores in the
 * "games" preferences under "best_" plus the game name, and shows an animated overlay card for
 * game over, wins and the ban notice. Resume and pause are forwarded to the board, every pause
 * runs GameData.sync, and start/stop mark the chat layer as foreground.
 */
package com.cyronix.messenger.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.cyronix.messenger.BaseActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.chat.Chats;
import com.cyronix.messenger.util.Notice;

/** Hosts one game: the title bar, the score strip and the game-over overlay. */
public class GameActivity extends BaseActivity implements GameBoard.Host {

    private static final String EXTRA_GAME = "game";

    /**
     * The enum name travels as a string; onCreate turns it back with Game.valueOf, which throws
     * for a missing or unknown name.
     */
    public static void open(Context context, Game game) {
        context.startActivity(new Intent(context, GameActivity.class)
                .putExtra(EXTRA_GAME, game.name()));
    }

    private Game game;
    private SharedPreferences prefs;
    private GameBoard board;

    private TextView score, best;
    private View overlay;
    private int bestAtStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        game = Game.valueOf(getIntent().getStringExtra(EXTRA_GAME));
        // This is the same preferences file GameData exports, so bests written here reach the
        // server on the next sync.
        prefs = getSharedPreferences(GameData.GAMES, Context.MODE_PRIVATE);

        score = findViewById(R.id.gameScore);
        best = findViewById(R.id.gameBest);
        overlay = findViewById(R.id.gameOverlay);

        ((TextView) findViewById(R.id.gameTitle)).setText(game.title);
        findViewById(R.id.gameBack).setOnClickListener(v -> finish());
        // The board must exist before its hasUndo, hasRestart, fullScreen and hasBest flags are
        // read below.
        board = game.create(this);

        View undo = findViewById(R.id.gameUndo);
        View restart = findViewById(R.id.gameRestart);
        undo.setVisibility(board.hasUndo() ? View.VISIBLE : View.GONE);
        restart.setVisibility(board.hasRestart() ? View.VISIBLE : View.GONE);
        undo.setOnClickListener(v -> board.undo());
        restart.setOnClickListener(v -> restartGame());

        FrameLayout boardFrame = findViewById(R.id.gameHost);
        boardFrame.addView(board.view());
        if (board.fullScreen()) {
            // A game that owns the whole screen hides every sibling that doesn't hold the board.
            ViewGroup column = (ViewGroup) findViewById(R.id.gameHost).getParent().getParent();
            for (int i = 0; i < column.getChildCount(); i++) {
                View child = column.getChildAt(i);
                // findViewById also searches the child itself and its descendants, so only the
                // branch holding the board stays visible.
                if (child.findViewById(R.id.gameHost) == null) child.setVisibility(View.GONE);
            }
            column.setBackgroundColor(0xFF26262E);
        }

        best.setVisibility(board.hasBest() ? View.VISIBLE : View.GONE);
        // bestAtStart is taken before any score arrives, so onGameOver can tell a new record even
        // though onScore saves bests as they happen. onScore(0) fills the strip before the board's
        // own first report.
        bestAtStart = best();
        onScore(0);

        board.setHost(this);
        // Only the locally stored flag from the last sync is checked. The ban overlay has no
        // primary button, so closing the screen is the only way out.
        if (GameData.isBanned(this)) showBanned();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A game on screen keeps the app in the foreground, so the heartbeat brings grants to it live.
        Chats.get(this).foreground(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Chats.get(this).foreground(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        board.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        board.onPause();
        GameData.sync(this, null);     // push local progress to the server on every pause
    }

    private void restartGame() {
        hideOverlay();
        // Resets the baseline so the new-best badge compares against the record at the start of
        // this run.
        bestAtStart = best();
        board.restart();
    }

    private int best() {
        return prefs.getInt("best_" + game.name(), 0);
    }

    // ── GameBoard.Host ──

    @Override
    public void onScore(int score) {
        this.score.setText(board.scoreText(score));
        // The best is saved as soon as the live score passes it, not only at game over.
        if (board.hasBest() && score > best()) {
            prefs.edit().putInt("best_" + game.name(), score).apply();
        }
        best.setText(getString(R.string.game_best, best()));
    }

    @Override
    public void onGameOver(int score) {
        onScore(score);
        // Compares against bestAtStart because onScore above has already saved the new score. For
        // example, bestAtStart 120 and score 150: best() is now 150, but 150 > 120, so the badge
        // shows.
        boolean newBest = board.hasBest() && score > bestAtStart && score > 0;
        showOverlay(getString(R.string.game_over_title), String.valueOf(score),
                getString(R.string.game_best, best()), newBest,
                getString(R.string.game_again), this::restartGame);
    }

    @Override
    public void onWin(String title, String note, Runnable next) {
        // The Next button hides the card first and then lets the board start its next round.
        showOverlay(title, null, note, false, getString(R.string.game_next), () -> {
            hideOverlay();
            next.run();
        });
    }

    @Override
    public void onMessage(String text) {
        Notice.show(findViewById(R.id.gameHost), text);
    }

    // ── overlay ──

    private void showBanned() {
        showOverlay(getString(R.string.game_banned_title), null,
                getString(R.string.game_banned_text), false, null, null);
    }

    private void showOverlay(String title, String number, String note, boolean badge,
                             String buttonText, Runnable action) {
        ((TextView) findViewById(R.id.overlayTitle)).setText(title);

        TextView num = findViewById(R.id.overlayScore);
        num.setText(number);
        num.setVisibility(number == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.overlayText)).setText(note);
        findViewById(R.id.overlayBadge).setVisibility(badge ? View.VISIBLE : View.GONE);

        MaterialButton primary = findViewById(R.id.overlayPrimary);
        // The restart icon is used for game over (which has a number); wins and the ban notice,
        // with no number and no badge, get the chevron.
        int icon = (badge || number != null) ? R.drawable.ic_restart : R.drawable.ic_chevron_right;
        primary.setIconResource(icon);
        primary.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        primary.setVisibility(buttonText == null ? View.GONE : View.VISIBLE);
        primary.setText(buttonText);
        primary.setOnClickListener(v -> action.run());
        // The secondary button always closes the game screen, whatever the overlay shows.
        findViewById(R.id.overlaySecondary).setOnClickListener(v -> finish());

        // Fade the overlay in and pop the card with an overshoot.
        View card = findViewById(R.id.gameOverlayCard);
        overlay.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 on every show, since a previous hide leaves it at 0 only after its
        // fade ends.
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(200).start();
        card.setScaleX(0.8f);
        card.setScaleY(0.8f);
        card.animate().scaleX(1f).scaleY(1f).setDuration(320)
                .setInterpolator(new OvershootInterpolator(1.6f)).start();
    }

    private void hideOverlay() {
        // Does nothing when the overlay is not shown. Otherwise it fades out over 150 ms and only
        // then becomes GONE.
        if (overlay.getVisibility() != View.VISIBLE) return;
        overlay.animate().alpha(0f).setDuration(150)
                .withEndAction(() -> overlay.setVisibility(View.GONE)).start();
    }
}
