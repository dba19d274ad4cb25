/*
 * Searches custom timers, programs and records by name as the user types, and shows each group in
 * its own RecyclerView section inside a scroll view. Every text change reloads all three groups
 * from their databases, keeps the items that HangulMatcher.matchesChoseong accepts for the query,
 * binds a new adapter to each filtered list, and then updateEmptyState shows or hides each
 * section. Long presses open ConfirmDialog menus for favorite, edit and delete. A delete first
 * snapshots the shown lists, removes the item from its database and searches again. It then offers
 * a Snackbar undo that re-saves the item and refills its list from the snapshot. A static
 * clickEnabled flag, cleared while the scroll view is dragged, gates every item click.
 */
package co.cyrovio.flattimer.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.addtimer.AddTimerFragment;
import co.cyrovio.flattimer.addtimer.CustomTimerDatabase;
import co.cyrovio.flattimer.addtimer.CustomTimerFragment;
import co.cyrovio.flattimer.addtimer.TimerData;
import co.cyrovio.flattimer.addtimer.TimerListAdapter;
import co.cyrovio.flattimer.custom_object.ConfirmDialog;
import co.cyrovio.flattimer.record.Record;
import co.cyrovio.flattimer.record.RecordDatabaseHelper;
import co.cyrovio.flattimer.record.RecordFragment;
import co.cyrovio.flattimer.record.RecordListAdapter;
import co.cyrovio.flattimer.record.RecordScreenFragment;
import co.cyrovio.flattimer.prefs.AppFlags;
import co.cyrovio.flattimer.prefs.AppUtils;
import co.cyrovio.flattimer.prefs.HangulMatcher;
import co.cyrovio.flattimer.prefs.Logger;
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.prefs.RecyclerItemClickListener;
import co.cyrovio.flattimer.program.ProgramDatabaseHelper;
import co.cyrovio.flattimer.program.ProgramEditFragment;
import co.cyrovio.flattimer.program.ProgramListFragment;
import co.cyrovio.flattimer.program.ProgramListFragment2;
import co.cyrovio.flattimer.program.TimerAdapter;
import co.cyrovio.flattimer.program.TimerSummary;
import co.cyrovio.flattimer.running_timer.TimerActivity;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {

    /**
     * Taken from the activity's support fragment manager in onCreate; the back button and
     * openProgramDetail pop its back stack.
     */
    static FragmentManager fragmentManager;
    /**
     * Holds "ctimer", "program" or "record", read from the "search" argument; reorderSearchResults
     * uses it to choose which section comes first.
     */
    static String searchCategory;
    ImageView backButton;
    EditText searchEditText;
    CustomTimerDatabase customTimerDb;
    ProgramDatabaseHelper programDb;
    View rootView;
    /**
     * The three lists are found once in onCreateView, but each search or undo sets a new adapter
     * on them.
     */
    public static RecyclerView customTimerList;
    public static RecyclerView programList;
    public static RecyclerView recordList;
    static TextView customTimerTitle;
    static TextView programTitle;
    RecordDatabaseHelper recordDb;
    LinearLayout searchLayout;
    FrameLayout customTimerResult, programResult, recordResult, emptyResult;
    SQLiteDatabase database;
    String language;
    TextView emptyText;
    ConfirmDialog dialog;
    static TimerListAdapter customTimerAdapter;
    static TimerAdapter programAdapter;
    /**
     * Full, unfiltered lists from the most recent search; openCustomTimerEdit looks up indexes in
     * customTimers, and openProgramEdit serializes programs.
     */
    static List<TimerData> customTimers;
    static List<TimerSummary> programs;
    static List<Record> records;
    static RecordListAdapter recordAdapter;
    /**
     * Filtered items currently shown; the click listeners read these fields at click time, so they
     * always see the list from the latest search.
     */
    ArrayList<TimerData> customTimerItems = new ArrayList<>();
    ArrayList<TimerSummary> programItems = new ArrayList<>();
    ArrayList<Record> recordItems = new ArrayList<>();
    /**
     * Last text typed; the delete methods search again with it so the shown results match the
     * database after the removal.
     */
    public String query;
    /**
     * Cleared while the scroll view is being dragged and set again 400 ms after the gesture ends;
     * every item tap and long press checks it first.
     */
    public static Boolean clickEnabled = true;
    /**
     * Snapshots taken by backupLists just before a delete; the refresh methods copy them back into
     * the shown lists on undo.
     */
    ArrayList<Record> recordBackup = new ArrayList<>();
    ArrayList<TimerData> customTimerBackup = new ArrayList<>();
    ArrayList<TimerSummary> programBackup = new ArrayList<>();
    /**
     * The item removed by the last delete; its name goes into the Snackbar and undo saves it back
     * to its database.
     */
    TimerData selectedCustomTimer;
    TimerSummary selectedProgram;
    Record selectedRecord;
    int selectedIndex;
    InputMethodManager inputMethodManager;
    NestedScrollView scrollView;

    /**
     * Undo for a custom timer: re-inserts the deleted timer, refreshes the custom timer screen,
     * refills the shown list from the pre-delete snapshot, then updates section visibility,
     * because the delete may have hidden a section that is now non-empty again.
     */
    private void restoreCustomTimer() {

        customTimerDb = new CustomTimerDatabase(getActivity(), false, "");
        database = customTimerDb.getWritableDatabase();
        customTimerDb.insertTimer(selectedCustomTimer);
        // A failure while refreshing the other screen is printed and ignored, so the undo still
        // reaches this screen's list.
        try {
            CustomTimerFragment.refreshCustomList(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshCustomTimers();
        updateEmptyState();

    }

    /**
     * Undo for a program; it follows the same steps as restoreCustomTimer, using the program
     * database and the program list screen.
     */
    private void restoreProgram() {

        programDb = new ProgramDatabaseHelper(getActivity(), false);
        database = programDb.getWritableDatabase();
        programDb.saveProgram(selectedProgram);
        try {
            ProgramListFragment2.refreshTimerList(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshPrograms();
        updateEmptyState();

    }

    /**
     * Undo for a record; it follows the same steps as restoreCustomTimer, but refreshRecords sets
     * no count title because the record section has none.
     */
    private void restoreRecord() {

        recordDb = new RecordDatabaseHelper(getActivity());
        database = recordDb.getWritableDatabase();
        recordDb.saveRecord(selectedRecord);
        try {
            RecordFragment.reloadRecords(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshRecords();
        updateEmptyState();

    }

    /**
     * Attaches a touch observer to the scroll view so that dragging can suppress item clicks.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupScrollView() {

        scrollView = rootView.findViewById(R.id.scrollView);
        scrollView.setSmoothScrollingEnabled(true);

        // The listener always returns false, so the scroll view still receives and handles every
        // touch and scrolls as usual.
        scrollView.setOnTouchListener((view, motionEvent) -> onScrollTouch(view, motionEvent));

    }

    /**
     * Order matters: the three searches replace the item lists first, and updateEmptyState then
     * reads their new sizes to decide what to show.
     */
    public void search(String query) {

        searchCustomTimers(query);
        searchPrograms(query);
        searchRecords(query);
        updateEmptyState();

    }

    /**
     * The tag is the one given to showDeletedSnackbar and selects the restore for the same kind of
     * item; only one branch can match.
     */
    private void undoDelete(String name, View view) {

        if (name == "ctimer") {

            restoreCustomTimer();

        }

        if (name == "program") {

            restoreProgram();

        }

        if (name == "record") {

            restoreRecord();

        }

    }

    /**
     * Example: the finger moves, so clickEnabled becomes false; the finger lifts at time t, so it
     * becomes true again at t + 400 ms, and a tap that RecyclerItemClickListener reports inside
     * that window is ignored. Every branch returns false, leaving the event to the scroll view.
     */
    private boolean onScrollTouch(View view, MotionEvent motionEvent) {

        // Item clicks are blocked while scrolling and re-enabled shortly after the gesture ends
        switch (motionEvent.getAction()) {

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // The Handler is created on the thread that delivers touch events, so the runnable
                // that re-enables clicks runs on that same thread.
                Handler handler = new Handler();
                Runnable makeEnabled = new Runnable() {
                    @Override
                    public void run() {
                        clickEnabled = true;
                    }
                };
                handler.postDelayed(makeEnabled, 400);
                return false;

            case MotionEvent.ACTION_MOVE:

                clickEnabled = false;
                return false;

            case MotionEvent.ACTION_SCROLL:

                clickEnabled = false;
                return false;

        }
        return false;

    }

    /**
     * The record menu has a single entry, delete, at index 0. position is the record's index in
     * recordItems, forwarded from the long press.
     */
    private void onRecordMenuClick(Record record, int position, AdapterView<?> parent, View view, int recordOptionPosition, long id) {

        if (recordOptionPosition == 0) {
            deleteRecord(record, position);
            dialog.dismiss();
        }

    }

    /**
     * Index 0 is the favorite toggle, whose label changes with state, so it is matched by
     * position. Edit and delete are matched by comparing the clicked row's label with the same
     * string resources that showCustomTimerMenu used to build the options.
     */
    private void onCustomTimerMenuClick(TimerData timer, AdapterView<?> parent, View view, int position, long id) {

        // R.id.button is the text view that the menu's ArrayAdapter fills, so its text is the
        // option label that was tapped.
        Button menuButton = view.findViewById(R.id.button);
        String menuString = menuButton.getText().toString();

        if (position == 0) {

            toggleCustomTimerFavorite(timer);
            dialog.dismiss();

        }

        if (menuString.equals(getResources().getString(R.string.edit))) {

            openCustomTimerEdit(timer, customTimers);
            dialog.dismiss();

        }

        if (menuString.equals(getResources().getString(R.string.delete))) {

            deleteCustomTimer(timer);
            dialog.dismiss();

        }

    }

    /**
     * Same dispatch as onCustomTimerMenuClick: index 0 toggles the favorite, and the edit and
     * delete labels are matched by text. Edit opens the editor in edit mode with the full program
     * list.
     */
    private void onProgramMenuClick(TimerSummary program, AdapterView<?> parent, View view, int position, long id) {

        Button menuButton = view.findViewById(R.id.button);
        String menuString = menuButton.getText().toString();

        if (position == 0) {

            toggleProgramFavorite(program);
            dialog.dismiss();

        }

        if (menuString.equals(getResources().getString(R.string.edit))) {

            openProgramEdit(true, programs, program);
            dialog.dismiss();

        }

        if (menuString.equals(getResources().getString(R.string.delete))) {

            deleteProgram(program);
            dialog.dismiss();

        }

    }

    /**
     * Focus is requested first so the edit text is the focused view when the soft keyboard is
     * shown for it.
     */
    private void showKeyboard() {

        searchEditText.requestFocus();
        inputMethodManager.showSoftInput(searchEditText, 0);

    }

    /**
     * The category string travels in the fragment arguments under "search" and is read back into
     * searchCategory in onCreate and onCreateView.
     */
    public static SearchFragment newInstance (String search) {

        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("search", search);
        fragment.setArguments(args);

        return fragment;

    }

    /**
     * The flag is flipped on the object itself, which is the same instance held in the shown list,
     * and then saved. The row is rebound to show the new state without a new search.
     */
    private void toggleCustomTimerFavorite(TimerData data) {

        CustomTimerDatabase db = new CustomTimerDatabase(getActivity(), true, data.getName());

        if (data.getFavorite()) {

            data.setFavorite(false);

        } else {

            data.setFavorite(true);

        }

        db.saveTimer(data);
        customTimerAdapter.notifyDataSetChanged();

        try {

            CustomTimerFragment.refreshCustomList(getActivity());

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Flips the favorite flag on the same object that programItems holds, saves it with
     * updateProgram, and re-renders the rows so the new state shows without another search; the
     * program list screen is then refreshed, and a failure there is only printed.
     */
    private void toggleProgramFavorite(TimerSummary program) {

        ProgramDatabaseHelper helper = new ProgramDatabaseHelper(getActivity(), true);

        if (program.getFavorite()) {

            program.setFavorite(false);

        } else {

            program.setFavorite(true);

        }

        helper.updateProgram(program);
        programAdapter.notifyDataSetChanged();

        try {
            ProgramListFragment2.refreshTimerList(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Used by undo. It refills the shown list from the pre-delete snapshot, binds a fresh
     * adapter and shows the count title again.
     */
    public void refreshCustomTimers() {

        // Clearing cannot affect the snapshot, because backupLists copied it into a separate list.
        customTimerItems.clear();
        customTimerItems = new ArrayList<>();
        customTimerItems.addAll(customTimerBackup);
        customTimerAdapter = new TimerListAdapter(getActivity(), customTimerItems);
        customTimerList.setAdapter(customTimerAdapter);
        customTimerAdapter.notifyDataSetChanged();
        customTimerTitle.setText(getResources().getString(R.string.nav_menu_customtimer) + " " + customTimerItems.size());

    }

    /**
     * Same as refreshCustomTimers for programs, but it refills the existing programItems object
     * before binding a new adapter and resetting the count title.
     */
    public void refreshPrograms() {

        programItems.clear();
        programItems.addAll(programBackup);
        programAdapter = new TimerAdapter(getActivity(), programItems);
        programList.setAdapter(programAdapter);
        programAdapter.notifyDataSetChanged();
        programTitle.setText(getResources().getString(R.string.nav_menu_timerprogram) + " " + programItems.size());

    }

    /**
     * Refills recordItems from the pre-delete snapshot and binds a new adapter; records have no
     * count title to update.
     */
    public void refreshRecords() {

        recordItems.clear();
        recordItems.addAll(recordBackup);
        recordAdapter = new RecordListAdapter(getActivity(), recordItems);
        recordList.setAdapter(recordAdapter);
        recordAdapter.notifyDataSetChanged();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs the shared running flag each time the fragment resumes; onPause clears that flag.
        Logger.log("서브프레임 스테이트" + AppFlags.Companion.isRunning());

    }

    /**
     * Empties the shown lists and notifies the adapters bound to them. In the shown code it is
     * only called after search has created those adapters: on delete, and right after the search
     * for an empty query.
     */
    public void clearLists() {

        customTimerItems.clear();
        customTimerAdapter.notifyDataSetChanged();
        programItems.clear();
        programAdapter.notifyDataSetChanged();
        recordItems.clear();
        recordAdapter.notifyDataSetChanged();

    }

    /**
     * The selected item and the snapshot are stored before the database delete and the new search,
     * because search replaces customTimerItems with a list that no longer holds the item. Example:
     * query shows [A, B]; deleting A snapshots [A, B], the search shows [B], and undo inserts A
     * and restores [A, B].
     */
    public void deleteCustomTimer(TimerData data) {

        selectedCustomTimer = data;
        backupLists();
        selectedIndex = customTimerItems.indexOf(data);
        customTimerDb = new CustomTimerDatabase(getActivity(), false, "");
        database = customTimerDb.getWritableDatabase();
        customTimerDb.deleteByName(database, data.getName());

        try {
            CustomTimerFragment.refreshCustomList(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // clearLists empties the old lists, then search rebuilds all three groups from the
        // databases with the current query before the Snackbar appears.
        clearLists();
        search(query);
        showDeletedSnackbar("ctimer");

    }

    /**
     * Same sequence as deleteCustomTimer for programs: record the item, snapshot, delete by name,
     * refresh the program screen, search again, and offer undo.
     */
    public void deleteProgram(TimerSummary program) {

        selectedProgram = program;
        backupLists();
        selectedIndex = programItems.indexOf(program);
        programDb = new ProgramDatabaseHelper(getActivity(), false);
        database = programDb.getWritableDatabase();
        programDb.deleteByName(database, program.getName());

        try {
            ProgramListFragment2.refreshTimerList(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        clearLists();
        search(query);
        showDeletedSnackbar("program");

    }

    /**
     * position is an index into recordItems, already converted by toRecordIndex at the long press;
     * the item saved for undo is read from that index, and the record passed in is the one deleted
     * from the database.
     */
    public void deleteRecord(Record record, int position) {

        selectedRecord = recordItems.get(position);
        backupLists();
        selectedIndex = position;
        recordDb = new RecordDatabaseHelper(getActivity());
        database = recordDb.getWritableDatabase();
        recordDb.deleteRecord(database, record);

        try {
            RecordFragment.reloadRecords(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        clearLists();
        search(query);
        showDeletedSnackbar("record");

    }

    /**
     * The tag picks which selected item's name appears in the message; the undo action passes the
     * same tag on to undoDelete. The message shows for Snackbar.LENGTH_LONG.
     */
    public void showDeletedSnackbar(String name) {

        String itemName = "";

        if (name == "ctimer") {

            itemName = selectedCustomTimer.getName();

        }

        if (name == "program") {

            itemName = selectedProgram.getName();

        }

        if (name == "record") {

            itemName = selectedRecord.getName();

        }

        Snackbar snackbar = Snackbar.make(
                rootView, itemName + " " + getResources().getString(R.string.has_been_deleted), Snackbar.LENGTH_LONG)
                .setAction(getResources().getString(R.string.undo), view -> undoDelete(name, view));
        View snackbarView = snackbar.getView();
        // snackbar_text is the Material Snackbar's message view; its text and the undo action are
        // both colored white.
        TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();

    }

    /**
     * Puts the chosen category first and the other two after it in a fixed rotation, with the
     * empty-result placeholder always last. Example: "program" gives programs, records, custom
     * timers, then the placeholder. Any other value leaves the layout's own order.
     */
    public void reorderSearchResults() {

        if (searchCategory.equals("ctimer")) {

            // All children are removed first because addView throws IllegalStateException for a
            // view that already has a parent.
            searchLayout.removeAllViews();
            searchLayout.addView(customTimerResult);
            searchLayout.addView(programResult);
            searchLayout.addView(recordResult);
            searchLayout.addView(emptyResult);

        }

        if (searchCategory.equals("program")) {

            searchLayout.removeAllViews();
            searchLayout.addView(programResult);
            searchLayout.addView(recordResult);
            searchLayout.addView(customTimerResult);
            searchLayout.addView(emptyResult);

        }

        if (searchCategory.equals("record")) {

            searchLayout.removeAllViews();
            searchLayout.addView(recordResult);
            searchLayout.addView(customTimerResult);
            searchLayout.addView(programResult);
            searchLayout.addView(emptyResult);

        }

    }

    /**
     * Copies the shown lists into new list objects so that later clearing or replacing of the item
     * lists leaves the snapshot intact; the elements themselves are shared, not copied.
     */
    public void backupLists() {

        customTimerBackup = new ArrayList<>();
        programBackup = new ArrayList<>();
        recordBackup = new ArrayList<>();
        customTimerBackup.addAll(customTimerItems);
        programBackup.addAll(programItems);
        recordBackup.addAll(recordItems);

    }

    /**
     * Adds the editor on top of sub_frame rather than replacing it, and puts it on the back stack
     * so back returns here. The index passed is the timer's position in the full customTimers
     * list, not in the filtered list: with full [X, Y, Z] and only Z shown, it is 2.
     */
    public void openCustomTimerEdit(TimerData data, List<TimerData> timerData) {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.screen_enter_from_bottom,
                R.anim.blank,
                R.anim.blank,
                R.anim.screen_exit_to_bottom
        );

        transaction.add(R.id.sub_frame, AddTimerFragment.Companion.newInstance(customTimers.indexOf(data), data), "FragmentSub");
        transaction.addToBackStack(null);
        transaction.commit();

        // commit only schedules the transaction, so loadTimerNames runs before the new fragment's
        // views are created.
        AddTimerFragment.Companion.loadTimerNames(timerData);

    }

    /**
     * These views are used by reorderSearchResults, updateEmptyState and the search methods, so
     * this must run in onCreateView before any of them.
     */
    public void findSearchViews() {

        searchLayout = rootView.findViewById(R.id.linear_search);
        customTimerResult = rootView.findViewById(R.id.search_result_ctimer);
        programResult = rootView.findViewById(R.id.search_result_program);
        recordResult = rootView.findViewById(R.id.search_result_record);
        customTimerTitle = rootView.findViewById(R.id.list_name1);
        programTitle = rootView.findViewById(R.id.list_name2);
        emptyResult = rootView.findViewById(R.id.search_result_empty);

    }

    /**
     * A tap starts the timer and a long press opens its menu; the adapter position is used
     * directly as an index into customTimerItems, the list the adapter was built from.
     */
    public void setupCustomTimerList() {

        customTimerList = rootView.findViewById(R.id.recyclerView_ctimer);
        customTimerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        customTimerList.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), customTimerList, new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {

                        if (clickEnabled) {

                            startTimer(customTimerItems.get(position));

                        }

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                        if (clickEnabled) {

                            showCustomTimerMenu(customTimerItems.get(position));

                        }

                    }
                }
                )
        );

    }

    /**
     * A tap opens the program's detail screen with the filtered list, and a long press opens its
     * menu; positions index programItems directly.
     */
    public void setupProgramList() {

        programList = rootView.findViewById(R.id.recyclerView_program);
        programList.setLayoutManager(new LinearLayoutManager(getActivity()));
        programList.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), programList, new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {

                        if (clickEnabled) {

                            openProgramDetail(programItems, programItems.get(position));

                        }

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                        if (clickEnabled) {

                            showProgramMenu(programItems.get(position));

                        }

                    }
                }
                )
        );

    }

    /**
     * Unlike the other lists, record positions are converted by recordAdapter.toRecordIndex before
     * indexing recordItems. The long press forwards that converted index so the delete uses the
     * same entry.
     */
    public void setupRecordList() {

        recordList = rootView.findViewById(R.id.recyclerView_record);
        recordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recordList.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), recordList, new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {

                        if (clickEnabled) {

                            openRecordSave(recordItems.get(recordAdapter.toRecordIndex(position)));

                        }

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                        if (clickEnabled) {

                            int index = recordAdapter.toRecordIndex(position);
                            showRecordMenu(recordItems.get(index), index);

                        }

                    }
                }
                )
        );

    }

    /**
     * Reloads every custom timer from the database on each call, keeps those whose name matches
     * the query, binds a new adapter, and sets the title to the label plus the count, for example
     * three matches gives the label followed by " 3".
     */
    public void searchCustomTimers(String query) {

        customTimerItems = new ArrayList<>();
        customTimers = new ArrayList<>();
        customTimerDb = new CustomTimerDatabase(getActivity(), false, "");
        customTimers = customTimerDb.getAllTimers();

        for (TimerData data : customTimers) {

            if (HangulMatcher.matchesChoseong(data.getName(), query)) {

                customTimerItems.add(data);

            }

        }

        customTimerAdapter = new TimerListAdapter(getActivity(), customTimerItems);
        customTimerList.setAdapter(customTimerAdapter);
        customTimerAdapter.notifyDataSetChanged();
        customTimerTitle.setText(getResources().getString(R.string.nav_menu_customtimer) + " " + customTimerItems.size());

    }

    /**
     * Same filtering for programs; the full list stays in programs for the edit screen, while
     * programItems holds the matches shown and counted in the title.
     */
    public void searchPrograms(String query) {

        programItems = new ArrayList<>();
        programs = new ArrayList<>();
        programDb = new ProgramDatabaseHelper(getActivity(), false);
        programs = programDb.loadAll();

        for (TimerSummary program : programs) {

            if (HangulMatcher.matchesChoseong(program.getName(), query)) {

                programItems.add(program);

            }

        }

        programAdapter = new TimerAdapter(getActivity(), programItems);
        programList.setAdapter(programAdapter);
        programAdapter.notifyDataSetChanged();
        programTitle.setText(getResources().getString(R.string.nav_menu_timerprogram) + " " + programItems.size());

    }

    /**
     * Same filtering for records, without a count title.
     */
    public void searchRecords(String query) {

        recordItems = new ArrayList<>();
        records = new ArrayList<>();
        recordDb = new RecordDatabaseHelper(getActivity());
        records = recordDb.loadRecords();

        for (Record record : records) {

            if (HangulMatcher.matchesChoseong(record.getName(), query)) {

                recordItems.add(record);

            }

        }

        recordAdapter = new RecordListAdapter(getActivity(), recordItems);
        recordList.setAdapter(recordAdapter);
        recordAdapter.notifyDataSetChanged();

    }

    /**
     * Builds a one-entry menu (delete) in a ConfirmDialog. On dismiss it calls refresh on whatever
     * adapter recordAdapter holds at that moment, which after a delete is the new one bound by the
     * search.
     */
    public void showRecordMenu(Record record, int position) {

        String[] recordOptions = {getResources().getString(R.string.delete)};

        dialog = new ConfirmDialog(getActivity());
        dialog.setTitle(record.getName());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customDialog = inflater.inflate(R.layout.dialog_list_view, null);
        ListView listView = customDialog.findViewById(R.id.list_view);

        // Each option string is placed in the R.id.button view of dialog_list_item, which is where
        // the click handlers read the label back.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_list_item, R.id.button, recordOptions);
        listView.setAdapter(adapter);
        listView.setDivider(null);

        listView.setOnItemClickListener((parent, view, recordOptionPosition, id) ->
                onRecordMenuClick(record, position, parent, view, recordOptionPosition, id));
        dialog.setOnDismissListener(dialogInterface -> recordAdapter.refresh());
        dialog.show();
        dialog.setBottomView(customDialog);

    }

    /**
     * Three options: index 0 reads unfavorite or favorite depending on the timer's current flag,
     * followed by edit and delete; onCustomTimerMenuClick dispatches on them.
     */
    public void showCustomTimerMenu(TimerData data) {

        String[] options = new String[3];
        String favoriteTitle = "";

        if (data.getFavorite()) {

            favoriteTitle = getResources().getString(R.string.unfavorite);

        } else {

            favoriteTitle = getResources().getString(R.string.favorite);

        }

        options[0] = favoriteTitle;
        options[1] = getResources().getString(R.string.edit);
        options[2] = getResources().getString(R.string.delete);
        dialog = new ConfirmDialog(getActivity());
        dialog.setTitle(data.getName());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customDialog = inflater.inflate(R.layout.dialog_list_view, null);
        ListView listView = customDialog.findViewById(R.id.list_view);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_list_item, R.id.button, options);
        listView.setAdapter(adapter);
        listView.setDivider(null);

        listView.setOnItemClickListener((parent, view, position, id) ->
                onCustomTimerMenuClick(data, parent, view, position, id));
        dialog.show();
        dialog.setBottomView(customDialog);

    }

    /**
     * Builds the same three-option menu for a program; onProgramMenuClick handles the choice.
     */
    public void showProgramMenu(TimerSummary program) {

        String[] options = new String[3];
        String favoriteTitle = "";

        if (program.getFavorite()) {

            favoriteTitle = getResources().getString(R.string.unfavorite);

        } else {

            favoriteTitle = getResources().getString(R.string.favorite);

        }

        options[0] = favoriteTitle;
        options[1] = getResources().getString(R.string.edit);
        options[2] = getResources().getString(R.string.delete);
        dialog = new ConfirmDialog(getActivity());
        dialog.setTitle(program.getName());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customDialog = inflater.inflate(R.layout.dialog_list_view, null);
        ListView listView = customDialog.findViewById(R.id.list_view);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_list_item, R.id.button, options);
        listView.setAdapter(adapter);
        listView.setDivider(null);

        listView.setOnItemClickListener((parent, view, position, id) ->
                onProgramMenuClick(program, parent, view, position, id));
        dialog.show();
        dialog.setBottomView(customDialog);

    }

    /**
     * The device language decides where the quoted query goes in the no-result message; the
     * fragment manager and input method manager are kept for the back button and the keyboard.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        language = AppUtils.getDeviceLanguage();

        if (getArguments() != null) {

            searchCategory = getArguments().getString("search");

        }

        fragmentManager = getActivity().getSupportFragmentManager();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    /**
     * Builds the screen in dependency order: scroll view, search bar border, section views, the
     * three lists, the back button and the search field, then the initial visibility, the text
     * listener and the section order.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        // The search bar's background is cast to GradientDrawable and given a 10 px border in the
        // toolbar color, which Color.parseColor must be able to read.
        String toolbarColor = ThemeUtils.getToolbarColor(getActivity());
        setupScrollView();
        RelativeLayout relativeSearch = rootView.findViewById(R.id.search_bar);
        GradientDrawable drawable = (GradientDrawable) relativeSearch.getBackground();
        drawable.setStroke(10, ColorStateList.valueOf(Color.parseColor(toolbarColor)));
        findSearchViews();
        emptyText = rootView.findViewById(R.id.text_search_empty);
        emptyText.setText(getResources().getString(R.string.enter_search_term));
        setupCustomTimerList();
        setupProgramList();
        setupRecordList();
        backButton = rootView.findViewById(R.id.button_back);
        backButton.setOnClickListener(view -> fragmentManager.popBackStack());
        searchEditText = rootView.findViewById(R.id.edit_text);
        // The keyboard request is posted to the edit text's queue to run 100 ms later, after
        // onCreateView has returned the layout.
        searchEditText.postDelayed(() -> SearchFragment.this.showKeyboard(), 100);
        // With all lists empty and no text yet, this hides the three sections and leaves the
        // placeholder with its prompt text as inflated.
        updateEmptyState();

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                query = charSequence.toString();
                search(query);

                if (query.equals("")) {

                    clearLists();
                    emptyResult.setVisibility(View.VISIBLE);
                    emptyText.setText(getResources().getString(R.string.enter_search_term));

                }

                updateEmptyState();

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        if (getArguments() != null) {

            searchCategory = getArguments().getString("search");

        }

        // Runs after findSearchViews has found the section containers it moves.
        reorderSearchResults();

        return rootView;

    }

    @Override
    public void onPause() {

        super.onPause();
        // Clears the shared running flag whenever this fragment leaves the foreground.
        AppFlags.Companion.setRunning(false);

    }

    /**
     * Serializes the given list to JSON with Gson and replaces the sub_frame content with the
     * program editor, using the back stack entry name "ProgramList"; the menu passes true for mode
     * and the full programs list.
     */
    public void openProgramEdit(Boolean mode, List<TimerSummary> programList, TimerSummary data) {

        Gson gson = new Gson();
        String items = gson.toJson(programList);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.screen_enter_from_bottom,
                R.anim.blank,
                R.anim.blank,
                R.anim.screen_exit_to_bottom
        );
        transaction.replace(R.id.sub_frame, ProgramEditFragment.newInstance(mode, items, data), "FragmentProgramChild");
        transaction.addToBackStack("ProgramList");

        transaction.commit();

    }

    /**
     * The popBackStack call is queued before the new transaction, so it runs first. The program
     * detail then replaces frame_main, not sub_frame, and receives the filtered programItems as
     * JSON.
     */
    public void openProgramDetail(List<TimerSummary> programList, TimerSummary program) {

        fragmentManager.popBackStack();
        Gson gson = new Gson();
        String items = gson.toJson(programList);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.screen_enter_from_bottom,
                R.anim.blank,
                R.anim.blank,
                R.anim.screen_exit_to_bottom
        );
        transaction.replace(R.id.frame_main, ProgramListFragment.newInstance(items, program), "FragmentProgramChild");
        transaction.addToBackStack("ProgramList");

        transaction.commit();

    }

    /**
     * Passes the record as JSON to RecordScreenFragment in sub_frame; it slides in from the bottom
     * and slides out to the bottom, both on entry and when popped.
     */
    public void openRecordSave(Record record) {

        Gson gson = new Gson();
        String item = gson.toJson(record);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.screen_enter_from_bottom,
                R.anim.screen_exit_to_bottom,
                R.anim.screen_enter_from_bottom,
                R.anim.screen_exit_to_bottom
        );

        transaction.replace(R.id.sub_frame, RecordScreenFragment.newInstance(item), "RecordSave");
        transaction.addToBackStack(null);

        transaction.commit();

    }

    /**
     * Each section is visible exactly when its list is non-empty. If all three are empty and text
     * was typed, the placeholder shows the no-result message with the query in quotes: in Korean
     * the quoted query comes first, in other languages it comes after. If all are empty and the
     * text is empty, the placeholder is left as it is.
     */
    public void updateEmptyState() {

        if (customTimerItems.size() != 0) {

            customTimerResult.setVisibility(View.VISIBLE);

        } else {

            customTimerResult.setVisibility(View.GONE);

        }

        if (programItems.size() != 0) {

            programResult.setVisibility(View.VISIBLE);

        } else {

            programResult.setVisibility(View.GONE);

        }

        if (recordItems.size() != 0) {

            recordResult.setVisibility(View.VISIBLE);

        } else {

            recordResult.setVisibility(View.GONE);

        }

        if (customTimerItems.size() == 0 && programItems.size() == 0 && recordItems.size() == 0) {

            if (searchEditText.getText().length() != 0) {

                emptyResult.setVisibility(View.VISIBLE);

                if (language.equals("ko")) {

                    emptyText.setText("\"" + searchEditText.getText().toString() + "\"" + getResources().getString(R.string.no_search_result));

                } else {

                    emptyText.setText(getResources().getString(R.string.no_search_result) + " \"" + searchEditText.getText().toString() + "\"");

                }

            }

        } else {

            emptyResult.setVisibility(View.GONE);

        }
    }

    /**
     * Saves the timer as JSON, its name and its length in seconds (the count divided by 1000, so
     * 90000 gives 90) as the previous timer, then starts TimerActivity with the full count and the
     * name as extras.
     */
    public void startTimer(TimerData item) {

        Gson gson = new Gson();
        String itemGson = gson.toJson(item);
        SettingsPrefs.Companion.savePreviousTimerItem(itemGson, getActivity());
        SettingsPrefs.Companion.saveTimerName(item.getName(), getActivity());
        SettingsPrefs.Companion.savePreviousTimerLengthSeconds(item.getCount() / 1000, getActivity());
        Intent intent = new Intent(getActivity(), TimerActivity.class);
        intent.putExtra("timerLength", item.getCount());
        intent.putExtra("timerName", item.getName());
        startActivity(intent);

    }

}
