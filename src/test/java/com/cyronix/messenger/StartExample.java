package com.cyronix.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.cyronix.messenger.data.Store;
import com.cyronix.standin.StandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the README's start command runs it: the stand-in server from stubs/, the app pointed at it,
 * MainActivity through its lifecycle, and a picture of the screen in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartExample {

    @Test
    public void start() throws IOException, InterruptedException {
        StandIn server = StandIn.shared();
        System.out.println("Stand-in server at " + server.url());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intro clip plays over a fresh start; a tap skips it, as a user would.
        ViewGroup content = main.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        if (top instanceof ViewGroup && ((ViewGroup) top).getChildAt(0) instanceof VideoView) top.performClick();
        for (int i = 0; i < 300 && !Store.get().hasReachedServer(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println("Connected to the stand-in: " + Store.get().hasReachedServer());

        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File out = new File("target/start-screen.png");
        try (FileOutputStream file = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }
}
