/*
 * Steps a NumberPicker by one value at a time, a fixed number of times, in a loop timed by a
 * Handler. start posts the first run after the given delay. Each run counts itself and stops once
 * the count passes maxSteps; otherwise it steps the picker and reposts itself 10 ms later. For
 * example, a step of 3 changes the picker three times, and the fourth run returns without
 * reposting.
 */
package co.cyrovio.flattimer.custom_object;

import android.os.Handler;
import android.widget.NumberPicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ValueRepeater {
    private final int maxSteps;
    private final boolean increasing;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so that
     * thread must have one.
     */
    private final Handler handler = new Handler();
    private int repeatCount = 0;
    private final NumberPicker picker;

    /**
     * The sign of step gives the direction and its size gives the count; a step of 0 counts as
     * decreasing with maxSteps 0, so the picker never changes.
     */
    public ValueRepeater(NumberPicker picker, int step) {
        this.picker = picker;
        if (step > 0) {
            increasing = true;
            maxSteps = step;
        } else {
            increasing = false;
            maxSteps = -step;
        }
    }

    private final Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            changeValue();
        }
    };

    private void changeValue() {
        this.repeatCount++;
        if (this.repeatCount > this.maxSteps) return;

        // NumberPicker's own step method is private, so it is called through reflection
        try {
            final Method method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(picker, increasing);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | IllegalArgumentException ignored) {
        }

        handler.postDelayed(repeatTask, 10);
    }

    public void start(int delay) {
        handler.postDelayed(repeatTask, delay);
    }
}
