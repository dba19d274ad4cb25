/*
 * Robolectric tests of how MainActivity handles the back key, driven through MainTestBase helpers
 * that click drawer rows, menu items and dialogs and then idle the main looper. Each case opens a
 * screen, presses back and checks what closed, either by fragment tag or by the activity's
 * finishing state. Together they fix an order. Back first dismisses the search, sub, program child
 * and record screens, asking for confirmation only on an edited record screen. After that it
 * closes an open drawer, then shows a warning toast, and only a further press finishes the
 * activity.
 */
package co.cyrovio.flattimer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.record.Record;
import co.cyrovio.flattimer.record.RecordFragment;
import co.cyrovio.flattimer.record.RecordSaveFragment;
import co.cyrovio.flattimer.record.RecordScreenFragment;

public class BackKeyTest extends MainTestBase {

    /**
     * Looks a fragment up by its fragment manager tag; null means no fragment carries that tag,
     * which the assertions read as closed.
     */
    private static Object tagged(MainActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Idles before the lookup so a just-committed transaction has landed, then asserts that the
     * tagged fragment is present and that one back press removes it.
     */
    private static void backCloses(MainActivity a, String tag) {
        idle();
        assertNotNull(tagged(a, tag));
        back(a);
        assertNull(tagged(a, tag));
    }

    @Test
    public void backClosesSearchThenSubScreenThenProgramChild() {
        MainActivity a = start(null);
        // Search is opened through a static entry point rather than a click, so this step needs no
        // activity reference.
        MainActivity.showSearchFragment("timer");
        backCloses(a, "FragmentSearch");

        // Row 1 is the custom timer entry in the drawer's order, and its plus menu item is
        // expected to open the screen tagged FragmentSub.
        row(a, 1).performClick();
        idle();
        shadowOf(a).clickMenuItem(R.id.action_menu_plus);
        backCloses(a, "FragmentSub");

        // Row 2 is the timer program entry; its plus item opens the screen tagged
        // FragmentProgramChild.
        row(a, 2).performClick();
        idle();
        shadowOf(a).clickMenuItem(R.id.action_menu_plus);
        backCloses(a, "FragmentProgramChild");
        // None of the three back presses may reach the exit path.
        assertFalse(a.isFinishing());
    }

    @Test
    public void backAsksOnAChangedRecordScreenButLeavesTheStopwatchSaveScreen() {
        MainActivity a = start(null);
        row(a, 4).performClick();
        idle();
        Record record = new Record();
        record.setName("Lap");
        // The record carries an empty JSON array as data and a Gson-serialized date, enough for
        // the record screen to bind it.
        record.setData("[]");
        record.setDate(new Gson().toJson(new Date()));
        ((RecordFragment) main(a)).openRecordSave(record);
        idle();
        ((EditText) a.findViewById(R.id.edit_record_title)).setText("Lap 2");
        back(a);
        assertTrue(tagged(a, "RecordSave") instanceof RecordScreenFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Confirming the dialog is what finally removes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        idle();
        assertNull(tagged(a, "RecordSave"));

        // Row 3 is the stopwatch. Its save button opens a RecordSaveFragment under the same
        // RecordSave tag, which back removes with no dialog.
        row(a, 3).performClick();
        idle();
        a.findViewById(R.id.button_save).performClick();
        idle();
        assertTrue(tagged(a, "RecordSave") instanceof RecordSaveFragment);
        back(a);
        assertNull(tagged(a, "RecordSave"));
    }

    @Test
    public void backClosesTheOpenDrawerThenWarnsThenExits() {
        MainActivity a = start(null);
        clickDrawerButton(a);
        assertTrue(drawerOpen(a));
        back(a);
        assertFalse(drawerOpen(a));
        // Closing the drawer must not also count as the first exit press, so no toast may appear
        // yet.
        assertNull(ShadowToast.getLatestToast());

        back(a);
        // The first press with nothing left to close only warns and leaves the activity running.
        assertEquals(a.getString(R.string.toast_back_key_handler), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }
}
