/*
 * Shows the saved custom timers as two stacked lists: favorites above and all timers below, both
 * inside one scroll view. onCreateView builds them in a set order: the custom list loads and sorts
 * the static timers list, and then the favorites list filters that same list. The lists, adapters
 * and count labels are static, so the static refresh methods rebuild them from the database after
 * a delete, an undo or a favorite toggle. Long-press options and swipes lead to editing, deleting
 * (with an undo snackbar that re-inserts the deleted timer) or toggling favorite, and a tap saves
 * the timer to preferences and starts TimerActivity.
 */
package co.cyrovio.flattimer.addtimer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.prefs.SwipeCallback;
import co.cyrovio.flattimer.running_timer.TimerActivity;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomTimerFragment extends Fragment {

    public final String preferenceFileName = "preference_file";
    public final String jsonKey = "json_list_sorted_data_string";
    // Item clicks are ignored while the list is being scrolled.
    public static Boolean touchEnabled = true;
    /**
     * Position the last deleted timer had in timers before it was removed.
     */
    int selectedIndex;
    private Paint paint = new Paint();
    View rootView;
    FragmentManager fragmentManager;
    /**
     * Static view, adapter and list references shared with the static refresh methods. They stay
     * null until onCreateView has run.
     */
    static RecyclerView customRecyclerView;
    static RecyclerView favoriteRecyclerView;
    static TimerListAdapter customAdapter;
    static TimerListAdapter favoriteAdapter;
    static TimerNameComparator comparator;

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    ConfirmDialog optionsDialog;
    TimerData selectedTimer;

    /**
     * The full timer list, sorted after loading. The custom adapter displays it and click
     * positions index into it.
     */
    static List<TimerData> timers;
    /**
     * The favorite subset of timers. It holds the same objects, so changes to an item show in both
     * lists.
     */
    static List<TimerData> favoriteTimers;

    boolean isUpdateMode = false;

    static CustomTimerDatabase database;
    SQLiteDatabase writableDb;
    static AppCompatTextView favoriteCountText;
    static AppCompatTextView customCountText;
    NestedScrollView scrollView;

    /**
     * Reloads every timer from the database and sets a new adapter rather than updating the old
     * one. It needs setupCustomList to have run first, because timers and customRecyclerView are
     * only assigned there. The favorite list, count titles and favorites visibility are rebuilt
     * 300 ms later, so until then they still show the old favorites.
     */
    public static void refreshCustomList(Context context) {
        Log.d("로그", "RefreshRecyclerView");
        // Clearing empties the old list object before the new one is assigned, so the previous
        // adapter is left with an empty list until the new adapter is set.
        timers.clear();
        timers = loadTimers(context);
        customAdapter = new TimerListAdapter(context, timers);
        customRecyclerView.setAdapter(customAdapter);
        customAdapter.notifyDataSetChanged();
        new Handler().postDelayed(() -> {
            refreshFavoriteList(context);
            updateCountTitles(context);
            updateFavoriteVisibility();
        }, 300);
    }

    /**
     * Filters the static timers list, so after a reload it must run after timers has been
     * replaced.
     */
    public static void refreshFavoriteList(Context context) {
        Log.d("로그", "RefreshRecyclerViewFavorite");
        favoriteTimers.clear();
        favoriteTimers = filterFavorites(timers);
        favoriteAdapter = new TimerListAdapter(context, favoriteTimers);
        favoriteRecyclerView.setAdapter(favoriteAdapter);
        favoriteAdapter.notifyDataSetChanged();
    }

    public static List<TimerData> loadTimers(Context context) {
        // Also replaces the static database field with a plain instance (no update mode, empty
        // original name).
        database = new CustomTimerDatabase(context, false, "");
        List<TimerData> timers = database.getAllTimers();
        filterFavorites(timers);
        comparator = new TimerNameComparator();
        // Sorts the loaded list in place with TimerNameComparator.
        Collections.sort(timers, comparator);
        return timers;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupScrollView() {
        scrollView = rootView.findViewById(R.id.scrollView);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setOnTouchListener((view, event) -> onScrollTouch(view, event));
    }

    private boolean onScrollTouch(View view, MotionEvent event) {
        // The toolbar elevation follows the scroll offset on every touch event.
        MainActivity.updateToolbarElevation(getActivity(), view.getScrollY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_SCROLL:
                touchEnabled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                touchEnabled = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Clicks come back 400 ms after the finger lifts, so the touch that ends a drag
                // does not open a timer.
                new Handler().postDelayed(() -> touchEnabled = true, 400);
                break;
        }
        // Returning false leaves the event to the scroll view, so scrolling still works.
        return false;
    }

    /**
     * Builds a new list that holds the same TimerData objects. An item whose favorite check throws
     * NullPointerException is logged and left out.
     */
    public static List<TimerData> filterFavorites(List<TimerData> list) {
        List<TimerData> favorites = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            try {
                if (list.get(i).getFavorite()) {
                    favorites.add(list.get(i));
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        return favorites;
    }

    public static void updateCountTitles(Context context) {
        // Labels read like the string resource followed by the count, for example the favorite
        // label and then 3.
        favoriteCountText.setText(context.getResources().getString(R.string.favorite) + " " + favoriteTimers.size());
        customCountText.setText(context.getResources().getString(R.string.nav_menu_customtimer) + " " + timers.size());
    }

    private void onUndoClick(View view) {
        restoreTimer();
    }

    /**
     * Row 0 is always the favorite or unfavorite entry, so it is handled by position. Edit and
     * delete are recognized by comparing the button's text with the string resources.
     */
    private void onOptionClick(TimerData timerData, AdapterView<?> adapterView, View view, int position, long id) {
        Button optionName = view.findViewById(R.id.button);
        String text = optionName.getText().toString();
        if (position == 0) {
            toggleFavorite(timerData);
            optionsDialog.dismiss();
        }
        if (text.equals(getResources().getString(R.string.edit))) {
            openEditTimerFragment(timerData, timers);
            optionsDialog.dismiss();
        }
        if (text.equals(getResources().getString(R.string.delete))) {
            deleteTimer(timerData);
            optionsDialog.dismiss();
        }
    }

    private void toggleFavorite(TimerData timerData) {
        // Passing the current name as originalName means saveTimer sees an unchanged name, skips
        // the duplicate check and updates the row found by created time.
        CustomTimerDatabase database = new CustomTimerDatabase(getActivity(), true, timerData.getName());
        if (timerData.getFavorite()) {
            timerData.setFavorite(false);
        } else {
            timerData.setFavorite(true);
        }
        database.saveTimer(timerData);
        // refreshCustomList also schedules a second favorites refresh 300 ms later. The direct
        // calls below update the favorites section right away.
        refreshCustomList(getActivity());
        refreshFavoriteList(getActivity());
        updateCountTitles(getActivity());
        updateFavoriteVisibility();
    }

    private static void updateFavoriteVisibility() {
        // The favorites title and list are hidden while there are no favorites.
        if (favoriteTimers.size() < 1) {
            favoriteRecyclerView.setVisibility(View.GONE);
            favoriteCountText.setVisibility(View.GONE);
        } else {
            favoriteRecyclerView.setVisibility(View.VISIBLE);
            favoriteCountText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-inserts the timer held from the last delete. The delete removed every row with that name,
     * so in insert mode the duplicate check finds none and a new row is added with a new _id.
     */
    private void restoreTimer() {
        database = new CustomTimerDatabase(getActivity(), isUpdateMode, "");
        writableDb = database.getWritableDatabase();
        database.insertTimer(selectedTimer);
        try {
            refreshCustomList(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_plus:
                addTimer();
                break;
            case R.id.action_search:
                MainActivity.showSearchFragment("ctimer");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void deleteTimer(TimerData timerData) {
        selectedTimer = timerData;
        // selectedTimer is kept for the snackbar's undo. A second delete before undo replaces it,
        // so only the latest deletion can be restored.
        selectedIndex = timers.indexOf(timerData);
        database = new CustomTimerDatabase(getActivity(), isUpdateMode, "");
        writableDb = database.getWritableDatabase();
        // Deletes by name, so all rows with this name are removed, not only the row that was
        // shown.
        database.deleteByName(writableDb, timerData.getName());
        try {
            refreshCustomList(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        showDeleteSnackbar();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void showDeleteSnackbar() {
        Snackbar snackbar = Snackbar.make(rootView, selectedTimer.getName() + " " + getResources().getString(R.string.has_been_deleted), Snackbar.LENGTH_LONG)
                .setAction(getResources().getString(R.string.undo), view -> onUndoClick(view));
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    public void addTimer() {
        TimerData defaultTimer = createEmptyTimer();
        openNewTimerFragment(defaultTimer, timers);
    }

    /**
     * Only name, time and created time are set, all to empty strings. The other fields keep
     * TimerData's defaults.
     */
    public TimerData createEmptyTimer() {
        TimerData data = new TimerData();
        data.setName("");
        data.setTime("");
        data.setCreatedTime("");
        return data;
    }

    public void setupCustomList() {
        customRecyclerView = rootView.findViewById(R.id.recyclerview_timer_custom);
        // Vertical scrolling in the list is turned off so the outer NestedScrollView scrolls both
        // lists as one page.
        customRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // This is where the static timers list is first assigned. setupFavoriteList and the
        // refresh methods read it.
        timers = loadTimers(getActivity());
        customAdapter = new TimerListAdapter(getActivity(), timers);
        customRecyclerView.setAdapter(customAdapter);
        customRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), customRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (touchEnabled) {
                    openTimer(timers.get(position));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (touchEnabled) {
                    timers.get(position);
                    showTimerOptions(timers.get(position));
                }
            }
        }));
        SwipeCallback swipeCallback = new SwipeCallback(getActivity());
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(customRecyclerView);
        swipeCallback.setOnSwipeListener(new SwipeCallback.OnSwipeListener() {
            @Override
            public void onEditSwiped(int position) {
                TimerData timerData = timers.get(position);
                openEditTimerFragment(timerData, timers);
                // Notifying the adapter redraws the swiped row, so it returns to place while the
                // edit screen opens over it.
                customAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDeleteSwiped(int position) {
                TimerData timerData = timers.get(position);
                deleteTimer(timerData);
            }
        });
    }

    /**
     * Must run after setupCustomList, because it filters the timers list that setupCustomList
     * loaded.
     */
    public void setupFavoriteList() {
        favoriteRecyclerView = rootView.findViewById(R.id.recyclerview_favorite);
        favoriteRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        favoriteTimers = filterFavorites(timers);
        favoriteAdapter = new TimerListAdapter(getActivity(), favoriteTimers);
        favoriteRecyclerView.setAdapter(favoriteAdapter);
        favoriteRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), favoriteRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (touchEnabled) {
                    openTimer(favoriteTimers.get(position));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (touchEnabled) {
                    showTimerOptions(favoriteTimers.get(position));
                }
            }
        }));
        SwipeCallback swipeCallback = new SwipeCallback(getActivity());
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(favoriteRecyclerView);
        swipeCallback.setOnSwipeListener(new SwipeCallback.OnSwipeListener() {
            @Override
            public void onEditSwiped(int position) {
                TimerData timerData = favoriteTimers.get(position);
                // Edit is given the full timers list, and the index passed to the edit screen is
                // the timer's position in that full list, not in favorites.
                openEditTimerFragment(timerData, timers);
                favoriteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDeleteSwiped(int position) {
                TimerData timerData = favoriteTimers.get(position);
                deleteTimer(timerData);
            }
        });
    }

    public void showTimerOptions(TimerData timerData) {
        String favoriteText = timerData.getFavorite() ? getResources().getString(R.string.unfavorite) : "";
        // The first entry is "favorite" for a timer that is not a favorite and "unfavorite" for
        // one that is, which onOptionClick handles by its position 0.
        String[] timerOptions = {!timerData.getFavorite() ? getResources().getString(R.string.favorite) : favoriteText,
                getResources().getString(R.string.edit), getResources().getString(R.string.delete)};
        optionsDialog = new ConfirmDialog(getActivity());
        optionsDialog.setTitle(timerData.getName());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_list_view, null);
        ListView listView = view.findViewById(R.id.list_view);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.dialog_list_item, R.id.button, timerOptions);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setOnItemClickListener((adapterView, optionView, position, id) -> onOptionClick(timerData, adapterView, optionView, position, id));
        // The dialog is shown before the list view is attached as its bottom view.
        optionsDialog.show();
        optionsDialog.setBottomView(view);
    }

    public void openNewTimerFragment(TimerData timerData, List<TimerData> timers) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The new-timer screen is added on top inside sub_frame and put on the back stack, so Back
        // removes it and shows this list again.
        fragmentTransaction.setCustomAnimations(R.anim.screen_enter_from_bottom, R.anim.blank, R.anim.blank, R.anim.screen_exit_to_bottom);
        fragmentTransaction.add(R.id.sub_frame, AddTimerFragment.Companion.newInstance(0, timerData), "FragmentSub");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        // Hands the current timer list to AddTimerFragment after the transaction is committed.
        AddTimerFragment.Companion.loadTimerNames(timers);
    }

    public void openEditTimerFragment(TimerData timerData, List<TimerData> timers) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.screen_enter_from_bottom, R.anim.blank, R.anim.blank, R.anim.screen_exit_to_bottom);
        // The index comes from the static timers list, not from the parameter, and is -1 if the
        // object is not in it.
        fragmentTransaction.add(R.id.sub_frame, AddTimerFragment.Companion.newInstance(this.timers.indexOf(timerData), timerData), "FragmentSub");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        AddTimerFragment.Companion.loadTimerNames(timers);
    }

    public void applyTheme() {
        ThemeUtils.applyThemeStyle(getActivity());
    }

    public void tintMenuIcons(Menu menu) {
        // Icons are tinted white on a dark theme color and black otherwise. Items 0 and 1 are
        // assumed to be plus and search, in the order the menu resource inflates them.
        Boolean isDarkTheme = ThemePreferences.themePrefs.isColorDark(ThemePreferences.themePrefs.getThemeColorCode(getActivity()));
        Drawable plusIcon = menu.getItem(0).getIcon();
        Drawable searchIcon = menu.getItem(1).getIcon();
        if (isDarkTheme) {
            plusIcon.setColorFilter(getResources().getColor(R.color.color_background_white), PorterDuff.Mode.MULTIPLY);
            searchIcon.setColorFilter(getResources().getColor(R.color.color_background_white), PorterDuff.Mode.MULTIPLY);
        } else {
            plusIcon.setColorFilter(getResources().getColor(R.color.color_text_black), PorterDuff.Mode.MULTIPLY);
            searchIcon.setColorFilter(getResources().getColor(R.color.color_text_black), PorterDuff.Mode.MULTIPLY);
        }
    }

    public void openTimer(TimerData data) {
        Gson gson = new Gson();
        String previousTimerItem = gson.toJson(data);
        SettingsPrefs.Companion.savePreviousTimerItem(previousTimerItem, getActivity());
        SettingsPrefs.Companion.saveTimerName(data.getName(), getActivity());
        // The saved length is count divided by 1000, for example 90500 becomes 90 seconds, while
        // the intent extra carries the raw count.
        SettingsPrefs.Companion.savePreviousTimerLengthSeconds(data.getCount()/1000, getActivity());
        Intent intent = new Intent(getActivity(), TimerActivity.class);
        intent.putExtra("timerLength", data.getCount());
        intent.putExtra("timerName",  data.getName());
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferencesEditor = preferences.edit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left by another fragment, so plus and search end up at
        // indexes 0 and 1 for tintMenuIcons.
        menu.clear();
        inflater.inflate(R.menu.toolbar_menu_plus_n_search, menu);
        tintMenuIcons(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timer_list, container, false);
        // The count labels must be found before setup, because updateCountTitles and
        // updateFavoriteVisibility use these static references.
        favoriteCountText = rootView.findViewById(R.id.list_name1);
        customCountText = rootView.findViewById(R.id.list_name2);
        setupScrollView();
        // The custom list must be set up before the favorites list, since favorites are filtered
        // from the timers it loads.
        setupCustomList();
        setupFavoriteList();
        updateCountTitles(getActivity());
        updateFavoriteVisibility();
        applyTheme();
        setHasOptionsMenu(true);
        MainActivity.applyToolbarElevation(getActivity(), false);
        return rootView;
    }
}
