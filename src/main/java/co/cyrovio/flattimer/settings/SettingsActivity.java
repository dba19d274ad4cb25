/*
 * A preference screen with a toolbar. onCreate colours the status bar, makes the toolbar the
 * action bar through an AppCompatDelegate, stores the app's version name in a static field and
 * places SettingsFragment in the content frame. The fragment picks one of two preference XML files
 * from a stored flag, then fills in the version and ringtone summaries and, from Android P, wires
 * the overlay switch to PermissionOverlayActivity. Back and the toolbar home button both restart
 * MainActivity in a cleared task.
 */
package co.cyrovio.flattimer.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Static so the static nested fragment can read it; it stays null if the package lookup fails,
     * and then the version summary is empty.
     */
    static String versionName;
    Toolbar toolbar;
    private AppCompatDelegate delegate;

    /**
     * Created once on first use; PreferenceActivity has no support action bar of its own, so the
     * delegate provides setSupportActionBar.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    public static void openOverlaySettings(Context context) {
        Intent intent = new Intent(context, PermissionOverlayActivity.class);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so with
        // this flag any Context can be passed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void setupToolbar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the whole task, so this screen is removed and
        // MainActivity starts fresh; super.onBackPressed is not called.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        getWindow().setStatusBarColor(getResources().getColor(R.color.color_white));

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_menu_settings);
        setupToolbar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // MULTIPLY tints the arrow with the black text colour.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.color_text_black), PorterDuff.Mode.MULTIPLY);

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true: home restarts MainActivity, and any other item is consumed with
        // no action.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;
            default:
                return true;
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        SharedPreferences prefs;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // A true State_removeAD selects settings, otherwise settings_ad; the flag is read once
            // per fragment creation.
            if (prefs.getBoolean("State_removeAD", false))
                addPreferencesFromResource(R.xml.settings);
            else
                addPreferencesFromResource(R.xml.settings_ad);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Both XML files must define the version, ringtonePref and stateOverlayApp keys,
            // because each lookup result is used without a null check.
            findPreference("version").setSummary(versionName);

            // With no stored choice, the system default alarm sound's URI is used, and its title
            // becomes the summary.
            Uri ringtoneUri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ringtonePref", Settings.System.DEFAULT_ALARM_ALERT_URI.toString()));
            Preference ringtonePref = findPreference("ringtonePref");
            Ringtone ringtone = RingtoneManager.getRingtone(ringtonePref.getContext(), ringtoneUri);
            String ringtoneName = ringtone.getTitle(ringtonePref.getContext());
            ringtonePref.setSummary(ringtoneName);
            ringtonePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the chosen URI as a string; returning true lets the preference
                    // save it after the summary shows its title.
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(newValue.toString()));
                    String ringtoneName = ringtone.getTitle(preference.getContext());
                    ringtonePref.setSummary(ringtoneName);
                    return true;
                }
            });

            SwitchPreference stateOverlayApp = (SwitchPreference) findPreference("stateOverlayApp");
            // From Android P, changing the switch either way opens the permission screen, and
            // onResume later sets the switch to the real permission state; below P the switch is
            // disabled with an explanatory summary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                stateOverlayApp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        openOverlaySettings(getActivity());
                        return true;
                    }
                });
            } else {
                stateOverlayApp.setEnabled(false);
                stateOverlayApp.setSummaryOff(R.string.permission_overlay_summary_over_pie);
            }

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Each time the fragment resumes, for example after returning from the permission
                // screen, the switch is set to whether overlays are actually allowed; below P the
                // stored value is kept.
                if (!Settings.canDrawOverlays(getActivity())) {
                    ((SwitchPreference) findPreference("stateOverlayApp")).setChecked(false);
                } else {
                    ((SwitchPreference) findPreference("stateOverlayApp")).setChecked(true);
                }
            }
        }
    }

}
