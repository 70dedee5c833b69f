/*
 * Opens MainActivity, reaches the games page through the More menu's tile, and follows it through
 * to the server: opening the page syncs, each game card starts GameActivity with the game's name
 * as an extra, the name dialog stores a shortened name, and the leaderboard button shows a dialog
 * once the board is fetched. A best score seeded in preferences before launch is what ties the
 * sync and the leaderboard checks together.
 */
package com.cyronix.messenger.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The games page of MainActivity: a card per game, the player name and the leaderboard dialog. */
@RunWith(RobolectricTestRunner.class)
public class GamesPageTest {

    private Context app;

    /**
     * Resets the shared server and rebinds Store to this test's application before any activity
     * exists.
     */
    @Before
    public void setUp() {
        GamesServer.fresh();
        app = RuntimeEnvironment.getApplication();
        GamesServer.store(app);
    }

    @Test
    public void gamesPageOpensGamesNamesThePlayerAndShowsTheLeaderboard() {
        // Seeded before the activity starts, so the page's sync has a local best to upload and the
        // server's best for BLOCKS becomes 321.
        app.getSharedPreferences(GameData.GAMES, Context.MODE_PRIVATE).edit().putInt("best_BLOCKS", 321).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The More menu's games tile opens the page.
        View label = BoardHost.find(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals(app.getString(R.string.nav_games))
                && ((View) v.getParent()).hasOnClickListeners());
        ((View) label.getParent()).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pageGames).getVisibility());
        GamesServer.await(() -> GamesServer.best("BLOCKS") == 321);   // opening the page syncs

        // Each child of gamesList is a row; only clickable children of a row are counted as cards,
        // and the first one found is kept to launch.
        LinearLayout list = activity.findViewById(R.id.gamesList);
        int cards = 0;
        View first = null;
        for (int r = 0; r < list.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) list.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i).hasOnClickListeners()) {
                    cards++;
                    if (first == null) first = row.getChildAt(i);
                }
            }
        }
        // One card per Game value; the first card is Game.PET's, as the intent's extra below
        // shows.
        assertEquals(Game.values().length, cards);
        first.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Game.PET.name(), started.getStringExtra("game"));

        // The name is cut to 30 characters as it is typed.
        activity.findViewById(R.id.playerName).performClick();
        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) BoardHost.find(naming.getWindow().getDecorView(), v -> v instanceof EditText);
        field.setText("Annabelle the Magnificent of Izhevsk");
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's posted work before the stored name and the label are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The 36-character input keeps its first 30 characters: "Annabelle the Magnificent of I".
        String name = "Annabelle the Magnificent of I";
        assertEquals(name, GameData.playerName(app));
        assertEquals(app.getString(R.string.player_name, name),
                ((TextView) activity.findViewById(R.id.playerName)).getText().toString());

        activity.findViewById(R.id.leaderboardButton).performClick();
        // The leaderboard dialog appears only after its network reply, so the wait is for any
        // dialog other than the name dialog.
        GamesServer.await(() -> ShadowDialog.getLatestDialog() != naming && ShadowDialog.getLatestDialog() != null);
        List<String> shown = BoardHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(name) && shown.contains("321"));
    }
}
