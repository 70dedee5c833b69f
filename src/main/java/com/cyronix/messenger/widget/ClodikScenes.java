/*
 * Holds fixed int constants and ordered arrays of Android drawable resource IDs in one class that
 * cannot be instantiated, so other code can pick an image by array index. It has no methods and no
 * mutable fields of its own, and everything is read through static access. Each array lists its
 * resources in suffix order, so element i is the drawable whose name ends in i, and arrays that
 * share a theme can differ in length. The integers at the top are plain literals, and this class
 * states no unit for them and no link between them and the drawables.
 */
package com.cyronix.messenger.widget;

import com.cyronix.messenger.R;

/**
 * Declared final with a private constructor, so it can be neither subclassed nor instantiated, and
 * every member is reached as ClodikScenes.NAME.
 */
public final class ClodikScenes {
    /**
     * A static final int set from a literal is a compile-time constant, so javac copies the value
     * 3 into every class that reads it. Changing it means rebuilding those classes, not just this
     * one.
     */
    public static final int PX_DP = 3;

    /**
     * STAND_W and STAND_H form a pair, 14 and 11. Nothing in this class ties them to any drawable,
     * so whoever edits one side must keep the other in step.
     */
    public static final int STAND_W = 14;
    public static final int STAND_H = 11;
    /**
     * The SIT_ group holds 42 by 12 together with 7 and 2. Like the other literals, these are
     * inlined into readers at compile time, and nothing here checks them against each other or
     * against the images.
     */
    public static final int SIT_W = 42;
    public static final int SIT_H = 12;
    public static final int SIT_X = 7;
    public static final int SIT_Y = 2;
    /**
     * CORNER_W stands alone at 22, and this class defines no matching height for it.
     */
    public static final int CORNER_W = 22;

    /**
     * The four run entries are single resource IDs, not arrays, paired as A and B for each
     * direction. No array or order links A with B here.
     */
    public static final int RUN_RIGHT_A = R.drawable.clodik_w_run_r_a;
    public static final int RUN_RIGHT_B = R.drawable.clodik_w_run_r_b;
    public static final int RUN_LEFT_A = R.drawable.clodik_w_run_l_a;
    public static final int RUN_LEFT_B = R.drawable.clodik_w_run_l_b;
    /**
     * Six entries with suffixes 0 to 5, not zero-padded as in the later arrays, so valid indices
     * run 0 to 5. The final modifier fixes only the reference: an element assigned by any code
     * changes what every reader sees, because all of them share this one array instance.
     */
    public static final int[] SAD = {
        R.drawable.clodik_w_sad_0, R.drawable.clodik_w_sad_1, R.drawable.clodik_w_sad_2,
        R.drawable.clodik_w_sad_3, R.drawable.clodik_w_sad_4, R.drawable.clodik_w_sad_5
    };

    /**
     * Forty-nine entries, indices 0 to 48, with element i naming the drawable whose two-digit
     * suffix is i, so index 49 throws ArrayIndexOutOfBoundsException. CORNER_LAPTOP holds only 30,
     * so an index such as 35 that is valid here fails there.
     */
    public static final int[] LAPTOP = {
        R.drawable.clodik_w_laptop_00, R.drawable.clodik_w_laptop_01, R.drawable.clodik_w_laptop_02,
        R.drawable.clodik_w_laptop_03, R.drawable.clodik_w_laptop_04, R.drawable.clodik_w_laptop_05,
        R.drawable.clodik_w_laptop_06, R.drawable.clodik_w_laptop_07, R.drawable.clodik_w_laptop_08,
        R.drawable.clodik_w_laptop_09, R.drawable.clodik_w_laptop_10, R.drawable.clodik_w_laptop_11,
        R.drawable.clodik_w_laptop_12, R.drawable.clodik_w_laptop_13, R.drawable.clodik_w_laptop_14,
        R.drawable.clodik_w_laptop_15, R.drawable.clodik_w_laptop_16, R.drawable.clodik_w_laptop_17,
        R.drawable.clodik_w_laptop_18, R.drawable.clodik_w_laptop_19, R.drawable.clodik_w_laptop_20,
        R.drawable.clodik_w_laptop_21, R.drawable.clodik_w_laptop_22, R.drawable.clodik_w_laptop_23,
        R.drawable.clodik_w_laptop_24, R.drawable.clodik_w_laptop_25, R.drawable.clodik_w_laptop_26,
        R.drawable.clodik_w_laptop_27, R.drawable.clodik_w_laptop_28, R.drawable.clodik_w_laptop_29,
        R.drawable.clodik_w_laptop_30, R.drawable.clodik_w_laptop_31, R.drawable.clodik_w_laptop_32,
        R.drawable.clodik_w_laptop_33, R.drawable.clodik_w_laptop_34, R.drawable.clodik_w_laptop_35,
        R.drawable.clodik_w_laptop_36, R.drawable.clodik_w_laptop_37, R.drawable.clodik_w_laptop_38,
        R.drawable.clodik_w_laptop_39, R.drawable.clodik_w_laptop_40, R.drawable.clodik_w_laptop_41,
        R.drawable.clodik_w_laptop_42, R.drawable.clodik_w_laptop_43, R.drawable.clodik_w_laptop_44,
        R.drawable.clodik_w_laptop_45, R.drawable.clodik_w_laptop_46, R.drawable.clodik_w_laptop_47,
        R.drawable.clodik_w_laptop_48
    };

    /**
     * Thirty-nine entries, suffixes 00 to 38. Its corner counterpart has 32, so indices 32 to 38
     * exist only in this array.
     */
    public static final int[] TYPEWRITER = {
        R.drawable.clodik_w_typewriter_00, R.drawable.clodik_w_typewriter_01, R.drawable.clodik_w_typewriter_02,
        R.drawable.clodik_w_typewriter_03, R.drawable.clodik_w_typewriter_04, R.drawable.clodik_w_typewriter_05,
        R.drawable.clodik_w_typewriter_06, R.drawable.clodik_w_typewriter_07, R.drawable.clodik_w_typewriter_08,
        R.drawable.clodik_w_typewriter_09, R.drawable.clodik_w_typewriter_10, R.drawable.clodik_w_typewriter_11,
        R.drawable.clodik_w_typewriter_12, R.drawable.clodik_w_typewriter_13, R.drawable.clodik_w_typewriter_14,
        R.drawable.clodik_w_typewriter_15, R.drawable.clodik_w_typewriter_16, R.drawable.clodik_w_typewriter_17,
        R.drawable.clodik_w_typewriter_18, R.drawable.clodik_w_typewriter_19, R.drawable.clodik_w_typewriter_20,
        R.drawable.clodik_w_typewriter_21, R.drawable.clodik_w_typewriter_22, R.drawable.clodik_w_typewriter_23,
        R.drawable.clodik_w_typewriter_24, R.drawable.clodik_w_typewriter_25, R.drawable.clodik_w_typewriter_26,
        R.drawable.clodik_w_typewriter_27, R.drawable.clodik_w_typewriter_28, R.drawable.clodik_w_typewriter_29,
        R.drawable.clodik_w_typewriter_30, R.drawable.clodik_w_typewriter_31, R.drawable.clodik_w_typewriter_32,
        R.drawable.clodik_w_typewriter_33, R.drawable.clodik_w_typewriter_34, R.drawable.clodik_w_typewriter_35,
        R.drawable.clodik_w_typewriter_36, R.drawable.clodik_w_typewriter_37, R.drawable.clodik_w_typewriter_38
    };

    /**
     * Thirty-six entries, suffixes 00 to 35, against 30 in CORNER_NOTES, so indices 30 to 35 are
     * valid here only.
     */
    public static final int[] NOTES = {
        R.drawable.clodik_w_notes_00, R.drawable.clodik_w_notes_01, R.drawable.clodik_w_notes_02,
        R.drawable.clodik_w_notes_03, R.drawable.clodik_w_notes_04, R.drawable.clodik_w_notes_05,
        R.drawable.clodik_w_notes_06, R.drawable.clodik_w_notes_07, R.drawable.clodik_w_notes_08,
        R.drawable.clodik_w_notes_09, R.drawable.clodik_w_notes_10, R.drawable.clodik_w_notes_11,
        R.drawable.clodik_w_notes_12, R.drawable.clodik_w_notes_13, R.drawable.clodik_w_notes_14,
        R.drawable.clodik_w_notes_15, R.drawable.clodik_w_notes_16, R.drawable.clodik_w_notes_17,
        R.drawable.clodik_w_notes_18, R.drawable.clodik_w_notes_19, R.drawable.clodik_w_notes_20,
        R.drawable.clodik_w_notes_21, R.drawable.clodik_w_notes_22, R.drawable.clodik_w_notes_23,
        R.drawable.clodik_w_notes_24, R.drawable.clodik_w_notes_25, R.drawable.clodik_w_notes_26,
        R.drawable.clodik_w_notes_27, R.drawable.clodik_w_notes_28, R.drawable.clodik_w_notes_29,
        R.drawable.clodik_w_notes_30, R.drawable.clodik_w_notes_31, R.drawable.clodik_w_notes_32,
        R.drawable.clodik_w_notes_33, R.drawable.clodik_w_notes_34, R.drawable.clodik_w_notes_35
    };

    /**
     * Twelve entries, suffixes 00 to 11, the same count as CORNER_SLEEP, so one index range fits
     * both arrays.
     */
    public static final int[] SLEEP = {
        R.drawable.clodik_w_sleep_00, R.drawable.clodik_w_sleep_01, R.drawable.clodik_w_sleep_02,
        R.drawable.clodik_w_sleep_03, R.drawable.clodik_w_sleep_04, R.drawable.clodik_w_sleep_05,
        R.drawable.clodik_w_sleep_06, R.drawable.clodik_w_sleep_07, R.drawable.clodik_w_sleep_08,
        R.drawable.clodik_w_sleep_09, R.drawable.clodik_w_sleep_10, R.drawable.clodik_w_sleep_11
    };

    /**
     * Twenty-two entries, suffixes 00 to 21, matching CORNER_COFFEE in length.
     */
    public static final int[] COFFEE = {
        R.drawable.clodik_w_coffee_00, R.drawable.clodik_w_coffee_01, R.drawable.clodik_w_coffee_02,
        R.drawable.clodik_w_coffee_03, R.drawable.clodik_w_coffee_04, R.drawable.clodik_w_coffee_05,
        R.drawable.clodik_w_coffee_06, R.drawable.clodik_w_coffee_07, R.drawable.clodik_w_coffee_08,
        R.drawable.clodik_w_coffee_09, R.drawable.clodik_w_coffee_10, R.drawable.clodik_w_coffee_11,
        R.drawable.clodik_w_coffee_12, R.drawable.clodik_w_coffee_13, R.drawable.clodik_w_coffee_14,
        R.drawable.clodik_w_coffee_15, R.drawable.clodik_w_coffee_16, R.drawable.clodik_w_coffee_17,
        R.drawable.clodik_w_coffee_18, R.drawable.clodik_w_coffee_19, R.drawable.clodik_w_coffee_20,
        R.drawable.clodik_w_coffee_21
    };

    /**
     * Arrays named CORNER_ use drawables whose names start with clodik_c_ rather than clodik_w_.
     * This one has 30 entries, 00 to 29, where LAPTOP has 49, so any index must be bounded by this
     * array's own length.
     */
    public static final int[] CORNER_LAPTOP = {
        R.drawable.clodik_c_laptop_00, R.drawable.clodik_c_laptop_01, R.drawable.clodik_c_laptop_02,
        R.drawable.clodik_c_laptop_03, R.drawable.clodik_c_laptop_04, R.drawable.clodik_c_laptop_05,
        R.drawable.clodik_c_laptop_06, R.drawable.clodik_c_laptop_07, R.drawable.clodik_c_laptop_08,
        R.drawable.clodik_c_laptop_09, R.drawable.clodik_c_laptop_10, R.drawable.clodik_c_laptop_11,
        R.drawable.clodik_c_laptop_12, R.drawable.clodik_c_laptop_13, R.drawable.clodik_c_laptop_14,
        R.drawable.clodik_c_laptop_15, R.drawable.clodik_c_laptop_16, R.drawable.clodik_c_laptop_17,
        R.drawable.clodik_c_laptop_18, R.drawable.clodik_c_laptop_19, R.drawable.clodik_c_laptop_20,
        R.drawable.clodik_c_laptop_21, R.drawable.clodik_c_laptop_22, R.drawable.clodik_c_laptop_23,
        R.drawable.clodik_c_laptop_24, R.drawable.clodik_c_laptop_25, R.drawable.clodik_c_laptop_26,
        R.drawable.clodik_c_laptop_27, R.drawable.clodik_c_laptop_28, R.drawable.clodik_c_laptop_29
    };

    /**
     * Thirty entries, suffixes 00 to 29. An index bounded by NOTES.length, 36, can reach 35, which
     * is past this array's last index of 29.
     */
    public static final int[] CORNER_NOTES = {
        R.drawable.clodik_c_notes_00, R.drawable.clodik_c_notes_01, R.drawable.clodik_c_notes_02,
        R.drawable.clodik_c_notes_03, R.drawable.clodik_c_notes_04, R.drawable.clodik_c_notes_05,
        R.drawable.clodik_c_notes_06, R.drawable.clodik_c_notes_07, R.drawable.clodik_c_notes_08,
        R.drawable.clodik_c_notes_09, R.drawable.clodik_c_notes_10, R.drawable.clodik_c_notes_11,
        R.drawable.clodik_c_notes_12, R.drawable.clodik_c_notes_13, R.drawable.clodik_c_notes_14,
        R.drawable.clodik_c_notes_15, R.drawable.clodik_c_notes_16, R.drawable.clodik_c_notes_17,
        R.drawable.clodik_c_notes_18, R.drawable.clodik_c_notes_19, R.drawable.clodik_c_notes_20,
        R.drawable.clodik_c_notes_21, R.drawable.clodik_c_notes_22, R.drawable.clodik_c_notes_23,
        R.drawable.clodik_c_notes_24, R.drawable.clodik_c_notes_25, R.drawable.clodik_c_notes_26,
        R.drawable.clodik_c_notes_27, R.drawable.clodik_c_notes_28, R.drawable.clodik_c_notes_29
    };

    /**
     * Thirty-two entries, suffixes 00 to 31, the longest of the CORNER_ arrays, yet still seven
     * short of TYPEWRITER.
     */
    public static final int[] CORNER_TYPEWRITER = {
        R.drawable.clodik_c_typewriter_00, R.drawable.clodik_c_typewriter_01, R.drawable.clodik_c_typewriter_02,
        R.drawable.clodik_c_typewriter_03, R.drawable.clodik_c_typewriter_04, R.drawable.clodik_c_typewriter_05,
        R.drawable.clodik_c_typewriter_06, R.drawable.clodik_c_typewriter_07, R.drawable.clodik_c_typewriter_08,
        R.drawable.clodik_c_typewriter_09, R.drawable.clodik_c_typewriter_10, R.drawable.clodik_c_typewriter_11,
        R.drawable.clodik_c_typewriter_12, R.drawable.clodik_c_typewriter_13, R.drawable.clodik_c_typewriter_14,
        R.drawable.clodik_c_typewriter_15, R.drawable.clodik_c_typewriter_16, R.drawable.clodik_c_typewriter_17,
        R.drawable.clodik_c_typewriter_18, R.drawable.clodik_c_typewriter_19, R.drawable.clodik_c_typewriter_20,
        R.drawable.clodik_c_typewriter_21, R.drawable.clodik_c_typewriter_22, R.drawable.clodik_c_typewriter_23,
        R.drawable.clodik_c_typewriter_24, R.drawable.clodik_c_typewriter_25, R.drawable.clodik_c_typewriter_26,
        R.drawable.clodik_c_typewriter_27, R.drawable.clodik_c_typewriter_28, R.drawable.clodik_c_typewriter_29,
        R.drawable.clodik_c_typewriter_30, R.drawable.clodik_c_typewriter_31
    };

    /**
     * Twenty-two entries, suffixes 00 to 21. The count equals COFFEE's, so the two arrays accept
     * the same indices.
     */
    public static final int[] CORNER_COFFEE = {
        R.drawable.clodik_c_coffee_00, R.drawable.clodik_c_coffee_01, R.drawable.clodik_c_coffee_02,
        R.drawable.clodik_c_coffee_03, R.drawable.clodik_c_coffee_04, R.drawable.clodik_c_coffee_05,
        R.drawable.clodik_c_coffee_06, R.drawable.clodik_c_coffee_07, R.drawable.clodik_c_coffee_08,
        R.drawable.clodik_c_coffee_09, R.drawable.clodik_c_coffee_10, R.drawable.clodik_c_coffee_11,
        R.drawable.clodik_c_coffee_12, R.drawable.clodik_c_coffee_13, R.drawable.clodik_c_coffee_14,
        R.drawable.clodik_c_coffee_15, R.drawable.clodik_c_coffee_16, R.drawable.clodik_c_coffee_17,
        R.drawable.clodik_c_coffee_18, R.drawable.clodik_c_coffee_19, R.drawable.clodik_c_coffee_20,
        R.drawable.clodik_c_coffee_21
    };

    /**
     * Twelve entries, suffixes 00 to 11, the shortest of the CORNER_ arrays and equal in length to
     * SLEEP.
     */
    public static final int[] CORNER_SLEEP = {
        R.drawable.clodik_c_sleep_00, R.drawable.clodik_c_sleep_01, R.drawable.clodik_c_sleep_02,
        R.drawable.clodik_c_sleep_03, R.drawable.clodik_c_sleep_04, R.drawable.clodik_c_sleep_05,
        R.drawable.clodik_c_sleep_06, R.drawable.clodik_c_sleep_07, R.drawable.clodik_c_sleep_08,
        R.drawable.clodik_c_sleep_09, R.drawable.clodik_c_sleep_10, R.drawable.clodik_c_sleep_11
    };

    /**
     * Private and empty so no instance can be made from outside; the class carries only static
     * data, loaded when the class is first initialised.
     */
    private ClodikScenes() {
    }
}
