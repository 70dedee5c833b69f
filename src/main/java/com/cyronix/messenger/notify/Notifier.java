/*
 * Posts high-priority message notifications on a single channel, taking every visible string from
 * a localized context. showPush localizes the context, re-registers the channel, stops if posting
 * is not allowed, then builds a notification that opens MainActivity when tapped. The notification
 * id comes from the message id. ensureChannels and canNotify are public and also work on their
 * own.
 */
package com.cyronix.messenger.notify;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.util.Lang;

/**
 * Показывает уведомления о сообщениях.
 */
public final class Notifier {

    private static final String CH_MESSAGES = "messages";

    private Notifier() {}

    /**
     * Создаёт канал уведомлений о сообщениях. Название канала берётся
     * из локализованного контекста.
     */
    public static void ensureChannels(Context context) {
        Context localized = Lang.localized(context);
        NotificationManager nm = localized.getSystemService(NotificationManager.class);
        // getSystemService may return null, and then no channel is deleted or created.
        if (nm == null) return;
        // Устаревший канал больше не нужен — удаляем его.
        nm.deleteNotificationChannel("lesson_bell_v1");
        nm.createNotificationChannel(new NotificationChannel(
                CH_MESSAGES, localized.getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_HIGH));
    }

    /**
     * Разрешены ли приложению уведомления: есть ли разрешение (Android 13+)
     * и не отключены ли уведомления в настройках.
     */
    public static boolean canNotify(Context context) {
        // Below API 33 there is no runtime permission for posting, so only the app-level enabled
        // setting decides.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    private static PendingIntent openApp(Context c, int code) {
        Intent open = new Intent(c, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every call uses request code 11, so all notifications share one PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes it in place rather than creating another.
        return PendingIntent.getActivity(c, code, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Показывает уведомление о сообщении. Идентификатор уведомления выводится из messageId,
     * поэтому разные сообщения появляются отдельными уведомлениями.
     */
    public static void showPush(Context context, long messageId, String from, String body) {
        Context localized = Lang.localized(context);
        // Calling this before each post means the channel exists even if it was never set up or
        // the user deleted it.
        ensureChannels(localized);
        if (!canNotify(localized)) return;
        String title = from == null || from.trim().isEmpty()
                ? localized.getString(R.string.push_default_title) : from.trim();
        NotificationCompat.Builder note = new NotificationCompat.Builder(localized, CH_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(openApp(localized, 11));
        // For example, messageId 123456 gives 23456 + 1000 = 24456; ids that differ by a multiple
        // of 100000 map to the same notification and replace each other.
        NotificationManagerCompat.from(localized)
                .notify((int) (messageId % 100000) + 1000, note.build());
    }
}
