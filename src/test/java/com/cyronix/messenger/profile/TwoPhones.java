package com.cyronix.messenger.profile;

import static com.cyronix.messenger.profile.Phones.api;
import static com.cyronix.messenger.profile.Phones.onServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.chat.Chats;
import com.cyronix.standin.ChatApi;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Two people on the stand-in: this phone (the app's Chats, started from MainActivity) and another
 * phone (a second Chats client), each with a fresh account.
 */
abstract class TwoPhones {

    static final String PASSWORD = "correct-horse-1";
    private static int next;

    Application app;
    Chats alice;
    Chats bob;
    String aliceName;
    String bobName;
    final List<ActivityController<?>> screens = new ArrayList<>();
    /** The app as started from its launcher, on this phone. */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        Phones.newProcess();
        app = RuntimeEnvironment.getApplication();
        int n = ++next;
        aliceName = "alice" + n + "p" + (System.nanoTime() % 100000);
        bobName = "bob" + n + "p" + (System.nanoTime() % 100000);
        alice = Chats.get(app);
        bob = Phones.otherPhone(app, bobName);
        Phones.register(alice, aliceName, PASSWORD);
        Phones.register(bob, bobName, PASSWORD);
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(start);
        main = start.get();
        // Whatever the start itself opened (the intro) is not part of these tests.
        while (shadowOf(app).getNextStartedActivity() != null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps a button of the tab bar. */
    void tab(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        // The next test class starts with no signed-in client left over from these people.
        Phones.newProcess();
    }

    /** Starts the activity the app asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    ChatApi.User server(Chats who) {
        long id = who.myId();
        return onServer(() -> api().users.get(id));
    }

    /** The field of an account form whose label is {@code hint}. */
    static EditText field(View root, String hint) {
        for (View view : Phones.all(root, v -> v instanceof TextInputLayout
                && hint.equals(String.valueOf(((TextInputLayout) v).getHint())))) {
            return ((TextInputLayout) view).getEditText();
        }
        throw new AssertionError("no field " + hint);
    }


    /** The shown view that {@code desc} describes (icon buttons). */
    View described(View root, int desc) {
        String text = app.getString(desc);
        return Phones.all(root, v -> v.isShown() && text.equals(String.valueOf(v.getContentDescription()))).get(0);
    }
}
