/*
 * Checks MainActivity's page switching through the views a user sees. A plain start shows
 * ChatsPage with the section bar hidden, while the EXTRA_TODAY flag opens the Today section
 * instead. The second test walks the Profile tab, the sections menu opened from the More tab and
 * its Games entry, then presses back twice through the OnBackPressedDispatcher. Each test begins
 * with App.newProcess, so no singleton or static flag left by an earlier test changes where the
 * app opens.
 */
package com.cyronix.messenger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.chat.ChatsPage;
import com.cyronix.messenger.chat.ProfilePage;
import com.cyronix.messenger.chat.SectionsMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where the app opens, the tab bar, the sections menu and the way back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Before
    public void freshStart() {
        App.newProcess();
    }

    @Test
    public void opensOnChatsOrOnTodayFromAWidget() {
        MainActivity main = App.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        View root = main.getWindow().getDecorView();
        // isShown holds only when the view and all its ancestors are visible, so a page hidden in
        // its container fails here even though find still returns it.
        assertTrue(App.find(root, ChatsPage.class, v -> true).isShown());
        assertFalse(main.findViewById(R.id.sectionBar).isShown());

        MainActivity widget = App.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_TODAY, true)).get();
        assertTrue(widget.findViewById(R.id.sectionBar).isShown());
        // startsWith lets the title carry more text after the Today label.
        assertTrue(((TextView) widget.findViewById(R.id.sectionTitle)).getText().toString()
                .startsWith(widget.getString(R.string.nav_today)));
        assertFalse(App.find(widget.getWindow().getDecorView(), ChatsPage.class, v -> true).isShown());
    }

    @Test
    public void tabsSectionsAndBackLeadHomeToChats() {
        MainActivity main = App.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        View root = main.getWindow().getDecorView();
        // The ProfilePage is found once, before any click, and that same instance is checked
        // later, so the test needs the pages to stay in the layout and only be shown or hidden.
        ProfilePage profile = App.find(root, ProfilePage.class, v -> true);

        main.findViewById(R.id.nav_profile).performClick();
        assertTrue(profile.isShown());

        main.findViewById(R.id.nav_more).performClick();
        SectionsMenu menu = App.find(root, SectionsMenu.class, v -> true);
        assertTrue(menu.isOpen());
        App.labelled(root, main.getString(R.string.nav_games)).performClick();
        // Idling runs whatever the click posted to the main looper before the menu and the Games
        // page are checked.
        App.idle();
        assertFalse(menu.isOpen());
        assertTrue(main.findViewById(R.id.pageGames).isShown());

        // Back: the section goes back to the tab it came from, the tab to Chats.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(profile.isShown());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(App.find(root, ChatsPage.class, v -> true).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.sectionBar).getVisibility());
    }
}
