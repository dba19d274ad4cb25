/*
 * onCreateView finds the three NumberPickers inside the big picker, makes every value change play
 * MainActivity's sound, and wires the start button to startTimer. startTimer totals the pickers
 * and stops at zero. Otherwise it writes the timer to SettingsPrefs as JSON, along with its name
 * and length, and then launches TimerActivity with the length and name as extras. The fields hold
 * views, so getTotalMillis and startTimer rely on onCreateView having run.
 */
package co.cyrovio.flattimer.timerset;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.addtimer.TimerData;
import co.cyrovio.flattimer.custom_object.CustomTimePickerBig;
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.running_timer.TimerActivity;

import com.google.gson.Gson;

/**
 * The home "Timer" screen: hours, minutes and seconds on the big picker, then Start runs a plain
 * timer (empty name) in TimerActivity.
 */
public class TimerSetFragment extends Fragment {
    View rootView;
    NumberPicker hourPicker, minutePicker, secondPicker;
    Button startButton;

    public TimerSetFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timer_set, container, false);

        CustomTimePickerBig pickerView = rootView.findViewById(R.id.custom_time_picker_big);
        hourPicker = pickerView.findViewById(R.id.numberPickerHour);
        minutePicker = pickerView.findViewById(R.id.numberPickerMinute);
        secondPicker = pickerView.findViewById(R.id.numberPickerSecond);

        // One listener instance serves all three pickers and plays the sound on each change, with
        // no switch to silence it.
        NumberPicker.OnValueChangeListener tickListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                MainActivity.playSound();
            }
        };
        hourPicker.setOnValueChangedListener(tickListener);
        minutePicker.setOnValueChangedListener(tickListener);
        secondPicker.setOnValueChangedListener(tickListener);

        startButton = rootView.findViewById(R.id.button_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTimer();
            }
        });

        return rootView;
    }

    /**
     * Total of the three pickers in milliseconds, for example 1 h 2 min 5 s gives 3725000.
     */
    public int getTotalMillis() {
        // The nesting keeps the sum in seconds until the last step; an int holds the result up to
        // about 596 hours before it overflows.
        return ((hourPicker.getValue() * 60 + minutePicker.getValue()) * 60 + secondPicker.getValue()) * 1000;
    }

    /**
     * Saves the timer as the previous one the way CustomTimerFragment.openTimer does, with an
     * empty name for a plain timer, and starts TimerActivity. A zero time only shows a toast.
     */
    public void startTimer() {
        int totalMillis = getTotalMillis();
        if (totalMillis == 0) {
            Toast.makeText(getActivity(), getString(R.string.toast_settime), Toast.LENGTH_SHORT).show();
            return;
        }

        TimerData data = new TimerData();
        data.setName("");
        // The text comes straight from the picker values, so 1, 2 and 5 give 01:02:05, the same
        // format AddTimerFragment saves.
        data.setTime(String.format("%02d:%02d:%02d", hourPicker.getValue(), minutePicker.getValue(), secondPicker.getValue()));
        data.setCount(totalMillis);
        // The built-in tick sound, since this screen offers no sound choice.
        data.setTickTockUri("default");

        Gson gson = new Gson();
        String previousTimerItem = gson.toJson(data);
        // The whole TimerData goes in as Gson JSON, so its field names become the keys.
        SettingsPrefs.Companion.savePreviousTimerItem(previousTimerItem, getActivity());
        SettingsPrefs.Companion.saveTimerName(data.getName(), getActivity());
        // Stored in whole seconds, so 3725000 ms becomes 3725.
        SettingsPrefs.Companion.savePreviousTimerLengthSeconds(totalMillis / 1000, getActivity());
        Intent intent = new Intent(getActivity(), TimerActivity.class);
        // TimerActivity gets the length in milliseconds, while the pref above holds seconds.
        intent.putExtra("timerLength", totalMillis);
        intent.putExtra("timerName", data.getName());
        startActivity(intent);
    }
}
