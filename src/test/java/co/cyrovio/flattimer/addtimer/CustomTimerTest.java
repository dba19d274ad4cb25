/*
 * Drives the custom timer screen (drawer row 1) end to end through the CustomTimerTestBase
 * helpers. It covers adding timers through the editor, refusing bad names, the long-press menu's
 * Favorite, Edit and Delete, swipes that edit or delete with undo, and a tap that starts a timer.
 * Fixtures are stored before open so the screen loads them when it starts, and results are checked
 * both in the adapters and through CustomTimerDatabase.
 */
package co.cyrovio.flattimer.addtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.running_timer.TimerActivity;

public class CustomTimerTest extends CustomTimerTestBase {

    @Test
    public void addedTimersAreListedByNameWithTheirCount() {
        open(1);
        click(R.id.action_menu_plus);
        save("Tea", 3, 0);
        click(R.id.action_menu_plus);
        save("Egg", 0, 30);

        assertNull(editor());
        // The screen lists Egg above Tea while the database returns Tea first, so the on-screen
        // and stored orders are asserted the opposite way round.
        assertEquals(Arrays.asList("Egg", "Tea"), names(screen(R.id.recyclerview_timer_custom)));
        // The custom section header carries the count ("Custom timer 2"); the favorites header
        // list_name1 stays GONE while no timer is a favorite.
        assertEquals("Custom timer 2", text(screen(R.id.list_name2)));
        assertEquals(View.GONE, screen(R.id.list_name1).getVisibility());
        assertEquals(Arrays.asList("Tea", "Egg"), storedNames());
    }

    @Test
    public void editorRefusesEmptyAndTakenNamesAndCancelOrBackLeavesIt() {
        storeTimer("Tea", 60, false);
        open(1);
        click(R.id.action_menu_plus);
        // A name made only of a space is refused just like an empty one, and the editor stays open
        // for the next try.
        save(" ", 1, 0);
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        save("Tea", 1, 0);
        assertEquals("Tea already exists", ShadowToast.getTextOfLatestToast());
        // Neither refusal closes the editor, and nothing is stored until a valid name is saved.
        assertNotNull(editor());

        // Cancel and the system back press each close the editor without saving, so only the
        // pre-stored Tea remains.
        editor().getView().findViewById(R.id.cancelButton).performClick();
        idle();
        assertNull(editor());
        click(R.id.action_menu_plus);
        main.onBackPressed();
        idle();
        assertNull(editor());
        assertEquals(Collections.singletonList("Tea"), storedNames());
    }

    @Test
    public void favoriteFromTheMenuFillsTheFavoritesSectionAndDeletingItHidesIt() {
        storeTimer("Egg", 30, false);
        storeTimer("Tea", 60, false);
        open(1);
        // Index 1 is Tea here, because timers stored with storeTimer appear in the order they were
        // stored (the swipe test relies on the same order).
        longPress(screen(R.id.recyclerview_timer_custom), 1);
        choose("Favorite");

        RecyclerView favorites = screen(R.id.recyclerview_favorite);
        assertEquals(Collections.singletonList("Tea"), names(favorites));
        // The favorites header shows the favorite count, here one.
        assertEquals("Favorite 1", text(screen(R.id.list_name1)));
        assertEquals(View.VISIBLE, favorites.getVisibility());

        // Delete from the favorites list removes the timer itself, not just its flag. With no
        // favorite left, the section and its header hide.
        longPress(favorites, 0);
        choose("Delete");
        assertEquals(Collections.singletonList("Egg"), names(screen(R.id.recyclerview_timer_custom)));
        assertEquals(View.GONE, screen(R.id.list_name1).getVisibility());
        assertEquals(View.GONE, screen(R.id.recyclerview_favorite).getVisibility());
    }

    @Test
    public void editFromTheMenuUpdatesTheStoredTimer() {
        storeTimer("Tea", 60, true);
        open(1);
        longPress(screen(R.id.recyclerview_timer_custom), 0);
        choose("Edit");
        // Edit opens the editor filled with the stored name.
        assertEquals("Tea", ((EditText) editor().getView().findViewById(R.id.edit_title)).getText().toString());
        // Saving under the timer's own name is accepted on edit. Two minutes become a count of
        // 120000 ms and the row text 00:02:00.
        save("Tea", 2, 0);

        assertNull(editor());
        TimerData stored = new CustomTimerDatabase(main, false, "").getAllTimers().get(0);
        assertEquals(Collections.singletonList("Tea"), storedNames());
        assertEquals(120000, (int) stored.getCount());
        assertEquals("00:02:00", text(row(screen(R.id.recyclerview_timer_custom), 0).findViewById(R.id.c_timer_data)));
        // The favorite flag survives the edit, so Tea is still listed among the favorites.
        assertEquals(Collections.singletonList("Tea"), names(screen(R.id.recyclerview_favorite)));
    }

    @Test
    public void swipeToTheEndEditsAndToTheStartDeletesWithUndo() {
        storeTimer("Egg", 30, false);
        storeTimer("Tea", 60, false);
        open(1);
        // A positive fraction drags towards the end; 0.8 of the row width is far enough to count
        // as a swipe, and it opens the editor for Tea.
        swipe(screen(R.id.recyclerview_timer_custom), 1, 0.8f);
        assertEquals("Tea", ((EditText) editor().getView().findViewById(R.id.edit_title)).getText().toString());
        main.onBackPressed();
        idle();

        // A drag of -0.8 towards the start deletes Egg from both the list and the database right
        // away; the Snackbar action then puts it back at index 0.
        swipe(screen(R.id.recyclerview_timer_custom), 0, -0.8f);
        assertEquals(Collections.singletonList("Tea"), names(screen(R.id.recyclerview_timer_custom)));
        assertEquals(Collections.singletonList("Tea"), storedNames());
        click(com.google.android.material.R.id.snackbar_action);
        assertEquals(Arrays.asList("Egg", "Tea"), names(screen(R.id.recyclerview_timer_custom)));
    }

    @Test
    public void tapStartsTheTimerAndSavesItAsThePreviousOne() {
        storeTimer("Tea", 90, false);
        open(1);
        // tap presses with no hold, so the list sees a click rather than a long press.
        tap(screen(R.id.recyclerview_timer_custom), 0);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Tea", started.getStringExtra("timerName"));
        // The 90 seconds stored as 90000 ms travel as the timerLength extra. The preferences keep
        // the same timer by name, as a length in seconds, and as TimerData JSON written by Gson.
        assertEquals(90000, started.getIntExtra("timerLength", 0));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("Tea", prefs.getString("timer_name", ""));
        assertEquals(90, prefs.getLong("previous_timer_length_seconds", 0));
        assertEquals("Tea", new com.google.gson.Gson().fromJson(prefs.getString("previous_timer_item", ""), TimerData.class).getName());
    }

    @Test
    public void aSwipeLetGoOnAFavoriteLeavesNoBadgeOnTheNextRowSwiped() {
        storeTimer("Egg", 30, true);
        storeTimer("Tea", 60, false);
        open(1);
        RecyclerView timers = screen(R.id.recyclerview_timer_custom);
        // 0.2 of the width is too short for a swipe, so each row springs back. Row 0 is the
        // favorite Egg, and its badge drawn during the drag must not show on Tea's row after Tea's
        // own drag.
        swipe(timers, 0, 0.2f);
        swipe(timers, 1, 0.2f);

        assertEquals(View.VISIBLE, row(timers, 0).findViewById(R.id.badge_favorite).getVisibility());
        assertNotEquals(View.VISIBLE, row(timers, 1).findViewById(R.id.badge_favorite).getVisibility());
    }
}
