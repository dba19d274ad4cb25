/*
 * Shows the saved records as a date-sorted list with a header row, and lets the user open one,
 * delete one or undo a delete. Loading runs loadSortedRecords, then convertLegacyDates, then the
 * sort. When stored dates use an older format, the rows are rewritten in the background and
 * reloadRecords swaps in a fresh adapter afterwards. The list, adapter, RecyclerView, storage
 * helper and body layout are static, so the static reload methods act on whichever fragment view
 * set them last. A deleted record is kept in selectedRecord so the snackbar can name it and undo
 * can save it again.
 */
package co.cyrovio.flattimer.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.custom_object.ConfirmDialog;
import co.cyrovio.flattimer.prefs.Logger;
import co.cyrovio.flattimer.prefs.RecyclerItemClickListener;
import co.cyrovio.flattimer.prefs.SwipeCallback;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;
import co.cyrovio.flattimer.stopwatch.StopwatchFragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RecordFragment extends Fragment {

    /**
     * Static so that reloadRecords can reach it without an instance; onCreateView and
     * setupRecyclerView both assign it.
     */
    private static RecyclerView recyclerView;
    /**
     * Replaced by reloadRecords after each load, delete or undo. Listeners read this field when an
     * event fires, so they use the current adapter.
     */
    static RecordListAdapter adapter;
    /**
     * The list the current adapter shows; clicks map adapter positions into it through
     * toRecordIndex.
     */
    static List<Record> records;
    /**
     * Reassigned with a new helper by loadSortedRecords, deleteRecord and undoDelete. The
     * conversion task writes through whatever it holds when the task runs.
     */
    static RecordDatabaseHelper storage;
    static RelativeLayout bodyLayout;
    /**
     * Holds the conversion subscription so the completion callback can dispose it.
     */
    static Disposable loadTask;
    androidx.fragment.app.FragmentManager fragmentManager;
    View rootView;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    InputMethodManager inputMethodManager;
    SQLiteDatabase database;
    boolean soundEnabled;
    /**
     * Set by deleteRecord, and read by the snackbar text and by undoDelete.
     */
    Record selectedRecord;
    int selectedPosition;
    public final String sortedDataKey = "json_list_sorted_data_string";
    public final String preferenceFileName = "preference_file";
    private Paint paint = new Paint();

    /**
     * Rewrites every record whose date Gson cannot read as a Date. When that is needed, the method
     * returns an empty list; convertedList is filled only inside the lambda passed to loadTask, and
     * the list is reloaded from storage once that lambda has run.
     */
    public static List<Record> convertLegacyDates(Context context, List<Record> records) {
        boolean isConversionNeeded = needsConversion(records);
        if (isConversionNeeded) {
            Toast.makeText(context, context.getResources().getString(R.string.toast_date_convert), Toast.LENGTH_LONG).show();

            // The spinner is centred in bodyLayout and removed again in the completion callback.
            ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Uses the static bodyLayout, assigned in onCreateView before setupRecyclerView loads records.
            bodyLayout.addView(progressBar, params);

            List<Record> convertedList = new ArrayList<>();

            // The loop runs on an io thread over this copy, so later changes to the passed list on
            // the main thread don't reach it.
            List<Record> tempRecords = new ArrayList<>();
            tempRecords.addAll(records);

            // Convert the stored dates in the background, then rewrite the storage and reload the list
            loadTask = Observable.fromCallable(() -> {
                Record convertedRecord;
                for (int i=0; i<tempRecords.size(); i++) {
                    Gson gson = new Gson();
                    Record existingRecord = tempRecords.get(i);
                    String name = existingRecord.getName();
                    String data = existingRecord.getData();
                    String legacyDate = existingRecord.getDate();
                    // Each stored date is parsed by DateParser and written back as Gson's JSON for
                    // that Date, which is the form needsConversion and DateComparator read.
                    Date date = DateParser.parseDate(context, legacyDate);
                    String serializedDate = gson.toJson(date);

                    // Name, data, memo and date are copied; recordId is not set, as the rows are
                    // inserted anew.
                    convertedRecord = new Record();
                    convertedRecord.setName(name);
                    convertedRecord.setData(data);
                    convertedRecord.setMemo(existingRecord.getMemo());
                    convertedRecord.setDate(serializedDate);

                    convertedList.add(convertedRecord);
                }

                // Storage is replaced wholesale: all rows are cleared, then the converted list is
                // saved. This relies on storage having been set by loadSortedRecords before this
                // method was called.
                storage.clearRecords();
                storage.saveRecords(convertedList);

                // fromCallable needs a non-null value; the subscriber does not read it.
                return false;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        // reloadRecords reads storage again. By then the dates parse, so
                        // needsConversion returns false and no second conversion starts.
                        reloadRecords(context);
                        bodyLayout.removeView(progressBar);
                        loadTask.dispose();
                    });
            // Assigns the parameter, not the static field, so the caller sorts and returns an
            // empty list, and the screen stays empty until the reload.
            records = new ArrayList<>();
        }
        // When no conversion is needed, the same list object that was passed in is returned.
        return records;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentManager = getFragmentManager();

        // The default shared preferences back soundEnabled, which onResume reads.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferencesEditor = preferences.edit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the items inflated here, so the indexes 0 and 1 that
        // tintMenuIcons uses point at them.
        menu.clear();
        inflater.inflate(R.menu.toolbar_menu_plus_n_search, menu);
        tintMenuIcons(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_plus:
                // Switches the main frame to a new stopwatch screen and marks a navigation entry.
                // It then hides the soft keyboard using rootView's window token.
                replaceMainFragment(new StopwatchFragment());
                MainActivity.checkNavigationItem(4);

                inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                break;
            case R.id.action_search:
                MainActivity.showSearchFragment("record");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_record_list, container, false);

        bodyLayout = rootView.findViewById(R.id.body_record);
        recyclerView = rootView.findViewById(R.id.recyclerview_record_list);

        // setupRecyclerView looks up the list inside rootView, so rootView must be inflated before
        // this call.
        setupRecyclerView();
        applyTheme();

        setHasOptionsMenu(true);
        MainActivity.applyToolbarElevation(getActivity(), false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume so a changed setting is seen; it defaults to true when unset.
        soundEnabled = preferences.getBoolean("stateTimerSound", true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public static void reloadRecords(Context context) {
        // Clears the old list, which the old adapter still references, then loads a new sorted
        // list and binds a new adapter to it.
        records.clear();

        records = loadSortedRecords(context);

        adapter = new RecordListAdapter(context, records);
        // Drops the view holders cached for the old adapter before the new adapter is set.
        recyclerView.getRecycledViewPool().clear();
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true as soon as one record's date fails to parse as a Date through Gson, and the
     * loop stops at that record. An empty list returns false without building a Gson.
     */
    public static boolean needsConversion(List<Record> records) {
        boolean isNeed = false;
        if (records.size() > 0) {
            Gson gson = new Gson();
            for (Record record : records) {
                try {
                    Type dateType = new TypeToken<Date>(){}.getType();
                    Date date = gson.fromJson(record.getDate(), dateType);
                    Logger.log("checkNeedConvert try : " + date);
                } catch (JsonParseException e) {
                    isNeed = true;
                    Logger.log("checkNeedConvert JsonParseException : "+isNeed);
                    break;
                }
            }
        }
        Logger.log("checkNeedConvert results : "+isNeed);
        return isNeed;
    }

    public static List<Record> loadSortedRecords(Context context) {
        // Builds a new helper on each call and stores it in the static field that the conversion
        // task later writes through.
        storage = new RecordDatabaseHelper(context);
        List<Record> storageRecords = storage.loadRecords();
        List<Record> sortedRecords = storageRecords;

        // While a background conversion runs, this returns an empty list.
        sortedRecords = convertLegacyDates(context, sortedRecords);

        // Sorts in place, ascending by date.
        Collections.sort(sortedRecords, new DateComparator());

        // For stored dates of March, January and February, the order returned is January,
        // February, March.
        return sortedRecords;
    }

    private void onDeleteOptionSelected(Record record,
                                        int index,
                                        ConfirmDialog confirmDialog,
                                        AdapterView adapterView,
                                        View view,
                                        int which,
                                        long id) {
        // Entry 0 is the only entry, the delete item built in showRecordMenu; that menu's dismiss
        // listener then refreshes the adapter.
        switch (which) {
            case 0:
                deleteRecord(record, index);
                confirmDialog.dismiss();
                break;
        }
    }

    private void undoDelete() {
        // Saves the record held since deleteRecord back to storage and rebuilds the list. Because
        // the reload sorts by date, the record then sits where its date places it, not necessarily
        // at selectedPosition.
        storage = new RecordDatabaseHelper(getActivity());
        database = storage.getWritableDatabase();
        storage.saveRecord(selectedRecord);

        try {
            reloadRecords(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteRecord(Record record, int index) {
        // The record at that index is kept for the snackbar text and for undo. Storage deletes the
        // record that was passed in.
        selectedRecord = records.get(index);
        selectedPosition = index;

        storage = new RecordDatabaseHelper(getActivity());
        database = storage.getWritableDatabase();
        storage.deleteRecord(database, record);
        try {
            // The rebuild installs a new adapter. If it throws, the exception is printed and the
            // snackbar still shows.
            reloadRecords(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must follow the assignment of selectedRecord above, which supplies the name in the
        // snackbar text.
        showDeletedSnackbar();
    }

    public void showDeletedSnackbar() {
        // Undo calls undoDelete, which saves selectedRecord again. A second delete before undo
        // replaces selectedRecord, so undo restores only the latest deleted record.
        Snackbar snackbar = Snackbar.make(rootView, selectedRecord.getName() + " " + getResources().getString(R.string.has_been_deleted), Snackbar.LENGTH_LONG)
                .setAction(getResources().getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        undoDelete();
                    }
                });

        // White is set on the snackbar's own text view and on its action text.
        View snackbarView = snackbar.getView();
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    public void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recyclerview_record_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Loads and sorts the records, which may start a background date conversion that calls
        // reloadRecords when it finishes.
        records = loadSortedRecords(getActivity());

        adapter = new RecordListAdapter(getActivity(), records);
        recyclerView.setAdapter(adapter);

        // Elevation is off only when the list cannot scroll up, that is when it sits at its top;
        // every other state turns it on.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (!recyclerView.canScrollVertically(-1)) {
                    MainActivity.applyToolbarElevation(getActivity(), false);
                } else if (!recyclerView.canScrollVertically(1)) {
                    MainActivity.applyToolbarElevation(getActivity(), true);
                } else {
                    MainActivity.applyToolbarElevation(getActivity(), true);
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Adapter positions count the header row, so toRecordIndex subtracts one; for
                // example, position 3 opens records.get(2).
                openRecordSave(records.get(adapter.toRecordIndex(position)));
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A long press opens the delete menu for that record, passing the same index that
                // deleteRecord later uses.
                showRecordMenu(records.get(adapter.toRecordIndex(position)), adapter.toRecordIndex(position));
            }
        }));

        // The header row does not move; record rows keep only the delete swipe.
        SwipeCallback swipeCallback = new SwipeCallback(getActivity()) {
            @Override
            public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
                // Flags of 0 allow no drag or swipe on the header; every other row uses
                // SwipeCallback's flags.
                return holder.getItemViewType() == adapter.headerViewType ? 0 : super.getMovementFlags(rv, holder);
            }
        };
        swipeCallback.setSwipeEnabled(false);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        swipeCallback.setOnSwipeListener(new SwipeCallback.OnSwipeListener() {
            @Override
            public void onDeleteSwiped(int position) {
                // A delete swipe takes the same path as the menu's delete, with the index shifted
                // past the header.
                Record record = records.get(adapter.toRecordIndex(position));
                deleteRecord(record, adapter.toRecordIndex(position));
            }

            @Override
            public void onEditSwiped(int position) {

            }
        });
    }

    public void showRecordMenu(Record record, int index) {
        // There is a single entry, which onDeleteOptionSelected handles as entry 0.
        String[] items = new String[] {
                getResources().getString(R.string.delete)
        };

        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setTitle(record.getName());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_list_view, null);
        ListView listView = view.findViewById(R.id.list_view);

        //list view setting
        ListAdapter listAdapter = new ArrayAdapter(getActivity(), R.layout.dialog_list_item, R.id.button, items);
        listView.setAdapter(listAdapter);
        listView.setDivider(null);
        listView.setOnItemClickListener((adapterView, itemView, which, id) -> {
            onDeleteOptionSelected(record, index, confirmDialog, adapterView, itemView, which, id);
        });
        // Refreshes whichever adapter the static field holds at dismiss time, which after a delete
        // is the new one built by reloadRecords.
        confirmDialog.setOnDismissListener(dialogInterface -> {
            adapter.refresh();
        });
        confirmDialog.show();
        confirmDialog.setBottomView(view);
    }

    public void replaceMainFragment(Fragment fragment) {
        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replaces the main frame without adding to the back stack, always under the tag
        // "Stopwatch".
        transaction.replace(R.id.frame_main, fragment, "Stopwatch");
        transaction.commit();
    }

    public void openRecordSave(Record record) {
        Gson gson = new Gson();
        // Gson serializes the record's fields, recordId included, into the JSON handed to
        // RecordScreenFragment.newInstance.
        String recordData = gson.toJson(record);
        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Set custom animation
        transaction.setCustomAnimations(R.anim.screen_enter_from_bottom, R.anim.screen_exit_to_bottom, R.anim.screen_enter_from_bottom, R.anim.screen_exit_to_bottom);

        transaction.replace(R.id.sub_frame, RecordScreenFragment.newInstance(recordData), "RecordSave");
        // Added to the back stack, so back pops the screen with the pop exit animation.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void applyTheme() {
        String themeColorCode = ThemePreferences.themePrefs.getThemeColorCode(getActivity());
        Boolean isDarkColor = ThemePreferences.themePrefs.isColorDark(themeColorCode);

        ThemeUtils.applyThemeStyle(getActivity());
    }

    public void tintMenuIcons(Menu menu) {
        String themeColorCode = ThemePreferences.themePrefs.getThemeColorCode(getActivity());
        Boolean isDarkColor = ThemePreferences.themePrefs.isColorDark(themeColorCode);

        // The indexes follow onCreateOptionsMenu, which clears the menu before inflating, so item
        // 0 is the plus item and item 1 is the search item.
        Drawable menuPlus = menu.getItem(0).getIcon();
        Drawable menuSearch = menu.getItem(1).getIcon();

        // MULTIPLY tints both icons white on a dark theme colour and black on a light one.
        if (isDarkColor) {
            menuPlus.setColorFilter(getResources().getColor(R.color.color_background_white), PorterDuff.Mode.MULTIPLY);
            menuSearch.setColorFilter(getResources().getColor(R.color.color_background_white), PorterDuff.Mode.MULTIPLY);
        } else {
            menuPlus.setColorFilter(getResources().getColor(R.color.color_text_black), PorterDuff.Mode.MULTIPLY);
            menuSearch.setColorFilter(getResources().getColor(R.color.color_text_black), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Ascending by the Date each getDate() holds. Both dates must be non-null, because compareTo
     * is called on the first one.
     */
    static class DateComparator implements Comparator<Record> {
        /**
         * A single Gson is shared by all comparisons instead of one being built per call.
         */
        private static final Gson gson = new Gson();

        @Override
        public int compare(Record record1, Record record2) {
            // Dates are stored as JSON strings, so every comparison parses both records' dates
            // again.
            Date date1 = gson.fromJson(record1.getDate(), Date.class);
            Date date2 = gson.fromJson(record2.getDate(), Date.class);
            return date1.compareTo(date2);
        }
    }
}
