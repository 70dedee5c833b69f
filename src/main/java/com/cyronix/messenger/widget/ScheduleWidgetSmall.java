package com.cyronix.messenger.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyronix.messenger.data.Store;

/** The small home-screen widget: the lesson, its countdown and Clodik in the corner. Also takes the alarm tick. */
public class ScheduleWidgetSmall extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        Store.init(context);
        // The tick alarm is sent here for both widgets.
        if (WidgetUpdater.isTick(intent)) {
            WidgetUpdater.updateAll(context);
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        WidgetUpdater.updateAll(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        WidgetUpdater.updateAll(context);
    }
}
