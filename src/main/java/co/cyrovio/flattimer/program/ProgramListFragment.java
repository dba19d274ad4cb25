/*
 * Shows one saved timer program as a reorderable list of items, lets the user tick which items to
 * run, and launches the timer screen with that selection. A TimerSummary arrives as JSON in the
 * arguments; onCreate unpacks its number, name and item list, and onCreateView builds the
 * switches, buttons and list around that data. Pressing Start narrows programData to the checked
 * items, writes the run settings and the narrowed summary through SettingsPrefs, clears the back
 * stack and starts TimerProgramActivity. The list, its adapter, the root view and the total-time
 * label are static, so updateTotalTime can refresh the label without an instance.
 */
package co.cyrovio.flattimer.program;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.running_interval.TimerProgramActivity;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Built through newInstance; without arguments onCreate leaves programs as an empty list and
 * programInfo, programTitle and programNumber null.
 */
public class ProgramListFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; ARG_TITLE carries the caller's title string,
     * which goes unchanged to the editor, while the title on screen comes from the TimerSummary
     * itself.
     */
    static String ARG_TITLE = "ProgramList";
    static String ARG_DATA = "program_data";

    /**
     * These four are static so the static updateTotalTime can reach them without an instance; they
     * hold whatever the most recent onCreate and onCreateView of any instance assigned. The view
     * and adapter are dropped when that instance's view is destroyed.
     */
    static View rootView;
    static List<ProgramItem> programs;
    static ProgramAdapter programAdapter;
    static TextView totalTimeText;

    Switch autoStartSwitch, nextAlarmSwitch;
    Button startButton, cancelButton;

    TextView titleText;
    LinearLayout intervalLayout;
    EditText intervalEdit;

    private RecyclerView recyclerView;

    /**
     * Parsed from the arguments in onCreate and handed unchanged to the editor when the edit
     * action is chosen.
     */
    TimerSummary programInfo;

    FragmentManager fragmentManager;

    String programTitle;
    Integer programNumber;
    /**
     * Rebuilt on every Start press; its size decides whether the run may begin.
     */
    List<ProgramItem> selectedPrograms;
    /**
     * Starts as the JSON item list of the whole program; collectSelectedPrograms overwrites it
     * with only the checked items, and that narrowed JSON is what gets saved and sent to
     * TimerProgramActivity.
     */
    String programData;

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    boolean dataLoaded = false;

    public final String sortedDataKey = "json_list_sorted_data_string";
    public final String preferenceFileName = "preference_file";

    String argTitle;

    /**
     * Flipped by the switch listeners on each change rather than read from the switch, and saved
     * to SettingsPrefs when Start succeeds.
     */
    boolean autoStart = false;
    boolean alarmNextStart = false;

    /**
     * programInfo travels as a JSON string under ARG_DATA; onCreate parses it back.
     */
    public static ProgramListFragment newInstance(String programArgsTitle, TimerSummary programInfo){

        ProgramListFragment fragment = new ProgramListFragment();

        Bundle myBundle = new Bundle();
        Gson gson=new Gson();
        String gsonString = gson.toJson(programInfo);

        myBundle.putString(ARG_TITLE, programArgsTitle);
        myBundle.putString(ARG_DATA, gsonString);
        fragment.setArguments(myBundle);

        return fragment;
    }

    /**
     * Needs rootView and totalTimeText already set by onCreateView, because it finds the list in
     * rootView and ends by writing the total into the label. It replaces the static
     * programAdapter, which the drag callback and other callers then use.
     */
    public void setupRecyclerView(){

        recyclerView = rootView.findViewById(R.id.recyclerview_timer_program);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        programAdapter = new ProgramAdapter(getActivity(), true, programs);
        recyclerView.setAdapter(programAdapter);

        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        // Passing true sums every item, checked or not, so the first total shown is the length of
        // the whole program.
        updateTotalTime(true);

    }

    /**
     * Both buttons share clickListener, which tells them apart by view id.
     */
    public void setupButtons(){
        startButton = rootView.findViewById(R.id.button_start);
        startButton.setOnClickListener(clickListener);

        cancelButton = rootView.findViewById(R.id.button_cancle);
        cancelButton.setOnClickListener(clickListener);
    }

    public void setupSwitches(){

        autoStartSwitch = rootView.findViewById(R.id.switch_auto_start);
        autoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning auto-start on reveals the interval field; turning it off resets the
                // field to "0" and hides it, so the interval saved after that is zero.
                if (autoStart == false){
                    autoStart = true;
                    intervalLayout.setVisibility(View.VISIBLE);
                }else{
                    autoStart = false;
                    intervalEdit.setText("0");
                    intervalLayout.setVisibility(View.GONE);
                }
            }
        });

        nextAlarmSwitch = rootView.findViewById(R.id.switch_alram_next_start);
        nextAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the flag changes here; it takes effect when Start saves it.
                if (alarmNextStart == false){
                    alarmNextStart = true;
                }else{
                    alarmNextStart = false;
                }
            }
        });
    }

    public View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {

            // collectSelectedPrograms runs first so that selectedPrograms and programData reflect
            // the current ticks before anything is checked or saved.
            if (v.getId() == R.id.button_start){

                collectSelectedPrograms();
                String intervalAsString = intervalEdit.getText().toString();
                // Spaces are stripped before the empty check, so "  " counts as empty and " 1 5 "
                // becomes "15".
                intervalAsString = intervalAsString.replaceAll(" ", "");

                // An empty field shows an error, clears the text, focuses the field and raises the
                // soft keyboard so a value can be typed straight away.
                if(intervalAsString == null || intervalAsString.equals("")) {

                    Toast.makeText(getActivity(), getResources().getString(R.string.err_program_interval), Toast.LENGTH_SHORT).show();
                    intervalEdit.setText("");
                    intervalEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(intervalEdit, 0);

                }else {

                    // At least two checked items are required; with one or none only a toast is
                    // shown and nothing is saved.
                    if (selectedPrograms.size() >= 2) {
                        // Integer.valueOf throws NumberFormatException on anything but an optional
                        // sign and digits. The parsed value goes only to saveIntervalTime, while
                        // saveProgramData stores the program number read in onCreate.
                        Integer interval = Integer.valueOf(intervalAsString);
                        // All five settings are written before the screen changes; programData
                        // here is already the filtered JSON from collectSelectedPrograms.
                        SettingsPrefs.Companion.saveProgramName(programTitle, getActivity());
                        SettingsPrefs.Companion.savePreviousProgramData(programData, getActivity());
                        SettingsPrefs.Companion.saveAutoStartNext(autoStart, getActivity());
                        SettingsPrefs.Companion.saveIntervalTime(interval, getActivity());
                        SettingsPrefs.Companion.saveAlarmNextTimer(alarmNextStart, getActivity());

                        saveProgramData();

                        // A null name with POP_BACK_STACK_INCLUSIVE removes every entry on this
                        // fragment manager's back stack before the timer screen opens.
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        Intent intent = new Intent(getActivity(), TimerProgramActivity.class);
                        // The extras carry the program title and the filtered item JSON, not the
                        // full program.
                        intent.putExtra("programTitle", programTitle);
                        intent.putExtra("programData", programData);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.toast_select_program), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Cancel pops the whole back stack the same way, without saving anything.
            if (v.getId() == R.id.button_cancle){
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    };

    /**
     * Long press starts a vertical drag; the positions are tracked across moves so the list is
     * refreshed once when the drag ends.
     */
    ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.Callback() {
        // dragFrom keeps the position where the drag began and dragTo the latest target; both are
        // -1 when no drag is in progress.
        int dragFrom = -1;
        int dragTo = -1;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int dragFlags;
            final int swipeFlags;
            // Swipe directions are declared, but isItemViewSwipeEnabled returns false, so only
            // long-press drags start from user input.
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            String name = ((TextView)viewHolder.itemView.findViewById(R.id.c_program_name)).getText().toString();
            String priod = ((TextView)viewHolder.itemView.findViewById(R.id.c_program_data)).getText().toString();
            viewHolder.getAdapterPosition();
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // The dragged row is shaded light grey; clearView restores the theme background once
            // it is released.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG){
                viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
            }

        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            int backgroundColor = ThemePreferences.themePrefs.getBackgroundColor(ProgramListFragment.this.getActivity());
            viewHolder.itemView.setBackgroundColor(backgroundColor);

            // finishDrag runs only when the row ended somewhere other than where it started; a
            // drag from 2 that passes 3 and returns to 2 leaves dragFrom equal to dragTo and skips
            // the refresh.
            if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                finishDrag(dragFrom, dragTo);
            }
            // Both are reset so the next drag records a fresh start position.
            dragTo = -1;
            dragFrom = -1;

        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // onMove fires once per step, so dragging from 0 to 3 gives moves 0 to 1, 1 to 2 and 2
            // to 3, leaving dragFrom at 0 and dragTo at 3.
            int fromPostion = viewHolder.getAdapterPosition();
            int toPostion = target.getAdapterPosition();

            if (dragFrom == -1) {
                //최초 드래그의 값에서 다른 값의 이동이 일어나도, 항상 최초 드래그 값을 유지 하기 위해
                //이런 방식으로 구현되었음.
                dragFrom = fromPostion;
            }
            dragTo = toPostion;
            programAdapter.moveItem(fromPostion, toPostion);

            // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking the
            // row at its new position.
            return true;
        }

        private void finishDrag(int dragFrom, int dragTo) {
            // 드래그가 끝나면 전체 목록을 갱신한다.
            programAdapter.notifyDataSetChanged();
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                    actionState, isCurrentlyActive);

            View itemView = viewHolder.itemView;
            Drawable swipeBackground = new ColorDrawable(Color.parseColor("#D32F2F")); //색상
            Drawable deleteIcon = ContextCompat.getDrawable(ProgramListFragment.this.getActivity(), R.drawable.ic_delete_white);



            int itemHeight = itemView.getBottom() - itemView.getTop();
            // For a 90 px row iconSize is 30, giving a 30 by 30 icon inset 30 px from the row's
            // side, top and bottom.
            int iconSize = itemHeight/3; //아이콘 사이즈 크기

            // swipe 중일 때 삭제 배경과 아이콘을 그린다.
            if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // dX is the horizontal offset, positive for a move to the right; the red
                // background reaches 20 px past it, so dX 100 covers from the left edge to left
                // plus 120.
                if (dX > 0) {
                    // X축 기준 itemview왼쪽에서 여백을 주면서 아이콘 삽입.
                    deleteIcon.setBounds(itemView.getLeft() + iconSize,
                            itemView.getTop() + iconSize,
                            itemView.getLeft() + 2*iconSize,
                            itemView.getBottom() - iconSize);
                    //X축은 dX,상하는 높이 동일하게, 왼쪽부터 적용.
                    swipeBackground.setBounds(itemView.getLeft(), itemView.getTop(),
                            itemView.getLeft() + ((int) dX) + 20,
                            itemView.getBottom());
                }else if(dX < 0) {

                    deleteIcon.setBounds(itemView.getRight() - 2 * iconSize,
                            itemView.getTop() + iconSize,
                            itemView.getRight() - iconSize,
                            itemView.getBottom() - iconSize);
                    //X축은 dX,상하는 높이 동일하게, 오른쪽부터 적용.
                    swipeBackground.setBounds(itemView.getRight() + ((int) dX) - 20,
                            itemView.getTop(), itemView.getRight(), itemView.getBottom());
                }else {
                    // With dX zero the background gets empty bounds and draws nothing.
                    swipeBackground.setBounds(0,0,0,0);
                }
                swipeBackground.draw(c);
                deleteIcon.draw(c);

            }
        }
    };

    /**
     * Replaces whatever is in sub_frame with the editor and adds the change to the back stack, so
     * Back pops the editor and brings this list back, the editor leaving with the exit-to-bottom
     * animation.
     */
    public void openProgramEditor(Boolean editMode, String titleData, TimerSummary programInfo){
        FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
        mFragmentTransaction.setCustomAnimations(R.anim.screen_enter_from_bottom,
                R.anim.blank, R.anim.blank, R.anim.screen_exit_to_bottom);
        mFragmentTransaction.replace(R.id.sub_frame, ProgramEditFragment.newInstance(editMode, titleData, programInfo),
                "FragmentProgramChild");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();

    }

    /**
     * Call only while a view exists, since it writes to the static label that onDestroyView sets
     * to null.
     */
    public static void updateTotalTime(boolean isSelectable){
        totalTimeText.setText(formatTotalTime(isSelectable, programs));
    }

    /**
     * isSelectable true counts every item and false only checked ones. Counts are taken as
     * milliseconds: a total of 3,725,000 gives 1 h, 2 min and 5 s and formats as "01:02:05".
     */
    public static String formatTotalTime(boolean isSelectable, List<ProgramItem> programs){

        ArrayList<Integer> totalTime = new ArrayList<Integer>();
        for (int i = 0; i < programs.size(); i++){
            if (isSelectable){
                totalTime.add(programs.get(i).getCount());
            }else{
                if (programs.get(i).isChecked() == true){totalTime.add(programs.get(i).getCount());}
            }
        }

        Integer totalSum = 0;
        for (Integer time : totalTime){ totalSum += time; }

        long seconds = totalSum / 1000 % 60;
        long minutes = totalSum / 60000 % 60;
        // Hours are not wrapped, so 100 hours prints as "100:00:00"; %02d only sets a minimum
        // width.
        long hours = totalSum / 3600000;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentManager = getFragmentManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferencesEditor = preferences.edit();

        programTitle = null;
        // programs is static, so this also replaces the list any other instance was showing, and
        // without arguments the list starts empty.
        programs = new ArrayList<>();

        if (getArguments() != null){

            final Gson gson = new Gson();

            Type type = new TypeToken<TimerSummary>(){}.getType();
            programInfo = gson.fromJson(getArguments().getString(ARG_DATA), type);

            argTitle = getArguments().getString(ARG_TITLE);
            programNumber = programInfo.getNumber();
            programTitle = programInfo.getName();
            programData = programInfo.getData();
            // The item list is nested in the summary as its own JSON string, so it is parsed in a
            // second step with a list TypeToken.
            Type dataType = new TypeToken<ArrayList<ProgramItem>>(){}.getType();
            programs = gson.fromJson(programData, dataType);
            dataLoaded = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // clear drops items already in the menu so only toolbar_program's items show, and
        // tintMenuIcon must follow the inflate because it reads item 0.
        menu.clear();
        menuInflater.inflate(R.menu.toolbar_program, menu);
        tintMenuIcon(menu);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_edit){

            // The editor gets the summary as parsed in onCreate, not the current order or ticks.
            openProgramEditor(true, argTitle, programInfo);
        }

        return super.onOptionsItemSelected(item);
    }

    public void tintMenuIcon(Menu menu){

        // A dark theme colour gets a white tint on the icon and a light one a black tint.
        Boolean darkTheme = ThemePreferences.themePrefs.isColorDark(ThemePreferences.themePrefs.getThemeColorCode(getActivity()));

        // Assumes the edit action is the first item of toolbar_program.
        Drawable editIcon = menu.getItem(0).getIcon();
        if (darkTheme) {
            editIcon.setColorFilter(getResources().getColor(R.color.color_background_white), PorterDuff.Mode.MULTIPLY);
        }else{
            editIcon.setColorFilter(getResources().getColor(R.color.color_text_black), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Keeps the list order, so the selection follows any drag reordering. programData is rewritten
     * on each pass and ends as the JSON of all checked items, "[]" when none are checked; with an
     * empty list the loop never runs and programData keeps its previous value.
     */
    public void collectSelectedPrograms(){

        selectedPrograms = new ArrayList<>();

        for (int i = 0; i < programs.size(); i ++ ){
            if (programs.get(i).isChecked() == true){
                selectedPrograms.add(programs.get(i));
            }

            programData = new com.google.gson.Gson().toJson(selectedPrograms);
        }
    }

    public void saveProgramData(){

        // Packs the original number and title with the filtered programData, so this must run
        // after collectSelectedPrograms.
        TimerSummary summary = new TimerSummary();
        summary.setNumber(programNumber);
        summary.setName(programTitle);
        summary.setData(programData);

        String dataAsJson = new com.google.gson.Gson().toJson(summary);
        SettingsPrefs.Companion.savePreviousProgramItem(dataAsJson, getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Assigns the static fields that updateTotalTime and onDestroyView rely on; totalTimeText
        // has to be found before setupRecyclerView, which writes the total.
        rootView = inflater.inflate(R.layout.fragment_program_init, container, false);

        totalTimeText = rootView.findViewById(R.id.text_program_number);

        titleText = rootView.findViewById(R.id.text_program_title);
        titleText.setText(programTitle);

        intervalLayout = rootView.findViewById(R.id.body_text_3);

        intervalEdit = rootView.findViewById(R.id.edittext_interval);
        // The field starts at "0", so a Start press without auto-start passes the empty check and
        // saves an interval of zero.
        intervalEdit.setText("0");

        setupSwitches();
        setupButtons();
        setupRecyclerView();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView == getView()) {
            rootView = null;
            programAdapter = null;
            totalTimeText = null;
        }
    }
}
