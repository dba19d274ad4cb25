/*
 * Checks the theme editor reached from settings: its background choice, its toolbar and accent
 * colour pickers and the switch that ties the accent to the toolbar. The pick() helper clicks a
 * colour row, types a hex code into the picker that opens, applies it and follows the editor as it
 * starts again. Each test then reads the stored theme preferences and the colours shown on the
 * editor and, after saving, on the main screen. Every change makes the editor start itself again,
 * so tests keep taking the newest editor from openStarted.
 */
package co.cyrovio.flattimer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.settings_theme.ThemeChangerActivity;
import co.cyrovio.flattimer.settings_theme.ThemeColorpicker;
import co.cyrovio.flattimer.settings_theme.ThemeColorpickerAccent;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;

public class ThemeTest extends SettingsTestBase {

    /**
     * Resolves the theme's backgroundColor attribute with references followed, so value.data holds
     * the final colour int, such as 0xFF000000 for black.
     */
    private static int themeBackground(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.backgroundColor, value, true);
        return value.data;
    }

    /**
     * Reads the toolbar's colour from its ColorDrawable background.
     */
    private static int toolbarColor(Activity activity, int toolbarId) {
        return ((ColorDrawable) activity.findViewById(toolbarId).getBackground()).getColor();
    }

    /** Types a code into a colour picker and saves it; back on the theme screen. */
    private static ThemeChangerActivity pick(ThemeChangerActivity theme, int row, Class<? extends Activity> picker, String hex) {
        theme.findViewById(row).performClick();
        Activity colorpicker = openStarted(picker);
        ((EditText) colorpicker.findViewById(R.id.edit_hex_color)).setText(hex);
        colorpicker.findViewById(R.id.button_apply).performClick();
        // Applying finishes the picker and starts the theme editor again, which this call consumes
        // and returns.
        return openStarted(ThemeChangerActivity.class);
    }

    @Test
    public void blackBackgroundRecreatesWithBlackThemeAndSaveShowsItOnMain() {
        ThemeChangerActivity theme = openFromSettings(ThemeChangerActivity.class);
        theme.findViewById(R.id.colorBackground).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = dialog.findViewById(R.id.list_view);
        // The first choice in the dialog is black, stored as background value 2, and choosing it
        // starts the editor again with the new theme.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        assertEquals(2, ThemePreferences.themePrefs.getThemeBackground(app()));

        theme = openStarted(ThemeChangerActivity.class);
        assertEquals(0xFF000000, themeBackground(theme));
        ImageView thumbnail = theme.findViewById(R.id.thumbnail_Background);
        // The row's thumbnail is tinted with a PorterDuff colour filter, which must be black too.
        assertEquals(0xFF000000, ((PorterDuffColorFilter) thumbnail.getColorFilter()).getColor());

        theme.findViewById(R.id.theme_save).performClick();
        // Saving starts the main screen, which must resolve the black background from its theme.
        MainActivity main = openStarted(MainActivity.class);
        assertEquals(0xFF000000, themeBackground(main));
    }

    @Test
    public void toolbarAndAccentPickersStoreColoursAndSyncFollowsTheToolbar() {
        ThemeChangerActivity theme = openFromSettings(ThemeChangerActivity.class);
        theme = pick(theme, R.id.colorToolbar, ThemeColorpicker.class, "FF8000");
        // Hex codes are stored with a leading '#' and in lower case, so "FF8000" becomes
        // "#ff8000".
        assertEquals("#ff8000", ThemePreferences.themePrefs.getThemeColorCode(app()));
        assertEquals(0xFFFF8000, toolbarColor(theme, R.id.theme_toolbar));

        // The accent switch starts on, which syncs the accent with the toolbar. This click turns
        // that off so the accent picker opens.
        theme.findViewById(R.id.switch_theme_accent).performClick();
        assertFalse(ThemePreferences.themePrefs.isAccentSyncToolbar(app()));
        theme = pick(theme, R.id.colorAccent, ThemeColorpickerAccent.class, "00FF00");
        assertEquals("#00ff00", ThemePreferences.themePrefs.getThemeAccentColor(app()));
        assertEquals(0xFF00FF00, theme.findViewById(R.id.button_accent).getBackgroundTintList().getDefaultColor());

        theme.findViewById(R.id.switch_theme_accent).performClick();
        assertTrue(ThemePreferences.themePrefs.isAccentSyncToolbar(app()));
        // With sync on again, the accent colour code returned is the toolbar's "#ff8000".
        assertEquals("#ff8000", ThemePreferences.themePrefs.getRandomAccentColorCode(app()));
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        // The queue was drained just above, so the null check below sees only what this click
        // starts. While synced, the accent row shows a toast and starts no picker.
        theme.findViewById(R.id.colorAccent).performClick();
        assertEquals(theme.getString(R.string.sync_toolbar_color_to_accent), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        theme.findViewById(R.id.theme_save).performClick();
        MainActivity main = openStarted(MainActivity.class);
        assertEquals(0xFFFF8000, toolbarColor(main, R.id.toolbar));
    }

    @Test
    public void toolbarPickerPreviewTextReadsOnABlackToolbarWhateverTheAccent() {
        // The colours are stored before the editor opens, so the picker starts with a black
        // toolbar and a white accent.
        ThemePreferences.themePrefs.setThemeColorCode("#000000", app());
        ThemePreferences.themePrefs.setThemeAccentColor("#ffffff", app());
        ThemeChangerActivity theme = openFromSettings(ThemeChangerActivity.class);
        theme.findViewById(R.id.colorToolbar).performClick();
        ThemeColorpicker picker = openStarted(ThemeColorpicker.class);
        // The preview text is white, set by the black toolbar colour, whatever the accent is.
        assertEquals(picker.getColor(R.color.color_text_white), ((TextView) picker.findViewById(R.id.text_color_preview)).getCurrentTextColor());
    }
}
