/*
 * Plays a local video file full-screen on a black background with the system bars hidden. Callers
 * start it through open with a file. onCreate checks that the file exists, builds the views in
 * code, attaches transport controls whose back key closes the player, and starts playback once the
 * video is prepared. A close button is kept clear of the system bars and cutouts by an insets
 * listener. onPause records the playback position and pauses, and onSaveInstanceState stores the
 * position under "pos" so a recreated activity resumes from it.
 */
package com.cyronix.messenger.chat;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.cyronix.messenger.BaseActivity;
import com.cyronix.messenger.R;

import java.io.File;

public class VideoActivity extends BaseActivity {

    private static final String EXTRA_PATH = "path";

    private VideoView video;
    /**
     * Playback offset in milliseconds. It is read from saved state in onCreate, refreshed in
     * onPause, and used as the seek target when the video is prepared.
     */
    private int position;

    static void open(Context context, File file) {
        context.startActivity(new Intent(context, VideoActivity.class)
                .putExtra(EXTRA_PATH, file.getAbsolutePath()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        // A missing extra or a deleted file ends the activity before video is assigned, so onPause
        // and onSaveInstanceState must tolerate a null video.
        if (path == null || !new File(path).exists()) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        video = new VideoView(this);
        video.setContentDescription(getString(R.string.chat_video));
        // WRAP_CONTENT with CENTER keeps the video centred inside the black frame.
        root.addView(video, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // Immersive: hide status/navigation bars; transient swipe reveals them.
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, root);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        // Transport controls; the back key closes the player instead of only hiding the controls.
        MediaController controller = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // Both the down and the up events of back are consumed so the controller never
                    // handles them itself, and finish runs once per press, on release.
                    if (event.getAction() == KeyEvent.ACTION_UP) finish();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        controller.setAnchorView(video);
        video.setMediaController(controller);

        video.setVideoPath(path);
        position = savedInstanceState != null ? savedInstanceState.getInt("pos", 0) : 0;
        video.setOnPreparedListener(mp -> {
            // Seeking here, not right after setVideoPath, means the position is applied only once
            // the player is ready.
            video.seekTo(position);
            video.start();
            controller.show(2500);
        });
        video.setOnErrorListener((mp, what, extra) -> {
            ChatSheet.info(this, getString(R.string.chat_cant_open));
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own; the sheet message replaces it.
            return true;
        });
        root.setOnClickListener(v -> controller.show(2500));

        // Dedicated close button, top-left, offset by the system bar insets.
        ImageButton close = new ImageButton(this);
        close.setImageResource(R.drawable.ic_close);
        close.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
        close.setContentDescription(getString(R.string.chat_cancel));
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0x66000000);
        close.setBackground(ring);
        close.setOnClickListener(v -> finish());
        // Converts dp to pixels; at density 2.0 the button is 88 px square and the margin is 24
        // px.
        int size = Math.round(44 * getResources().getDisplayMetrics().density);
        int inset = Math.round(12 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START);
        root.addView(close, lp);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            // Bars are hidden, so the visible insets would be zero; ignoring visibility keeps the
            // button clear of bars revealed by a swipe and of cutouts.
            Insets bars = windowInsets.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // The listener changes the same params object that was passed to addView, and setting
            // it again makes the button lay out with the new margins.
            lp.setMargins(bars.left + inset, bars.top + inset, 0, 0);
            close.setLayoutParams(lp);
            return windowInsets;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (video != null) {
            position = video.getCurrentPosition();
            video.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This reads the live position instead of the field, which is only refreshed in onPause.
        if (video != null) outState.putInt("pos", video.getCurrentPosition());
    }
}
