/*
 * Before each test a new account is registered on the shared server and given a password-protected
 * schedule of its own, and the Schedule section is opened for it. unlock types a password into the
 * dialog raised by the edit button and waits until the dialog's positive button is enabled again.
 * The tests take that as the sign that the server's answer has been handled. They then follow
 * Store's edit state through wrong and right passwords, lock-out, saving, a newer server copy,
 * leaving with unsaved edits, switching schedules during a save, and parsing a teacher's name.
 */
package com.cyronix.messenger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.data.Store;
import com.cyronix.standin.CoreApi;
import com.cyronix.standin.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Editing a schedule behind its password, saved to the server, with its refusals and conflicts. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleEditTest {

    private MainActivity main;
    private CoreApi.Schedule schedule;

    @Before
    public void openTheSchedule() {
        App.newProcess();
        App.login(App.newName());
        // System.nanoTime in the id keeps schedules from different tests apart, because the server
        // is shared by the whole test JVM.
        schedule = App.schedule("edit" + System.nanoTime(), "8:20", "9:40");
        main = App.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        App.select(schedule.id);
        main.findViewById(R.id.nav_more).performClick();
        App.labelled(main.getWindow().getDecorView(), main.getString(R.string.nav_schedule)).performClick();
        App.idle();
    }

    private AlertDialog unlock(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dialog still open with a password field is reused, so a retry after a wrong password
        // types into the same dialog; otherwise the edit button is pressed and the newest dialog
        // is taken.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.passwordInput) == null) {
            main.findViewById(R.id.editButton).performClick();
            App.idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        ((EditText) dialog.findViewById(R.id.passwordInput)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog shown = dialog;
        App.await(() -> shown.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        return dialog;
    }

    private static String error(AlertDialog dialog) {
        // String.valueOf turns a null error into the text "null", so a missing error makes the
        // comparison fail instead of throwing.
        return String.valueOf(((TextInputLayout) dialog.findViewById(R.id.passwordLayout)).getError());
    }

    private EditText firstSubject() {
        LinearLayout cards = main.findViewById(R.id.scheduleContainer);
        return cards.getChildAt(0).findViewById(R.id.lessonSubject);
    }

    @Test
    public void theRightPasswordOpensEditingAndApplySavesToTheServer() {
        AlertDialog dialog = unlock("guess");
        assertEquals(main.getString(R.string.wrong_password), error(dialog));
        assertFalse(Store.get().isEditMode());

        // The dialog from the wrong attempt is still open and is reused here; the right password
        // must close it.
        unlock(schedule.password);
        assertTrue(Store.get().isEditMode());
        assertFalse(dialog.isShowing());
        assertTrue(main.findViewById(R.id.editHint).isShown());

        firstSubject().setText("Chemistry");
        assertTrue(Store.get().isDirty());
        main.findViewById(R.id.applyButton).performClick();
        App.await(() -> !Store.get().isSaving());
        assertFalse(Store.get().isDirty());
        synchronized (App.server()) {
            // The server document is read under the server's monitor, like every server access in
            // these tests; the edited subject appears joined with the unchanged teacher and room.
            assertTrue(schedule.doc.toString().contains("Chemistry Ivanov I.I. 305"));
            assertEquals("lesson", App.core().edits.get(0).getAsJsonArray("changes").get(0)
                    .getAsJsonObject().get("t").getAsString());
        }
    }

    @Test
    public void fiveWrongPasswordsLockTheScheduleEvenForTheRightOne() {
        AlertDialog dialog = null;
        // CoreApi.MAX_TRIES wrong attempts are made in a row, and the attempt with the right
        // password that follows must still be refused with the too-many-attempts message.
        for (int i = 0; i < CoreApi.MAX_TRIES; i++) dialog = unlock("wrong " + i);
        dialog = unlock(schedule.password);
        assertEquals(main.getString(R.string.too_many_attempts), error(dialog));
        assertFalse(Store.get().isEditMode());
    }

    @Test
    public void aNewerCopyOnTheServerRefusesTheSaveAndCanBeLoaded() {
        unlock(schedule.password);
        firstSubject().setText("Chemistry");
        // Meanwhile someone else saved the schedule.
        synchronized (App.server()) {
            schedule.doc.addProperty("title", "Changed elsewhere");
            // An updatedAt a minute ahead of the phone's clock makes the server's copy newer than
            // the one being edited, and the save must refuse that.
            schedule.doc.addProperty("updatedAt", System.currentTimeMillis() + 60_000);
        }
        main.findViewById(R.id.applyButton).performClick();
        App.await(() -> !Store.get().isSaving());
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        assertTrue(Store.get().isDirty()); // the edit is kept

        // The newer copy arrives: the editor is told and can take it.
        com.cyronix.messenger.chat.Chats.get(main).loadSchedule(schedule.id);
        // The reload is answered on another thread, so the test polls until a view labelled with
        // the load-latest text exists before clicking it.
        App.await(() -> App.labelled(main.getWindow().getDecorView(), main.getString(R.string.load_latest)) != null);
        App.labelled(main.getWindow().getDecorView(), main.getString(R.string.load_latest)).performClick();
        App.idle();
        assertFalse(Store.get().isDirty());
        assertEquals("Changed elsewhere", Store.get().data().title);
        // After taking the server copy, the card shows the original subject again, so the local
        // Chemistry edit was dropped.
        assertEquals("Mathematics", firstSubject().getText().toString());
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        unlock(schedule.password);
        firstSubject().setText("Chemistry");
        main.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertNotNull(ask.getButton(DialogInterface.BUTTON_NEUTRAL)); // keep editing
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // discard
        App.idle();
        assertFalse(Store.get().isEditMode());
        // Discarding returns the card to the saved subject, and nothing reaches the server.
        assertEquals("Mathematics", firstSubject().getText().toString());
        synchronized (App.server()) {
            assertFalse(schedule.doc.toString().contains("Chemistry"));
        }
    }

    @Test
    public void aSaveAnsweredAfterAnotherScheduleIsPickedLeavesThatOneShown() {
        CoreApi.Schedule other = App.schedule("other" + System.nanoTime(), "8:20", "9:40");
        App.select(other.id);   // stored on the phone, as a schedule looked at before
        App.select(schedule.id);
        unlock(schedule.password);
        firstSubject().setText("Chemistry");
        main.findViewById(R.id.applyButton).performClick();
        Store.get().selectSchedule(other.id); // in the picker, before the server answers
        App.await(() -> !Store.get().isSaving());
        // The late answer for the edited schedule must not replace the newly picked one, yet the
        // server must still have stored the edit.
        assertEquals(other.id, Store.get().syncedData().title); // what the widgets show
        synchronized (App.server()) {
            assertTrue(schedule.doc.toString().contains("Chemistry"));
        }
    }

    @Test
    public void aTeacherWhoseNameStartsLikeALessonTypeStaysTheTeacher() {
        synchronized (App.server()) {
            for (String week : new String[] {"oddWeek", "evenWeek"}) {
                for (com.google.gson.JsonElement day : schedule.doc.getAsJsonArray(week)) {
                    day.getAsJsonArray().set(0, new com.google.gson.JsonPrimitive("Mathematics Semenov S.S. 305"));
                }
            }
            // The first slot of every day in both weeks is rewritten, and updatedAt is moved ahead
            // so the reload below replaces the local copy.
            schedule.doc.addProperty("updatedAt", System.currentTimeMillis() + 60_000);
        }
        com.cyronix.messenger.chat.Chats.get(main).loadSchedule(schedule.id);
        App.await(() -> Store.get().data().oddWeek.get(0).get(0).contains("Semenov"));
        App.idle();
        assertEquals("Mathematics", firstSubject().getText().toString());
        LinearLayout cards = main.findViewById(R.id.scheduleContainer);
        // The whole "Semenov S.S." must land in the teacher field, with only "Mathematics" taken
        // as the subject.
        assertEquals("Semenov S.S.", ((EditText) cards.getChildAt(0).findViewById(R.id.lessonTeacher)).getText().toString());
    }
}
