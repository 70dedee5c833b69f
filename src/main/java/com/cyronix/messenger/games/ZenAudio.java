/*
 * Keeps one shared audio helper for the games: a SoundPool plays short click and purchase effects,
 * and a lazily created looping MediaPlayer plays background music. The music and sound toggles are
 * read from the "zen" preferences on creation and written back when changed. Turning music off, or
 * stopping it while music is off, releases the player, and startMusic recreates it on demand.
 */
package com.cyronix.messenger.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.cyronix.messenger.R;

/** Background music and click/purchase sounds, with toggles stored in preferences. */
final class ZenAudio {

    private static ZenAudio instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final SoundPool pool;
    private final int clickId;
    private final int buyId;
    private MediaPlayer player;
    private boolean music;
    private boolean sounds;
    private long lastClick;

    static ZenAudio get(Context context) {
        // The application context is kept, so the shared instance does not hold on to a caller's
        // shorter-lived context.
        if (instance == null) instance = new ZenAudio(context.getApplicationContext());
        return instance;
    }

    private ZenAudio(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("zen", Context.MODE_PRIVATE);
        music = prefs.getBoolean("music", true);
        sounds = prefs.getBoolean("sounds", true);
        // At most four effects play at once; the purchase sound uses priority 2 over the click's 1
        // when streams run out.
        pool = new SoundPool.Builder().setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .build();
        // SoundPool loads asynchronously, so a play call made right after construction may be
        // silent.
        clickId = pool.load(context, R.raw.zen_click, 1);
        buyId = pool.load(context, R.raw.zen_buy, 1);
    }

    boolean music() { return music; }

    boolean sounds() { return sounds; }

    void setMusic(boolean on) {
        music = on;
        prefs.edit().putBoolean("music", on).apply();
        // Turning music on starts it immediately, while turning it off frees the player rather
        // than just pausing it.
        if (on) startMusic(); else releaseMusic();
    }

    void setSounds(boolean on) {
        sounds = on;
        prefs.edit().putBoolean("sounds", on).apply();
    }

    /** Tap sound, played at most once per 40 ms. */
    void click() {
        long now = System.currentTimeMillis();
        // Clicks closer than 40 ms apart, by wall-clock time, are dropped, which prevents stacked
        // sounds on fast taps.
        if (!sounds || now - lastClick < 40) return;
        lastClick = now;
        pool.play(clickId, 0.55f, 0.55f, 1, 0, 1f);
    }

    void buy() {
        if (sounds) pool.play(buyId, 0.45f, 0.45f, 2, 0, 1f);
    }

    void startMusic() {
        if (!music) return;
        if (player == null) {
            player = MediaPlayer.create(context, R.raw.zen_music);
            // If create fails, nothing plays, and a later call tries again.
            if (player == null) return;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setLooping(true);
            player.setVolume(0.45f, 0.45f);
        }
        if (!player.isPlaying()) player.start();
    }

    void stopMusic() {
        if (player != null && player.isPlaying()) player.pause();
        // The player is paused but kept while music is enabled so that startMusic can resume it,
        // and it is released only when music is off.
        if (!music) releaseMusic();
    }

    private void releaseMusic() {
        if (player == null) return;
        player.release();
        player = null;
    }
}
