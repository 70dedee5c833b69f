package com.cyronix.messenger.games;

import android.graphics.Color;

/** The arcade's piece colours, shared by Blocks, Bubbles, Water and 2048. */
final class Palette {

    /**
     * Seven bright colours that stay apart from each other on light and dark themes. None is 0,
     * because the boards keep 0 for an empty cell; Blocks picks from all seven and Water uses one
     * less than the count.
     */
    static final int[] COLORS = {
            0xFFEF5350,   // red
            0xFF42A5F5,   // blue
            0xFF66BB6A,   // green
            0xFFFFCA28,   // yellow
            0xFFAB47BC,   // purple
            0xFFFF7043,   // orange
            0xFF26C6DA,   // cyan
    };

    private Palette() {}

    /** The same colour at 70% brightness, alpha kept: the bevel base and rim shade. */
    static int darker(int color) {
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * 0.7f),
                Math.round(Color.green(color) * 0.7f),
                Math.round(Color.blue(color) * 0.7f));
    }
}
