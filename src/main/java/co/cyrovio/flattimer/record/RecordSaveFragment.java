/*
 * Shows the form for naming a new stopwatch record. It receives the lap list as JSON through its
 * arguments, parses it into maps for a RecordAdapter preview, and stamps the current time. On OK
 * it passes the name, the Gson form of that time and the list JSON, unchanged, to
 * RecordDatabaseHelper.saveRecord. OK, Cancel and the hide button each clear the whole back stack.
 * recordJson, recordList and recordAdapter are static, so the most recently created view replaces
 * what earlier instances set.
 */
package co.cyrovio.flattimer.record;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.RecyclerItemClickListener;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;
import co.cyrovio.flattimer.stopwatch.StopwatchFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class RecordSaveFragment extends Fragment {

    /**
     * Used only for the on-screen date text with pattern_date_new in the default locale. The
     * stored date uses Gson's JSON form instead.
     */
    SimpleDateFormat dateFormat;
    EditText nameEdit;
    TextView dateText;

    String name = "";
    String recordDate;

    TimeZone timeZone;
    Calendar calendar;

    RelativeLayout hideButton;
    FrameLayout hideButtonAccent;
    View rootView;

    static RecordAdapter recordAdapter;
    static RecyclerView recordList;

    /**
     * Bundle key written by newInstance and read back in onCreateView.
     */
    static String recordListKey = "RecordList";
    /**
     * Saved verbatim as the record's data. It stays at its previous value when the fragment has no
     * arguments.
     */
    static String recordJson;

    /**
     * Stays null when there are no arguments; it is handed to RecordAdapter as is.
     */
    ArrayList<HashMap<String, String>> records;

    int accentColor;
    int contrastColor;

    private void onOkClick( View view ) {
        name = nameEdit.getText().toString();

        // A non-blank name is saved as typed. A blank name never saves: validateName shows the
        // error toast and moves focus back to the field.
        if (!name.trim().isEmpty() || validateName()) {
            saveRecord(name, recordDate, recordJson);
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack, not
            // just this fragment.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void onCancelClick( View view ) {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void onHideClick( View view ) {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static RecordSaveFragment newInstance( String recordListJson ) {
        RecordSaveFragment fragment = new RecordSaveFragment();
        Bundle args = new Bundle();
        args.putString(recordListKey, recordListJson);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true for any non-blank name. It runs on OK and, through NameWatcher, after every
     * edit, so clearing the field shows the toast right away.
     */
    private boolean validateName()
    {
        String nameText = nameEdit.getText().toString().trim();

        if( nameText.isEmpty() )
        {
            Toast.makeText(getActivity(), getString(R.string.err_timer_title), Toast.LENGTH_LONG ).show();
            focusView(nameEdit);
            return false;
        }

        return true;
    }

    /**
     * Only name, date and data are set; the record gets no memo here. The snackbar is shown
     * whether or not the helper's save succeeded.
     */
    public void saveRecord( String title, String date, String data ) {
        Record record = new Record();
        record.setName(title);
        record.setDate(date);
        record.setData(data);

        RecordDatabaseHelper db = new RecordDatabaseHelper(getActivity());
        db.saveRecord(record);

        StopwatchFragment.showRecordSnackbar(getActivity());
    }

    /**
     * Both click handlers are empty, so the list is a read-only preview of the laps being saved.
     */
    public void setupRecordList() {
        recordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recordAdapter = new RecordAdapter(records);
        recordList.setAdapter(recordAdapter);
        recordList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recordList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
            }
            @Override public void onItemLongClick(View view, int position) {
            }
        }));
    }

    /**
     * Keyboard work is posted to the view's queue so it runs after the current event finishes, and
     * only when requestFocus succeeded. The posted code always targets nameEdit, whatever view was
     * passed.
     */
    public void focusView( final View view )
    {
        if( view.requestFocus() )
        {
            view.post(new Runnable()
            {
                @Override
                public void run() {
                    nameEdit.setFocusableInTouchMode(true);
                    nameEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(nameEdit, 0);
                }
            });
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Accent comes from the toolbar colour string and is used below to tint the hide button.
        accentColor = Color.parseColor(ThemeUtils.getToolbarColor(getActivity()));
        contrastColor = ThemePreferences.themePrefs.getContrastColor( getActivity(), accentColor );

        dateFormat = new SimpleDateFormat(getActivity().getResources().getString(R.string.pattern_date_new), Locale.getDefault());
        timeZone = TimeZone.getDefault();

        rootView = inflater.inflate(R.layout.fragment_stw_record_save, container, false);

        if (getArguments() != null) {
            recordJson = getArguments().getString(recordListKey);
            Gson gson = new Gson();
            // An anonymous TypeToken subclass keeps the generic list type that erasure would
            // otherwise lose, so Gson builds HashMaps of strings.
            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
            records = gson.fromJson(recordJson, type);
        }

        dateText = rootView.findViewById(R.id.text_record_datetime);
        nameEdit = rootView.findViewById(R.id.edit_record_name);
        nameEdit.addTextChangedListener(new NameWatcher(nameEdit));
        recordList = rootView.findViewById(R.id.recycler_stopwatch_record_list);
        setupRecordList();
        // getTimeInMillis does not depend on the calendar's zone, so date holds the current
        // instant.
        calendar = Calendar.getInstance(timeZone);

        Date date = new Date();
        date.setTime(calendar.getTimeInMillis());
        Gson gson = new Gson();
        // Stored as Gson's JSON for a Date. RecordScreenFragment.onCreate parses it back with Gson, so
        // both sides must keep this form.
        recordDate = gson.toJson(date);

        // Example: the same instant is shown with pattern_date_new here while recordDate holds its
        // Gson JSON.
        String dateString = dateFormat.format(date);
        dateText.setText(dateString);

        hideButton = rootView.findViewById(R.id.button_hide);
        hideButtonAccent = rootView.findViewById(R.id.button_hide_accent);

        hideButtonAccent.setBackgroundTintList( ColorStateList.valueOf(accentColor));

        Button ok = rootView.findViewById(R.id.okButton);
        Button cancel = rootView.findViewById(R.id.cancelButton);

        ok.setOnClickListener(view -> onOkClick(view));
        cancel.setOnClickListener(view -> onCancelClick(view));
        hideButton.setOnClickListener(view -> onHideClick(view));

        return rootView;
    }

    /**
     * Revalidates the name after every change. Only the name field's id is handled; any other view
     * id is ignored.
     */
    private class NameWatcher implements TextWatcher
    {
        private View view;

        private NameWatcher( View view )
        {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
        public void onTextChanged(CharSequence s, int start, int before, int count){ }
        public void afterTextChanged(Editable editable)
        {
            switch( view.getId() )
            {
                case R.id.edit_record_name :
                    validateName();
                    break;
            }
        }
    }

}
