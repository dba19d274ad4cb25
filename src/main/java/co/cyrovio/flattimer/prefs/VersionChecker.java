/*
 * Runs a version check only when the stored check date differs from today, and offers to open the
 * store page when a newer release is listed. checkDailyUpdate must run first because it loads the
 * shared preferences; checkVersion then reads the remote latest_version and the cached market
 * version on an io thread, compares them with the installed version on the main thread, may call
 * showUpdateDialog, and ends with saveCheckDate storing today's date and the version it settled
 * on. The static fields carry these values between the two threads.
 */
package co.cyrovio.flattimer.prefs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import co.cyrovio.flattimer.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VersionChecker {
    static Disposable versionTask;
    static String currentVersion;
    static String latestVersion;
    static String cachedMarketVersion;
    static boolean updateChecking;
    /**
     * Assigned only in checkDailyUpdate, and used by checkVersion and saveCheckDate, so those must
     * not run before it.
     */
    public static SharedPreferences preferences;

    public static void showUpdateDialog(final Context context, final Activity activity,
                                         String currentVersion, String marketVersion) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Three lines of text: the update prompt, then after a blank line the newest version, then
        // the installed version.
        String message = context.getResources().getString(R.string.update_now)
                    + "\n\n" + context.getResources().getString(R.string.newest) + marketVersion
                    + "\n" + context.getResources().getString(R.string.current) + currentVersion;

        builder.setMessage(message);
        builder.setPositiveButton(context.getResources().getString(R.string.update), (dialog, whichButton) -> {
            // 확인 - 구글 플레이로 이동
            Uri uri = Uri.parse("market://details?id=co.cyrovio.flattimer");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // No app on this device opens market: links, so the activity stays.
                return;
            }
            activity.finish();
        });
        // Later only closes the dialog; the check date is still stored, so the next prompt can
        // come only on a later date.
        builder.setNegativeButton(context.getResources().getString(R.string.later), (dialog, which) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.setTitle(context.getResources().getString(R.string.version_update_need));
        dialog.show();

    }

    public static void checkVersion(final Context context, final Activity activity) {
        // 파이어베이스 버전 확인
        versionTask = Observable.fromCallable(() -> {
            // Runs on an io thread; the returned false is not used, since the static fields carry
            // the data to the main-thread step.
            latestVersion = FirebaseRemoteConfig.getInstance().getString("latest_version");
            // The version last stored by saveCheckDate, or "0.1.1" before any check has stored
            // one.
            cachedMarketVersion = preferences.getString("Checked_VersionMarket", "0.1.1");
            updateChecking = false;
            return false;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(result-> {
            PackageInfo info = null;
            try {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            currentVersion = info.versionName;

            // Falls back to the stored market version when no remote value was read.
            if (latestVersion == null)
                // cachedMarketVersion : 마지막으로 확인된 마켓 버전
                latestVersion = cachedMarketVersion;

            // Compared part by part, e.g. 1.4.12 is older than 1.5, so the dialog is shown.
            int compared = compareVersions(currentVersion, latestVersion);
            if (compared < 0) {
                // 업데이트 필요할 때만 다이얼로그 표시
                showUpdateDialog(context, activity, currentVersion, latestVersion);
            }  else if (compared > 0) {
                // Stores the installed version when it is newer than the known market version, and
                // keeps saveCheckDate below from storing the older one over it.
                preferences.edit().putString("Checked_VersionMarket", currentVersion).apply();
                latestVersion = currentVersion;
            }
            // Runs whatever the comparison gave, storing today's date and the latestVersion now
            // held, either the remote value, its fallback or the installed version.
            saveCheckDate();
            versionTask.dispose();
        });

    }

    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0, so 1.10 is
     * newer than 1.9 and 1.1 newer than 1.0.0. Non-digits within a part are ignored.
     */
    public static int compareVersions(String first, String second) {
        // split takes a regex, so the dot is escaped; every part present must still hold at least
        // one digit, or Integer.parseInt throws NumberFormatException.
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int firstPart = i < firstParts.length ? Integer.parseInt(firstParts[i].replaceAll("[^0-9]", "")) : 0;
            int secondPart = i < secondParts.length ? Integer.parseInt(secondParts[i].replaceAll("[^0-9]", "")) : 0;
            // The first differing part decides: 1.10 against 1.9 stops at index 1 with 10 > 9 and
            // returns 1.
            if (firstPart != secondPart) return Integer.compare(firstPart, secondPart);
        }
        return 0;
    }

    private static void checkPlayServices(Context context, final Activity activity){
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS shows the Play services error dialog, whose dismissal
        // finishes the activity, and also posts an error notification.
        if (result != ConnectionResult.SUCCESS) {
            // Offer user to update Google Play Services.
            Dialog dialog = availability.getErrorDialog(activity, result, -1);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    activity.finish();
                }
            });
            dialog.show();
            availability.showErrorNotification(activity, result);
        }
    }

    public static void checkDailyUpdate(Context context, Activity activity) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String defaultDate = "2017-01-30";
        String prefDate = preferences.getString("LastDate_VersionCheck", defaultDate);

        long mNow = System.currentTimeMillis();
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Both dates are yyyy-MM-dd in the default time zone, so equal strings mean the check
        // already ran on this calendar day.
        String currentDate = mFormat.format(new Date(mNow));

        // Play services are checked on every call, even when the version check is skipped for
        // today.
        checkPlayServices(context, activity);
        if (!currentDate.equals(prefDate))
            checkVersion(context, activity);
    }

    // 최종 확인된 구글 플레이 버전 저장
    public static void saveCheckDate() {
        long mNow = System.currentTimeMillis();
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
        String today = mFormat.format(new Date(mNow));
        Log.d("버전체크실행날짜", today);
        preferences.edit().putString("LastDate_VersionCheck", today).apply();
        // Storing latestVersion here makes it the fallback that cachedMarketVersion reads on the
        // next check.
        preferences.edit().putString("Checked_VersionMarket", latestVersion).apply();
    }
}
