package com.cyronix.messenger.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cyronix.messenger.util.TimeLogic;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Всё состояние приложения в одном объекте. */
public class AppData {

    /** Максимум интервалов в день. */
    public static final int MAX_SLOTS = 8;
    public static final int DAYS = 7;

    /**
     * Gson serialises every public field of the class, so each field listed below becomes part of
     * the saved JSON.
     */
    private static final Gson GSON = new Gson();

    public String title;
    /** Время начала и конца каждой пары. */
    public List<TimeSlot> timeSlots;
    /** Таблица нечётной недели: день -> список строк, по строке на время. */
    public List<List<String>> oddWeek;
    /** Таблица чётной недели. */
    public List<List<String>> evenWeek;
    /** Разобранные занятия; при сохранении текст таблиц пересобирается из них,
     *  поэтому оба представления совпадают. */
    public List<List<Lesson>> oddLessons;
    public List<List<Lesson>> evenLessons;
    /** Сколько пар отображается для каждого дня, считая с первой. */
    public List<Integer> oddCounts;
    public List<Integer> evenCounts;
    /** Время последнего изменения. */
    public long updatedAt;

    /** Значения по умолчанию: 5 пар в день. */
    public static AppData createDefault() {
        AppData data = new AppData();
        data.title = "Schedule: (our group)";
        data.timeSlots = defaultSlots();
        // With no tables set, normalize() fills in 7 days × 5 empty cells and the counts default
        // to 5.
        data.normalize();
        return data;
    }

    private static List<TimeSlot> defaultSlots() {
        return new ArrayList<>(Arrays.asList(
                new TimeSlot("8:20", "9:40", ""),
                new TimeSlot("9:50", "11:10", "Lunch"),
                new TimeSlot("11:50", "13:10", ""),
                new TimeSlot("13:20", "14:40", "Second lunch"),
                new TimeSlot("15:00", "16:20", "")));
    }

    /** Приводит все списки к единой форме: ровно 7 дней, и в каждом дне столько же строк, сколько пар. */
    public void normalize() {
        if (title == null) title = "";
        if (timeSlots == null || timeSlots.isEmpty()) {
            timeSlots = defaultSlots();
        }
        for (int i = 0; i < timeSlots.size(); i++) {
            TimeSlot slot = timeSlots.get(i);
            if (slot == null) timeSlots.set(i, slot = new TimeSlot());
            if (slot.start == null) slot.start = "";
            if (slot.end == null) slot.end = "";
            if (slot.breakLabel == null) slot.breakLabel = "";
        }
        // The week tables must be rebuilt before the lessons, because normalizeLessons reads
        // week.get(day).get(slot) and relies on every day having exactly one string per slot.
        oddWeek = normalizeWeek(oddWeek);
        evenWeek = normalizeWeek(evenWeek);
        oddLessons = normalizeLessons(oddLessons, oddWeek);
        evenLessons = normalizeLessons(evenLessons, evenWeek);
        oddCounts = normalizeCounts(oddCounts);
        evenCounts = normalizeCounts(evenCounts);
    }

    private List<List<String>> normalizeWeek(List<List<String>> week) {
        List<List<String>> result = new ArrayList<>();
        for (int day = 0; day < DAYS; day++) {
            // Missing days or slots, and null entries, become empty strings. Extra days or slots
            // beyond DAYS or the slot count are dropped.
            List<String> source = week != null && day < week.size() ? week.get(day) : null;
            List<String> line = new ArrayList<>();
            for (int slot = 0; slot < timeSlots.size(); slot++) {
                String text = source != null && slot < source.size() ? source.get(slot) : null;
                line.add(text == null ? "" : text);
            }
            result.add(line);
        }
        return result;
    }

    /** Оставляет разобранное занятие, если оно собирается ровно в текст ячейки;
     *  иначе разбирает текст ячейки заново. */
    private List<List<Lesson>> normalizeLessons(List<List<Lesson>> source, List<List<String>> week) {
        List<List<Lesson>> result = new ArrayList<>();
        for (int day = 0; day < DAYS; day++) {
            List<Lesson> existing = source != null && day < source.size() ? source.get(day) : null;
            List<Lesson> line = new ArrayList<>();
            for (int slot = 0; slot < timeSlots.size(); slot++) {
                Lesson lesson = existing != null && slot < existing.size() ? existing.get(slot) : null;
                if (lesson != null) lesson.normalize();
                String text = week.get(day).get(slot);
                // A stored lesson is kept only if it composes to exactly the trimmed cell text.
                // Otherwise the cell text wins, so a JSON file with edited tables but stale
                // lessons loads the table text.
                if (lesson == null || !lesson.compose().equals(text.trim())) {
                    lesson = Lesson.parse(text);
                }
                line.add(lesson);
            }
            result.add(line);
        }
        return result;
    }

    private List<Integer> normalizeCounts(List<Integer> source) {
        List<Integer> result = new ArrayList<>();
        for (int day = 0; day < DAYS; day++) {
            Integer value = source != null && day < source.size() ? source.get(day) : null;
            // A missing count shows every slot. Any other value is clamped to 0..slot count, so a
            // count saved before slots were removed cannot index past the row.
            int count = value == null ? timeSlots.size() : Math.max(0, Math.min(value, timeSlots.size()));
            result.add(count);
        }
        return result;
    }

    /** Записывает текст занятий обратно в таблицы строк.
     *  Разобранные занятия при этом не трогаем. */
    public void prepareForSave() {
        syncLines(oddLessons, oddWeek);
        syncLines(evenLessons, evenWeek);
    }

    private static void syncLines(List<List<Lesson>> lessons, List<List<String>> week) {
        for (int day = 0; day < lessons.size(); day++) {
            for (int slot = 0; slot < lessons.get(day).size(); slot++) {
                week.get(day).set(slot, lessons.get(day).get(slot).compose());
            }
        }
    }

    /** Добавляет новый 80-минутный интервал, начинающийся через 10 минут после конца последней пары
     *  (если та кончается до 22:00, иначе время остаётся пустым). Не больше MAX_SLOTS пар в день. */
    public void addTimeSlot() {
        // Once MAX_SLOTS is reached the call does nothing. The list is never empty here, because
        // normalize() replaces an empty list with the defaults, so reading the last slot is safe.
        if (timeSlots.size() >= MAX_SLOTS) return;
        TimeSlot last = timeSlots.get(timeSlots.size() - 1);
        LocalTime start = TimeLogic.parseTime(last.end);
        TimeSlot added = new TimeSlot();
        // If the last end time does not parse, or is 22:00 or later, the new slot keeps empty
        // times. The cutoff keeps the times from wrapping past midnight. For example, an end of
        // 16:20 gives 16:30–17:50.
        if (start != null && start.isBefore(LocalTime.of(22, 0))) {
            LocalTime next = start.plusMinutes(10);
            added.start = TimeLogic.formatTime(next);
            added.end = TimeLogic.formatTime(next.plusMinutes(80));
        }
        timeSlots.add(added);
        // The text must be written back from the lessons first. normalize() then rebuilds the
        // tables with one more column, and each existing lesson still matches its cell, so it is
        // kept rather than re-parsed.
        prepareForSave();
        normalize();
    }

    public int cellCount(LocalDate date) {
        // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so index 0 is Monday.
        return counts(date).get(date.getDayOfWeek().getValue() - 1);
    }

    public void setCellCount(LocalDate date, int count) {
        // The count is clamped the same way as in normalizeCounts, so it stays within 0..slot
        // count.
        counts(date).set(date.getDayOfWeek().getValue() - 1,
                Math.max(0, Math.min(count, timeSlots.size())));
    }

    private List<Integer> counts(LocalDate date) {
        return TimeLogic.isEvenWeek(date) ? evenCounts : oddCounts;
    }

    public List<Lesson> lessons(LocalDate date) {
        List<List<Lesson>> table = TimeLogic.isEvenWeek(date) ? evenLessons : oddLessons;
        return table.get(date.getDayOfWeek().getValue() - 1);
    }

    /** Есть ли среди отображаемых пар дня хоть одно непустое занятие. */
    public boolean hasLessons(LocalDate date) {
        List<Lesson> lessons = lessons(date);
        // Only the first cellCount slots are checked. Lessons in hidden slots do not make the day
        // count as having lessons.
        for (int slot = 0; slot < cellCount(date); slot++) {
            if (!lessons.get(slot).isEmpty()) return true;
        }
        return false;
    }

    public String toJson() {
        // The tables are refreshed from the lessons first, so the JSON always holds matching text
        // and parsed lessons.
        prepareForSave();
        return GSON.toJson(this);
    }

    public static AppData fromJson(String json) {
        // Null, empty or unparseable input returns null rather than throwing, so callers must
        // check for null.
        if (json == null || json.isEmpty()) return null;
        try {
            AppData data = GSON.fromJson(json, AppData.class);
            if (data == null) return null;
            // The loaded data always passes through normalize(), which fills in fields that are
            // absent from older or partial JSON.
            data.normalize();
            return data;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Независимая копия через JSON. */
    public AppData copy() {
        // Serialising and then parsing gives fresh lists and objects, so changes to the copy do
        // not reach this instance.
        return fromJson(toJson());
    }
}
