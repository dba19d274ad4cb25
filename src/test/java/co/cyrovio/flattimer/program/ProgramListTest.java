/*
 * Checks the program list screen: its name order, the favorites strip above it, row content, swipe
 * and long-press actions, toolbar elevation while scrolling, and the name check when a favorite is
 * edited. Programs are written into the database with storeThree or storeProgram before the screen
 * opens. Results are read both from the adapters' timers lists and from the database.
 */
package co.cyrovio.flattimer.program;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.AppUtils;

public class ProgramListTest extends ProgramTestBase {

    /**
     * Stores Swim, Bike and Run in that order; only Run is a favorite, and its three steps total
     * 60 + 30 + 60 = 150 s.
     */
    private void storeThree() {
        storeProgram("Swim", false, step("Warm", 30), step("Laps", 600));
        storeProgram("Bike", false, step("Hill", 90), step("Flat", 30));
        storeProgram("Run", true, step("Jog", 60), step("Sprint", 30), step("Walk", 60));
    }

    @Test
    public void programsAreListedByNameWithTheFavoritesAbove() {
        storeThree();
        open(2);
        RecyclerView programs = screen(R.id.recyclerview_timer_program);
        // The main list is sorted by name, not by the order the programs were stored.
        assertEquals(Arrays.asList("Bike", "Run", "Swim"), programNames(programs));
        assertEquals(Collections.singletonList("Run"), programNames(screen(R.id.recyclerview_favorite)));
        // The header counts the favorites, while the second header counts all programs.
        assertEquals("Favorite 1", text(screen(R.id.list_name1)));
        assertEquals("Interval program 3", text(screen(R.id.list_name2)));
        View run = row(programs, 1);
        // The step count text, with its two spaces, is compared exactly as the row shows it.
        assertEquals("3  timers", text(run.findViewById(R.id.program_timerdata_num)));
        // Run's 150 s total is shown as 00:02:30.
        assertEquals("00:02:30", text(run.findViewById(R.id.text_total_time)));
        // The second step tag shows Sprint's title and its 30.
        assertEquals("Sprint • 30", text(((ViewGroup) run.findViewById(R.id.body_tag)).getChildAt(1).findViewById(R.id.tv_tag)));
        assertEquals(View.VISIBLE, run.findViewById(R.id.badge_favorite).getVisibility());
    }

    @Test
    public void swipeToTheEndEditsAndToTheStartDeletesWithUndo() {
        storeThree();
        open(2);
        // Swiping row 0 (Bike) toward the end opens the editor on that program.
        swipe(screen(R.id.recyclerview_timer_program), 0, 0.8f);
        assertEquals("Bike", ((EditText) programEditor(R.id.editTitle_program)).getText().toString());
        main.onBackPressed();
        idle();

        // Swiping row 2 (Swim) toward the start removes it from the list and from the database at
        // once.
        swipe(screen(R.id.recyclerview_timer_program), 2, -0.8f);
        assertEquals(Arrays.asList("Bike", "Run"), programNames(screen(R.id.recyclerview_timer_program)));
        assertEquals(2, stored().size());
        // The snackbar undo puts Swim back into the list at its sorted place.
        click(com.google.android.material.R.id.snackbar_action);
        assertEquals(Arrays.asList("Bike", "Run", "Swim"), programNames(screen(R.id.recyclerview_timer_program)));
    }

    @Test
    public void theLongPressMenuFavorsEditsAndDeletes() {
        storeThree();
        open(2);
        longPress(screen(R.id.recyclerview_timer_program), 0);
        // Favoring Bike adds it to the favorites list, which is also sorted by name, and raises
        // the header count to 2.
        choose("Favorite");
        assertEquals(Arrays.asList("Bike", "Run"), programNames(screen(R.id.recyclerview_favorite)));
        assertEquals("Favorite 2", text(screen(R.id.list_name1)));

        // Favorites row 1 is Run, which is unfavored; then row 0, Bike, is deleted.
        longPress(screen(R.id.recyclerview_favorite), 1);
        choose("Remove from favorites");
        longPress(screen(R.id.recyclerview_favorite), 0);
        choose("Delete");
        // With no favorites left, both the favorites list and its header are hidden.
        assertEquals(View.GONE, screen(R.id.recyclerview_favorite).getVisibility());
        assertEquals(View.GONE, screen(R.id.list_name1).getVisibility());
        assertEquals(Arrays.asList("Run", "Swim"), programNames(screen(R.id.recyclerview_timer_program)));

        // Main list row 1 is now Swim, so Edit opens the editor on it.
        longPress(screen(R.id.recyclerview_timer_program), 1);
        choose("Edit");
        assertEquals("Swim", ((EditText) programEditor(R.id.editTitle_program)).getText().toString());
    }

    @Test
    public void theToolbarRisesWhileTheListIsScrolledPastItsTop() {
        // Twenty one-step programs make the list taller than the 800dp screen so it can scroll.
        for (int i = 0; i < 20; i++) storeProgram("P" + i, false, step("Run", 60));
        open(2);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // A drag upward from y 700 to 100 scrolls the content down past its top, which raises the
        // toolbar to 10dp.
        dragScrollView(700, 100);
        assertEquals(AppUtils.dpToPx(main, 10), toolbar.getElevation(), 0.01);
        // Dragging back down to the top drops the elevation to 0.
        dragScrollView(100, 700);
        assertEquals(0f, toolbar.getElevation(), 0.01);
    }

    /** A finger drag on the screen's scroll view, from y0 to y1. */
    private void dragScrollView(float y0, float y1) {
        View view = screen(R.id.scrollView);
        long down = SystemClock.uptimeMillis();
        // Sends eleven events: a down at y0, nine moves and an up at y1, each a tenth of the way
        // further. For example, 700 to 100 steps by 60 px.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100, y0 + (y1 - y0) * i / 10, 0);
            view.dispatchTouchEvent(e);
            // Each event is returned to the MotionEvent pool once it has been dispatched.
            e.recycle();
        }
        idle();
    }

    @Test
    public void aFavoriteEditedFromItsSwipeCannotTakeAnotherProgramsName() {
        storeThree();
        open(2);
        // Swiping the first favorite (Run) toward the end opens its editor, where the title is set
        // to another program's name.
        swipe(screen(R.id.recyclerview_favorite), 0, 0.8f);
        ((EditText) programEditor(R.id.editTitle_program)).setText("Bike");
        programEditor(R.id.okButton).performClick();
        idle();
        assertEquals("Bike already exists", ShadowToast.getTextOfLatestToast());
        // The refused save leaves all three programs stored, in the order loadAll returns them.
        assertEquals(Arrays.asList("Swim", "Bike", "Run"), storedPrograms());
    }
}
