package com.cyronix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's resource step: the app's theme and R.java's own ids reach Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void applicationThemeIsMaterial3() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TypedArray a = activity.obtainStyledAttributes(new int[]{
                com.google.android.material.R.attr.isMaterial3Theme,
                com.google.android.material.R.attr.colorSurfaceContainerHigh});
        try {
            assertTrue(a.getBoolean(0, false));
            assertTrue(a.hasValue(1));
        } finally {
            a.recycle();
        }
    }

    @Test
    public void resourcesResolveThroughRJavaIds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(2131886301, R.string.app_name);
        assertEquals("Cyronix Messenger", context.getString(R.string.app_name));
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher));
    }
}
