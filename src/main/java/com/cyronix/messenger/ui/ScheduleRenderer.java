/*
 * Fills a LinearLayout with one day's lessons. It adds one card per cell, a break row between
 * neighbouring cards and, in edit mode, an add button. In read mode the fields are plain text and
 * empty ones are hidden. In edit mode each field writes its text straight back into the shared
 * TimeSlot or Lesson objects and calls onChange. Break durations come from neighbouring slots
 * through one refresh runnable, which runs after all rows exist and again on every time edit.
 * Removing or adding a cell changes the day's cell count and then calls structureChange.
 */
package com.cyronix.messenger.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.card.MaterialCardView;
import com.cyronix.messenger.R;
import com.cyronix.messenger.model.AppData;
import com.cyronix.messenger.model.Lesson;
import com.cyronix.messenger.model.TimeSlot;
import com.cyronix.messenger.util.TimeLogic;
import com.cyronix.messenger.util.Views;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Renders the lessons of a day into the lesson card column.
 */
public final class ScheduleRenderer {
    private ScheduleRenderer() {}

    /**
     * @param selected index of a lesson card to outline.
     */
    public static void render(LinearLayout container, AppData data, LocalDate day,
                              boolean editable, int selected, Runnable onChange, Runnable structureChange) {
        // Clearing first lets render run again on the same container without keeping cards from an
        // earlier pass.
        container.removeAllViews();
        Context ctx = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);

        // The slots come from data.timeSlots, not from the day, so a time edit made here changes
        // the same TimeSlot objects that any other day's render reads.
        List<TimeSlot> slots = data.timeSlots;
        List<Lesson> lessons = data.lessons(day);
        // The loop reads slots and lessons by position from 0 to count - 1, so count must not
        // exceed the size of either list.
        int count = data.cellCount(day);

        // Outside edit mode a day without lessons only shows a placeholder.
        if (!editable && !data.hasLessons(day)) {
            container.addView(inflater.inflate(R.layout.item_no_lessons, container, false));
            return;
        }
        List<TextView> breakViews = new ArrayList<>();
        // Break view i shows the gap between slot i and slot i + 1. A break row is added only when
        // i < count - 1, so there are count - 1 views and i + 1 stays inside the cells. For
        // example, count 3 gives two views, for gaps 0–1 and 1–2. A null result from breakMinutes
        // shows the unknown-break text.
        Runnable refreshBreaks = () -> {
            for (int i = 0; i < breakViews.size(); i++) {
                Integer minutes = TimeLogic.breakMinutes(slots.get(i), slots.get(i + 1));
                breakViews.get(i).setText(minutes == null
                        ? ctx.getString(R.string.break_unknown)
                        : ctx.getString(R.string.break_minutes, minutes));
            }
        };

        for (int i = 0; i < count; i++) {
            TimeSlot slot = slots.get(i);
            Lesson lesson = lessons.get(i);

            MaterialCardView card = (MaterialCardView) inflater.inflate(R.layout.item_lesson, container, false);
            TextView time = card.findViewById(R.id.lessonTime);
            View timeEdit = card.findViewById(R.id.lessonTimeEdit);
            EditText start = card.findViewById(R.id.lessonStart);
            EditText end = card.findViewById(R.id.lessonEnd);
            TextView number = card.findViewById(R.id.lessonNumber);
            View subjectTile = card.findViewById(R.id.subjectTile);
            View details = card.findViewById(R.id.detailsRow);
            EditText subject = card.findViewById(R.id.lessonSubject);
            EditText teacher = card.findViewById(R.id.lessonTeacher);
            EditText type = card.findViewById(R.id.lessonType);
            EditText room = card.findViewById(R.id.lessonRoom);
            EditText building = card.findViewById(R.id.lessonBuilding);
            TextView dash = card.findViewById(R.id.lessonDash);
            View remove = card.findViewById(R.id.lessonRemove);

            number.setText(Texts.lessonName(ctx, i));

            if (editable) {
                // Time is edited, not displayed.
                time.setVisibility(View.GONE);
                timeEdit.setVisibility(View.VISIBLE);
                start.setText(slot.start);
                end.setText(slot.end);
                Views.setEditable(start, true);
                Views.setEditable(end, true);
                // Each text change stores the new start time, recomputes every break label and
                // then notifies onChange.
                start.addTextChangedListener(Views.watcher(s -> {
                    slot.start = s;
                    refreshBreaks.run();
                    onChange.run();
                }));
                end.addTextChangedListener(Views.watcher(s -> {
                    slot.end = s;
                    refreshBreaks.run();
                    onChange.run();
                }));

                // In edit mode the teacher field gets a row of its own.
                editLayout(card, (LinearLayout) details, type, room, building);

                // bind sets the text before it attaches its watcher, so filling the field here
                // does not count as an edit.
                bind(subject, lesson.subject, s -> lesson.subject = s, onChange);
                bind(teacher, lesson.teacher, s -> lesson.teacher = s, onChange);
                bind(type, lesson.type, s -> lesson.type = s, onChange);
                bind(room, lesson.room, s -> lesson.room = s, onChange);
                bind(building, lesson.building, s -> lesson.building = s, onChange);
            } else {
                time.setText(timeRange(slot));
                if (lesson.isEmpty()) {
                    // Nothing to show but the number and a dash.
                    subjectTile.setVisibility(View.GONE);
                    details.setVisibility(View.GONE);
                    dash.setVisibility(View.VISIBLE);
                } else {
                    show(subject, lesson.subject);
                    // The tile follows the subject field's visibility, which show has just set, so
                    // a blank subject also hides its tile.
                    subjectTile.setVisibility(subject.getVisibility());
                    // Using |= instead of || makes every show call run, so each field gets its
                    // text and visibility. any ends true if at least one detail is non-blank.
                    boolean any = show(teacher, lesson.teacher);
                    any |= show(type, lesson.type);
                    any |= show(room, lesson.room);
                    any |= show(building, lesson.building);
                    details.setVisibility(any ? View.VISIBLE : View.GONE);
                }
            }

            // Only the last cell can be removed; its lesson is cleared and
            // the cell count drops by one.
            if (editable && i == count - 1) {
                remove.setVisibility(View.VISIBLE);
                // The loop variable changes on each pass, so the lambda captures this copy.
                int index = i;
                remove.setOnClickListener(v -> {
                    lessons.set(index, new Lesson());
                    // count is the value captured during this render. For example, with count 4
                    // the click clears lesson 3 and sets the count to 3.
                    data.setCellCount(day, count - 1);
                    onChange.run();
                    structureChange.run();
                });
            }

            // A selected value outside 0 to count - 1, such as -1, outlines no card.
            if (i == selected) {
                card.setStrokeColor(AppCompatResources.getColorStateList(ctx, R.color.accent));
                card.setStrokeWidth(Views.dp(ctx, 2));
            }
            container.addView(card);

            if (i < count - 1) {
                View breakRow = inflater.inflate(R.layout.item_break, container, false);
                TextView duration = breakRow.findViewById(R.id.breakDuration);
                TextView dot = breakRow.findViewById(R.id.breakDot);
                EditText label = breakRow.findViewById(R.id.breakLabel);
                label.setText(slot.breakLabel);
                Views.setEditable(label, editable);

                // The dot only precedes an actual label.
                boolean hasLabel = editable || !slot.breakLabel.trim().isEmpty();
                // In edit mode the label always stays visible, even when empty, so text can be
                // typed into it.
                label.setVisibility(hasLabel ? View.VISIBLE : View.GONE);
                dot.setVisibility(hasLabel ? View.VISIBLE : View.GONE);

                if (editable) {
                    label.addTextChangedListener(Views.watcher(s -> {
                        slot.breakLabel = s;
                        onChange.run();
                    }));
                }

                breakViews.add(duration);
                container.addView(breakRow);
            }
        }

        // Adding is possible when an unused slot already exists past count, or when a new slot can
        // still be appended below MAX_SLOTS. For example, with count 4, 4 slots and a limit of 8,
        // the button shows and the click appends a fifth slot.
        boolean canAdd = count < slots.size() || slots.size() < AppData.MAX_SLOTS;
        if (editable && canAdd) {
            View add = inflater.inflate(R.layout.item_add_lesson, container, false);
            add.setOnClickListener(v -> {
                // A slot is appended only when no spare one exists, so slots left over from an
                // earlier removal are reused.
                if (count >= data.timeSlots.size()) data.addTimeSlot();
                data.setCellCount(day, count + 1);
                onChange.run();
                structureChange.run();
            });
            container.addView(add);
        }

        // This runs once after the loop so that every break row starts with its duration text.
        refreshBreaks.run();
    }

    /**
     * Moves the teacher field into its own row and gives type, room and
     * building equal widths.
     */
    private static void editLayout(View card, LinearLayout details,
                                   EditText type, EditText room, EditText building) {
        Context ctx = card.getContext();
        View teacherTile = card.findViewById(R.id.teacherTile);

        // The teacher tile leaves the details row and is placed just before it.
        details.removeView(teacherTile);
        // The details row's parent must be a LinearLayout. Inserting at the current index of
        // details places the teacher tile directly above that row.
        LinearLayout parent = (LinearLayout) details.getParent();
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = Views.dp(ctx, 3);
        tp.setMargins(margin, margin, margin, margin);
        parent.addView(teacherTile, parent.indexOfChild(details), tp);

        // Shorter hints for the narrower fields.
        type.setHint(R.string.hint_type_short);
        room.setHint(R.string.hint_room_short);

        EditText[] row = {type, room, building};
        for (EditText edit : row) {
            // Three equal weights.
            View holder = (View) edit.getParent();
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) holder.getLayoutParams();
            p.width = 0;
            p.weight = 1f;
            holder.setLayoutParams(p);

            // Lift width limits so the field fills its cell.
            edit.setMaxWidth(Integer.MAX_VALUE);
            edit.setMinWidth(0);
            edit.setSingleLine(true);

            FrameLayout.LayoutParams q = (FrameLayout.LayoutParams) edit.getLayoutParams();
            q.width = ViewGroup.LayoutParams.MATCH_PARENT;
            edit.setLayoutParams(q);
        }
    }

    private static void bind(EditText edit, String value, Consumer<String> save, Runnable onChange) {
        // The value is set before the watcher is added, so this initial text does not call save or
        // onChange.
        edit.setText(value);
        Views.setEditable(edit, true);
        edit.addTextChangedListener(Views.watcher(s -> {
            save.accept(s);
            onChange.run();
        }));
    }

    /** Renders {@code value} as read-only text; empty values disappear along with their holder. */
    private static boolean show(EditText view, String value) {
        // A null or blank value hides both the field and its parent holder. Otherwise the trimmed
        // value is shown. The hint is cleared and the field is made read-only either way.
        boolean empty = value == null || value.trim().isEmpty();
        view.setText(empty ? "" : value.trim());
        view.setHint(null);
        Views.setEditable(view, false);
        view.setVisibility(empty ? View.GONE : View.VISIBLE);
        ((View) view.getParent()).setVisibility(empty ? View.GONE : View.VISIBLE);
        // The caller ORs these results to decide whether the details row stays visible.
        return !empty;
    }

    /**
     * If only one end is blank, the dash still appears. For example, start "9:00" with a blank end
     * gives "9:00-".
     */
    private static String timeRange(TimeSlot slot) {
        String start = slot.start.trim();
        String end = slot.end.trim();
        if (start.isEmpty() && end.isEmpty()) return "—";
        return start + "-" + end;
    }

}
