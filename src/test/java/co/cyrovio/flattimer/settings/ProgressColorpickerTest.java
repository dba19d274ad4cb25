/*
 * Checks the progress colour picker reached from settings. Its red, green and blue sliders, hex
 * field and preview swatch must track each other, and applying must store the colour. The test
 * edits the hex field, then a slider, and reads the other controls back. It then reopens the
 * picker to check the stored state and runs a timer to see the colour on its countdown bar.
 */
package co.cyrovio.flattimer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.running_timer.TimerActivity;

public class ProgressColorpickerTest extends SettingsTestBase {

    private static int seek(ProgressColorpicker picker, int id) {
        return ((SeekBar) picker.findViewById(id)).getProgress();
    }

    private static String hex(ProgressColorpicker picker) {
        return ((EditText) picker.findViewById(R.id.edit_hex_color)).getText().toString();
    }

    /**
     * The preview's background is a ColorDrawable, so the colour comes back as ARGB with full
     * alpha, for example 0xFF34515F for hex 34515F.
     */
    private static int preview(ProgressColorpicker picker) {
        return ((ColorDrawable) picker.findViewById(R.id.text_color_preview).getBackground()).getColor();
    }

    @Test
    public void slidersHexAndPreviewStayInStepAndApplyPaintsTheTimer() {
        ProgressColorpicker picker = openFromSettings(ProgressColorpicker.class);
        assertEquals("34515F", hex(picker));
        assertEquals(0xFF34515F, preview(picker));

        ((EditText) picker.findViewById(R.id.edit_hex_color)).setText("FF8000");
        // FF8000 splits into R=0xFF=255, G=0x80=128 and B=0x00=0, each shown on its slider.
        assertEquals(255, seek(picker, R.id.SeekBarColorR));
        assertEquals(128, seek(picker, R.id.SeekBarColorG));
        assertEquals(0, seek(picker, R.id.SeekBarColorB));
        assertEquals(0xFFFF8000, preview(picker));
        // The preview text turns black on this orange.
        assertEquals(picker.getColor(R.color.color_text_black), ((TextView) picker.findViewById(R.id.text_color_preview)).getCurrentTextColor());

        ((SeekBar) picker.findViewById(R.id.SeekBarColorR)).setProgress(0);
        // Moving only the red slider to 0 rewrites the hex as 008000 and keeps green and blue as
        // they were.
        assertEquals("008000", hex(picker));
        assertEquals(0xFF008000, preview(picker));

        picker.findViewById(R.id.button_apply).performClick();
        assertTrue(picker.isFinishing());
        // Applying stores the hex with a leading '#' under "colorCode", and each channel under its
        // own key such as "progressColorSeekbar_G".
        assertEquals("#008000", prefs().getString("colorCode", null));
        assertEquals(128, prefs().getInt("progressColorSeekbar_G", -1));

        // A fresh picker starts from the stored values, not the default 34515F.
        picker = openFromSettings(ProgressColorpicker.class);
        assertEquals(128, seek(picker, R.id.SeekBarColorG));
        assertEquals(0xFF008000, preview(picker));

        MainActivity main = startMain();
        ((NumberPicker) main.findViewById(R.id.numberPickerSecond)).setValue(30);
        // Starting a 30-second timer from the main screen shows whether the stored colour reaches
        // the countdown bar's tint.
        main.findViewById(R.id.button_start).performClick();
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, started(TimerActivity.class)).setup().get();
        ColorStateList tint = ((ProgressBar) timer.findViewById(R.id.progress_countdown)).getProgressTintList();
        assertEquals(0xFF008000, tint.getDefaultColor());
    }
}
