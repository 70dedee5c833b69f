/*
 * open starts MainActivity and reaches a section through the More tab's menu, keeping the
 * ActivityController so a test can run the activity through its lifecycle. The first test follows
 * the schedule page from its locked state before login to the schedule list fetched on resume. It
 * then goes through the picker sheet and a date in an odd week, and ends with the loss of access
 * pushed by the server. The second test builds a schedule whose first slot spans the whole day, so
 * a lesson is running now. It checks the Today page's status, the card outline and the per-second
 * ticker.
 */
package com.cyronix.messenger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.cyronix.messenger.Config;
import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.chat.Chats;
import com.cyronix.messenger.data.Store;
import com.cyronix.messenger.ui.Texts;
import com.cyronix.messenger.util.TimeLogic;

import java.time.LocalTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The schedule page with its states and picker, and the live Today page. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleViewTest {

    @Before
    public void freshStart() {
        App.newProcess();
    }

    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    private MainActivity open(int page) {
        controller = App.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity main = controller.get();
        main.findViewById(R.id.nav_more).performClick();
        // Only the schedule page id is tested for; any other value opens Games.
        App.labelled(main.getWindow().getDecorView(), main.getString(page == R.id.nav_schedule
                ? R.string.nav_schedule : R.string.nav_games)).performClick();
        App.idle();
        return main;
    }

    @Test
    public void schedulePageIsLockedUntilLoginThenShowsTheDayAndPicksAmongSchedules() {
        MainActivity main = open(R.id.nav_schedule);
        View root = main.getWindow().getDecorView();
        // Before login the schedule page itself is hidden, and a locked notice with a login entry
        // is shown in its place.
        assertFalse(main.findViewById(R.id.pageSchedule).isShown());
        assertNotNull(App.labelled(root, main.getString(R.string.schedule_locked_title)));
        assertNotNull(App.labelled(root, main.getString(R.string.chat_login)));

        App.login(App.newName());
        App.schedule("view", "8:20", "9:40");
        // Coming back to the app asks for the schedules again.
        controller.pause().stop().restart().start().resume();
        App.await(() -> Store.get().schedules().size() == 2 && main.findViewById(R.id.pageSchedule).isShown());
        TextView title = main.findViewById(R.id.sectionTitle);
        assertTrue(title.getText().toString().endsWith("▾")); // the shared one and this user's

        // The picker lists both; choosing one loads it.
        title.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        App.labelled(sheet.getWindow().getDecorView(), "Group view").performClick();
        App.await(() -> "view".equals(Store.get().data().title));
        assertTrue(title.getText().toString().contains("Group view"));

        // An odd Monday: its lessons in the five slots, breaks between them, the week's parity in the header.
        java.time.LocalDate monday = Config.EVEN_WEEK_MONDAY.plusWeeks(1);
        // One week after Config.EVEN_WEEK_MONDAY is expected to be an odd week, which the header
        // check below confirms.
        main.findViewById(R.id.pickDate).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence getMonthValue() minus one; a March date is
        // passed as 2.
        picker.updateDate(monday.getYear(), monday.getMonthValue() - 1, monday.getDayOfMonth());
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        LinearLayout cards = main.findViewById(R.id.scheduleContainer);
        assertEquals(9, cards.getChildCount()); // five slots with a break row between each two
        assertTrue(((TextView) main.findViewById(R.id.dayHeader)).getText().toString()
                .endsWith(main.getString(R.string.odd_week)));
        // Index 2 is the second slot's card, because index 1 is the break row after the first
        // slot; App.schedule put Physics there on Mondays.
        assertEquals("Physics", ((TextView) cards.getChildAt(2).findViewById(R.id.lessonSubject)).getText().toString());

        // Access to it is taken away while the page is open: the list is asked again, the shared one shows.
        synchronized (App.server()) {
            // Access is removed from the server's record first and the schedule event is sent
            // after it, so the list fetched in reply already lacks this schedule.
            App.core().schedules.get("view").users.clear();
            App.server().api(com.cyronix.standin.ChatApi.class).toUser(Chats.get(main).myId(), "schedule",
                    com.cyronix.standin.StandIn.obj("id", "view"));
        }
        App.await(() -> Store.get().schedules().size() == 1 && !title.getText().toString().contains("Group view"));
    }

    @Test
    public void todayShowsTheRunningLessonAndItsCountdown() {
        // The test is skipped in the day's last ten minutes, when the 0:00 to 23:59 lesson could
        // end while it runs.
        assumeTrue(TimeLogic.now().toLocalTime().isBefore(LocalTime.of(23, 50)));
        App.login(App.newName());
        App.schedule("today", "0:00", "23:59");
        MainActivity main = App.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_TODAY, true)).get();
        App.select("today");
        App.idle();

        TextView status = main.findViewById(R.id.todayStatus);
        // Only the first three characters of the status_ends text are compared, formatted with an
        // empty time and stripped of percent signs, so the check holds for any remaining time.
        assertTrue(status.getText().toString(), status.getText().toString()
                .startsWith(main.getString(R.string.status_ends, Texts.lessonName(main, 0), "").trim()
                        .replace("%", "").substring(0, 3)));
        assertTrue(main.findViewById(R.id.todayHomeRow).isShown());
        MaterialCardView card = (MaterialCardView) ((LinearLayout) main.findViewById(R.id.todayContainer)).getChildAt(0);
        assertTrue(card.getStrokeWidth() > 0); // the running lesson is outlined

        // The ticker redraws the status every second.
        status.setText("");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(status.getText().toString().isEmpty());
    }
}
