package com.cyronix.messenger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyronix.messenger.Config;
import com.cyronix.messenger.model.AppData;
import com.cyronix.messenger.util.TimeLogic;
import com.cyronix.messenger.util.TimeLogic.Status.Kind;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;

import org.junit.Test;

/** The clock rules of the schedule: where a day stands, week parity, and when Today moves on. */
public class TimeLogicTest {

    /** A Monday of an odd week, with lessons in slots 0, 1 and 3 (8:20–9:40, 9:50–11:10, 13:20–14:40). */
    private static final LocalDate MONDAY = Config.EVEN_WEEK_MONDAY.plusWeeks(1);

    private static AppData day(int... slots) {
        AppData data = AppData.createDefault();
        for (int slot : slots) data.oddWeek.get(0).set(slot, "Mathematics Ivanov I.I. 305");
        data.normalize();
        return data;
    }

    @Test
    public void statusFollowsTheLessonsOfTheDay() {
        AppData data = day(0, 1, 3);

        TimeLogic.Status early = TimeLogic.status(data, MONDAY.atTime(7, 50), MONDAY);
        assertEquals(Kind.BEFORE, early.kind);
        assertEquals(0, early.highlight());
        assertEquals(Duration.ofMinutes(30), early.untilEvent);
        assertEquals(MONDAY.atTime(8, 20), early.eventAt);
        assertEquals(Duration.ofMinutes(6 * 60 + 50), early.untilHome);

        TimeLogic.Status in = TimeLogic.status(data, MONDAY.atTime(10, 0), MONDAY);
        assertEquals(Kind.IN_LESSON, in.kind);
        assertEquals(1, in.index);
        assertEquals(3, in.nextIndex); // the empty slot 2 is skipped
        assertEquals(Duration.ofMinutes(70), in.untilEvent);

        // In the long gap the coming lesson is the one shown.
        TimeLogic.Status gap = TimeLogic.status(data, MONDAY.atTime(12, 0), MONDAY);
        assertEquals(Kind.BEFORE, gap.kind);
        assertEquals(3, gap.index);
        assertEquals(-1, gap.nextIndex);

        TimeLogic.Status over = TimeLogic.status(data, MONDAY.atTime(15, 0), MONDAY);
        assertEquals(Kind.OVER, over.kind);
        assertEquals(-1, over.highlight());
        assertNull(over.untilHome);

        // Tomorrow's lessons count down from tonight, without a way home.
        TimeLogic.Status tomorrow = TimeLogic.status(data, MONDAY.minusDays(1).atTime(20, 0), MONDAY);
        assertEquals(Kind.BEFORE, tomorrow.kind);
        assertFalse(tomorrow.isToday);
        assertNull(tomorrow.untilHome);

        assertEquals(Kind.NONE, TimeLogic.status(data, MONDAY.plusDays(1).atTime(9, 0), MONDAY.plusDays(1)).kind);
    }

    @Test
    public void weeksAlternateFromTheEvenMonday() {
        LocalDate even = Config.EVEN_WEEK_MONDAY;
        assertTrue(TimeLogic.isEvenWeek(even.plusDays(6)));
        assertFalse(TimeLogic.isEvenWeek(even.plusDays(7)));
        assertFalse(TimeLogic.isEvenWeek(even.minusDays(1)));
        assertTrue(TimeLogic.isEvenWeek(even.plusWeeks(52)));
        // The odd week's table is what an odd Monday shows.
        assertEquals("Mathematics", day(0).lessons(MONDAY).get(0).subject);
        assertTrue(day(0).lessons(MONDAY.plusWeeks(1)).get(0).isEmpty());
    }

    @Test
    public void todayMovesToTomorrowAfterTheLessons() {
        AppData data = day(0, 1, 3);
        // Lessons end at 14:40: the day stays until the evening.
        assertEquals(LocalTime.of(18, 0), TimeLogic.rolloverTime(data, MONDAY));
        assertEquals(MONDAY, TimeLogic.currentScheduleDate(data, MONDAY.atTime(17, 59)));
        assertEquals(MONDAY.plusDays(1), TimeLogic.currentScheduleDate(data, MONDAY.atTime(18, 0)));

        // A late lesson keeps the day an hour after it ends.
        data.timeSlots.get(3).end = "20:30";
        assertEquals(LocalTime.of(21, 30), TimeLogic.rolloverTime(data, MONDAY));
        data.timeSlots.get(3).end = "23:30";
        assertEquals(LocalTime.of(23, 59), TimeLogic.rolloverTime(data, MONDAY));
    }

    @Test
    public void breaksAndTimesReadTheSlotStrings() {
        AppData data = AppData.createDefault();
        assertEquals(Integer.valueOf(10), TimeLogic.breakMinutes(data.timeSlots.get(0), data.timeSlots.get(1)));
        data.timeSlots.get(1).start = "9:3";
        assertNull(TimeLogic.breakMinutes(data.timeSlots.get(0), data.timeSlots.get(1)));
        assertEquals(LocalTime.of(8, 5), TimeLogic.parseTime(" 08:05 "));
        assertEquals("8:05", TimeLogic.formatTime(LocalTime.of(8, 5)));
        // Lesson text without the slot's times is not a lesson of the status.
        data.oddWeek.get(0).set(1, "Physics");
        data.normalize();
        assertEquals(Kind.NONE, TimeLogic.status(data, MONDAY.atTime(9, 0), MONDAY).kind);
    }
}
