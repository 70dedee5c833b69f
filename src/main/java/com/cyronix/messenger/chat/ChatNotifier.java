/*
 * Turns a chat message into one short line and posts notifications for incoming messages. preview
 * chooses the line from the message's flags and contents. show checks the chat's mute state and
 * the per-kind switch, takes a channel from ensureChannel that matches the current sound and
 * vibration settings, and posts at most one notification per chat, which opens ChatActivity on
 * that chat. Texts are taken from Lang.localized, so they follow the app's chosen language, not
 * the context's own.
 */
package com.cyronix.messenger.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyronix.messenger.R;
import com.cyronix.messenger.notify.Notifier;
import com.cyronix.messenger.util.Lang;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message notifications for chats not on screen, and the one-line preview of a message that the
 * chat list, the pin bar, replies and notifications show.
 */
public final class ChatNotifier {

    private ChatNotifier() {}

    /** One line about a message: its text, or what it carries. */
    public static String preview(Context context, JSONObject message) {
        // The checks run in order: undecryptable, then system messages, then stickers, then
        // attachments, so a flagged message never shows its raw text.
        if (message.optBoolean("undecryptable")) return context.getString(R.string.chat_undecryptable);
        if (message.has("sys")) return ChatsPage.systemText(context, Chats.get(context), message);
        // Line breaks become spaces so the preview stays on one line.
        String text = message.optString("text", "").replace('\n', ' ').trim();
        if (message.has("sticker")) {
            String emoji = Stickers.emojiOf(message.optString("sticker"));
            String label = context.getString(R.string.chat_sticker);
            // A sticker with no known emoji shows the plain sticker label.
            return emoji.isEmpty() ? label : emoji + " " + label;
        }
        JSONArray atts = message.optJSONArray("atts");
        JSONObject att = atts == null ? null : atts.optJSONObject(0);
        // Only the first attachment counts, and only when there is no text; a photo with the
        // caption "hi" previews as "hi".
        if (att != null && text.isEmpty()) {
            switch (att.optString("kind")) {
                case "photo": return context.getString(R.string.chat_photo);
                case "video": return context.getString(R.string.chat_video);
                case "gif": return "GIF";
                case "voice": return context.getString(R.string.chat_voice);
                // Any other kind shows the file's name, or the generic file label when the name is
                // absent.
                default: return att.optString("name", context.getString(R.string.chat_attach_file));
            }
        }
        return text;
    }

    /**
     * The channel for the sound and vibration chosen in the chat settings. A channel's sound can't
     * change once it exists, so each choice has its own channel.
     */
    static String ensureChannel(Context context) {
        Context lang = Lang.localized(context);
        boolean sound = ChatPrefs.sound(context);
        boolean vibrate = ChatPrefs.vibrate(context);
        // One id per combination of the two switches; for example, sound on and vibration off
        // gives "chat_sound" with the chat_channel_sound name.
        String id = sound ? (vibrate ? "chat_sound_vibrate" : "chat_sound") : vibrate ? "chat_vibrate" : "chat_silent";
        int name = sound ? (vibrate ? R.string.chat_channel : R.string.chat_channel_sound)
                : vibrate ? R.string.chat_channel_vibrate : R.string.chat_channel_silent;
        NotificationManager nm = lang.getSystemService(NotificationManager.class);
        if (nm == null) return id;
        // Channels with sound get high importance, others default. The channel is created on every
        // call, and Android leaves an existing channel's sound and vibration as they were, which
        // is why each choice needs an id of its own.
        NotificationChannel channel = new NotificationChannel(id, lang.getString(name),
                sound ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(lang.getString(R.string.chat_channel_desc));
        if (sound) {
            channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + context.getPackageName() + "/" + R.raw.chat_message), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        } else {
            // Without an explicit null, a new channel would play the system's default sound.
            channel.setSound(null, null);
        }
        channel.enableVibration(vibrate);
        nm.createNotificationChannel(channel);
        return id;
    }

    /** Shows a new message of another member, unless its chat is muted or its kind is switched off. */
    static void show(Context context, Chats chats, JSONObject chat, JSONObject message) {
        boolean group = "group".equals(chat.optString("kind"));
        if (Chats.muted(chat) || !ChatPrefs.notify(context, group)) return;
        Context lang = Lang.localized(context);
        // The channel is set up before the permission check, so it exists even when nothing is
        // posted.
        String channel = ensureChannel(lang);
        if (!Notifier.canNotify(lang)) return;
        JSONObject sender = chats.user(message.optLong("sender"));
        String who = sender == null ? "…" : sender.optString("name");
        // A group shows the chat title as the title and "sender: text" as the text. A private chat
        // shows the sender as the title. An unknown sender shows as "…".
        String title = group ? chat.optString("title") : who;
        String text = ChatPrefs.previewText(context) ? preview(lang, message)
                : lang.getString(R.string.chat_new_message);
        if (group && ChatPrefs.previewText(context)) text = who + ": " + text;
        long chatId = chat.optLong("id");
        // CLEAR_TOP together with the chat id as the PendingIntent request code gives each chat
        // its own intent, and UPDATE_CURRENT refreshes its extras.
        Intent open = new Intent(lang, ChatActivity.class).putExtra(ChatActivity.EXTRA_CHAT, chatId)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationCompat.Builder note = new NotificationCompat.Builder(lang, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(lang, (int) chatId, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // One notification per chat: a newer message replaces the one before.
        NotificationManagerCompat.from(lang).notify("chat", (int) (chatId ^ (chatId >>> 32)), note.build());
    }
}
