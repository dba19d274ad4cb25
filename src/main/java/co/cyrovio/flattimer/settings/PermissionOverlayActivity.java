/*
 * Asks the user for the draw-over-other-apps permission. A button opens the system
 * overlay-permission screen for this package, and when the user returns with the permission
 * granted, onResume opens MainActivity and closes this screen. Each time it is created, it records
 * in the default shared preferences that the screen has been shown.
 */
package co.cyrovio.flattimer.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;

public class PermissionOverlayActivity extends Activity {

    Button permissionButton;
    SharedPreferences prefs;
    int overlayRequestCode = 22;
    /**
     * Set only by the button, so showing this screen while the permission is already granted does
     * not jump straight to MainActivity.
     */
    boolean requestedOverlay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Written on every creation, whether or not the permission is later requested.
        prefs.edit().putBoolean("overlay_visible_before", true).apply();

        getWindow().setStatusBarColor(getResources().getColor(R.color.color_background_white));

        // The light status bar flag exists only from API 23, where it gives dark icons on the
        // white bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_permission);

        permissionButton = findViewById(R.id.button_permission);
        permissionButton.setOnClickListener(view -> onButtonClick(view));

    }

    private void onButtonClick(View view) {
        requestOverlayPermission();
    }

    public void openMainActivity() {
        Intent mainActivity = new Intent(this, MainActivity.class);
        startActivity(mainActivity);
        finish();
    }

    public void requestOverlayPermission() {
        requestedOverlay = true;
        // The request code's result is never read; the return from the system screen is detected
        // in onResume instead.
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())), overlayRequestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the user comes back without granting, this screen stays and the button can be tapped
        // again.
        if (Settings.canDrawOverlays(this) && requestedOverlay) {
            openMainActivity();
        }
    }
}
