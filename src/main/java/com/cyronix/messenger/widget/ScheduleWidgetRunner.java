package com.cyronix.messenger.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyronix.messenger.data.Store;

/** The big widget: the lesson, the next one, the way home, and Clodik's scene over a place. */
public class ScheduleWidgetRunner extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        Store.init(context);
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
