package com.cyronix.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.cyronix.messenger.data.Store;

/**
 * The short intro clip over the screen on a fresh start, while the server has it switched on. The
 * clips take turns from one start to the next; a tap skips, and the screen is back when it ends.
 */
public final class IntroVideo {
    private IntroVideo() {
    }

    private static final int[] CLIPS = {R.raw.intro_video, R.raw.intro_video_2, R.raw.intro_video_3};
    private static final String KEY_NEXT = "intro_next";

    public static void show(Activity activity) {
        if (!Store.get().introVideo()) return;
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        int turn = Math.floorMod(prefs.getInt(KEY_NEXT, 0), CLIPS.length);
        prefs.edit().putInt(KEY_NEXT, turn + 1).apply();

        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.BLACK);
        overlay.setClickable(true);
        VideoView video = new VideoView(activity);
        overlay.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        content.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        Runnable close = () -> {
            video.stopPlayback();
            overlay.animate().alpha(0f).setDuration(250)
                    .withEndAction(() -> content.removeView(overlay)).start();
        };
        overlay.setOnClickListener(v -> close.run());
        video.setOnCompletionListener(mp -> close.run());
        video.setOnErrorListener((mp, what, extra) -> {
            close.run();
            return true;
        });
        video.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/" + CLIPS[turn]));
        video.start();
    }
}
