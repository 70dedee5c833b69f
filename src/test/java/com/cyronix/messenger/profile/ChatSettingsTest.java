/*
 * Writes four files into the app's cache and files folders, opens the data and storage screen
 * through MainActivity's Settings tab, and runs Clear cache with its confirmation. The test then
 * waits for the thumbnail and the downloaded media to vanish and checks that the outgoing file in
 * chat_out and the file kept in chat_files survive.
 */
package com.cyronix.messenger.profile;

import static com.cyronix.messenger.profile.Phones.await;
import static com.cyronix.messenger.profile.Phones.dialog;
import static com.cyronix.messenger.profile.Phones.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.chat.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Data and storage: Clear cache empties the cache and the downloaded media, and nothing else. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

    /**
     * Creates parent folders as needed and fills the file with size zero bytes.
     */
    private static File file(File dir, String path, int size) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void clearCacheKeepsTheOutboxAndTheKeptFiles() throws Exception {
        Phones.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        File thumb = file(app.getCacheDir(), "thumbs/a.bin", 3000);
        File media = file(app.getFilesDir(), "chat_media/b.bin", 2048);
        File outbox = file(app.getCacheDir(), "chat_out/c.bin", 1000);
        File kept = file(app.getFilesDir(), "chat_files/d.bin", 10240);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the activities MainActivity starts on launch, idling the looper between, so the
        // next started activity read is the one the data row opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        main.findViewById(R.id.nav_settings_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(main.getWindow().getDecorView(), app.getString(R.string.settings_data));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the intent, so the settings screen is built from it here.
        Activity data = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        View root = data.getWindow().getDecorView();
        // The sizes are worked out off the main thread and replace the "…" placeholders.
        await(() -> Phones.text(root, "…") == null);

        tap(root, app.getString(R.string.settings_clear_cache));
        tap(dialog(), app.getString(R.string.settings_clear_cache));
        // The cache's thumbs and the files folder's chat_media are what Clear cache removes.
        await(() -> !thumb.exists() && !media.exists());
        assertTrue(outbox.exists());
        assertTrue(kept.exists());
    }
}
