package com.cyronix.messenger.util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/** Short messages: a snackbar at the bottom of a screen, or a toast where there is no screen. */
public final class Notice {
    private Notice() {
    }

    /** A snackbar to add an action to before show(); duration 0 is Snackbar.LENGTH_LONG. */
    public static Snackbar make(View anchor, int text, int duration) {
        return Snackbar.make(anchor, text, duration);
    }

    public static void show(View anchor, String text) {
        Snackbar.make(anchor, text, Snackbar.LENGTH_SHORT).show();
    }

    public static void show(View anchor, int text) {
        Snackbar.make(anchor, text, Snackbar.LENGTH_SHORT).show();
    }

    public static void showLong(View anchor, String text) {
        Snackbar.make(anchor, text, Snackbar.LENGTH_LONG).show();
    }

    /** From outside any screen (the application context): a toast. */
    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
