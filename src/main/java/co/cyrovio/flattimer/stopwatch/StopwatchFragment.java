/*
 * Runs a stopwatch screen: one click listener routes the start, pause/resume, record/reset and
 * save buttons. A main-thread Handler loop reposts tickTask and works out elapsed time from the
 * wall clock. startTime marks the start of the current run, accumulatedTime holds the time from
 * earlier runs, and totalElapsed is their sum; pausing copies totalElapsed into accumulatedTime.
 * Laps are added to a static list shown through RecordAdapter, an optional looping tick sound
 * plays through SoundPool, and save turns the laps into JSON for RecordSaveFragment. The views and
 * lap state are static, so the static addRecord and showRecordSnackbar act on whichever instance
 * last ran onCreateView.
 */
package co.cyrovio.flattimer.stopwatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.custom_object.ConfirmDialog;
import co.cyrovio.flattimer.prefs.RecyclerItemClickListener;
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.record.RecordFragment;
import co.cyrovio.flattimer.record.RecordSaveFragment;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

public class StopwatchFragment extends Fragment {
    static View rootView;
    /**
     * True while tickTask is meant to be running; the save button reads it to decide whether to
     * pause first.
     */
    public static boolean running;
    static Button saveButton;
    static RecyclerView recordList;
    public static TextView timeText, millisText;
    static List<RecordItem> recordItems;
    static RecordAdapter recordAdapter;
    Button startButton, pauseButton, recordButton;
    /**
     * Wall-clock time when the current run began; it is reset on every start or resume.
     */
    long startTime = 0;
    /**
     * Milliseconds counted before the latest pause; 0 after a reset.
     */
    long accumulatedTime = 0;
    /**
     * Total milliseconds at the previous lap, used by addRecord to work out the next gap.
     */
    static long lastRecordTime;
    long totalElapsed;
    Handler handler = new Handler(Looper.getMainLooper());
    String timeString;
    InputMethodManager inputMethodManager;
    boolean paused = false;
    static ArrayList<HashMap<String, String>> recordMaps;
    TimeZone timeZone;
    Calendar calendar;
    /**
     * Id returned by SoundPool.play; stopSound passes it back to stop the loop.
     */
    static int streamId;
    private static SoundPool soundPool;
    private static HashMap<Integer, Integer> soundIds;
    /**
     * Stops playTickSound from starting a second loop while one is playing.
     */
    boolean soundPlaying;
    boolean soundEnabled;
    Vibrator vibrator;
    boolean followSystemSound;
    boolean keepScreenOn;
    SharedPreferences preferences;
    static FragmentManager fragmentManager;
    AudioManager audioManager;
    ColorStateList defaultTextColors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        timeZone = TimeZone.getDefault();

        if (!soundLoaded) loadSound();

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        running = false;

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Kept in a static field so the static replaceFragment can use it.
        fragmentManager = getFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_stopwatch, container,
                false);

        saveButton = rootView.findViewById(R.id.button_save);
        saveButton.setOnClickListener(clickListener);

        recordList = rootView.findViewById(R.id.recycler_stopwatch_record);
        timeText = rootView.findViewById(R.id.stopwatchText);
        timeText.setText("00:00:00:000");
        millisText = rootView.findViewById(R.id.stopwatch_miIlis);
        startButton = rootView.findViewById(R.id.button_stopwatch_start);
        pauseButton = rootView.findViewById(R.id.button_stopwatch_pause);
        recordButton = rootView.findViewById(R.id.button_stopwatch_record);
        // Saved before togglePause turns the button red, so reset and resume can restore the
        // colour.
        defaultTextColors = recordButton.getTextColors();
        startButton.setOnClickListener(clickListener);
        pauseButton.setOnClickListener(clickListener);
        recordButton.setOnClickListener(clickListener);

        calendar = Calendar.getInstance(timeZone);
        accumulatedTime = 0L;
        resetDisplay();

        setupRecordList();

        applyTheme();

        return rootView;
    }

    public void loadScreenPref() {
        // Defaults to true when the preference has never been set.
        keepScreenOn = preferences.getBoolean("stateScreenOn", true);
    }

    public void applyTheme() {
        ThemePreferences.themePrefs themePrefs = ThemePreferences.themePrefs;
        themePrefs.isColorDark(themePrefs.getThemeColorCode(getActivity()));
        ThemeUtils.applyThemeStyle(getActivity());
    }

    public void setupRecordList() {
        recordList = rootView.findViewById(R.id.recycler_stopwatch_record);
        recordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Each call starts a new empty list; the adapter shares this same list, so addRecord and
        // resetStopwatch change what it shows.
        recordItems = createRecordList();
        recordAdapter = new RecordAdapter(recordItems);
        recordList.setAdapter(recordAdapter);
        recordList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recordList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    public List<RecordItem> createRecordList() {
        return new ArrayList<>();
    }

    /**
     * Loading is asynchronous. soundLoaded only becomes true in the completion callback, and until
     * then playTickSound plays nothing. The sample is stored under key 3, which playTickSound
     * reads back.
     */
    public void loadSound() {
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                soundLoaded = true;
            }
        });
        soundIds = new HashMap<>();
        soundIds.put(3, soundPool.load(getActivity(), R.raw.ticktock60s8bit, 1));
    }

    boolean soundLoaded = false;

    public int playTickSound() {
        // The setting is read again on every call, so a change takes effect at the next start or
        // resume.
        soundEnabled = SettingsPrefs.Companion.isStopwatchSound(Objects.requireNonNull(getActivity()));
        if (soundEnabled && soundLoaded && !soundPlaying) {
            float curVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Volume follows the music stream's current level; for example, level 7 of 15 gives
            // about 0.47 on both channels.
            float leftVolume = curVolume / maxVolume;
            float rightVolume = curVolume / maxVolume;
            int priority = 1;
            // A loop value of -1 repeats the sample until stopSound stops it.
            int loop = -1;
            float playbackRate = 1f;
            streamId = soundPool.play(soundIds.get(3), leftVolume,
                    rightVolume, priority, loop, playbackRate);
            soundPlaying = true;
        }
        // If nothing was played, this returns the previous stream id unchanged.
        return streamId;
    }

    public void stopSound() {
        if (soundPlaying) {
            soundPool.stop(streamId);
            soundPlaying = false;
        }
    }

    /**
     * Only the formatted text is cleared; millisText keeps its last value.
     */
    public void resetDisplay() {
        timeText.setText("00:00:00:000");
        accumulatedTime = 0L;
        totalElapsed = 0L;
        lastRecordTime = 0L;
    }

    /**
     * Used both for the first start and for resume. A fresh startTime means elapsed covers only
     * this run, and accumulatedTime carries the earlier runs. When the system-sound setting is on,
     * the tick plays only in normal ringer mode.
     */
    public void startStopwatch() {
        running = true;
        setScreenOn(1);

        followSystemSound = SettingsPrefs.Companion.isSystemSound(getActivity());
        if (followSystemSound) {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                streamId = playTickSound();
            }
        } else {
            streamId = playTickSound();
        }

        startTime = System.currentTimeMillis();

        handler.postDelayed(tickTask, 0);
    }

    /**
     * Reposts itself with no delay, so it runs as often as the main looper allows until
     * removeCallbacks removes it.
     */
    Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            long nowTime = System.currentTimeMillis();

            long elapsed = nowTime - startTime;
            totalElapsed = accumulatedTime + elapsed;
            // For example, a total of 3,723,456 ms gives 3723 s, so 3 seconds, 62 minutes wrapped
            // to 2, 1 hour and 456 ms, shown as 01:02:03:456; hours never wrap.
            long seconds = (accumulatedTime + elapsed) / 1000 % 60;
            long minutes = (accumulatedTime + elapsed) / 1000 / 60 % 60;
            long hours = (accumulatedTime + elapsed) / 1000 / 60 / 60;
            long millis = (accumulatedTime + elapsed) % 1000;

            timeString = String.format("%02d:%02d:%02d:%03d", hours, minutes, seconds, millis);
            timeText.setText(timeString);
            // The raw millisecond total is kept as text because addRecord parses it back into a
            // number.
            millisText.setText(String.valueOf(accumulatedTime + elapsed));

            handler.postDelayed(this, 0L);

        }
    };

    /**
     * One button does two things: while running it records a lap and vibrates, and while paused it
     * asks whether to reset.
     */
    public void recordOrReset() {
        if (!paused) {
            String timeInStringFormat = timeText.getText().toString();
            String timeInMillisFormat = millisText.getText().toString();
            addRecord(timeInStringFormat, timeInMillisFormat);
            vibrate();
        } else {
            showResetDialog();
        }
    }

    @SuppressLint("RestrictedApi")
    public static void addRecord(String timeInStringFormat, String timeInMillisFormat) {
        recordList.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        // For example, a previous lap at 61,000 and a current total of 95,250 give 34,250, stored
        // as "+ 00:00:34:250".
        Long calculatedLaptime = Long.valueOf(timeInMillisFormat) - lastRecordTime;
        long seconds = (calculatedLaptime / 1000) % 60;
        long minutes = ((calculatedLaptime / 1000) / 60) % 60;
        long hours = (calculatedLaptime / 1000) / 60 / 60;
        long millis = calculatedLaptime % 1000;

        String gap = String.format("%02d:%02d:%02d:%03d", hours, minutes, seconds, millis);
        lastRecordTime = Long.valueOf(timeInMillisFormat);
        RecordItem item = new RecordItem();
        item.setTime(timeInStringFormat);
        item.setGap("+ " + gap);
        recordItems.add(item);
        recordAdapter.notifyDataSetChanged();
        // Scrolls so the newest lap, which is added at the end, is in view.
        recordList.smoothScrollToPosition(recordItems.size() - 1);
    }

    public void vibrate() {
        vibrator.vibrate(300);
    }

    /**
     * 0 clears the keep-screen-on flag and 1 sets it; other values do nothing. When keepScreenOn
     * is false, neither branch runs, so the window flag is left as it is.
     */
    public void setScreenOn(Integer flag) {
        if (keepScreenOn) {
            if (flag == 0) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if (flag == 1) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * 1 makes a button visible; any other value hides it with GONE, so it takes no space.
     */
    public void setButtonVisibility(Integer startButtonFlag, Integer recordButtonFlag, Integer pauseButtonFlag) {
        if (startButtonFlag == 1) startButton.setVisibility(View.VISIBLE);
        else startButton.setVisibility(View.GONE);
        if (recordButtonFlag == 1) recordButton.setVisibility(View.VISIBLE);
        else recordButton.setVisibility(View.GONE);
        if (pauseButtonFlag == 1) pauseButton.setVisibility(View.VISIBLE);
        else pauseButton.setVisibility(View.GONE);
    }

    /**
     * Pausing stops tickTask and the sound, then copies the total from the last tick into
     * accumulatedTime. For example, with 12,340 ms shown, the next resume goes on from 12,340 plus
     * the new run. Resuming goes through startStopwatch, which sets a new startTime.
     */
    public void togglePause() {
        if (!paused) {
            pauseButton.setText(R.string.resume);
            recordButton.setText(R.string.reset);
            defaultTextColors = recordButton.getTextColors();
            recordButton.setTextColor(getResources().getColor(R.color.color_text_red));
            running = false;
            paused = true;
            String time = timeText.getText().toString();
            handler.removeCallbacks(tickTask);
            timeText.setText(time);
            stopSound();
            accumulatedTime = totalElapsed;
        } else {
            pauseButton.setText(R.string.pause);
            recordButton.setText(R.string.record);
            recordButton.setTextColor(defaultTextColors);
            running = true;
            paused = false;
            startStopwatch();
        }
    }

    /**
     * Clears both flags and all counters and leaves only the start button visible. onDestroy also
     * calls it, so the static laps and views are left cleared.
     */
    public void resetStopwatch() {
        running = false;
        paused = false;
        pauseButton.setText(R.string.pause);
        recordButton.setText(R.string.record);
        recordButton.setTextColor(defaultTextColors);
        setScreenOn(0);
        handler.removeCallbacks(tickTask);
        resetDisplay();
        setButtonVisibility(1, 0, 0);
        recordItems.clear();
        recordList.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
    }

    /**
     * Only the OK button resets; cancel leaves the stopwatch paused.
     */
    public void showResetDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setTitle(getString(R.string.reset_stopwatch));
        dialog.setMessage(getString(R.string.reset_stopwatch_body));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                resetStopwatch();
            }

            @Override
            public void onCancelClick() {
            }
        });
        dialog.show();
    }

    public void openRecordSave(String records) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.screen_enter_from_bottom, R.anim.blank, R.anim.blank, R.anim.screen_exit_to_bottom);
        // Replaces sub_frame and adds the step to the back stack, so Back closes the save screen.
        fragmentTransaction.replace(R.id.sub_frame, RecordSaveFragment.newInstance(records), "RecordSave");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The keyboard is hidden before any button action runs.
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

            if (v.getId() == R.id.button_stopwatch_start) {
                startStopwatch();
                setButtonVisibility(0, 1, 1);
            }
            if (v.getId() == R.id.button_stopwatch_pause) {
                togglePause();
            }
            if (v.getId() == R.id.button_stopwatch_record) {
                recordOrReset();
            }
            if (v.getId() == R.id.button_save) {
                // Pausing first stops the time before the laps are turned into JSON.
                if (running) {
                    togglePause();
                }
                String records = buildRecordsJson(recordItems);
                openRecordSave(records);
            }
        }
    };

    /**
     * Each item becomes a map with keys recordTime, recordTimeGap and recordTimeItemMemo. The static
     * recordMaps is replaced on every call.
     */
    public static String buildRecordsJson(List<RecordItem> items) {
        recordMaps = new ArrayList<>();

        for (RecordItem item : items) {
            HashMap<String, String> map = new HashMap<>();
            map.put("recordTime", item.getTime());
            map.put("recordTimeGap", item.getGap());
            map.put("recordTimeItemMemo", item.getMemo());
            recordMaps.add(map);
        }

        Gson gson = new Gson();

        // Gives a JSON array with one object per lap, in list order; key order inside each object
        // follows HashMap order. By Gson's default, a null memo is left out of its object.
        JsonArray recordsInString = gson.toJsonTree(recordMaps).getAsJsonArray();
        return gson.toJson(recordsInString);
    }

    /**
     * Uses the fragment manager saved by the latest onCreate and replaces frame_main without
     * adding to the back stack.
     */
    public static void replaceFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_main, fragment);
        fragmentTransaction.commit();
    }

    public static void showRecordSnackbar(Context context) {
        // Attached to the static rootView, so it appears on the stopwatch view created most
        // recently. The action opens RecordFragment and passes 5 to
        // MainActivity.checkNavigationItem.
        Snackbar snackbar = Snackbar.make(rootView, context.getResources().getString(R.string.record_created), Snackbar.LENGTH_LONG)
                .setAction(context.getResources().getString(R.string.see), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StopwatchFragment.replaceFragment(new RecordFragment());
                        MainActivity.checkNavigationItem(5);
                    }
                });
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read here so a changed keep-screen-on setting applies the next time onResume runs.
        loadScreenPref();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resetStopwatch();
        // Once released, the static pool can no longer play. A new instance starts with
        // soundLoaded false, so its onCreate builds a new pool.
        soundPool.release();
        soundPlaying = false;
    }
}
