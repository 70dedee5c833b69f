package com.cyronix.messenger.util;

import com.cyronix.messenger.Config;
import com.cyronix.messenger.model.AppData;
import com.cyronix.messenger.model.Lesson;
import com.cyronix.messenger.model.TimeSlot;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

/**
 * Clock rules of the schedule: which day Today shows, where the day stands (before, in or after
 * the lessons) and the week parity. Times are "H:mm" strings in {@link Config#ZONE}.
 */
public final class TimeLogic {
    private TimeLogic() {
    }

    /** A day without lessons (or whose lessons are over) hands over to the next day at this time. */
    private static final LocalTime EVENING = LocalTime.of(18, 0);
    /** After the last lesson the day stays "over" this long, at least until EVENING. */
    private static final Duration AFTER_LESSONS = Duration.ofHours(1);
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("H:mm");

    /** Where a schedule day stands at a moment. */
    public static final class Status {
        public enum Kind { BEFORE, IN_LESSON, OVER, NONE }

        public final Kind kind;
        /** The lesson it is about (the current or the coming one), -1 when none. */
        public final int index;
        /** The lesson after index, -1 when none. */
        public final int nextIndex;
        /** The schedule day described. */
        public final LocalDate date;
        public final boolean isToday;
        /** Until the coming lesson starts (BEFORE) or the current one ends (IN_LESSON); zero otherwise. */
        public final Duration untilEvent;
        /** Until the day's last lesson ends; null when not today or nothing is left. */
        public final Duration untilHome;
        /** When the status changes next by itself (start or end of a lesson); null when not before a lesson. */
        public final LocalDateTime eventAt;

        Status(Kind kind, int index, int nextIndex, LocalDate date, boolean isToday, Duration untilEvent,
               Duration untilHome, LocalDateTime eventAt) {
            this.kind = kind;
            this.index = index;
            this.nextIndex = nextIndex;
            this.date = date;
            this.isToday = isToday;
            this.untilEvent = untilEvent;
            this.untilHome = untilHome;
            this.eventAt = eventAt;
        }

        /** The lesson card to outline: the current or the coming lesson, -1 when none. */
        public int highlight() {
            return kind == Kind.BEFORE || kind == Kind.IN_LESSON ? index : -1;
        }
    }

    public static LocalDateTime now() {
        return LocalDateTime.now(Config.ZONE);
    }

    public static LocalDate today() {
        return LocalDate.now(Config.ZONE);
    }

    /** "8:20" or "08:20" as a time; null when it is not one. */
    public static LocalTime parseTime(String text) {
        if (text == null) return null;
        try {
            return LocalTime.parse(text.trim(), FORMAT);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public static String formatTime(LocalTime time) {
        return time.format(FORMAT);
    }

    /** Weeks are even and odd in turn, counted from Config.EVEN_WEEK_MONDAY (even). */
    public static boolean isEvenWeek(LocalDate date) {
        LocalDate monday = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        long weeks = ChronoUnit.WEEKS.between(Config.EVEN_WEEK_MONDAY, monday);
        return Math.floorMod(weeks, 2) == 0;
    }

    /** Minutes from the end of one slot to the start of the next; null when a time is missing or they overlap. */
    public static Integer breakMinutes(TimeSlot before, TimeSlot after) {
        LocalTime end = parseTime(before.end);
        LocalTime start = parseTime(after.start);
        if (end == null || start == null || start.isBefore(end)) return null;
        return (int) Duration.between(end, start).toMinutes();
    }

    /**
     * When the date hands over to the next day: an hour after its last lesson, but not before
     * EVENING (so a day without lessons also shows until the evening), and at the latest 23:59.
     */
    public static LocalTime rolloverTime(AppData data, LocalDate date) {
        LocalTime at = EVENING;
        List<Lesson> lessons = data.lessons(date);
        int count = data.cellCount(date);
        for (int i = 0; i < count; i++) {
            LocalTime end = parseTime(data.timeSlots.get(i).end);
            if (lessons.get(i).isEmpty() || end == null) continue;
            LocalTime after = end.isAfter(LocalTime.of(23, 59).minus(AFTER_LESSONS))
                    ? LocalTime.of(23, 59) : end.plus(AFTER_LESSONS);
            if (after.isAfter(at)) at = after;
        }
        return at;
    }

    /** The day Today shows: today until its rollover time, then tomorrow. */
    public static LocalDate currentScheduleDate(AppData data, LocalDateTime now) {
        LocalDate date = now.toLocalDate();
        return now.toLocalTime().isBefore(rolloverTime(data, date)) ? date : date.plusDays(1);
    }

    /** Where the lessons of date stand at now. Lessons without both times are left out. */
    public static Status status(AppData data, LocalDateTime now, LocalDate date) {
        boolean isToday = date.equals(now.toLocalDate());
        List<Lesson> lessons = data.lessons(date);
        int count = data.cellCount(date);
        int last = -1;
        for (int i = 0; i < count; i++) {
            if (timed(data, lessons, i)) last = i;
        }
        if (last < 0) return new Status(Status.Kind.NONE, -1, -1, date, isToday, Duration.ZERO, null, null);
        LocalDateTime home = date.atTime(parseTime(data.timeSlots.get(last).end));
        for (int i = 0; i <= last; i++) {
            if (!timed(data, lessons, i)) continue;
            TimeSlot slot = data.timeSlots.get(i);
            LocalDateTime start = date.atTime(parseTime(slot.start));
            LocalDateTime end = date.atTime(parseTime(slot.end));
            if (!now.isBefore(end)) continue;
            int next = -1;
            for (int j = i + 1; j <= last && next < 0; j++) if (timed(data, lessons, j)) next = j;
            Duration untilHome = isToday ? Duration.between(now, home) : null;
            if (now.isBefore(start)) {
                return new Status(Status.Kind.BEFORE, i, next, date, isToday, Duration.between(now, start),
                        untilHome, start);
            }
            return new Status(Status.Kind.IN_LESSON, i, next, date, isToday, Duration.between(now, end),
                    untilHome, end);
        }
        return new Status(Status.Kind.OVER, -1, -1, date, isToday, Duration.ZERO, null, null);
    }

    private static boolean timed(AppData data, List<Lesson> lessons, int i) {
        TimeSlot slot = data.timeSlots.get(i);
        return !lessons.get(i).isEmpty() && parseTime(slot.start) != null && parseTime(slot.end) != null;
    }
}
