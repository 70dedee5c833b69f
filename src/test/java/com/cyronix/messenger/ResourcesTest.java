/*
 * Robolectric tests that the resources match what the app's code expects of them. One test
 * inflates each layout in a table and checks every listed id against the class the code casts it
 * to. Others check parent structure, the starting tab visibility, whether the widget layouts are
 * accepted as RemoteViews, and the sizes, entries and placeholders of arrays, format strings and
 * plurals. The last test builds the schedule page with the app's own adapter, renderer and texts,
 * draws it at 720 by 1280 and writes it out as a PNG.
 */
package com.cyronix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyronix.messenger.model.AppData;
import com.cyronix.messenger.ui.ChaosView;
import com.cyronix.messenger.ui.DayStripAdapter;
import com.cyronix.messenger.ui.ScheduleRenderer;
import com.cyronix.messenger.ui.Texts;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.YearMonth;

/** Every layout the code inflates has each id it looks up, of the type the code casts it to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest {

    /**
     * Material views read their attributes from the theme, so every inflation goes through the app
     * theme rather than the bare application context.
     */
    private final Context context = new ContextThemeWrapper(
            RuntimeEnvironment.getApplication(), R.style.Theme_Schedule);

    /** layout, then id / type pairs as the code finds and casts them. */
    private static final Object[][] LAYOUTS = {
            {R.layout.activity_main, R.id.root, FrameLayout.class, R.id.content, View.class,
                    R.id.chaos, ChaosView.class, R.id.sectionBar, View.class, R.id.sectionTitle, TextView.class,
                    R.id.statusLine, TextView.class, R.id.sectionBack, View.class, R.id.editButton, android.widget.ImageButton.class,
                    R.id.pageSchedule, View.class, R.id.pageToday, View.class, R.id.pageGames, View.class,
                    R.id.monthLabel, TextView.class, R.id.dayHeader, TextView.class, R.id.editHint, TextView.class,
                    R.id.dayStrip, RecyclerView.class, R.id.scheduleContainer, LinearLayout.class,
                    R.id.prevMonth, View.class, R.id.nextMonth, View.class, R.id.goToday, View.class, R.id.pickDate, View.class,
                    R.id.todayHeader, TextView.class, R.id.todayStatus, TextView.class, R.id.todayHome, TextView.class,
                    R.id.todayContainer, LinearLayout.class, R.id.todayHomeRow, View.class,
                    R.id.applyButton, ExtendedFloatingActionButton.class, R.id.updateBanner, View.class,
                    R.id.updateBannerText, TextView.class, R.id.updateBannerButton, View.class,
                    R.id.announceCard, View.class, R.id.announceText, TextView.class, R.id.announceClose, View.class,
                    R.id.playerName, TextView.class, R.id.leaderboardButton, View.class, R.id.gamesList, LinearLayout.class},
            {R.layout.dialog_password, R.id.passwordLayout, TextInputLayout.class, R.id.passwordInput, TextInputEditText.class},
            {R.layout.dialog_admin_login, R.id.adminLoginInput, TextInputEditText.class,
                    R.id.adminPasswordInput, TextInputEditText.class, R.id.adminPasswordLayout, TextInputLayout.class},
            {R.layout.item_day, R.id.dayWeekday, TextView.class, R.id.dayNumber, TextView.class},
            {R.layout.item_lesson, R.id.lessonTime, TextView.class, R.id.lessonTimeEdit, View.class,
                    R.id.lessonStart, EditText.class, R.id.lessonEnd, EditText.class, R.id.lessonNumber, TextView.class,
                    R.id.subjectTile, View.class, R.id.detailsRow, LinearLayout.class, R.id.lessonSubject, EditText.class,
                    R.id.lessonTeacher, EditText.class, R.id.lessonType, EditText.class, R.id.lessonRoom, EditText.class,
                    R.id.lessonBuilding, EditText.class, R.id.lessonDash, TextView.class, R.id.lessonRemove, View.class,
                    R.id.teacherTile, View.class},
            {R.layout.item_break, R.id.breakDuration, TextView.class, R.id.breakDot, TextView.class, R.id.breakLabel, EditText.class},
            {R.layout.item_no_lessons},
            {R.layout.item_add_lesson},
            {R.layout.activity_admin, R.id.adminToolbar, MaterialToolbar.class, R.id.adminTabs, TabLayout.class,
                    R.id.tabOverview, View.class, R.id.tabDevices, View.class, R.id.tabMessenger, View.class,
                    R.id.tabSchedules, View.class, R.id.tabGames, View.class, R.id.tabMessages, View.class, R.id.tabTests, View.class,
                    R.id.adminStats, LinearLayout.class, R.id.adminSearch, EditText.class, R.id.adminFilter, ChipGroup.class,
                    R.id.filterOnline, View.class, R.id.filterBlocked, View.class, R.id.filterOld, View.class,
                    R.id.adminSummary, TextView.class, R.id.adminProgress, View.class, R.id.adminList, LinearLayout.class,
                    R.id.adminMessenger, LinearLayout.class, R.id.adminSchedules, LinearLayout.class, R.id.adminGames, LinearLayout.class,
                    R.id.introVideoSwitch, MaterialSwitch.class, R.id.announceCurrent, TextView.class,
                    R.id.announceInput, EditText.class, R.id.announceSend, View.class, R.id.announceRemove, View.class,
                    R.id.pushTitle, EditText.class, R.id.pushText, EditText.class, R.id.pushSend, View.class,
                    R.id.adminTests, LinearLayout.class, R.id.adminDeviceText, TextView.class, R.id.adminDeviceButton, MaterialButton.class},
            {R.layout.item_device, R.id.deviceModel, TextView.class, R.id.deviceStatus, TextView.class,
                    R.id.deviceInfo, TextView.class, R.id.deviceBlocked, MaterialSwitch.class,
                    R.id.deviceRename, MaterialButton.class, R.id.deviceMessage, MaterialButton.class, R.id.deviceForget, View.class},
            {R.layout.activity_game, R.id.gameTitle, TextView.class, R.id.gameBack, View.class, R.id.gameScore, TextView.class,
                    R.id.gameBest, TextView.class, R.id.gameUndo, View.class, R.id.gameRestart, View.class,
                    R.id.gameHost, FrameLayout.class, R.id.gameOverlay, View.class, R.id.gameOverlayCard, View.class,
                    R.id.overlayTitle, TextView.class, R.id.overlayScore, TextView.class, R.id.overlayText, TextView.class,
                    R.id.overlayBadge, View.class, R.id.overlayPrimary, MaterialButton.class, R.id.overlaySecondary, View.class},
            {R.layout.widget_small, R.id.widgetRoot, View.class, R.id.widgetHeader, TextView.class,
                    R.id.widgetSubject, TextView.class, R.id.widgetDetails, TextView.class, R.id.widgetPlaceText, TextView.class,
                    R.id.widgetCountdownTile, View.class, R.id.widgetCountdown, Chronometer.class, R.id.widgetCorner, ViewFlipper.class},
            {R.layout.widget_runner, R.id.widgetRoot, View.class, R.id.widgetPlace, ImageView.class,
                    R.id.widgetHeader, TextView.class, R.id.widgetSubject, TextView.class, R.id.widgetDetails, TextView.class,
                    R.id.widgetCountdownTile, View.class, R.id.widgetCountdown, Chronometer.class,
                    R.id.widgetNextBlock, View.class, R.id.widgetNextHeader, TextView.class, R.id.widgetNextSubject, TextView.class,
                    R.id.widgetNextDetails, TextView.class, R.id.widgetHomeTile, View.class, R.id.widgetHome, Chronometer.class,
                    R.id.widgetClodik, ViewFlipper.class},
            {R.layout.widget_frame, R.id.widgetFrame, ImageView.class},
            {R.layout.widget_corner_frame, R.id.widgetFrame, ImageView.class},
    };

    /**
     * The throwaway parent only supplies LayoutParams for the root's layout_ attributes; with
     * attachToRoot false the layout's own root view is returned, detached.
     */
    private View inflate(int layout) {
        return LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
    }

    @Test
    public void everyLayoutHasItsViewsOfTheirTypes() {
        // Each row starts with the layout and is followed by id/type pairs. For dialog_password,
        // of length 5, the loop checks i = 1 (passwordLayout as TextInputLayout) and then i = 3.
        // Rows holding only a layout, such as item_no_lessons, just prove that the layout
        // inflates.
        for (Object[] row : LAYOUTS) {
            View root = inflate((int) row[0]);
            String layout = context.getResources().getResourceEntryName((int) row[0]);
            for (int i = 1; i < row.length; i += 2) {
                View view = root.findViewById((int) row[i]);
                // Failure messages read as "layout/id", for example "item_day/dayNumber".
                String what = layout + "/" + context.getResources().getResourceEntryName((int) row[i]);
                // This fails first for a missing id, so building the next line's message cannot
                // hit a null view.
                assertNotNull(what, view);
                // isInstance accepts subclasses, so a View.class entry only requires that the id
                // exists.
                assertTrue(what + " is " + view.getClass().getName(), ((Class<?>) row[i + 1]).isInstance(view));
            }
        }
    }

    @Test
    public void layoutsHaveTheStructureTheCodeReliesOn() {
        View main = inflate(R.layout.activity_main);
        // The games page must sit directly inside a FrameLayout.
        assertTrue(main.findViewById(R.id.pageGames).getParent() instanceof FrameLayout);

        View game = inflate(R.layout.activity_game);
        // Two levels above the game host there must be a ViewGroup.
        assertTrue(game.findViewById(R.id.gameHost).getParent().getParent() instanceof ViewGroup);

        // Tab 0 is selected before AdminActivity listens, so only the overview starts shown.
        View admin = inflate(R.layout.activity_admin);
        // The array order has to be the tab order: index 0 must be VISIBLE and every other tab
        // GONE.
        int[] tabs = {R.id.tabOverview, R.id.tabDevices, R.id.tabMessenger, R.id.tabSchedules,
                R.id.tabGames, R.id.tabMessages, R.id.tabTests};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, admin.findViewById(tabs[i]).getVisibility());
        }

        // The widgets inflate as RemoteViews, which refuse any view not allowed there.
        for (int layout : new int[]{R.layout.widget_small, R.layout.widget_runner,
                R.layout.widget_frame, R.layout.widget_corner_frame}) {
            // apply inflates the layout as a widget host would, so a view that RemoteViews does
            // not allow makes this step fail.
            assertNotNull(new RemoteViews(context.getPackageName(), layout).apply(context, new FrameLayout(context)));
        }
    }

    @Test
    public void valuesHoldWhatTheCodeIndexesAndFormats() {
        // The weekday array must hold seven entries.
        assertEquals(7, context.getResources().getStringArray(R.array.weekdays_full).length);
        // The short weekday names must start with Monday.
        assertEquals("Mon", context.getResources().getStringArray(R.array.weekdays_short)[0]);
        assertEquals("January", context.getResources().getStringArray(R.array.months_nominative)[0]);
        // The genitive month names must hold twelve entries, one per month.
        assertEquals(12, context.getResources().getStringArray(R.array.months_genitive).length);
        // Chronometer formats: the result keeps exactly one %s.
        for (int id : new int[]{R.string.widget_until_end, R.string.widget_until_start, R.string.home_in}) {
            // Passing "%s" as the argument puts a literal "%s" back where the placeholder was, and
            // the result is what a Chronometer later uses as its own format.
            String format = context.getString(id, "%s");
            // Equal first and last indexes mean there is at most one '%'. For example, a text
            // ending "(50%%)" formats to "(50%)" plus the "%s", giving two '%' signs, and fails. A
            // text with no '%' gives -1 for both and passes here, which is why the next check is
            // needed.
            assertEquals(format, format.indexOf('%'), format.lastIndexOf('%'));
            assertTrue(format, format.contains("%s"));
        }
        // Even with an empty argument the draft text must not be empty.
        assertTrue(context.getString(R.string.chat_draft, "").length() > 0);
        // The argument has to come last in the draft text.
        assertTrue(context.getString(R.string.chat_draft, "x").endsWith("x"));
        // The quantity 2 must pick the plural form, and the count must be formatted into it.
        assertEquals("2 members", context.getResources().getQuantityString(R.plurals.chat_members, 2, 2));
    }

    /**
     * Fills the schedule page through the app's own day strip, renderer and texts (edit mode too,
     * which moves the lesson fields around) and writes it to target/ to look at.
     */
    @Test
    public void drawsTheSchedulePage() throws Exception {
        ViewGroup main = (ViewGroup) inflate(R.layout.activity_main);
        // These are made visible whatever the layout declares, so the page, its bar and the edit
        // button show up in the picture.
        main.findViewById(R.id.pageSchedule).setVisibility(View.VISIBLE);
        main.findViewById(R.id.sectionBar).setVisibility(View.VISIBLE);
        main.findViewById(R.id.editButton).setVisibility(View.VISIBLE);
        ((TextView) main.findViewById(R.id.sectionTitle)).setText(R.string.nav_schedule);
        // A fixed day keeps the picture the same on every run.
        LocalDate day = LocalDate.of(2026, 3, 2);
        ((TextView) main.findViewById(R.id.monthLabel)).setText(Texts.monthTitle(context, YearMonth.from(day)));
        ((TextView) main.findViewById(R.id.dayHeader)).setText(Texts.dayHeader(context, day));
        RecyclerView strip = main.findViewById(R.id.dayStrip);
        // A RecyclerView with no layout manager lays out no children, so the strip needs a
        // horizontal one.
        strip.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Taps on a day do nothing in this test.
        DayStripAdapter days = new DayStripAdapter(date -> { });
        days.submit(YearMonth.from(day), day, day.plusDays(2));
        strip.setAdapter(days);

        AppData data = AppData.createDefault();
        // Two cells for the day make lessons(day) hold indexes 0 and 1, which are filled below.
        data.setCellCount(day, 2);
        data.lessons(day).get(0).subject = "Algebra";
        data.lessons(day).get(0).teacher = "Smith";
        data.lessons(day).get(0).room = "214";
        data.lessons(day).get(1).subject = "Physics";
        data.lessons(day).get(1).type = "lab";
        LinearLayout edited = new LinearLayout(context);
        // The edit-mode render goes into a detached layout only so its children can be counted.
        ScheduleRenderer.render(edited, data, day, true, -1, () -> { }, () -> { });
        // Two lessons, one break between them and the add-lesson row give 4 children.
        assertEquals(2 + 1 + 1, edited.getChildCount());   // two cards, a break, "add a lesson"
        LinearLayout list = main.findViewById(R.id.scheduleContainer);
        // The read-mode render goes into the real container that is drawn below.
        ScheduleRenderer.render(list, data, day, false, 0, () -> { }, () -> { });

        // Passing the list as the parent gives the widget root LayoutParams suited to a
        // LinearLayout.
        View runner = new RemoteViews(context.getPackageName(), R.layout.widget_runner).apply(context, list);
        ((ImageView) runner.findViewById(R.id.widgetPlace)).setImageResource(R.drawable.place_sea);
        ((TextView) runner.findViewById(R.id.widgetSubject)).setText("Algebra");
        ((ViewFlipper) runner.findViewById(R.id.widgetClodik)).addView(inflate(R.layout.widget_frame));
        ((ImageView) runner.findViewById(R.id.widgetFrame)).setImageResource(R.drawable.clodik_w_laptop_00);
        // -1 is MATCH_PARENT for the width, and the height is 360 px.
        list.addView(runner, new LinearLayout.LayoutParams(-1, 360));

        // Without a measure and layout pass every view has zero size, so the draw would produce an
        // empty picture.
        main.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        main.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        main.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory the tests run in.
        File out = new File("target/screenshots/schedule.png");
        // The screenshots folder may not exist yet.
        out.getParentFile().mkdirs();
        // try-with-resources closes the stream even if compress throws; PNG is lossless, so the
        // quality value has no effect.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
