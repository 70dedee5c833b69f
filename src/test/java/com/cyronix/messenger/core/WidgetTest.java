/*
 * Robolectric test of the two home-screen widgets: a new user gets a schedule whose single lesson
 * spans the whole day, both widgets are created and drawn through WidgetUpdater.updateAll, and
 * their views are checked for the "now" state. The test then fires the widget alarm by hand and
 * checks that a new alarm is set. Next it forces the sleep scene and checks the runner widget's
 * animation frame. Last, it taps the small widget and expects MainActivity to open on Today.
 */
package com.cyronix.messenger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.TimeLogic;
import com.cyronix.messenger.widget.ClodikScenes;
import com.cyronix.messenger.widget.ScheduleWidgetRunner;
import com.cyronix.messenger.widget.ScheduleWidgetSmall;
import com.cyronix.messenger.widget.WidgetUpdater;

import java.time.LocalTime;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The two home-screen widgets, fed by the app, the alarm tick and the admin's forced scene. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void widgetsShowTheLessonTickOnAndOpenToday() {
        App.newProcess(); // first: it points the app at the stand-in before Config is read
        // Skips the test rather than failing it in the ten minutes before midnight, when the
        // 0:00–23:59 lesson is about to end.
        assumeTrue(TimeLogic.now().toLocalTime().isBefore(LocalTime.of(23, 50)));
        Application app = RuntimeEnvironment.getApplication();
        App.login(App.newName());
        // The nanoTime suffix keeps the schedule id unique across runs, and the slot from 0:00 to
        // 23:59 puts "now" inside a lesson for nearly the whole day.
        App.schedule("widget" + System.nanoTime(), "0:00", "23:59");
        MainActivity main = App.start(new Intent(app, MainActivity.class)).get();
        // Among the server's schedule ids that start with "widget", reduce keeps the last one in
        // the key set's iteration order.
        App.select(App.core().schedules.keySet().stream().filter(id -> id.startsWith("widget")).reduce((a, b) -> b).get());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each widget is created from its own provider and layout, and the returned ids are used
        // to fetch the drawn views.
        int small = widgets.createWidget(ScheduleWidgetSmall.class, R.layout.widget_small);
        int runner = widgets.createWidget(ScheduleWidgetRunner.class, R.layout.widget_runner);
        WidgetUpdater.updateAll(main); // as the app does on start and on every change

        View smallView = widgets.getViewFor(small);
        assertTrue(((TextView) smallView.findViewById(R.id.widgetHeader)).getText().toString()
                .startsWith(app.getString(R.string.widget_now)));
        assertEquals(View.VISIBLE, smallView.findViewById(R.id.widgetCountdownTile).getVisibility());
        View runnerView = widgets.getViewFor(runner);
        assertEquals(View.VISIBLE, runnerView.findViewById(R.id.widgetHomeTile).getVisibility());

        // The alarm that keeps them current is set, and its tick redraws them.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The pending alarm's intent is saved, the alarm is cancelled, and the intent is delivered
        // to the provider by hand; a new alarm afterwards shows that the tick schedules the next
        // one.
        ShadowAlarmManager.ScheduledAlarm tick = alarms.getNextScheduledAlarm();
        assertNotNull(tick);
        Intent tickIntent = shadowOf(tick.operation).getSavedIntent();
        app.getSystemService(AlarmManager.class).cancel(tick.operation);
        new ScheduleWidgetSmall().onReceive(app, tickIntent);
        assertNotNull(alarms.getNextScheduledAlarm());

        // The admin's forced scene: Clodik sleeps on the runner.
        WidgetUpdater.forceScene(app, WidgetUpdater.Scene.SLEEP);
        // The runner's first animation frame must be drawn from one of the drawable ids listed in
        // ClodikScenes.SLEEP.
        ViewGroup clodik = widgets.getViewFor(runner).findViewById(R.id.widgetClodik);
        int first = shadowOf(((ImageView) clodik.getChildAt(0).findViewById(R.id.widgetFrame)).getDrawable())
                .getCreatedFromResId();
        assertTrue(Arrays.stream(ClodikScenes.SLEEP).anyMatch(id -> id == first));

        // A tap opens the app on Today.
        widgets.getViewFor(small).findViewById(R.id.widgetRoot).performClick();
        // Skips started activities other than MainActivity; the opening intent must carry
        // EXTRA_TODAY set to true.
        Intent open = shadowOf(app).getNextStartedActivity();
        while (open != null && !MainActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(open);
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_TODAY, false));
    }
}
