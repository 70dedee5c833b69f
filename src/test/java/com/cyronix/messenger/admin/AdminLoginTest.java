/*
 * Exercises the admin entry in MainActivity's Settings tab: taps on the credits row open a login
 * dialog that the StandIn server checks, or start AdminActivity directly when this phone holds a
 * token the server knows. setUp opens Settings and drains earlier activity starts, so started()
 * sees only what the taps launch. unlock clears the server's failure counts and lockouts, which
 * the 429 test fills. Waiting and view search come from AdminConsoleTest.
 */
package com.cyronix.messenger.admin;

import static com.cyronix.messenger.admin.AdminConsoleTest.find;
import static com.cyronix.messenger.admin.AdminConsoleTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.data.Store;
import com.cyronix.standin.AdminApi;
import com.cyronix.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The hidden way in: the credits row of the Settings tab, and the stand-in's own admin login. */
@RunWith(RobolectricTestRunner.class)
public class AdminLoginTest {
    private StandIn server;
    private AdminApi admin;
    private MainActivity main;

    @Before
    public void setUp() {
        server = StandIn.shared();
        admin = server.api(AdminApi.class);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_settings_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so the empty loop takes every
        // start left over from launching MainActivity.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // whatever the start opened
        }
    }

    @After
    public void unlock() {
        synchronized (server) {
            admin.lockedUntil.clear();
            admin.failures.clear();
        }
    }

    /**
     * A wrong login shows the admin_wrong error and starts nothing; the right pair then starts
     * AdminActivity.
     */
    @Test
    public void twentyTapsOpenTheLoginThatTheStandInChecks() {
        tap(20);
        login("admin-typo", server.adminPassword);
        waitFor(() -> main.getString(R.string.admin_wrong).equals(String.valueOf(passwordLayout().getError())));
        assertNull(started());

        login(server.adminLogin, server.adminPassword);
        Intent admin = waitStarted();
        assertEquals(AdminActivity.class.getName(), admin.getComponent().getClassName());
    }

    /**
     * Five wrong passwords lock the login. After that, even the right password gets the
     * too_many_attempts error.
     */
    @Test
    public void tooManyWrongPasswordsAreAnswered429EvenForTheRightOne() {
        tap(20);
        for (int i = 0; i < 5; i++) {
            login(server.adminLogin, "wrong" + i);
            // The button stays off until the answer came, and the error is cleared on each try.
            waitFor(() -> passwordLayout().getError() != null && dialogButton().isEnabled());
        }
        login(server.adminLogin, server.adminPassword);
        waitFor(() -> main.getString(R.string.too_many_attempts).equals(String.valueOf(passwordLayout().getError())));
        assertNull(started());
    }

    /**
     * With a stored token, ten taps start AdminActivity with that token as an extra; ten more, for
     * twenty in all, show the login dialog instead.
     */
    @Test
    public void aTrustedPhoneEntersAtTheTenthTapAndTheTwentiethStillOpensTheLogin() {
        synchronized (server) {
            admin.tokens.put("token-of-this-phone", Store.get().installId());
        }
        AdminAccess.setToken(main, "token-of-this-phone");
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(10);
        Intent admin = waitStarted();
        assertEquals(AdminActivity.class.getName(), admin.getComponent().getClassName());
        assertEquals("token-of-this-phone", admin.getStringExtra("token"));

        tap(10);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(dialog().findViewById(R.id.adminLoginInput));
        // The token is removed from this phone so later tests start without it.
        AdminAccess.forget(main);
    }

    /**
     * A token missing from the server's tokens is dropped by the app at the tenth tap, and no
     * screen opens.
     */
    @Test
    public void aTokenTheServerNoLongerKnowsIsDropped() {
        AdminAccess.setToken(main, "token-revoked-elsewhere");
        tap(10);
        waitFor(() -> !AdminAccess.isAdminDevice(main));
        assertNull(started());
    }

    private void tap(int times) {
        // The credits label may not be clickable itself, so the loop climbs its parents to the
        // first clickable view, which is the row that takes the taps.
        TextView label = find(main.getWindow().getDecorView(), TextView.class,
                v -> main.getString(R.string.credits).contentEquals(v.getText()));
        View row = label;
        while (!row.isClickable()) row = (View) row.getParent();
        // All taps are made before idling the looper once.
        for (int i = 0; i < times; i++) row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login(String login, String password) {
        ((EditText) dialog().findViewById(R.id.adminLoginInput)).setText(login);
        ((EditText) dialog().findViewById(R.id.adminPasswordInput)).setText(password);
        dialogButton().performClick();
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View dialogButton() {
        return dialog().getButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static TextInputLayout passwordLayout() {
        return dialog().findViewById(R.id.adminPasswordLayout);
    }

    /** The next screen started, skipping none. */
    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    private Intent waitStarted() {
        // started() gives null until something starts, so the one-element array lets the lambda
        // keep the intent it took.
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = started()) != null);
        return found[0];
    }
}
