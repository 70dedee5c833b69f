/*
 * Checks that ChatPrefs.autoDownload reads the switch matching the active network's type, by
 * setting the mobile switch off and the Wi-Fi switch on and changing Robolectric's active network
 * between them.
 */
package com.cyronix.messenger.profile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import com.cyronix.messenger.chat.ChatPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Photos download by themselves according to the switch of the network in use. */
@RunWith(RobolectricTestRunner.class)
public class ChatPrefsTest {

    @Test
    public void autoDownloadFollowsTheSwitchOfTheNetworkInUse() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        ChatPrefs.set(context, "dl_mobile", false);
        ChatPrefs.set(context, "dl_wifi", true);

        // An available, connected mobile network with subtype 0; with dl_mobile off, no photo
        // downloads by itself.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        assertFalse(ChatPrefs.autoDownload(context));

        // The same network made Wi-Fi, so dl_wifi, which is on, decides and the answer flips.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        assertTrue(ChatPrefs.autoDownload(context));
    }
}
