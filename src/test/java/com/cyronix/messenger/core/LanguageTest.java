/*
 * Drives the language choice the way a user does: the Settings tab, its Language row, then the
 * SettingsActivity that row starts, built from the intent Robolectric recorded. After each choice
 * a new MainActivity is started and the label inside the Chats tab is compared with the expected
 * text. After the second choice, Lang.current must also report the udm code.
 */
package com.cyronix.messenger.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.chat.SettingsActivity;
import com.cyronix.messenger.util.Lang;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings → Language: the chosen language's texts are the ones the screens show. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshStart() {
        App.newProcess();
    }

    /** Opens Settings → Language from the tab bar and taps the language with that name. */
    private void choose(MainActivity main, String name) {
        main.findViewById(R.id.nav_settings_tab).performClick();
        App.idle();
        App.labelled(main.getWindow().getDecorView(), main.getString(R.string.settings_language)).performClick();
        // Under Robolectric a click only records the started intent, so the language screen is
        // built from that intent here and does not appear by itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity language = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        App.labelled(language.getWindow().getDecorView(), name).performClick();
        App.idle();
    }

    private static String tab(MainActivity main) {
        // The first TextView found depth-first under the Chats tab item is taken as its label.
        return ((TextView) App.find(main.findViewById(R.id.nav_chats), TextView.class, v -> true)).getText().toString();
    }

    @Test
    public void russianChosenInSettingsShowsOnTheTabBarAndUdmurtResolvesToo() {
        choose(App.start(new Intent(app, MainActivity.class)).get(), "Russian");
        // The screens come back in the chosen language.
        MainActivity main = App.start(new Intent(app, MainActivity.class)).get();
        assertEquals("Чаты", tab(main));

        // The Udmurt entry is looked up through its string resource as the Russian-language
        // activity shows it, not by an English name.
        choose(main, main.getString(R.string.lang_udm));
        assertEquals("udm", Lang.current(app));
        assertEquals("Чатъёс", tab(App.start(new Intent(app, MainActivity.class)).get()));
    }
}
