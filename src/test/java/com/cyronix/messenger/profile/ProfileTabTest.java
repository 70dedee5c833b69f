package com.cyronix.messenger.profile;

import static com.cyronix.messenger.profile.Phones.await;
import static com.cyronix.messenger.profile.Phones.dialog;
import static com.cyronix.messenger.profile.Phones.tap;
import static com.cyronix.messenger.profile.Phones.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.cyronix.messenger.R;
import com.cyronix.messenger.chat.ChatInfoActivity;
import com.cyronix.messenger.chat.ChatProfileActivity;
import com.cyronix.messenger.chat.ProfilePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

/** The profile tab: own card, editing it, the QR of the link (drawn for real, so it can be read). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTabTest extends TwoPhones {

    private View page() {
        tab(R.id.nav_profile);
        return Phones.all(root(main), v -> v instanceof ProfilePage).get(0);
    }

    @Test
    public void editedProfileShowsAndItsQrOpensTheProfile() throws Exception {
        View page = page();
        assertNotNull(text(page, aliceName + " Name"));

        tap(page, app.getString(R.string.profile_edit));
        Activity edit = started(ChatProfileActivity.class);
        field(root(edit), app.getString(R.string.account_your_name)).setText("Alice");
        field(root(edit), app.getString(R.string.account_last_name)).setText("Liddell");
        field(root(edit), app.getString(R.string.account_bio_hint)).setText("Down the rabbit hole");
        tap(root(edit), app.getString(R.string.chat_save));
        await(() -> "Alice Liddell".equals(server(alice).name) && "Down the rabbit hole".equals(server(alice).bio));
        await(() -> text(page, "Alice Liddell") != null && text(page, "Down the rabbit hole") != null);

        // My QR: the code on the card reads back as the profile link...
        described(page, R.string.profile_qr).performClick();
        ImageView code = (ImageView) Phones.all(dialog(), v -> v instanceof ImageView
                && ((ImageView) v).getDrawable() instanceof BitmapDrawable).get(0);
        String link = QrCodeTest.read(((BitmapDrawable) code.getDrawable()).getBitmap());
        assertEquals("https://web.chatapp.example/@" + aliceName, link);
        // Scan hands off to Google's code scanner; with no Play services here its failure shows, not a crash.
        tap(dialog(), app.getString(R.string.qr_scan));
        await(() -> text(dialog(), app.getString(R.string.qr_scan_failed)) != null);

        // ...and scanning such a code opens the profile it names: here Bob's, whose card shows
        // the same link with his name.
        Method scanned = Class.forName("com.cyronix.messenger.chat.QrSheet")
                .getDeclaredMethod("scanned", android.content.Context.class, String.class);
        scanned.setAccessible(true);
        scanned.invoke(null, main, link.replace(aliceName, bobName));
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ChatInfoActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(bob.myId(), opened[0].getLongExtra("user", 0));
    }
}
