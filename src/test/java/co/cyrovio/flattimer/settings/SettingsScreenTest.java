/*
 * Checks the settings list itself: every entry that opens a screen, the remove-ads entry that is
 * shown only while ads are, a switch, the ringtone entry and the toolbar's back button. Each test
 * opens settings from the main screen through the base class. It taps rows of the preference list
 * and reads the intent started, the stored preference or the summary shown.
 */
package co.cyrovio.flattimer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.billings.AdRemovalPurchase;
import co.cyrovio.flattimer.billings.InAppBilling;
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.settings_theme.ThemeChangerActivity;

public class SettingsScreenTest extends SettingsTestBase {
    /**
     * Entries are found by the activity their intent names, so this array drives both the tap loop
     * and the check that each entry is still present after the purchase.
     */
    static final Class<?>[] SCREENS = {Version.class, Personal.class, OpenSauce.class,
            ProgressColorpicker.class, ThemeChangerActivity.class};

    @Test
    public void eachEntryOpensItsScreenAndRemoveAdsOnlyWhileAdsShow() {
        SettingsActivity settings = openSettings();
        for (Class<?> screen : SCREENS) {
            tap(settings, entryFor(settings, screen));
            assertEquals(screen.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        // The remove-ads entry is present while ads show, and tapping it starts the billing
        // screen.
        tap(settings, entryFor(settings, InAppBilling.class));
        assertEquals(InAppBilling.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        AdRemovalPurchase.buy(false);
        // Settings is reopened after the purchase because the list is built when the screen opens.
        // The billing entry is then gone, and every other entry remains.
        settings = openSettings();
        assertNull(entryFor(settings, InAppBilling.class));
        for (Class<?> screen : SCREENS) assertNotNull(entryFor(settings, screen));
        assertEquals("1.0.0", fragment(settings).findPreference("version").getSummary());
    }

    @Test
    public void switchTurnedOffIsReadBack() {
        SettingsActivity settings = openSettings();
        // The stopwatch sound setting starts on, so one tap turns it off.
        assertTrue(SettingsPrefs.Companion.isStopwatchSound(app()));
        tap(settings, fragment(settings).findPreference("stateStopwatchSound"));
        assertFalse(SettingsPrefs.Companion.isStopwatchSound(app()));
    }

    @Test
    public void ringtoneSummaryShowsTheDefaultThenTheChosenTone() {
        SettingsActivity settings = openSettings();
        Preference ringtone = fragment(settings).findPreference("ringtonePref");
        // Before any choice, the summary is the title of the default alarm tone, which the base
        // setup lets RingtoneManager load.
        assertEquals(RingtoneManager.getRingtone(app(), android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI).getTitle(app()),
                ringtone.getSummary());

        tap(settings, ringtone);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Sending the picker's result with CHOSEN_TONE updates both the summary and the stored
        // preference, which holds the URI as a string.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, CHOSEN_TONE));
        assertEquals("Cesium.ogg", ringtone.getSummary());
        assertEquals(CHOSEN_TONE.toString(), prefs().getString("ringtonePref", null));
    }

    @Test
    public void toolbarBackReturnsToMain() {
        SettingsActivity settings = openSettings();
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        // The navigation button is found by its type among the toolbar's children and clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) child.performClick();
        }
        Intent main = started(MainActivity.class);
        // Back starts the main screen with FLAG_ACTIVITY_CLEAR_TASK set, so the settings task is
        // cleared rather than returned to.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
