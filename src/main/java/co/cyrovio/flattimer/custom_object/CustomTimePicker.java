/*
 * Hours, minutes and seconds input made of three NumberPickers inflated from
 * R.layout.custom_timepicker. bindViews sets the ranges (hours 0–99, minutes and seconds 0–59),
 * two-digit labels and the theme's text colour. It also gives each picker a companion touch view
 * whose touches move focus into that picker.
 */
package co.cyrovio.flattimer.custom_object;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import co.cyrovio.flattimer.R;

import java.lang.reflect.Field;

public class CustomTimePicker extends FrameLayout {
    NumberPicker hourPicker, minutePicker, secondPicker;
    View hourTouch, minuteTouch, secondTouch;

    public CustomTimePicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        View v = FrameLayout.inflate(getContext(), R.layout.custom_timepicker, null);
        addView(v);
        bindViews(v);
    }

    /**
     * Colours both the wheel the picker draws and its EditText child. The wheel Paint is read from
     * the private mSelectorWheelPaint field by reflection. If that field is missing or not
     * accessible, the exception is printed and only the EditText children are recoloured.
     * invalidate() redraws the picker with the new colour.
     */
    public static void setPickerTextColor(NumberPicker numberPicker, int color) {
        try {
            Field selectorWheelPaintField = numberPicker.getClass()
                    .getDeclaredField("mSelectorWheelPaint");
            selectorWheelPaintField.setAccessible(true);
            ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                EditText view = (EditText) child;
                view.setTextColor(color);
            }
        }
        numberPicker.invalidate();
    }

    public void bindViews(View v) {
        // All six views come from the inflated layout; a missing id leaves its field null, and the
        // first call on it fails.
        this.hourPicker = v.findViewById(R.id.numberPickerHour);
        this.minutePicker = v.findViewById(R.id.numberPickerMinute);
        this.secondPicker = v.findViewById(R.id.numberPickerSecond);
        this.hourTouch = v.findViewById(R.id.touch_hour);
        this.minuteTouch = v.findViewById(R.id.touch_min);
        this.secondTouch = v.findViewById(R.id.touch_sec);

        // Resolves android:textColor from the current theme, following references, and uses the
        // raw data as the colour int for all three pickers.
        TypedValue typedValue = new TypedValue();
        Theme theme = getContext().getTheme();
        theme.resolveAttribute(android.R.attr.textColor, typedValue, true);
        @ColorInt int color = typedValue.data;

        setPickerTextColor(hourPicker, color);
        setPickerTextColor(minutePicker, color);
        setPickerTextColor(secondPicker, color);
        this.hourPicker.setMinValue(0);
        // Allows up to 99 hours, the largest value two digits can show.
        this.hourPicker.setMaxValue(99);
        this.hourPicker.setValue(0);
        // Pads to two digits; for example, value 7 shows as "07" and 42 as "42".
        this.hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        this.minutePicker.setMinValue(0);
        this.minutePicker.setMaxValue(59);
        this.minutePicker.setValue(0);
        this.minutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        this.secondPicker.setMinValue(0);
        this.secondPicker.setMaxValue(59);
        this.secondPicker.setValue(0);
        this.secondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        // FOCUS_AFTER_DESCENDANTS lets the picker's input field take focus on request. Returning
        // false leaves the touch unconsumed, so the event goes on to other handlers.
        this.hourTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hourPicker.setDescendantFocusability(NumberPicker.FOCUS_AFTER_DESCENDANTS);
                hourPicker.requestFocus();
                return false;
            }
        });
        this.minuteTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                minutePicker.setDescendantFocusability(NumberPicker.FOCUS_AFTER_DESCENDANTS);
                minutePicker.requestFocus();
                return false;
            }
        });
        this.secondTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                secondPicker.setDescendantFocusability(NumberPicker.FOCUS_AFTER_DESCENDANTS);
                secondPicker.requestFocus();
                return false;
            }
        });
    }
}
