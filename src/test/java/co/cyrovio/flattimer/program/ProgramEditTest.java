/*
 * Drives the program editor end to end and checks what reaches the program database. Each test
 * either stores programs directly or builds them in the editor. The editor is reached from the
 * list's plus button, a long-press Edit, a search result or a restarted program. Titles and steps
 * are changed through the shared helpers, OK is pressed, and the stored TimerSummary is read back
 * with its data decoded as a Gson array of ProgramItem. Refusals are checked through the latest
 * ShadowToast text. Some tests read or reset the static lists ProgramEditFragment.timers and
 * ProgramListFragment2.timerPrograms.
 */
package co.cyrovio.flattimer.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;

public class ProgramEditTest extends ProgramTestBase {

    /**
     * Writes into the topmost shown program editor's title field; the text change alone can raise
     * a toast, as clearingATitleWarnsAtOnce shows.
     */
    private void title(String title) {
        ((EditText) programEditor(R.id.editTitle_program)).setText(title);
    }

    /**
     * Draining the main looper after the click lets the save, any toast and the fragment removal
     * run before the caller asserts.
     */
    private void save() {
        programEditor(R.id.okButton).performClick();
        idle();
    }

    private RecyclerView steps() {
        return (RecyclerView) programEditor(R.id.recyclerview_program_timerdata);
    }

    @Test
    public void aNewProgramWithTwoStepsIsStoredAndListed() {
        open(2);
        click(R.id.action_menu_plus);
        title("Run");
        addStep("Warm", 0, 30);
        addStep("Sprint", 1, 5);
        // A step added without choosing a sound shows the default sound label. Its row time comes
        // from the pickers: 1 minute and 5 seconds gives 00:01:05.
        assertEquals("Default sound", text(row(steps(), 1).findViewById(R.id.music_name)));
        assertEquals("00:01:05", text(row(steps(), 1).findViewById(R.id.c_program_time)));
        save();

        // After a valid save no program editor fragment is left, so shown returns null.
        assertNull(shown(ProgramEditFragment.class));
        assertEquals(Collections.singletonList("Run"), programNames(screen(R.id.recyclerview_timer_program)));
        ProgramItem[] items = new Gson().fromJson(stored().get(0).getData(), ProgramItem[].class);
        assertEquals(Arrays.asList("Warm", "Sprint"), stepTitles(stored().get(0)));
        // The stored count is in milliseconds: 65 s × 1000 = 65000.
        assertEquals(65000, (int) items[1].getCount());
        // "default" is the value kept when no sound was picked, the same value step() writes.
        assertEquals("default", items[1].getSoundUri());
    }

    @Test
    public void saveRefusesTooFewStepsAnEmptyTitleOrATakenOne() {
        // Run is stored first so the third attempt can hit a taken name.
        storeProgram("Run", false, step("Jog", 60), step("Walk", 60));
        open(2);
        click(R.id.action_menu_plus);
        title("Bike");
        addStep("Hill", 1, 0);
        // With only one step, the step-count rule is the one that refuses this save.
        save();
        assertEquals("A program needs at least 2 timers", ShadowToast.getTextOfLatestToast());
        addStep("Flat", 1, 0);
        // With two steps the count rule passes, so the empty title is what is caught next.
        title("");
        save();
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        title("Run");
        save();
        assertEquals("Run already exists", ShadowToast.getTextOfLatestToast());
        // None of the three refused saves wrote a program.
        assertEquals(Collections.singletonList("Run"), storedPrograms());
    }

    @Test
    public void clearingATitleWarnsAtOnce() {
        open(2);
        click(R.id.action_menu_plus);
        title("Run");
        // The warning comes from the text change itself, before any save is tried.
        title("");
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        // Reset, so the check below cannot pass on the toast left by the program title.
        ShadowToast.reset();
        programEditor(R.id.button_programdata_add).performClick();
        idle();
        ((EditText) stepEditor(R.id.edit_title)).setText("Jog");
        ((EditText) stepEditor(R.id.edit_title)).setText(" ");
        // A title of a single space is treated like an empty one in the step editor.
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stepsAreEditedReorderedAndDeletedWithUndo() {
        storeProgram("Run", false, step("Jog", 60), step("Sprint", 30), step("Walk", 90));
        open(2);
        // Long-pressing the first row and choosing Edit opens the editor with Run's three stored
        // steps.
        longPress(screen(R.id.recyclerview_timer_program), 0);
        choose("Edit");
        // Tapping step row 1 opens the step editor filled with that step, Sprint.
        tap(steps(), 1);
        assertEquals("Sprint", ((EditText) stepEditor(R.id.edit_title)).getText().toString());
        fillStep("Dash", 0, 45);
        stepEditor(R.id.okButton).performClick();
        idle();
        // The edited step's row now shows 0 minutes 45 seconds.
        assertEquals("00:00:45", text(row(steps(), 1).findViewById(R.id.c_program_time)));

        // Row 0 (Jog) is dragged just past row 2, so the order becomes Dash, Walk, Jog.
        drag(steps(), 0, 2);
        // The move is applied to the static step list ProgramEditFragment.timers.
        assertEquals("Jog", ProgramEditFragment.timers.get(2).getTitle());
        // Row 0 is swiped toward the start and the snackbar undo puts it back.
        swipe(steps(), 0, -0.8f);
        click(com.google.android.material.R.id.snackbar_action);
        // Swiping row 1 (Walk) toward the end also removes it here, leaving Dash and Jog to be
        // saved.
        swipe(steps(), 1, 0.8f);
        save();

        TimerSummary run = stored().get(0);
        assertEquals(Arrays.asList("Dash", "Jog"), stepTitles(run));
        // Dash is stored first with 45 s × 1000 = 45000 ms.
        assertEquals(45000, (int) new Gson().fromJson(run.getData(), ProgramItem[].class)[0].getCount());
    }

    @Test
    public void aChosenSoundFileIsStoredWithTheStep() {
        // Read storage is granted before the sound choice is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open(2);
        click(R.id.action_menu_plus);
        programEditor(R.id.button_programdata_add).performClick();
        idle();
        fillStep("Bell", 0, 10);
        stepEditor(R.id.radioButton2).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The chooser's result is fed back as if the user had picked this file.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Music/bell.mp3")));
        idle();
        // Only the file name is shown in the step editor.
        assertEquals("bell.mp3", text(stepEditor(R.id.text_music)));
        stepEditor(R.id.okButton).performClick();
        idle();

        assertEquals("bell.mp3", text(row(steps(), 0).findViewById(R.id.music_name)));
        assertEquals("/sdcard/Music/bell.mp3", ProgramEditFragment.timers.get(0).getSoundUri());
    }

    @Test
    public void anEditOpenedFromSearchSavesWhenTheProgramListWasNeverShown() {
        storeProgram("Run", false, step("Jog", 60), step("Walk", 60));
        // Clears the list fragment's static program list so the edit runs without it.
        ProgramListFragment2.timerPrograms = null;
        open(1);
        click(R.id.action_search);
        ((EditText) search(R.id.edit_text)).setText("run");
        idle();
        longPress(search(R.id.recyclerView_program), 0);
        choose("Edit");
        title("Long run");
        save();
        // The rename replaced the one stored program instead of adding a second one.
        assertEquals(Collections.singletonList("Long run"), storedPrograms());
    }

    @Test
    public void editingTheRestartedProgramKeepsItAsANonFavorite() {
        storeProgram("Run", false, step("Jog", 60), step("Walk", 60));
        open(2);
        // Selecting the first program and pressing start leads to the restart below.
        tap(screen(R.id.recyclerview_timer_program), 0);
        click(R.id.button_start);
        // A new MainActivity is built with the "ProgramRestart" extra, and main is reassigned so
        // the helpers act on that activity.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("MainActivity", "ProgramRestart")).setup().get();
        idle();
        click(R.id.action_edit);
        title("Long run");
        save();
        assertEquals(Collections.singletonList("Long run"), storedPrograms());
        // The favorite field is stored as false rather than left null.
        assertEquals(Boolean.FALSE, stored().get(0).getFavorite());
    }
}
