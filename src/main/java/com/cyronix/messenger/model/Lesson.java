package com.cyronix.messenger.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Одна ячейка расписания: дисциплина, преподаватель, аудитория, здание, тип.
 * Каждое поле может отсутствовать при неполной строке.
 *
 * <p>Ячейка хранится единой строкой «Предмет Фамилия И.О. комн/здание тип»:
 * {@link #parse(String)} разбирает её на поля, {@link #compose()} собирает обратно.
 */
public class Lesson {

    public String subject = "";
    public String teacher = "";
    public String room = "";
    public String building = "";
    public String type = "";

    public enum Kind { LECTURE, PRACTICE, LAB, OTHER }

    /** Инициалы преподавателя после фамилии: "А." или "А.В." цельным токеном. */
    private static final Pattern INITIALS = Pattern.compile("^\\p{Lu}\\.(\\p{Lu}\\.?)?$");
    /** Аудитория и здание: "332а/корп2". */
    private static final Pattern ROOM_BUILDING = Pattern.compile("^(\\d\\S*)/(\\S+)$");
    /** Только аудитория: цифры, иногда с буквой ("514" или "305а"). */
    private static final Pattern ROOM_ONLY = Pattern.compile("^\\d+\\p{L}?$");

    public boolean isEmpty() {
        return blank(subject) && blank(teacher) && blank(room) && blank(building) && blank(type);
    }

    void normalize() {
        if (subject == null) subject = "";
        if (teacher == null) teacher = "";
        if (room == null) room = "";
        if (building == null) building = "";
        if (type == null) type = "";
    }

    /** Собирает ячейку обратно в исходный формат: "Предмет Фамилия И.О. комн[/здание] тип".
     *  Для полей, заполненных парсером из готовой строки, это возвращает строку один в один. */
    public String compose() {
        ArrayList<String> parts = new ArrayList<>();
        add(parts, subject);
        add(parts, teacher);
        String room = this.room.trim();
        // При пустом номере и заданном здании получается "/здание".
        add(parts, blank(building) ? room : (room.isEmpty() ? "/" : room + "/") + building.trim());
        add(parts, type);
        return String.join(" ", parts);
    }

    /** Разбирает ячейку на поля. Обратная операция к {@link #compose()}. */
    public static Lesson parse(String text) {
        Lesson lesson = new Lesson();
        if (text == null || text.trim().isEmpty()) return lesson;

        // Runs of whitespace count as one separator, so compose() returns the text with single
        // spaces, not the original spacing.
        List<String> tokens = new ArrayList<>(Arrays.asList(text.trim().split("\\s+")));

        // Тип занятия: последний токен (кроме первого), если он похож на тип.
        int last = tokens.size() - 1;
        if (last >= 1 && kindOf(tokens.get(last)) != Kind.OTHER) {
            lesson.type = tokens.remove(last);
        }

        // Аудитория и здание.
        boolean located = false;
        for (int i = tokens.size() - 1; i >= 1; i--) {
            Matcher m = ROOM_BUILDING.matcher(tokens.get(i));
            if (m.matches()) {
                lesson.room = m.group(1);
                lesson.building = m.group(2);
                tokens.remove(i);
                located = true;
                break;
            }
        }
        // A bare room number is taken only from the last remaining token, and only when no
        // room/building token was found.
        if (!located && tokens.size() > 1
                && ROOM_ONLY.matcher(tokens.get(tokens.size() - 1)).matches()) {
            lesson.room = tokens.remove(tokens.size() - 1);
        }

        // Преподаватель: фамилия непосредственно перед инициалами ("Фамилия А." / "Фамилия А.В.").
        int initials = -1;
        // The loop starts from the end and stops at index 1, so initials are always preceded by a
        // surname token.
        for (int i = tokens.size() - 1; i >= 1; i--) {
            if (INITIALS.matcher(tokens.get(i)).matches()) {
                initials = i;
                break;
            }
        }
        if (initials >= 1) {
            int surname = initials - 1;
            // When the initials are at index 1, the subject is empty and the first token becomes
            // the surname.
            lesson.teacher = tokens.get(surname) + " " + tokens.get(initials);
            lesson.subject = String.join(" ", tokens.subList(0, surname));
            if (initials + 1 < tokens.size()) {
                // Токены после инициалов дописываем к преподавателю, чтобы не потерять их.
                lesson.teacher += " " + String.join(" ", tokens.subList(initials + 1, tokens.size()));
            }
        } else {
            lesson.subject = String.join(" ", tokens);
        }
        return lesson;
    }

    /** Тип занятия, угаданный по слову; регистр и точки не учитываются. */
    public static Kind kindOf(String token) {
        if (token == null) return Kind.OTHER;
        // Dots are removed, so "лек." and "лек" match alike. Any word that only begins with these
        // prefixes is also taken as a type.
        String t = token.trim().toLowerCase(Locale.ROOT).replace(".", "");
        if (t.startsWith("лек") || t.startsWith("lec")) return Kind.LECTURE;
        if (t.startsWith("лаб") || t.equals("лр") || t.startsWith("lab")) return Kind.LAB;
        if (t.startsWith("прак") || t.equals("пр") || t.startsWith("prac")
                || t.startsWith("sem") || t.startsWith("сем")) return Kind.PRACTICE;
        return Kind.OTHER;
    }

    private static void add(List<String> parts, String value) {
        if (!blank(value)) parts.add(value.trim());
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
