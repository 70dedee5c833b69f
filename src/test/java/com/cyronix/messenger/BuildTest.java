/*
 * Checks under Robolectric that the generated R ids resolve: app_name has a fixed id value, the
 * app's name text loads through it, and the launcher mipmap loads as a drawable.
 */
package com.cyronix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's resource step: R.java's own ids reach Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void resourcesResolveThroughRJavaIds() {
        Context context = RuntimeEnvironment.getApplication();
        // The test fails whenever the generated id differs from this exact number.
        assertEquals(2131886301, R.string.app_name);
        assertEquals("Cyronix Messenger", context.getString(R.string.app_name));
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher));
    }
}
