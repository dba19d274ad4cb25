/*
 * Robolectric tests of the program detail screen reached from the program list, built on
 * ProgramTestBase helpers that store a program, open a drawer row, tap list rows and read views.
 * Each case opens a three-step program of 60, 30 and 90 seconds. The cases check the total time,
 * the effect of unchecking steps, the start options and their validation, and the hand-off to
 * TimerProgramActivity with the checked steps as JSON. They also cover the preferences written on
 * start, drag reordering and the edit action. The last case checks that step rows rebound to
 * another position take that item's strike-through and padding, both here and in
 * AlramProgramActivity's list.
 */
package co.cyrovio.flattimer.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.running_endalarm.AlramProgramActivity;
import co.cyrovio.flattimer.running_interval.TimerProgramActivity;

public class ProgramDetailTest extends ProgramTestBase {

    private RecyclerView steps() {
        return screen(R.id.recyclerview_timer_program);
    }

    private static boolean struck(View row) {
        // A step counts as struck when the paint flags of its name TextView include
        // strike-through.
        return (((TextView) row.findViewById(R.id.c_program_name)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    private void openRun() {
        // The steps total 180 seconds (60 + 30 + 90). open(2) picks the timer program drawer row,
        // and tapping list row 0 opens this program.
        storeProgram("Run", false, step("Jog", 60), step("Sprint", 30), step("Walk", 90));
        open(2);
        tap(screen(R.id.recyclerview_timer_program), 0);
    }

    @Test
    public void startRunsTheCheckedStepsWithTheChosenOptions() {
        openRun();
        assertEquals("Run", text(screen(R.id.text_program_title)));
        // 180 seconds formats as 00:03:00. Unchecking Sprint takes away 30, leaving 150 seconds,
        // which shows as 00:02:30.
        assertEquals("00:03:00", text(screen(R.id.text_program_number)));
        ((CheckBox) row(steps(), 1).findViewById(R.id.program_check)).setChecked(false);
        assertEquals("00:02:30", text(screen(R.id.text_program_number)));
        // The unchecked row is drawn struck through.
        assertTrue(struck(row(steps(), 1)));

        click(R.id.switch_auto_start);
        // Turning auto start on reveals body_text_3.
        assertEquals(View.VISIBLE, screen(R.id.body_text_3).getVisibility());
        ((EditText) screen(R.id.edittext_interval)).setText("5");
        click(R.id.switch_alram_next_start);
        click(R.id.button_start);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TimerProgramActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Run", started.getStringExtra("programTitle"));
        ProgramItem[] items = new Gson().fromJson(started.getStringExtra("programData"), ProgramItem[].class);
        // Only the checked steps are passed, in order, so Sprint is left out and Walk comes
        // second.
        assertEquals(Arrays.asList("Jog", "Walk"), Arrays.asList(items[0].getTitle(), items[1].getTitle()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("Run", prefs.getString("timer_name", ""));
        assertTrue(prefs.getBoolean("auto_start_next", false));
        assertEquals(5, prefs.getInt("interval_time", 0));
        assertTrue(prefs.getBoolean("alram_next_timer", false));
        // The same JSON is kept under previous_programdata, the key the last test seeds for
        // AlramProgramActivity.
        assertEquals(started.getStringExtra("programData"), prefs.getString("previous_programdata", ""));
    }

    @Test
    public void startNeedsAnIntervalAndTwoCheckedSteps() {
        openRun();
        ((EditText) screen(R.id.edittext_interval)).setText(" ");
        // With all three steps still checked, the blank interval is what the toast reports.
        click(R.id.button_start);
        assertEquals("Please enter the interval", ShadowToast.getTextOfLatestToast());
        ((EditText) screen(R.id.edittext_interval)).setText("0");
        ((CheckBox) row(steps(), 0).findViewById(R.id.program_check)).setChecked(false);
        ((CheckBox) row(steps(), 2).findViewById(R.id.program_check)).setChecked(false);
        // "0" passes the interval check, so this toast comes from having only Sprint checked.
        click(R.id.button_start);
        assertEquals("Select at least two timers", ShadowToast.getTextOfLatestToast());
        // Neither failed attempt starts an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void editOpensTheProgramInTheEditor() {
        openRun();
        // Dragging row 0 onto row 1 swaps Jog and Sprint.
        drag(steps(), 0, 1);
        assertEquals("Sprint", text(row(steps(), 0).findViewById(R.id.c_program_name)));
        // The edit action is expected to open the editor filled with the program's title.
        click(R.id.action_edit);
        assertEquals("Run", ((EditText) programEditor(R.id.editTitle_program)).getText().toString());
    }

    /** A recycled row takes the strike-through and top padding of the item it now shows, not of the last one. */
    @Test
    public void recycledStepRowsFollowTheirNewItem() {
        openRun();
        ((CheckBox) row(steps(), 1).findViewById(R.id.program_check)).setChecked(false);
        RecyclerView.ViewHolder struckHolder = steps().findViewHolderForAdapterPosition(1);
        // Rebinding the struck holder to position 0, where Jog is still checked, must clear the
        // strike-through it kept from Sprint.
        steps().getAdapter().onBindViewHolder(struckHolder, 0);
        assertFalse(struck(struckHolder.itemView));

        // Seeding previous_programdata gives AlramProgramActivity's list two steps to show.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("previous_programdata", new Gson().toJson(Arrays.asList(step("Jog", 60), step("Walk", 90)))).apply();
        // Only create() is run, which is enough for the list and its adapter to exist.
        AlramProgramActivity end = Robolectric.buildActivity(AlramProgramActivity.class).create().get();
        RecyclerView list = end.findViewById(R.id.recyclerview_timer_program);
        RecyclerView.Adapter adapter = list.getAdapter();
        // One holder is bound to position 0 and then to 1: the first item gets top padding, and
        // the second must reset it to 0.
        RecyclerView.ViewHolder first = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(first, 0);
        assertTrue(first.itemView.getPaddingTop() > 0);
        adapter.bindViewHolder(first, 1);
        assertEquals(0, first.itemView.getPaddingTop());
    }
}
