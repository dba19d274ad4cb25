/*
 * Shows the stored timer programs in two non-scrolling lists inside one scroll view: all programs
 * sorted by name, and the favorites filtered from them. Program data is loaded through
 * ProgramDatabaseHelper into the static timerPrograms list, from which favoritePrograms, both
 * adapters and the count labels are rebuilt after each delete, undo or favorite toggle. Taps open
 * the detail screen, long presses open an options dialog, and swipes open the editor or delete the
 * program with an undo snackbar. Lists, adapters and views are static, so the static refresh
 * methods work only after onCreateView has set them up, and clickEnabled blocks taps while the
 * scroll view is dragged.
 */
package co.cyrovio.flattimer.program;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.custom_object.ConfirmDialog;
import co.cyrovio.flattimer.prefs.RecyclerItemClickListener;
import co.cyrovio.flattimer.prefs.SwipeCallback;
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProgramListFragment2 extends Fragment {

    //========== Object Declaration

    //Objects from other classes
    static ProgramDatabaseHelper database;

    //Default objects
    SQLiteDatabase writableDatabase;
    /**
     * Default shared preferences, read on each resume for the timer sound setting.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    NestedScrollView scrollView;
    FragmentManager fragmentManager;
    InputMethodManager inputMethodManager;

    //Argument key for restarting with the last program
    static String restartKey = "ProgramRestart";

    //Declaration of booleans & integer objects
    public static Boolean clickEnabled = true;

    /**
     * Re-read in onResume with true as the default when the key is unset.
     */
    boolean soundEnabled;
    /**
     * Position the deleted program held in timerPrograms, found by indexOf, so -1 when it was not
     * in the list.
     */
    int selectedIndex;

    //Declaration of object list & arrays
    static List<TimerSummary> timerPrograms;
    /**
     * Holds the same TimerSummary objects as timerPrograms, not copies, so a change to one shows
     * in both lists.
     */
    static List<TimerSummary> favoritePrograms;

    //Declaration of custom object
    TimerSummary selectedProgram;

    //Declaration of view objects
    ConfirmDialog optionsDialog;
    /**
     * Static so the static refresh methods can reach them; they point at the views of the last
     * inflated layout.
     */
    private static RecyclerView timerRecyclerView;
    private static RecyclerView favoriteRecyclerView;
    /**
     * Each refresh builds a new adapter rather than updating this one.
     */
    static TimerAdapter timerAdapter;
    static TimerAdapter favoriteAdapter;

    //Variable on Shared Preferences
    public final String jsonKey = "json_list_sorted_data_string";
    public final String preferenceFileName = "preference_file";

    View rootView;
    /**
     * Labels show a string resource, a space and the list size.
     */
    static AppCompatTextView favoriteCountText;
    static AppCompatTextView timerCountText;

    /**
     * Fragments need a public no-argument constructor; options are passed through newInstance
     * arguments instead.
     */
    public ProgramListFragment2() { }

    /**
     * Reloads all programs from the database and rebuilds the main list's adapter. Favorites,
     * counts and the favorites section's visibility follow 300 ms later on the calling thread's
     * Handler, after timerPrograms already points at the reloaded list.
     */
    public static void refreshTimerList(Context context) {

        /*
         * Refresh the list view to reflect changes made in the database
         */
        timerPrograms.clear();
        // The old list is emptied before the static field points at a freshly loaded, name-sorted
        // list.
        timerPrograms = loadPrograms(context);
        timerAdapter = new TimerAdapter(context, timerPrograms);
        timerRecyclerView.setAdapter(timerAdapter);
        timerAdapter.notifyDataSetChanged();

        // The delayed block reads the static fields when it runs, so a second refresh within 300
        // ms leaves both blocks using the newest list.
        new Handler().postDelayed(() -> {
            refreshFavoriteList(context);
            updateCounts(context);
            updateFavoriteVisibility();
        }, 300);
    }

    public static void refreshFavoriteList(Context context) {

        /*
        * Refresh the favorite list to reflect changes made in the database
        */
        favoritePrograms.clear();
        // Filters the current timerPrograms, so this must follow a reload of that list to show
        // fresh favorites.
        favoritePrograms = filterFavorites(timerPrograms);
        favoriteAdapter = new TimerAdapter(context, favoritePrograms);
        favoriteRecyclerView.setAdapter(favoriteAdapter);
        favoriteAdapter.notifyDataSetChanged();

    }

    public static List<TimerSummary> loadPrograms(Context context) {
        /*
         * Load previously saved timer count-down program from storage
         */
        database = new ProgramDatabaseHelper(context, false);
        List<TimerSummary> programs = database.loadAll();
        // Sorting uses case-sensitive String.compareTo, so for example "Zed" sorts before "apple".
        Collections.sort(programs, new NameComparator());
        return programs;
    }

    static class NameComparator implements Comparator<TimerSummary> {
        public int compare(TimerSummary t1, TimerSummary t2) {
            /*
             * Compare key to sort TimerProgram by Program Name
             */
            String name1 = t1.getName();
            String name2 = t2.getName();
            // A program with a null name throws NullPointerException here and stops the sort.
            return name1.compareTo(name2);
        }
    }

    public static List<TimerSummary> filterFavorites(List<TimerSummary> programs) {
        /*
         * Filter list of TimerSummary, select the row with true value on its favorite state
         */
        List<TimerSummary> favorites = new ArrayList<>();
        for (int i = 0; i < programs.size(); i++) {
            try {
                // A NullPointerException raised by this check, such as from a null entry, is
                // caught and printed and that entry is skipped.
                if (programs.get(i).getFavorite()) {
                    favorites.add(programs.get(i));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return favorites;
    }

    private static void updateFavoriteVisibility() {
        /*
         * Show / hide list view related to the favorite program according to its size
         */
        if (favoritePrograms.size() < 1) {
            favoriteRecyclerView.setVisibility(View.GONE);
            favoriteCountText.setVisibility(View.GONE);
        } else {
            favoriteRecyclerView.setVisibility(View.VISIBLE);
            favoriteCountText.setVisibility(View.VISIBLE);
        }
    }

    private void undoDelete() {
        /*
         * Reverse the deletion of the subject program and refresh the TimerProgram list
         */
        database = new ProgramDatabaseHelper(getActivity(), false);
        writableDatabase = database.getWritableDatabase();
        // Reinserts the snapshot kept by deleteProgram; its number is set from the loaded row, so
        // the row comes back under its old id, and nothing is inserted if the name is already
        // stored again.
        database.saveProgram(selectedProgram);

        try {
            refreshTimerList(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The restart flag makes onCreateView reopen the previously viewed program once.
     */
    public static ProgramListFragment2 newInstance(boolean restart) {
        ProgramListFragment2 fragment = new ProgramListFragment2();
        Bundle args = new Bundle();
        args.putBoolean(restartKey, restart);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All fragment transactions in this screen go through the parent fragment manager.
        fragmentManager = getParentFragmentManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferencesEditor = preferences.edit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        /*
         * Show list of action item menu on Toolbar
         */
        menu.clear();
        // tintMenuIcons tints the first two items of this menu.
        inflater.inflate(R.menu.toolbar_menu_plus_n_search, menu);
        tintMenuIcons(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /*
         * Handle the action items on Toolbar: add a new program or open the search
         */
        int itemId = item.getItemId();
        // Items other than plus and search fall through to the superclass unhandled.
        if (itemId != R.id.action_menu_plus) {
            if (itemId == R.id.action_search) {
                MainActivity.showSearchFragment("program");
            }
        } else {
            // The editor gets the full program list together with an empty program numbered 0,
            // then the soft keyboard is hidden.
            openEditFragment(false, timerPrograms, newEmptyProgram());
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_program_list, container,false);
        // The count labels must be found before updateCounts runs below.
        favoriteCountText = rootView.findViewById(R.id.list_name1);
        timerCountText = rootView.findViewById(R.id.list_name2);

        // Order matters: the favorites list filters timerPrograms, so setupTimerList must run
        // first, and the counts and visibility need both lists.
        setupScrollView();
        setupTimerList();
        setupFavoriteList();

        updateCounts(getActivity());
        updateFavoriteVisibility();
        applyTheme();

        //Program List on restart
        if (getArguments() != null) {
            if (getArguments().getBoolean(restartKey)) {
                // Removing the key keeps a later view recreation, such as returning from the back
                // stack, from reopening the program again.
                getArguments().remove(restartKey);
                restoreProgram();
            }
        }

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // used.
        setHasOptionsMenu(true);
        MainActivity.applyToolbarElevation(getActivity(), false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        soundEnabled = preferences.getBoolean("stateTimerSound", true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void restoreProgram() {
        /*
         * Reopen the program stored as JSON before the restart
         */
        String json = SettingsPrefs.Companion.getPreviousProgramItem(getActivity());
        Gson gson = new Gson();
        // The program saved as JSON before the restart is rebuilt with Gson and opened with the
        // full list.
        TimerSummary singleProgram = gson.fromJson(json,TimerSummary.class);
        openDetailFragment(timerPrograms,singleProgram);
    }

    public void deleteProgram(TimerSummary timerSummary) {
        /*
         * Delete selected sequence from list of TimerSummary
         */
        selectedProgram = timerSummary;
        // indexOf compares with TimerSummary.equals and gives -1 when no entry matches.
        selectedIndex = timerPrograms.indexOf(timerSummary);

        database = new ProgramDatabaseHelper(getActivity(), false);
        writableDatabase = database.getWritableDatabase();
        // Deleting by name removes every row with that name, and deleteByName closes
        // writableDatabase.
        database.deleteByName(writableDatabase, timerSummary.getName());

        // A failure while refreshing is printed, and the undo snackbar still appears.
        try {
            refreshTimerList(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        showDeleteSnackbar();
    }

    public TimerSummary newEmptyProgram() {
        /*
         * Create new object TimerSummary and set default values
         */
        TimerSummary summary = new TimerSummary();
        // Number 0 and empty name and label are the defaults the editor receives for a new
        // program.
        summary.setNumber(0);
        summary.setName("");
        summary.setLabel("");
        return summary;
    }

    public void showProgramMenu(TimerSummary timerSummary) {
        /*
         * Show list of action item menu of TimerSummary over ListView
         */
        String optionItem1 = timerSummary.getFavorite() ? getResources().getString(R.string.unfavorite) : "";
        String optionItem2 = !timerSummary.getFavorite() ? getResources().getString(R.string.favorite) : optionItem1;
        String optionItem3 = getResources().getString(R.string.edit);
        String optionItem4 = getResources().getString(R.string.delete);
        String[] optionList = new String[] { optionItem2, optionItem3, optionItem4 };

        optionsDialog = new ConfirmDialog(getActivity());
        optionsDialog.setTitle(timerSummary.getName());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_list_view, null);

        ListView listView = dialogView.findViewById(R.id.list_view);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.dialog_list_item,R.id.button,optionList);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        // The clicked position and row are passed on so the handler can tell which option was
        // chosen.
        listView.setOnItemClickListener((parent, view, position, id) -> onListItemSelected(timerSummary, parent, view, position, id));

        optionsDialog.show();
        // The option list is attached to the dialog after show().
        optionsDialog.setBottomView(dialogView);
    }

    private void onListItemSelected(TimerSummary timerSummary, AdapterView<?> parent, View view, int position, long id) {
        /*
         * Handle the option chosen in the program dialog
         */
        Button itemSelected = view.findViewById(R.id.button);
        String textResult = itemSelected.getText().toString();

        // Position 0 is the favorite toggle whatever its text, while edit and delete are matched
        // by label text; each check runs on its own.
        if (position == 0) {
            /* Toggle the favorite state of the TimerSummary */
            toggleFavorite(timerSummary);
            optionsDialog.dismiss();
        }
        if (textResult.equals(getResources().getString(R.string.edit))) {
            /* Open EditFragment to edit selected timerSummary */
            openEditFragment(true, timerPrograms, timerSummary);
            optionsDialog.dismiss();
        }
        if (textResult.equals(getResources().getString(R.string.delete))) {
            /* Delete selected item on list of TimerProgram */
            deleteProgram(timerSummary);
            optionsDialog.dismiss();
        }
    }

    private void toggleFavorite(TimerSummary timerSummary) {

        /*
         * Manipulate the value of selected TimerProgram's favorite boolean state
         */
        ProgramDatabaseHelper databaseHelper = new ProgramDatabaseHelper(getActivity(), true);

        if (timerSummary.getFavorite()) {
            timerSummary.setFavorite(false);
        } else timerSummary.setFavorite(true);

        // Favorites, counts and visibility are refreshed at once here and again after 300 ms by
        // refreshTimerList's delayed block.
        databaseHelper.updateProgram(timerSummary);
        refreshTimerList(getActivity());
        refreshFavoriteList(getActivity());
        updateCounts(getActivity());
        updateFavoriteVisibility();
    }

    public void setupTimerList () {
        /*
         * Create RecyclerAdapter for main list of TimerSummary
         */
        timerRecyclerView = rootView.findViewById(R.id.recyclerview_timer_program);
        // The list does not scroll on its own; the surrounding NestedScrollView moves both lists
        // together.
        timerRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        timerPrograms = loadPrograms(getActivity());
        timerAdapter = new TimerAdapter(getActivity(), timerPrograms);
        timerRecyclerView.setAdapter(timerAdapter);

        timerRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), timerRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // clickEnabled is false while the scroll view is dragged, so the touch that ends a
                // scroll does not open a program.
                if (clickEnabled) {
                    // The detail screen gets the whole list as JSON plus the tapped program.
                    openDetailFragment(timerPrograms,timerPrograms.get(position));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (clickEnabled) {
                    showProgramMenu(timerPrograms.get(position));
                }
            }
        }));

        SwipeCallback swipeCallback = new SwipeCallback(getActivity());
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(timerRecyclerView);

        swipeCallback.setOnSwipeListener(new SwipeCallback.OnSwipeListener() {
            @Override
            public void onEditSwiped(int position) {
                TimerSummary timerSummary = timerPrograms.get(position);
                openEditFragment(true, timerPrograms, timerSummary);
                // Notifying the adapter rebinds every row, including the swiped one, while the
                // editor opens.
                timerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDeleteSwiped(int position) {
                TimerSummary timerSummary = timerPrograms.get(position);
                // deleteProgram reloads from the database and rebuilds both adapters, so the
                // swiped row disappears.
                deleteProgram(timerSummary);
            }
        });
    }

    public void setupFavoriteList () {
        /*
         * Create RecyclerAdapter for favoriteList view
         */
        favoriteRecyclerView = rootView.findViewById(R.id.recyclerview_favorite);
        favoriteRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // Favorites are filtered from timerPrograms, so setupTimerList must already have loaded
        // it.
        favoritePrograms = filterFavorites(timerPrograms);
        favoriteAdapter = new TimerAdapter(getActivity(), favoritePrograms);
        favoriteRecyclerView.setAdapter(favoriteAdapter);

        favoriteRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), favoriteRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (clickEnabled) {
                    // Positions here index favoritePrograms, while the detail screen still
                    // receives the full list.
                    openDetailFragment(timerPrograms,favoritePrograms.get(position));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (clickEnabled) {
                    showProgramMenu(favoritePrograms.get(position));
                }
            }
        }));

        SwipeCallback swipeCallback = new SwipeCallback(getActivity());
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(favoriteRecyclerView);

        swipeCallback.setOnSwipeListener(new SwipeCallback.OnSwipeListener() {
            @Override
            public void onEditSwiped(int position) {
                TimerSummary timerSummary = favoritePrograms.get(position);
                // The editor checks the new title against every program, as the detail screen does.
                openEditFragment(true, timerPrograms, timerSummary);
                favoriteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDeleteSwiped(int position) {
                TimerSummary timerSummary = favoritePrograms.get(position);
                deleteProgram(timerSummary);
            }
        });
    }

    public void openEditFragment(Boolean editMode, List<TimerSummary> list, TimerSummary timerSummary) {
        Gson gson = new Gson();
        // The full list is serialized with Gson and handed to the editor as a JSON string.
        String json = gson.toJson(list);

        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.screen_enter_from_bottom, R.anim.blank, R.anim.blank, R.anim.screen_exit_to_bottom);

        // The editor replaces the sub_frame container and joins the back stack as ProgramList, so
        // Back returns to this list.
        fragmentTransaction.replace(R.id.sub_frame, ProgramEditFragment.newInstance(editMode, json, timerSummary), "FragmentProgramChild").addToBackStack("ProgramList").commit();
    }

    public void openDetailFragment(List<TimerSummary> list, TimerSummary timerSummary) {
        Gson gson = new Gson();
        String json = gson.toJson(list);

        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.screen_enter_from_bottom, R.anim.blank, R.anim.blank, R.anim.screen_exit_to_bottom);

        // Unlike the editor, the detail screen replaces frame_main, under the same tag and back
        // stack name.
        fragmentTransaction.replace(R.id.frame_main, ProgramListFragment.newInstance(json, timerSummary), "FragmentProgramChild").addToBackStack("ProgramList").commit();
    }

    public void showDeleteSnackbar() {
        // The message names the program kept in selectedProgram, and its undo action reinserts
        // that program through undoDelete.
        Snackbar snackbar = Snackbar.make(rootView,
                selectedProgram.getName() + " " + getResources().getString(R.string.has_been_deleted),Snackbar.LENGTH_LONG
        ).setAction(getResources().getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoDelete();
            }
        });

        TextView mainTextView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Message and action text are forced to white regardless of the theme.
        mainTextView.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    private static void updateCounts(Context context) {
        // Sizes are read at call time; for example 5 programs with 2 favorites give the favorite
        // label plus " 2" and the program label plus " 5".
        favoriteCountText.setText(context.getResources().getString(R.string.favorite)+" "+ favoritePrograms.size());
        timerCountText.setText(context.getResources().getString(R.string.nav_menu_timerprogram)+" "+ timerPrograms.size());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupScrollView() {
        scrollView = rootView.findViewById(R.id.scrollView);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setOnTouchListener((view, motionEvent) -> handleScrollTouch(view, motionEvent));
    }

    private boolean handleScrollTouch(View view, MotionEvent motionEvent) {
        // Toolbar elevation follows the scroll offset on every touch event.
        MainActivity.updateToolbarElevation(getActivity(), view.getScrollY());

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_SCROLL:
                // Any drag or scroll motion blocks taps on both lists.
                clickEnabled = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Taps come back 400 ms after the finger lifts or the gesture is cancelled, so the
                // lift that ends a drag cannot count as a tap.
                new Handler().postDelayed(() -> clickEnabled = true, 400);
                break;
        }
        // Returning false leaves the event to the scroll view, so scrolling itself still works.
        return false;
    }

    public void applyTheme() {
        ThemePreferences.themePrefs.isColorDark(ThemePreferences.themePrefs.getThemeColorCode(getActivity()));
        // The theme style is applied to the hosting activity.
        ThemeUtils.applyThemeStyle(getActivity());
    }

    public void tintMenuIcons(Menu menu) {
        Boolean darkTheme = ThemePreferences.themePrefs.isColorDark(ThemePreferences.themePrefs.getThemeColorCode(getActivity()));
        // The menu must hold at least two items; the first two icons are tinted.
        Drawable plusIcon = menu.getItem(0).getIcon();
        Drawable searchIcon = menu.getItem(1).getIcon();

        // MULTIPLY tinting makes both icons white on dark theme colors and black on light ones.
        if (darkTheme) {
            plusIcon.setColorFilter(getResources().getColor(R.color.color_background_white), PorterDuff.Mode.MULTIPLY);
            searchIcon.setColorFilter(getResources().getColor(R.color.color_background_white), PorterDuff.Mode.MULTIPLY);
        } else {
            plusIcon.setColorFilter(getResources().getColor(R.color.color_text_black), PorterDuff.Mode.MULTIPLY);
            searchIcon.setColorFilter(getResources().getColor(R.color.color_text_black), PorterDuff.Mode.MULTIPLY);
        }
    }

}
