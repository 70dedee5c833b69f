package com.cyronix.messenger.ui;

import android.content.Context;

import com.cyronix.messenger.R;
import com.cyronix.messenger.util.TimeLogic;

import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;

/**
 * Human readable date, lesson and status texts.
 */
public final class Texts {
    private Texts() {
    }

    /** Full weekday name. */
    public static String weekdayFull(Context ctx, LocalDate date) {
        // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so the array must list
        // seven names starting with Monday.
        return ctx.getResources().getStringArray(R.array.weekdays_full)[date.getDayOfWeek().getValue() - 1];
    }

    /** Short weekday name. */
    public static String weekdayShort(Context ctx, LocalDate date) {
        return ctx.getResources().getStringArray(R.array.weekdays_short)[date.getDayOfWeek().getValue() - 1];
    }

    /** Month name followed by the year. */
    public static String monthTitle(Context ctx, YearMonth month) {
        // The array is indexed by month value minus one and must hold twelve names, January first.
        return ctx.getResources().getStringArray(R.array.months_nominative)[month.getMonthValue() - 1]
                + " " + month.getYear();
    }

    /** Weekday, day and month, followed by the week parity. */
    public static String dayHeader(Context ctx, LocalDate date) {
        // The genitive month array is used here because the month follows the day number, for
        // example "5" with the genitive month name.
        String monthGenitive = ctx.getResources().getStringArray(R.array.months_genitive)[date.getMonthValue() - 1];
        return ctx.getString(R.string.day_header, weekdayFull(ctx, date), date.getDayOfMonth(), monthGenitive)
                + " · " + weekName(ctx, date);
    }

    /** Even or odd week. */
    public static String weekName(Context ctx, LocalDate date) {
        return ctx.getString(TimeLogic.isEvenWeek(date) ? R.string.even_week : R.string.odd_week);
    }

    /** One-based lesson name. */
    public static String lessonName(Context ctx, int index) {
        return ctx.getString(R.string.lesson_number, index + 1);
    }

    /** Hours and minutes, minutes and seconds, or seconds, rounded up to whole seconds. */
    public static String duration(Context ctx, Duration length) {
        // Adding 999 before dividing rounds up, so 1001 ms becomes 2 s and 1 ms becomes 1 s.
        // Negative lengths are clamped to 0 s.
        long totalSeconds = Math.max(0, (length.toMillis() + 999) / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        // Seconds are dropped once hours appear: 3725 s gives 1 h 2 min. 125 s gives 2 min 5 s.
        if (hours > 0) return ctx.getString(R.string.duration_hm, hours, minutes);
        if (minutes > 0) return ctx.getString(R.string.duration_ms, minutes, seconds);
        return ctx.getString(R.string.duration_s, seconds);
    }

    /** Time until the next lesson starts or the current one ends. */
    public static String status(Context ctx, TimeLogic.Status status) {
        switch (status.kind) {
            case BEFORE:
                return ctx.getString(R.string.status_starts, lessonName(ctx, status.index), duration(ctx, status.untilEvent));
            case IN_LESSON:
                return ctx.getString(R.string.status_ends, lessonName(ctx, status.index), duration(ctx, status.untilEvent));
            case OVER:
                return ctx.getString(R.string.status_over);
            default:
                // Every kind other than BEFORE, IN_LESSON and OVER ends up here, and the wording
                // depends on whether the status refers to today.
                return ctx.getString(status.isToday ? R.string.status_none_today : R.string.status_none_tomorrow);
        }
    }

    /** Time until going home, or null when there is nothing to show. */
    public static String home(Context ctx, TimeLogic.Status status) {
        if (status.untilHome != null) {
            return ctx.getString(R.string.home_in, duration(ctx, status.untilHome));
        }
        // Null tells the caller to show nothing. The home-now text appears only when no countdown
        // exists and the day is over.
        return status.kind == TimeLogic.Status.Kind.OVER ? ctx.getString(R.string.home_now) : null;
    }

    /** Capitalises the first letter. */
    public static String capitalize(String s) {
        // An empty string is returned as it is, because substring(0, 1) would throw on it.
        // toUpperCase uses the default locale.
        if (s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}
