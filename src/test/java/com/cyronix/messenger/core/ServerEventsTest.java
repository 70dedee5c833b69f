/*
 * Robolectric tests of how the app reacts to changes made on the server side: an update is
 * published, a device is blocked, an announcement or push is sent, and the intro video is switched
 * off. Each test starts from App.newProcess in freshStart, opens MainActivity, and changes server
 * state only while holding the App.server() monitor. It then waits with App.await for the screen
 * or Store to catch up. Tests that change shared server state (the published APK, the
 * announcement, introVideo) set it back at the end or in a finally block, so the next test starts
 * from the default.
 */
package com.cyronix.messenger.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyronix.messenger.BlockedActivity;
import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.data.Store;
import com.cyronix.standin.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the server sends the app: updates, a block, announcements, pushes, the intro. */
@RunWith(RobolectricTestRunner.class)
public class ServerEventsTest {

    /**
     * The application context is re-read after each App.newProcess call, so it is never kept
     * across tests.
     */
    private Application app;

    /**
     * Runs before every test, so each test starts on a new App.newProcess followed by a fresh read
     * of the application.
     */
    @Before
    public void freshStart() {
        App.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Launches MainActivity through App.start and returns the activity instance from the
     * controller it gives back.
     */
    private MainActivity start() {
        return App.start(new Intent(app, MainActivity.class)).get();
    }

    /**
     * Looks up the server's record for this install, keyed by Store's install id; it can be null
     * until the device has registered, which is why the block test checks device() != null first.
     */
    private static StandIn.Device device() {
        return App.server().devices.get(Store.get().installId());
    }

    @Test
    public void anUpdateIsOfferedDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // Nothing published: the manual check on the Settings tab says this build is current.
        MainActivity current = start();
        // With no APK published, opening the Settings tab and tapping the updates row starts a
        // manual check, and the test waits for the "latest" label to appear.
        current.findViewById(R.id.nav_settings_tab).performClick();
        View check = App.labelled(current.getWindow().getDecorView(), current.getString(R.string.settings_updates));
        check.performClick();
        App.await(() -> App.labelled(current.getWindow().getDecorView(), current.getString(R.string.update_latest)) != null);

        // Builds 600,000 bytes from a Random seeded with 4, so the content is the same on every
        // run and can be compared byte for byte with the downloaded file.
        byte[] apk = new byte[600_000];
        new Random(4).nextBytes(apk);
        synchronized (App.server()) {
            // Publishes version code 99 with the name "9.0"; that name is the one the banner and
            // the Settings row are expected to show.
            App.core().publish(99, "9.0", apk);
        }
        try {
            // A new process makes the app check for updates again at startup, which is what brings
            // up the banner.
            App.newProcess();
            MainActivity main = start();
            App.await(() -> main.findViewById(R.id.updateBanner).getVisibility() == View.VISIBLE);
            assertEquals(main.getString(R.string.update_available, "9.0"),
                    ((TextView) main.findViewById(R.id.updateBannerText)).getText().toString());

            // The Settings tab offers it too; a tap downloads it and hands the APK to the installer.
            main.findViewById(R.id.nav_settings_tab).performClick();
            View row = App.labelled(main.getWindow().getDecorView(), main.getString(R.string.settings_updates));
            assertNotNull(App.labelled(row, main.getString(R.string.update_row_available, "9.0")));
            // Tells the shadow package manager that this app may request package installs before
            // the row is tapped, so the step that hands over the APK is reached.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            row.performClick();
            // The one-element array lets the lambda keep the last intent it polled; any other
            // started activity is consumed and skipped until an ACTION_VIEW intent turns up.
            Intent[] install = new Intent[1];
            App.await(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null
                    && Intent.ACTION_VIEW.equals(install[0].getAction()));
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // The downloaded APK must sit in the cache directory at share/update.apk and match the
            // published bytes exactly.
            assertArrayEquals(apk, Files.readAllBytes(new File(main.getCacheDir(), "share/update.apk").toPath()));
        } finally {
            synchronized (App.server()) {
                App.core().apk = null; // the other tests' app is current again
            }
        }
    }

    @Test
    public void aBlockedDeviceSeesTheBlockedScreenUntilTheBlockIsLifted() {
        MainActivity main = start();
        // Waits both for the server to know the device and for it to report the device as online,
        // so the block can take effect on a live connection.
        App.await(() -> device() != null && App.server().online(Store.get().installId()));
        synchronized (App.server()) {
            // The block flag is set first and every open stream is closed afterwards, inside the
            // same lock, so the app's next contact with the server meets the block.
            device().blocked = true;
            for (StandIn.Stream stream : App.server().streams()) stream.close();
        }
        App.await(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BlockedActivity.class.getName(), next.getComponent().getClassName());

        BlockedActivity blocked = Robolectric.buildActivity(BlockedActivity.class, next).setup().get();
        // The blocked screen's contact text has to contain this install's id.
        assertTrue(((TextView) blocked.findViewById(R.id.blockedContact)).getText().toString()
                .contains(Store.get().installId()));
        // A retry while the flag is still set must leave the blocked screen open.
        blocked.findViewById(R.id.blockedRetry).performClick();
        App.idle();
        assertFalse(blocked.isFinishing()); // still blocked
        synchronized (App.server()) {
            device().blocked = false;
        }
        blocked.findViewById(R.id.blockedRetry).performClick();
        App.await(blocked::isFinishing);
        // (A ping answered just before the block may have opened the blocked screen a second time.)
        Intent back = shadowOf(blocked).getNextStartedActivity();
        // Skips started intents that are not MainActivity, such as a second BlockedActivity, until
        // MainActivity turns up or the queue runs out.
        while (back != null && !MainActivity.class.getName().equals(back.getComponent().getClassName())) {
            back = shadowOf(blocked).getNextStartedActivity();
        }
        assertNotNull(back);
    }

    @Test
    public void announcementsAndPushesArriveLive() {
        // The notification permission is granted up front so the push can be shown as a
        // notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = start();
        App.await(() -> App.server().online(Store.get().installId()));
        View card = main.findViewById(R.id.announceCard);
        // With no announcement on the server, the card starts out hidden.
        assertEquals(View.GONE, card.getVisibility());

        synchronized (App.server()) {
            App.core().announce("No lessons on Friday");
        }
        App.await(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("No lessons on Friday", ((TextView) main.findViewById(R.id.announceText)).getText().toString());
        // Closing the card both hides it and clears the announcement kept in Store.
        main.findViewById(R.id.announceClose).performClick();
        App.idle();
        assertEquals(View.GONE, card.getVisibility());
        assertNull(Store.get().getAnnouncement());

        synchronized (App.server()) {
            // The push carries a fresh server id plus a title and text as JSON, and its filter
            // picks only the streams whose deviceId is this install's id.
            long id = App.server().nextId();
            App.server().push(st -> st.deviceId.equals(Store.get().installId()), "push",
                    StandIn.GSON.toJson(StandIn.obj("id", id, "title", "Dean's office", "text", "Bring your card")));
        }
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        // Waits until at least one notification is posted, then checks that the first one carries
        // the pushed title and text.
        App.await(() -> !shadowOf(notes).getAllNotifications().isEmpty());
        Notification note = shadowOf(notes).getAllNotifications().get(0);
        assertEquals("Dean's office", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bring your card", note.extras.getString(Notification.EXTRA_TEXT));

        synchronized (App.server()) {
            // Sets the server's announcement back to the empty text before the next test.
            App.core().announce("");
        }
    }

    @Test
    public void theIntroPlaysOnAFreshStartWhileTheServerHasItOn() {
        // Removing the locally stored intro_video preference while the server already has the
        // intro off checks that a start before any server answer still plays the clip.
        app.getSharedPreferences("prefs", 0).edit().remove("intro_video").commit();
        synchronized (App.server()) {
            App.core().introVideo = false;
        }
        try {
            // Until the server has said otherwise the clip plays; a tap skips it.
            MainActivity main = start();
            ViewGroup content = main.findViewById(android.R.id.content);
            // The intro overlay is expected as the last child of the content frame, with a
            // VideoView as its first child.
            View overlay = content.getChildAt(content.getChildCount() - 1);
            assertTrue(((ViewGroup) overlay).getChildAt(0) instanceof VideoView);
            overlay.performClick();
            // One second of main-looper time lets the skip finish; an index of -1 means the
            // overlay was removed from the content frame.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertEquals(-1, content.indexOfChild(overlay));

            // The server has it off: the next fresh start has none.
            App.await(() -> !Store.get().introVideo());
            MainActivity again = start();
            assertNull(App.find(again.findViewById(android.R.id.content), VideoView.class, v -> true));
        } finally {
            synchronized (App.server()) {
                // Turns the server's intro back on for the other tests, even if an assertion
                // failed.
                App.core().introVideo = true;
            }
        }
    }
}
