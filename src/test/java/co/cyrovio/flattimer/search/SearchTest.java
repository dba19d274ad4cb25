/*
 * Drives the timer app's search screen from the main screen and checks what it finds and how its
 * rows act. Records and programs are written straight into their databases, and timers are stored
 * through the base class, before the screen opens. Queries are then typed into the search box.
 * Each test checks which result sections appear, their order and contents, and that favouring,
 * editing, deleting and undoing a result also updates the lists on the main screen beneath. Which
 * main screen is opened, 1, 2 or 4, sets which result section the search screen lists first.
 */
package co.cyrovio.flattimer.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.addtimer.CustomTimerTestBase;
import co.cyrovio.flattimer.program.ProgramDatabaseHelper;
import co.cyrovio.flattimer.program.TimerAdapter;
import co.cyrovio.flattimer.program.TimerSummary;
import co.cyrovio.flattimer.record.Record;
import co.cyrovio.flattimer.record.RecordDatabaseHelper;
import co.cyrovio.flattimer.record.RecordListAdapter;
import co.cyrovio.flattimer.running_timer.TimerActivity;

public class SearchTest extends CustomTimerTestBase {

    /**
     * Builds a new helper on the Robolectric application each time, so stored records persist
     * across calls while no helper instance is kept.
     */
    private static RecordDatabaseHelper records() {
        return new RecordDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * The date is stored as the Gson JSON of a Date at the given milliseconds, so records saved
     * with 1000 and 2000 get distinct dates. The data "[]" is an empty JSON array.
     */
    private static void storeRecord(String name, long time) {
        Record record = new Record();
        record.setName(name);
        record.setDate(new Gson().toJson(new Date(time)));
        record.setData("[]");
        records().saveRecord(record);
    }

    /**
     * The program is saved as not favoured, so it only reaches the favourites list when a test
     * favours it through a search result.
     */
    private static void storeProgram(String name) {
        TimerSummary program = new TimerSummary();
        program.setName(name);
        program.setData("[]");
        program.setFavorite(false);
        new ProgramDatabaseHelper(RuntimeEnvironment.getApplication(), false).saveProgram(program);
    }

    /**
     * Setting the text is what runs the search. The idle() call follows so the caller's assertions
     * see the refreshed result lists rather than the old ones.
     */
    private void type(String query) {
        this.<EditText>search(R.id.edit_text).setText(query);
        idle();
    }

    /**
     * Reads the adapter's public records list in adapter order, so the assertions check the order
     * of records as well as which ones are shown.
     */
    private static List<String> recordNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (Record r : ((RecordListAdapter) list.getAdapter()).records) names.add(r.getName());
        return names;
    }

    @Test
    public void typingFindsTimersByHangulInitialsOrLatinTextAndRecordsAndPrograms() {
        storeTimer("타이머", 60, false);
        storeTimer("Green Tea", 90, false);
        storeProgram("Tea intervals");
        storeRecord("Tea run", 1000);
        storeRecord("Egg run", 2000);
        open(1);
        click(R.id.action_search);

        // ㅌ and ㅇ are the initial consonants of 타 and 이, the first two syllables of 타이머. So only
        // that timer matches, and because no record matches, the record section is hidden.
        type("ㅌㅇ");
        assertEquals(Collections.singletonList("타이머"), names(search(R.id.recyclerView_ctimer)));
        assertEquals(View.GONE, search(R.id.search_result_record).getVisibility());
        // The upper-case "TEA" still matches "Green Tea", "Tea run" and "Tea intervals" but not
        // "Egg run", so matching ignores case.
        type("TEA");
        assertEquals(Collections.singletonList("Green Tea"), names(search(R.id.recyclerView_ctimer)));
        assertEquals(Collections.singletonList("Tea run"), recordNames(search(R.id.recyclerView_record)));
        assertEquals(1, this.<RecyclerView>search(R.id.recyclerView_program).getAdapter().getItemCount());
        // Search was opened from main screen 1, so the custom timer section is the first child of
        // the result layout.
        assertEquals(R.id.search_result_ctimer, this.<LinearLayout>search(R.id.linear_search).getChildAt(0).getId());
    }

    @Test
    public void aTappedResultStartsItsTimer() {
        storeTimer("Tea", 90, false);
        open(1);
        click(R.id.action_search);
        type("te");
        // The started intent carries the name and the length in milliseconds: a 90-second timer
        // arrives as 90000.
        tap(search(R.id.recyclerView_ctimer), 0);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Tea", started.getStringExtra("timerName"));
        assertEquals(90000, started.getIntExtra("timerLength", 0));
    }

    @Test
    public void searchFromRecordsListsRecordsFirstAndItsRowsPickTheRightRecord() {
        storeRecord("Run 1", 1000);
        storeRecord("Run 2", 2000);
        storeRecord("Run 3", 3000);
        // Opened from screen 4, so the record section leads the result layout even before anything
        // is typed.
        open(4);
        click(R.id.action_search);
        assertEquals(R.id.search_result_record, this.<LinearLayout>search(R.id.linear_search).getChildAt(0).getId());
        type("run");

        // Adapter positions run one ahead of the records list. Position 3 deletes "Run 3", the
        // third record, and position 1 below opens "Run 1".
        longPress(search(R.id.recyclerView_record), 3);
        choose("Delete");
        assertEquals(Arrays.asList("Run 1", "Run 2"), recordNames(search(R.id.recyclerView_record)));
        tap(search(R.id.recyclerView_record), 1);
        Fragment opened = main.getSupportFragmentManager().findFragmentByTag("RecordSave");
        // The record reaches the fragment tagged "RecordSave" as Gson JSON in its "param1"
        // argument, so decoding it gives back the record the row stood for.
        assertEquals("Run 1", new Gson().fromJson(opened.getArguments().getString("param1"), Record.class).getName());
    }

    @Test
    public void timerResultsCanBeFavoredEditedDeletedAndRestoredWithTheListUnderneathFollowing() {
        storeTimer("Egg", 30, false);
        storeTimer("Tea", 60, false);
        open(1);
        click(R.id.action_search);
        // "e" matches both "Egg" and "Tea", so row 1 is "Tea".
        type("e");
        RecyclerView results = search(R.id.recyclerView_ctimer);

        longPress(results, 1);
        choose("Favorite");
        assertEquals(View.VISIBLE, row(results, 1).findViewById(R.id.badge_favorite).getVisibility());
        assertEquals(Collections.singletonList("Tea"), names(screen(R.id.recyclerview_favorite)));
        assertEquals(View.VISIBLE, screen(R.id.recyclerview_favorite).getVisibility());

        longPress(results, 1);
        choose("Edit");
        save("Green tea", 2, 0);
        results = search(R.id.recyclerView_ctimer);
        assertEquals(Arrays.asList("Egg", "Green tea"), names(results));
        assertEquals(Arrays.asList("Egg", "Green tea"), names(screen(R.id.recyclerview_timer_custom)));

        // "Green tea" was the only favourite, so deleting it empties the favourites list, and the
        // main screen hides that list.
        longPress(results, 1);
        choose("Delete");
        assertEquals(Collections.singletonList("Egg"), names(search(R.id.recyclerView_ctimer)));
        assertEquals(Collections.singletonList("Egg"), names(screen(R.id.recyclerview_timer_custom)));
        assertEquals(View.GONE, screen(R.id.recyclerview_favorite).getVisibility());

        // The snackbar's undo restores the deleted timer in both lists, and the section header
        // shows the category name followed by the new count, 2.
        click(com.google.android.material.R.id.snackbar_action);
        assertEquals(Arrays.asList("Egg", "Green tea"), names(search(R.id.recyclerView_ctimer)));
        assertEquals(main.getString(R.string.nav_menu_customtimer) + " 2", text(search(R.id.list_name1)));
    }

    @Test
    public void favoringAProgramResultRefreshesTheProgramListUnderneathAndUndoRestoresItsCount() {
        storeProgram("Tea intervals");
        open(2);
        click(R.id.action_search);
        type("tea");
        RecyclerView results = search(R.id.recyclerView_program);
        longPress(results, 0);
        choose("Favorite");

        assertEquals(View.VISIBLE, row(results, 0).findViewById(R.id.badge_favorite).getVisibility());
        // The favourites adapter on the main screen now holds the one favoured program.
        assertEquals(1, ((TimerAdapter) this.<RecyclerView>screen(R.id.recyclerview_favorite).getAdapter()).timers.size());

        longPress(results, 0);
        choose("Delete");
        // Deleting and then undoing must leave the program section header at a count of 1.
        click(com.google.android.material.R.id.snackbar_action);
        assertEquals(main.getString(R.string.nav_menu_timerprogram) + " 1", text(search(R.id.list_name2)));
    }
}
