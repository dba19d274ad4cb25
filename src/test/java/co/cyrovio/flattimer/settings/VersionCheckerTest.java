/*
 * Checks the update prompt that the main screen runs once a day. The newest version comes from a
 * Firebase Remote Config default, and the date of the last check is kept in the default shared
 * preferences. Starting the main screen again with that date rewound, or left at today, shows
 * whether a new check runs and whether an update dialog appears. The test also follows the
 * dialog's button to the store and checks the date is saved again.
 */
package co.cyrovio.flattimer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import co.cyrovio.flattimer.MainActivity;

public class VersionCheckerTest extends SettingsTestBase {

    private static long updateDialogs() {
        // Counts every AlertDialog shown so far in the test, not only new ones, so the expected
        // count only grows.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
    }

    @Test
    public void dailyCheckOffersTheUpdateOnlyWhenOlderAndOnceADay() {
        // Today's date in the same yyyy-MM-dd form the check stores.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        startMain();
        // The first start records today, and no dialog shows because the default newest version is
        // no newer than the app.
        assertEquals(today, prefs().getString("LastDate_VersionCheck", null));
        assertEquals(0, updateDialogs());

        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("latest_version", "1.2.0"));
        startMain();
        // A newer version alone shows no dialog, because the check already ran today.
        assertEquals(0, updateDialogs());

        // Rewinding the stored date to a past day makes the next start check again, and this time
        // it finds 1.2.0 newer.
        prefs().edit().putString("LastDate_VersionCheck", "2017-01-30").commit();
        MainActivity main = startMain();
        assertEquals(1, updateDialogs());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("1.2.0"));
        // The positive button opens the store page through an ACTION_VIEW intent. The loop below
        // skips any earlier started intents until it reaches that one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(app()).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(store.getAction())) store = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=co.cyrovio.flattimer", store.getDataString());
        // The main screen finishes after sending the user to the store, and the date is saved
        // again as today.
        assertTrue(main.isFinishing());
        assertEquals(today, prefs().getString("LastDate_VersionCheck", null));

        startMain();
        // Starting again on the same day adds no dialog, so the count stays at 1.
        assertEquals(1, updateDialogs());
    }
}
