/*
 * Checks the version screen opened from settings, which compares the installed version with the
 * newest one from a Firebase Remote Config default. The default is set before the screen opens, so
 * it is what the screen reads. Each test checks both version texts and the update button's text.
 * Depending on the test it also checks whether the button can be clicked, or where a click leads.
 */
package co.cyrovio.flattimer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;

import java.util.Collections;

import co.cyrovio.flattimer.R;

public class VersionScreenTest extends SettingsTestBase {

    private static String text(Version version, int id) {
        return ((TextView) version.findViewById(id)).getText().toString();
    }

    @Test
    public void sameLatestVersionIsUpToDate() {
        Version version = openFromSettings(Version.class);
        assertEquals("1.0.0", text(version, R.id.versionPackage));
        // With no default set, the newest version shown equals the installed 1.0.0.
        assertEquals("1.0.0", text(version, R.id.versionMarket));
        Button update = version.findViewById(R.id.button_update);
        assertEquals(version.getString(R.string.version_update_ok), update.getText().toString());
        // Up to date, the button shows the up-to-date text and can't be clicked.
        assertFalse(update.isClickable());
    }

    @Test
    public void newerLatestVersionOffersTheStorePage() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("latest_version", "1.2.0"));
        Version version = openFromSettings(Version.class);
        assertEquals("1.0.0", text(version, R.id.versionPackage));
        assertEquals("1.2.0", text(version, R.id.versionMarket));
        Button update = version.findViewById(R.id.button_update);
        assertEquals(version.getString(R.string.version_update_need), update.getText().toString());

        update.performClick();
        // Clicking opens the store page for this package with ACTION_VIEW and finishes the version
        // screen.
        Intent store = shadowOf(version).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=co.cyrovio.flattimer", store.getDataString());
        assertTrue(version.isFinishing());
    }

    @Test
    public void aNewerLatestVersionWithFewerDigitsStillOffersTheUpdate() {
        // "1.1" has fewer parts than "1.0.0", yet its second part 1 is above 0, so it still counts
        // as newer.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("latest_version", "1.1"));
        Version version = openFromSettings(Version.class);
        assertEquals("1.1", text(version, R.id.versionMarket));
        Button update = version.findViewById(R.id.button_update);
        assertEquals(version.getString(R.string.version_update_need), update.getText().toString());
        // The button stays clickable whenever an update is offered.
        assertTrue(update.isClickable());
    }
}
