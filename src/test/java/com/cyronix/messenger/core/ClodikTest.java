/*
 * Starts MainActivity twice in one process, first with the clodik_freedom preference unset and
 * then set, and each time moves the main looper's clock past 30 seconds to see whether the
 * ChaosView on the page turns active. The second activity is then touched, and the ChaosView must
 * stop at the ACTION_DOWN, before any ACTION_UP is sent.
 */
package com.cyronix.messenger.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.ui.ChaosView;
import com.cyronix.messenger.ui.MascotView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Clodik on the Chats page, loose after 30 s idle when his freedom is on, back at a touch. */
@RunWith(RobolectricTestRunner.class)
public class ClodikTest {

    @Test
    public void clodikRunsLooseOnlyWithHisFreedomAndATouchEndsIt() {
        App.newProcess();
        MainActivity main = App.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        assertTrue(App.find(main.getWindow().getDecorView(), MascotView.class, v -> true).isShown());
        ChaosView chaos = main.findViewById(R.id.chaos);
        // idleFor advances Robolectric's looper clock, so 31 s of idle time pass at once with no
        // real waiting, one second past the 30 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(chaos.isActive());

        // commit writes synchronously, so the value is stored before the second activity is built
        // and reads it.
        main.getSharedPreferences("prefs", 0).edit().putBoolean("clodik_freedom", true).commit();
        MainActivity free = App.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        ChaosView loose = free.findViewById(R.id.chaos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(loose.isActive());

        long now = SystemClock.uptimeMillis();
        // Only the down event is checked: the active state must end on it, and the up event that
        // follows just completes the gesture.
        free.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(loose.isActive());
        free.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
