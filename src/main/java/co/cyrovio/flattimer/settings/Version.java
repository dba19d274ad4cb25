/*
 * Shows the installed version, a market version and an update button. onCreate shows the installed
 * version, the last stored market version and an inactive up-to-date button, then starts an Rx
 * chain that reads latest_version from Firebase Remote Config on an io thread and calls
 * checkVersion on the main thread. checkVersion compares the two versions: if the installed one is
 * older, the button opens the store page; if it is newer, that version is shown and stored as the
 * market version.
 */
package co.cyrovio.flattimer.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.VersionChecker;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class Version extends Activity {

    TextView marketVersionView;
    TextView packageVersionView;
    String packageVersion;
    public String currentVersion;
    public String latestVersion;
    String marketVersion;
    Button updateButton;
    Boolean configFetched;
    SharedPreferences prefs;

    Disposable subscription;

    /**
     * Reads whatever value Remote Config currently holds, with no fetch here; it runs on the io
     * thread and returns false on every call.
     */
    private Boolean fetchLatestVersion() {
        latestVersion = FirebaseRemoteConfig.getInstance().getString("latest_version");
        configFetched = false;
        return configFetched;
    }

    private void openMarket(View view) {
        Uri marketUri = Uri.parse("market://details?id=" + "co.cyrovio.flattimer");
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // No app on this device opens market: links, so this screen stays.
            return;
        }
        // Reached only after the store activity has started.
        finish();
    }

    private void checkVersion(Boolean result) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Shows the Remote Config value first; a newer installed version replaces it below.
        marketVersionView.setText(latestVersion);

        currentVersion = packageInfo.versionName;

        // A negative comparison sends to the update branch; for example, "1.3" installed against
        // "1.3" gives 0, so the button stays on up to date and nothing is stored.
        if (latestVersion != null) {
            // Versions are compared part by part, e.g. "1.10" is newer than "1.9".
            int compared = VersionChecker.compareVersions(currentVersion, latestVersion);
            if (compared >= 0) {
                if (compared > 0) {
                    marketVersionView.setText(currentVersion);
                    prefs.edit().putString("Checked_VersionMarket", currentVersion).apply();
                }
                updateButton.setText(getString(R.string.version_update_ok));
                updateButton.setClickable(false);
            } else {
                updateButton.setText(getString(R.string.version_update_need));
                updateButton.setClickable(true);
                updateButton.setOnClickListener(view -> openMarket(view));
            }
        }
        // The Observable emits exactly once, so the subscription is disposed after its single
        // result.
        subscription.dispose();
    }

    void startVersionCheck() {
        // The main-thread scheduler delivers the result later, after this assignment has
        // completed, so checkVersion can dispose the subscription.
        subscription = Observable.fromCallable(() -> fetchLatestVersion())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> checkVersion(result));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "1.1.1" is shown until a market version has been stored.
        marketVersion = prefs.getString("Checked_VersionMarket", "1.1.1");

        try {
            packageVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        packageVersionView = findViewById(R.id.versionPackage);
        packageVersionView.setText(packageVersion);
        marketVersionView = findViewById(R.id.versionMarket);
        marketVersionView.setText(marketVersion);

        updateButton = findViewById(R.id.button_update);
        // The button stays inactive on up to date until checkVersion decides otherwise.
        updateButton.setText(R.string.version_update_ok);
        updateButton.setClickable(false);

        startVersionCheck();
    }

}
