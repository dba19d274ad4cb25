package co.cyrovio.flattimer.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import co.cyrovio.flattimer.R;

public class ProgramListTest extends ProgramTestBase {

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
        assertEquals(Arrays.asList("Bike", "Run", "Swim"), programNames(programs));
        assertEquals(Collections.singletonList("Run"), programNames(screen(R.id.recyclerview_favorite)));
        assertEquals("Favorite 1", text(screen(R.id.list_name1)));
        assertEquals("Interval program 3", text(screen(R.id.list_name2)));
        View run = row(programs, 1);
        assertEquals("3  timers", text(run.findViewById(R.id.program_timerdata_num)));
        assertEquals("00:02:30", text(run.findViewById(R.id.text_total_time)));
        assertEquals("Sprint • 30", text(((ViewGroup) run.findViewById(R.id.body_tag)).getChildAt(1).findViewById(R.id.tv_tag)));
        assertEquals(View.VISIBLE, run.findViewById(R.id.badge_favorite).getVisibility());
    }

    @Test
    public void swipeToTheEndEditsAndToTheStartDeletesWithUndo() {
        storeThree();
        open(2);
        swipe(screen(R.id.recyclerview_timer_program), 0, 0.8f);
        assertEquals("Bike", ((EditText) programEditor(R.id.editTitle_program)).getText().toString());
        main.onBackPressed();
        idle();

        swipe(screen(R.id.recyclerview_timer_program), 2, -0.8f);
        assertEquals(Arrays.asList("Bike", "Run"), programNames(screen(R.id.recyclerview_timer_program)));
        assertEquals(2, stored().size());
        click(com.google.android.material.R.id.snackbar_action);
        assertEquals(Arrays.asList("Bike", "Run", "Swim"), programNames(screen(R.id.recyclerview_timer_program)));
    }

    @Test
    public void theLongPressMenuFavorsEditsAndDeletes() {
        storeThree();
        open(2);
        longPress(screen(R.id.recyclerview_timer_program), 0);
        choose("Favorite");
        assertEquals(Arrays.asList("Bike", "Run"), programNames(screen(R.id.recyclerview_favorite)));
        assertEquals("Favorite 2", text(screen(R.id.list_name1)));

        longPress(screen(R.id.recyclerview_favorite), 1);
        choose("Remove from favorites");
        longPress(screen(R.id.recyclerview_favorite), 0);
        choose("Delete");
        assertEquals(View.GONE, screen(R.id.recyclerview_favorite).getVisibility());
        assertEquals(View.GONE, screen(R.id.list_name1).getVisibility());
        assertEquals(Arrays.asList("Run", "Swim"), programNames(screen(R.id.recyclerview_timer_program)));

        longPress(screen(R.id.recyclerview_timer_program), 1);
        choose("Edit");
        assertEquals("Swim", ((EditText) programEditor(R.id.editTitle_program)).getText().toString());
    }

    @Test
    public void theSearchActionOpensTheSearchScreen() {
        open(2);
        click(R.id.action_search);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("FragmentSearch"));
    }

    @Test
    public void aFavoriteEditedFromItsSwipeCannotTakeAnotherProgramsName() {
        storeThree();
        open(2);
        swipe(screen(R.id.recyclerview_favorite), 0, 0.8f);
        ((EditText) programEditor(R.id.editTitle_program)).setText("Bike");
        programEditor(R.id.okButton).performClick();
        idle();
        assertEquals("Bike already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Swim", "Bike", "Run"), storedPrograms());
    }
}
