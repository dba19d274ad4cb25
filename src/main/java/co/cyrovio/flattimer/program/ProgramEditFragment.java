/*
 * Shows a screen for creating a new timer program or editing an existing one, where a program is a
 * title plus an ordered list of ProgramItem timers stored through ProgramDatabaseHelper. The
 * arguments arrive as JSON strings that onCreate decodes; onCreateView then builds the title
 * field, toolbar, timer list and bottom buttons. The static timers list backs the adapter and is
 * also handed, with the adapter, to AddTimerFragment when a timer is added or opened. Rows can be
 * swiped away, with a snackbar undo, or long-pressed and dragged to reorder them. Save runs
 * createProgram or updateProgram, which check the timer count, title and title uniqueness, then
 * persist, refresh the program list and pop the back stack; cancel in edit mode first compares
 * against a snapshot taken in onCreate.
 */
package co.cyrovio.flattimer.program;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import co.cyrovio.flattimer.custom_object.ConfirmDialog;
import co.cyrovio.flattimer.custom_object.CustomBottomButtons;
import co.cyrovio.flattimer.custom_object.CustomToolbarActionText;
import co.cyrovio.flattimer.prefs.RecyclerItemClickListener;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ProgramEditFragment extends Fragment {
    View rootView;
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    static String KEY_EDIT_MODE = "mode_Edit";
    static String KEY_PROGRAM_LIST = "ProgramList";
    static String KEY_PROGRAM_DATA = "program_data";
    CustomToolbarActionText toolbar;
    CustomBottomButtons bottomButtons;
    private Paint paint = new Paint();

    EditText titleInput;
    boolean editMode = false;
    String timersJson;
    String originalTitle;
    LinearLayout addButton;
    RecyclerView recyclerView;
    /**
     * Static, so the swipe callback and every instance of this fragment use the adapter most
     * recently created in setupRecyclerView.
     */
    static ProgramAdapter programAdapter;
    /**
     * The last swiped-out item and its position, kept so the snackbar undo can reinsert it; a
     * second deletion overwrites both, so only the latest one can be undone.
     */
    ProgramItem removedTimer;
    int removedIndex;
    List<TimerSummary> programs;
    TimerSummary programData;
    /**
     * Set only in edit mode from programData.getNumber() and passed to setNumber in updateProgram.
     */
    Integer programId;
    /**
     * Names of every program in the list argument, including the one being edited, so
     * updateProgram has to let the original title through separately.
     */
    List<String> existingTitles;

    boolean hasChanges = false;
    /**
     * Working list shown by programAdapter; static, and replaced with a freshly parsed list in
     * onCreate during edit mode.
     */
    static List<ProgramItem> timers;
    /**
     * Parsed separately from the same JSON as timers, so it is a distinct list holding distinct
     * items.
     */
    static List<ProgramItem> savedTimers;
    /**
     * Counts and titles of the saved timers in order, the baseline that hasTimerChanges compares
     * against; filled only in edit mode.
     */
    ArrayList<Integer> savedTimerCounts;
    ArrayList<String> savedTimerNames;
    String programTitle;

    //this callback handles swiping and dragging of the recyclerview elements
    ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.Callback() {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Vertical movement drives drag-to-reorder, and a horizontal swipe in either direction
            // deletes the row.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();

            // Track the drag start position
            if (dragFromPosition == -1) {
                dragFromPosition = from;
            }
            // Track the current drag position
            dragToPosition = to;

            // Called for each row the dragged item passes, so the adapter order tracks the finger
            // while the first and latest positions are kept for clearView.
            programAdapter.moveItem(from, to);

            return true; // true if moved; false if there was no movement
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The adapter position is the index into timers that deleteTimer removes.
            int position = viewHolder.getAdapterPosition();

            TextView nameText = viewHolder.itemView.findViewById(R.id.c_program_name);
            String timerProgramName = nameText.getText().toString();
            TextView dataText = viewHolder.itemView.findViewById(R.id.c_program_data);
            String timerProgramData = dataText.getText().toString();

            // deleteTimer removes the item and shows the undo snackbar; the toast below is shown
            // in addition to it.
            deleteTimer(timerProgramName, position);

            Toast.makeText(getActivity(), timerProgramName + " " + getResources().getString(R.string.has_been_deleted), Toast.LENGTH_SHORT).show();
        }

        // -1 means no drag is under way; onMove sets the start on its first call and clearView
        // resets both.
        int dragFromPosition = -1;
        int dragToPosition = -1;

        private void notifyItemsChanged(int fromPosition, int toPosition){
            // Refreshes the whole list; the two positions are not used.
            programAdapter.notifyDataSetChanged();
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            //這是劃出範圍後劃落方塊裡的圖示
            View itemView = viewHolder.itemView;
            // A red strip and a delete icon are created on every draw call and painted behind the
            // sliding row.
            ColorDrawable deleteColorDrawable = new ColorDrawable(Color.parseColor("#D32F2F"));
            Drawable deleteIconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_delete_white);
            // The icon takes the middle third of the row height: for a 90px row the margin is 30,
            // so the icon spans 30 to 60px in from the edge and sits 30px from top and bottom.
            int deleteIconMargin = (itemView.getBottom()-itemView.getTop())/3;

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                // The row's own background is hidden while swiping so the red strip drawn on the
                // canvas shows through.
                viewHolder.itemView.findViewById(R.id.list_bg).setVisibility(View.INVISIBLE);

                // Right swipe: the strip grows from the left edge to 20px past the swipe offset,
                // so dX 100 gives a 120px strip, and the icon sits near the left edge.
                if (dX > 0) {
                    deleteIconDrawable.setBounds(itemView.getLeft() + deleteIconMargin, itemView.getTop() + deleteIconMargin, itemView.getLeft() + deleteIconMargin * 2, itemView.getBottom() - deleteIconMargin);
                    deleteColorDrawable.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) dX + 20, itemView.getBottom());
                } else if (dX < 0) {
                    // Left swipe mirrors this from the right edge, with dX negative.
                    deleteIconDrawable.setBounds(itemView.getRight() - deleteIconMargin * 2, itemView.getTop() + deleteIconMargin, itemView.getRight() - deleteIconMargin, itemView.getBottom() - deleteIconMargin);
                    deleteColorDrawable.setBounds(itemView.getRight() + (int) dX - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                } else {
                    // With no offset the red strip gets empty bounds.
                    deleteColorDrawable.setBounds(0, 0, 0, 0);
                }

                deleteColorDrawable.draw(c);
                deleteIconDrawable.draw(c);

                if(dX==0){
                    // Once the row is back at rest its background is shown again.
                    viewHolder.itemView.findViewById(R.id.list_bg).setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // clearView runs when a swipe or drag ends, so the background hidden during a swipe
            // comes back and the LTGRAY set in onSelectedChanged is replaced by the theme colour.
            viewHolder.itemView.findViewById(R.id.list_bg).setVisibility(View.VISIBLE);

            int color = ThemePreferences.themePrefs.getBackgroundColor(getActivity());
            viewHolder.itemView.setBackgroundColor(color);

            // The fields are copied to locals and reset before use, so the next drag starts from
            // -1 whatever happens below.
            int dragFromPosition = this.dragFromPosition;
            this.dragFromPosition = -1;

            int dragToPosition = this.dragToPosition;
            this.dragToPosition = -1;

            // The full refresh only runs when a drag really moved the item; a swipe never sets the
            // positions, and a drag dropped at its start is skipped.
            if (dragFromPosition != -1 && dragToPosition != -1 && dragFromPosition != dragToPosition) {

                notifyItemsChanged(dragFromPosition, dragToPosition);

            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            if(actionState==ItemTouchHelper.ACTION_STATE_DRAG){
                // Marks the row being dragged.
                viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
            }
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            // Swipe-to-delete is enabled for all rows.
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Dragging starts on long press, so a plain tap still reaches the item click listener.
            return true;
        }
    };

    public ProgramEditFragment() {
    }

    /**
     * The program is passed as JSON because the Bundle only carries the string. onCreate parses it back
     * with the same keys.
     */
    public static ProgramEditFragment newInstance(Boolean editMode, String programListJson, TimerSummary programData) {
        ProgramEditFragment fragment = new ProgramEditFragment();
        Bundle args = new Bundle();
        Gson gson = new Gson();
        // In create mode programData may be null; onCreate reads the decoded value only in edit
        // mode.
        String data = gson.toJson(programData);

        args.putBoolean(KEY_EDIT_MODE, editMode);
        args.putString(KEY_PROGRAM_LIST, programListJson);
        args.putString(KEY_PROGRAM_DATA, data);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        programTitle = null;

        // Create mode starts from an empty list; edit mode replaces it below with the stored
        // timers.
        timers = new ArrayList<>();
        editMode = getArguments().getBoolean(KEY_EDIT_MODE);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<TimerSummary>>(){}.getType();
        // The list JSON must decode to a non-null list, since the loop below reads its size.
        programs = gson.fromJson(getArguments().getString(KEY_PROGRAM_LIST), type);
        Type summaryType = new TypeToken<TimerSummary>(){}.getType();
        programData = gson.fromJson(getArguments().getString(KEY_PROGRAM_DATA), summaryType);

        existingTitles = new ArrayList<>();
        for (int i = 0; i < programs.size(); i++) {
            existingTitles.add(programs.get(i).getName());
        }

        if (editMode) {
            //data to show in the view
            programId = programData.getNumber();
            programTitle = programData.getName();
            timersJson = programData.getData();
            Type timerListType = new TypeToken<ArrayList<ProgramItem>>(){}.getType();
            // timers and savedTimers come from separate parses, so changes to the working list do
            // not reach the snapshot.
            timers = gson.fromJson(timersJson, timerListType);
            originalTitle = programData.getName();
            savedTimers = gson.fromJson(timersJson, timerListType);
            savedTimerCounts = new ArrayList<>();
            savedTimerNames = new ArrayList<>();
            // The snapshot keeps only each timer's count and title, in list order.
            for (int i = 0; i < savedTimers.size(); i++) {
                savedTimerCounts.add(savedTimers.get(i).getCount());
                savedTimerNames.add(savedTimers.get(i).getTitle());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_program_create, container, false);
        titleInput = rootView.findViewById(R.id.editTitle_program);
        // The watcher is attached before setText, so filling in the stored title in edit mode runs
        // validateTitle once.
        titleInput.addTextChangedListener(new TitleWatcher(titleInput));
        if (editMode) {
            titleInput.setText(programTitle);
        }

        // setupToolbar also wires the add button, and setupRecyclerView creates the adapter that
        // the add and item-click handlers pass on.
        setupToolbar();
        setupRecyclerView();
        setupBottomButtons();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Revalidates the title after every edit, so clearing the field immediately shows the error
     * toast and refocuses it.
     */
    private class TitleWatcher implements TextWatcher {

        private View view;

        private TitleWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Only the program title field is handled; any other view id is ignored.
            switch (view.getId()) {
                case R.id.editTitle_program:
                    validateTitle();
                    break;
            }
        }
    }

    private void focusTitleInput(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private boolean validateTitle() {
        // Whitespace-only titles count as empty because of the trim.
        if (titleInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.err_timer_title), Toast.LENGTH_SHORT).show();
            focusTitleInput(titleInput);
            return false;
        }
        return true;
    }

    private void setupBottomButtons() {
        bottomButtons = rootView.findViewById(R.id.bottom_button);
        // The bottom buttons do the same as the toolbar: cancel goes through confirmSaveOrLeave
        // and OK through saveProgram.
        bottomButtons.setClickListener(new CustomBottomButtons.CustomBottomButtonsListener() {
            @Override
            public void onCancelClick() {
                confirmSaveOrLeave();
            }

            @Override
            public void onOkClick() {
                saveProgram();
            }
        });
    }

    public void deleteTimer(String timerTitle, int position) {
        // The item and its index are stored before removal so restoreDeletedTimer can put it back
        // at the same place.
        removedTimer = timers.get(position);
        removedIndex = position;
        timers.remove(position);
        programAdapter.notifyDataSetChanged();

        showDeleteSnackbar();
    }

    /**
     * if records are changed, asks whether to save them
     * before going back to the main program list page
     */
    public void showEditHistoryDialog(String title) {
        // OK saves through updateProgram, with its validation; cancel discards the edits and
        // leaves.
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setTitle(getString(R.string.program_edit));
        confirmDialog.setMessage(getString(R.string.edit_history_exist));
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                updateProgram();
            }

            @Override
            public void onCancelClick() {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the fragment back
                // stack.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        confirmDialog.show();
    }

    public void showDeleteSnackbar() {
        // The message uses the stored removedTimer, so deleteTimer must set it before this is
        // called.
        String message = removedTimer.getTitle() + " " + getResources().getString(R.string.has_been_deleted);

        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
                .setAction(getResources().getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        restoreDeletedTimer();
                    }
                });

        // The Material snackbar text view is looked up by id so its text colour can match the
        // white action text.
        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        snackbar.setActionTextColor(Color.WHITE);

        snackbar.show();
    }

    private void restoreDeletedTimer() {
        // Reinserts at the original index, shifting later items down, e.g. an item removed from
        // index 1 of [A,B,C] returns to make [A,B,C] again.
        timers.add(removedIndex, removedTimer);
        programAdapter.notifyItemChanged(removedIndex);
        programAdapter.notifyDataSetChanged();
    }

    public void confirmSaveOrLeave() {
        // Only edit mode compares against the snapshot; create mode always leaves without asking.
        if (editMode) {
            String newTitle = titleInput.getText().toString();
            // Also stores the result in the hasChanges field.
            hasChanges = hasTimerChanges(newTitle, timers);

            if (hasChanges) {
                showEditHistoryDialog(newTitle);
            } else {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void saveProgram() {
        if (editMode) {
            updateProgram();
        } else {
            createProgram();
        }
    }

    /**
     * Builds parallel lists of counts and titles and compares their string forms with the
     * snapshot, so reordering counts as a change: saved counts [3, 5] against edited [5, 3] gives
     * different strings and returns true. Fields other than count and title are not compared, and
     * the snapshot lists exist only in edit mode.
     */
    public boolean hasTimerChanges(String title, List<ProgramItem> data) {
        ArrayList<Integer> editedCounts = new ArrayList<>();
        ArrayList<String> editedNames = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            editedCounts.add(data.get(i).getCount());
            editedNames.add(data.get(i).getTitle());
        }
        if (editedCounts.toString().equals(savedTimerCounts.toString())
                &&
                editedNames.toString().equals(savedTimerNames.toString())
                &&
                title.equals(originalTitle)
        ) {
            hasChanges = false;
        } else {
            hasChanges = true;
        }

        return hasChanges;
    }

    public void saveProgramRecord(TimerSummary timerSummary) {
        // editMode is passed to the helper together with the record to save.
        ProgramDatabaseHelper db = new ProgramDatabaseHelper(getActivity(), editMode);
        db.saveProgram(timerSummary);
    }

    public void createProgram() {
        String title = titleInput.getText().toString();
        // The checks run in this order: at least 2 timers, then a non-blank title, then a unique
        // title. Only the first failing check is reported.
        if (timers.size() < 2) {
            Toast.makeText(getActivity(), getString(R.string.at_least_2_timers), Toast.LENGTH_SHORT).show();
        } else if (title.trim().isEmpty()) {
            // validateTitle shows the error toast and focuses the field.
            if (!validateTitle()) {
                return;
            }
        } else if (existingTitles.contains(title)) {
            Toast.makeText(getActivity(), title + " " + getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
            focusTitleInput(titleInput);
        } else {
            Gson gson = new Gson();
            // The timers are stored as a JSON array, the same form onCreate parses back in edit
            // mode.
            String data = gson.toJson(timers);

            TimerSummary timerSummary = new TimerSummary();
            timerSummary.setName(title);
            timerSummary.setData(data);
            timerSummary.setFavorite(false);

            saveProgramRecord(timerSummary);
            // The program list is refreshed before this screen is popped.
            ProgramListFragment2.refreshTimerList(getActivity());

            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void updateProgram() {
        String title = titleInput.getText().toString();
        if (timers.size() < 2) {
            Toast.makeText(getActivity(), getString(R.string.at_least_2_timers), Toast.LENGTH_SHORT).show();
        } else if (title.trim().isEmpty()) {
            if (!validateTitle()) {
                return;
            }
        } else if (originalTitle.equals(title) || !existingTitles.contains(title)) {
            Gson gson = new Gson();
            String data = gson.toJson(timers);

            TimerSummary timerSummary = new TimerSummary();
            timerSummary.setName(title);
            timerSummary.setData(data);
            // The existing programId and favourite flag are carried over so that the save keeps
            // them. The restarted detail's program has no favourite flag, which counts as false.
            timerSummary.setNumber(programId);
            timerSummary.setFavorite(Boolean.TRUE.equals(programData.getFavorite()));

            saveProgramRecord(timerSummary);

            // From search the program list may never have been built in this process.
            try {
                ProgramListFragment2.refreshTimerList(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The change check runs after popping and compares the saved list with the snapshot
            // from onCreate to decide on the toast.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            hasChanges = hasTimerChanges(title, timers);
            if (hasChanges) {
                Toast.makeText(getActivity(), title + " " + getString(R.string.has_been_changed), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), title + " " + getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
            focusTitleInput(titleInput);
        }
    }

    public void openTimerEditor(String title, String data, Integer position, List<ProgramItem> programItemList, ProgramAdapter programAdapter) {
        // AddTimerFragment is added on top of sub_frame rather than replacing this fragment, under
        // the back stack name "ProgramEdit".
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.screen_enter_from_bottom, R.anim.blank, R.anim.blank, R.anim.screen_exit_to_bottom);

        transaction.add(R.id.sub_frame, AddTimerFragment.Companion.newInstance(title, data, position), "FragmentProgramChild");
        transaction.addToBackStack("ProgramEdit");
        transaction.commit();

        //pass the list and adapter to the fragment
        AddTimerFragment.Companion.initialize(programItemList, programAdapter);
    }

    public View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String title = titleInput.getText().toString();

            if (view.getId() == R.id.button_programdata_add) {
                // A new timer opens with an empty title and data and position 0.
                openTimerEditor("", "", 0, timers, programAdapter);
            }
        }
    };

    private void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recyclerview_program_timerdata);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter holds the static timers list, the same one deleteTimer and
        // restoreDeletedTimer change.
        programAdapter = new ProgramAdapter(getActivity(), Boolean.FALSE, timers);
        recyclerView.setAdapter(programAdapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        //click to open editor view
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //put data into fragment editor
                String timerProgramName = ((TextView) view.findViewById(R.id.c_program_name)).getText().toString();
                String timerProgramData = ((TextView) view.findViewById(R.id.c_program_data)).getText().toString();

                openTimerEditor(timerProgramName, timerProgramData, position, timers, programAdapter);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    private void setupToolbar() {
        toolbar = rootView.findViewById(R.id.toolbar);
        // Closing the toolbar goes through confirmSaveOrLeave; the action text saves.
        toolbar.setActionText(getActivity().getResources().getString(R.string.save));
        toolbar.setClickListener(new CustomToolbarActionText.CustomToolbarActionTextListener() {
            @Override
            public void onCloseClick() {
                confirmSaveOrLeave();
            }

            @Override
            public void onActionClick(View v) {
                saveProgram();
            }
        });

        // The add button is wired here rather than in setupRecyclerView.
        addButton = rootView.findViewById(R.id.button_programdata_add);
        addButton.setOnClickListener(addClickListener);
    }
}
