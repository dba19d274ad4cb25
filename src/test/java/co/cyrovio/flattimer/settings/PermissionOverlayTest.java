/*
 * Checks when the screen that asks for permission to draw over other apps appears, and where its
 * controls lead. The test switches Robolectric's overlay permission on and off between starts of
 * the main screen. It follows the intents the application starts, then builds the overlay screen
 * from the intent it was given, so that screen gets the same extras the app sent. A second test
 * reaches the same screen from the settings switch.
 */
package co.cyrovio.flattimer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.SwitchPreference;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;

public class PermissionOverlayTest extends SettingsTestBase {

    /**
     * Drains every started intent left on the application and fails if any targets the overlay
     * screen. String.valueOf turns an intent with no component into "null", so that intent passes.
     * Draining also leaves the queue empty for later steps.
     */
    private static void assertOverlayScreenNotStarted() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; )
            assertNotEquals(PermissionOverlayActivity.class.getName(), String.valueOf(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
    }

    @Test
    public void shownOnceAtStartWhileOverlaysAreNotAllowedAndItsButtonOpensSystemSettings() {
        // With overlays allowed, starting the main screen must not start the overlay screen.
        ShadowSettings.setCanDrawOverlays(true);
        startMain();
        assertOverlayScreenNotStarted();

        ShadowSettings.setCanDrawOverlays(false);
        startMain();
        ActivityController<PermissionOverlayActivity> overlay =
                Robolectric.buildActivity(PermissionOverlayActivity.class, started(PermissionOverlayActivity.class)).setup();
        // The button starts system settings for a result, with a "package:" URI naming this app.
        overlay.get().findViewById(R.id.button_permission).performClick();
        Intent system = shadowOf(overlay.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, system.getAction());
        assertEquals("package:co.cyrovio.flattimer", system.getDataString());

        // Once the permission is granted, pausing and resuming the overlay screen makes it start
        // the main screen and finish.
        ShadowSettings.setCanDrawOverlays(true);
        overlay.pause().resume();
        started(MainActivity.class);
        assertTrue(overlay.get().isFinishing());

        // A third start with overlays refused again starts no overlay screen, so the screen is
        // shown only the first time.
        ShadowSettings.setCanDrawOverlays(false);
        startMain();
        assertOverlayScreenNotStarted();
    }

    @Test
    public void settingsSwitchOpensTheOverlayScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity settings = openSettings();
        SwitchPreference overlaySwitch = (SwitchPreference) fragment(settings).findPreference("stateOverlayApp");
        // The switch mirrors the permission state, so it is checked while overlays are allowed.
        assertTrue(overlaySwitch.isChecked());
        tap(settings, overlaySwitch);
        Intent overlay = started(PermissionOverlayActivity.class);
        // Masking with FLAG_ACTIVITY_NEW_TASK isolates that one bit, so other flags on the intent
        // don't affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, overlay.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
