/*
 * Lets a signed-in user back up and restore three local data sets to Google Drive, as the files
 * backup_ctimer, backup_interval and backup_stopwatch, and also sign out or open the revoke
 * screen. On create every button is greyed out and a Drive listing starts. readBackupFiles turns
 * each file's modified time into a date string, and updateBackupDates derives the has-backup
 * flags, the date labels and the restore buttons from those strings. A backup serializes a local
 * database with Gson and uploads it. A restore clears the local table and lets DriveBackupManager
 * refill it. All Drive work goes through one lazily built DriveBackupManager.
 */
package co.cyrovio.flattimer.google_login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.custom_object.ConfirmDialog;
import co.cyrovio.flattimer.record.RecordDatabaseHelper;
import co.cyrovio.flattimer.addtimer.CustomTimerDatabase;
import co.cyrovio.flattimer.program.ProgramDatabaseHelper;
import co.cyrovio.flattimer.prefs.AppUtils;
import co.cyrovio.flattimer.prefs.RxErrorHandler;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;

import java.util.Arrays;

public class LoginManagerActivity extends Activity {
    GoogleSignInClient signInClient;
    Drive drive;
    /**
     * Built on first use by initDriveHelper and reused for every listing, backup and restore on
     * this screen.
     */
    private DriveBackupManager driveHelper;
    CustomTimerDatabase ctimerData;
    ProgramDatabaseHelper intervalData;
    RecordDatabaseHelper stopwatchData;

    /**
     * Assigned only from the backup_stopwatch file's modified time in readBackupFiles.
     */
    DateTime lastBackupTime;

    TextView emailText;
    TextView logoutButton;
    TextView revokeButton;
    ImageView poweredLogo;
    ImageView closeButton;
    ImageView shareButton;

    TextView backup1Button;
    TextView restore1Button;
    TextView backupDate1Text;

    TextView backup2Button;
    TextView restore2Button;
    TextView backupDate2Text;

    TextView backup3Button;
    TextView restore3Button;
    TextView backupDate3Text;

    /**
     * Created at the end of onCreate and used only to post the delayed steps after a backup.
     */
    Handler handler;
    RelativeLayout progressLayout;
    TextView progressText;
    /**
     * Shows immediate and delayed status messages over progressLayout; it is built in
     * initProgress.
     */
    StatusBanner progressOverlay;

    /**
     * Set by updateBackupDates. True means a file of that name was listed, so tapping the matching
     * backup button asks before overwriting it.
     */
    Boolean hasCtimerBackup = false;
    Boolean hasIntervalBackup = false;
    Boolean hasStopwatchBackup = false;

    /**
     * Text form of each backup file's modified time, empty until a listing finds that file. Empty
     * is the no-backup signal read by updateBackupDates, and these values are never cleared
     * between listings.
     */
    String ctimerBackupDate = "";
    String intervalBackupDate = "";
    String stopwatchBackupDate = "";

    String logTag = "로그";
    /**
     * Card color applied to every ConfirmDialog after it is shown.
     */
    String dialogColor = "#ffffff";

    /**
     * Shows the start message, serializes every stopwatch record to JSON and uploads it as
     * backup_stopwatch. The follow-up steps run on fixed delays, not on the upload's completion.
     * At 1500 ms the banner reports completion and the label shows the check-file text. At 3000 ms
     * the Drive list is fetched again, so updateBackupDates can replace that text with the real
     * modified time.
     */
    private void backupStopwatch() {
        progressOverlay.showMessage(getResources().getString(R.string.start_create_backupfile));

        String fileName = "backup_stopwatch";
        String fileContent = buildStopwatchJson();

        if (driveHelper == null) {
            initDriveHelper();
        }
        if (driveHelper != null) {
            driveHelper.createBackupTask(fileName, fileContent);
            // The refresh is scheduled only when an upload was started.
            handler.postDelayed(this::refreshAfterStopwatchBackup, 3000);
        }

        progressOverlay.showMessageDelayed(getResources().getString(R.string.complete_backup), 1500);
        handler.postDelayed(this::showStopwatchBackupDate, 1500);
    }

    /**
     * Lists the Drive files and hands the result to readBackupFiles on success only. A failed
     * listing calls nothing here, so the buttons keep their current state, which on first load
     * means all of them stay greyed out.
     */
    private void refreshBackupList() {
        if (driveHelper == null) {
            initDriveHelper();
        }
        if (driveHelper != null) {
            driveHelper.fetchAllFiles().addOnSuccessListener(fileList -> onBackupFilesListed(fileList));
        }
    }

    /**
     * Builds the Drive client for the last signed-in account, using OAuth2 credentials for the
     * same two Drive scopes requested at sign-in. The root URL is read from the default shared
     * preferences key drive_root_url and falls back to the builder's own default. Setting that key
     * therefore changes the base URL of every call made through this helper.
     */
    private void initDriveHelper() {
        if (driveHelper == null) {
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                    Arrays.asList("https://www.googleapis.com/auth/drive.file",
                            "https://www.googleapis.com/auth/drive.appdata"));
            //이전에 로그인을 완료했다면, 계정을 GoogleAccountCredential 객체에 설정한다.
            credential.setSelectedAccount(signInAccount.getAccount());
            Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(), jsonFactory, credential);
            drive = builder.setRootUrl(PreferenceManager.getDefaultSharedPreferences(this).getString("drive_root_url", builder.getRootUrl()))
                    .setApplicationName(getString(R.string.app_name))
                    .build();
            driveHelper = new DriveBackupManager(drive);
        }
    }

    /**
     * One JSON factory shared by every Drive client this class builds.
     */
    private static final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

    /**
     * The client is used only for signOut in startLogout, and its options repeat the ones
     * requested at sign-in.
     */
    private void initSignInClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"),
                        new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .requestEmail()
                .build();
        signInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Empties the custom timer table, then asks DriveBackupManager to read backup_ctimer, passing
     * this activity as the context. The completion message is scheduled at 1500 ms without waiting
     * for the fetch.
     */
    private void restoreCtimer() {
        progressOverlay.showMessage(getResources().getString(R.string.init_restore));
        // A separate CustomTimerDatabase, built with the same arguments as in buildCtimerJson, is
        // used only to clear the table.
        CustomTimerDatabase clearData = new CustomTimerDatabase(this, false, "");
        clearData.clearTable();

        if (driveHelper == null) {
            initDriveHelper();
        }
        if (driveHelper != null) {
            Log.d(logTag, "initRestore");
            driveHelper.fetchTimerData(this, "backup_ctimer");
        }
        progressOverlay.showMessageDelayed(getResources().getString(R.string.nav_menu_customtimer)
                + getResources().getString(R.string.restore_complete), 1500);
    }

    /**
     * Same clear-then-fetch order for interval programs: clearAll runs on a new
     * ProgramDatabaseHelper, then fetchSummaries reads backup_interval. The completion message is
     * posted at 1500 ms only when the fetch was started.
     */
    private void restoreInterval() {
        progressOverlay.showMessage(getResources().getString(R.string.init_restore));
        intervalData = new ProgramDatabaseHelper(this, false);
        intervalData.clearAll();

        if (driveHelper == null) {
            initDriveHelper();
        }
        if (driveHelper != null) {
            driveHelper.fetchSummaries(this, "backup_interval");
            progressOverlay.showMessageDelayed(getResources().getString(R.string.nav_menu_timerprogram)
                    + getResources().getString(R.string.restore_complete), 1500);
        }
    }

    /**
     * Same order for stopwatch records: clearRecords runs first, then fetchTimers reads
     * backup_stopwatch.
     */
    private void restoreStopwatch() {
        progressOverlay.showMessage(getResources().getString(R.string.init_restore));
        stopwatchData = new RecordDatabaseHelper(this);
        stopwatchData.clearRecords();

        if (driveHelper == null) {
            initDriveHelper();
        }
        if (driveHelper != null) {
            driveHelper.fetchTimers(this, "backup_stopwatch");
            progressOverlay.showMessageDelayed(getResources().getString(R.string.nav_menu_record)
                    + getResources().getString(R.string.restore_complete), 1500);
        }
    }


    private void openMarketplace() {
        // ACTION_VIEW lets the system route the page to a browser or another app that handles the
        // URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://gsuite.google.com/marketplace/"));
        startActivity(intent);
    }

    /**
     * Runs 3000 ms after a custom timer upload starts, so the date label can pick up the new
     * file's modified time.
     */
    private void refreshAfterCtimerBackup() {
        refreshBackupList();
    }

    /**
     * Interim label text shown 1500 ms after a backup starts, kept until the next listing runs
     * updateBackupDates.
     */
    private void showCtimerBackupDate() {
        backupDate1Text.setText(getResources().getString(R.string.check_backupfile_date));
    }

    /**
     * Counterpart of refreshAfterCtimerBackup for interval programs.
     */
    private void refreshAfterIntervalBackup() {
        refreshBackupList();
    }

    private void showIntervalBackupDate() {
        backupDate2Text.setText(getResources().getString(R.string.check_backupfile_date));
    }


    /**
     * Counterpart of refreshAfterCtimerBackup for stopwatch records.
     */
    private void refreshAfterStopwatchBackup() {
        refreshBackupList();
    }

    private void showStopwatchBackupDate() {
        backupDate3Text.setText(getResources().getString(R.string.check_backupfile_date));
    }


    private void onLogoutClick(View v) {
        confirmLogout();
    }

    private void openRevokeCheck() {
        // Revocation runs on its own screen, and this screen stays underneath it.
        Intent intent = new Intent(this, RevokeCheckActivity.class);
        startActivity(intent);
    }

    private void onRevokeClick(View v) {
        openRevokeCheck();
    }

    private void onBackupCtimerClick(View v) {
        onCtimerButtonClick();
    }

    /**
     * Returns Gson's JSON form of whatever getAllTimers yields. Each call builds a new database
     * helper and stores it in ctimerData.
     */
    private String buildCtimerJson() {
        ctimerData = new CustomTimerDatabase(this, false, "");
        Gson gson = new Gson();
        return gson.toJson(ctimerData.getAllTimers());
    }

    /**
     * Serializes every interval program from loadAll. The log line prints the full JSON.
     */
    private String buildIntervalJson() {
        Gson gson = new Gson();
        Log.d(logTag, "Create ReminderData");
        intervalData = new ProgramDatabaseHelper(this, false);
        String timerData = gson.toJson(intervalData.loadAll());
        Log.d(logTag, "Create TimerData" + timerData);
        return timerData;
    }

    private void onRestoreCtimerClick(View v) {
        confirmRestoreCtimer();
    }

    /**
     * Serializes every stopwatch record from loadRecords. The log line prints the full JSON.
     */
    private String buildStopwatchJson() {
        Gson gson = new Gson();
        Log.d(logTag, "Create ReminderData");
        stopwatchData = new RecordDatabaseHelper(this);
        String recordData = gson.toJson(stopwatchData.loadRecords());
        Log.d(logTag, "Create RecordData" + recordData);
        return recordData;
    }


    private void onBackupIntervalClick(View v) {
        onIntervalButtonClick();
    }

    /**
     * Reached only when a backup_ctimer file was listed. OK runs backupCtimer again over the old
     * file, and Cancel just closes the dialog.
     */
    public void confirmOverwriteCtimer() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getResources().getString(R.string.nav_menu_customtimer)
                + getResources().getString(R.string.do_you_want_delete_and_backup));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                backupCtimer();
            }

            @Override
            public void onCancelClick() {
                dialog.cancel();
            }
        });
        dialog.show();
        dialog.setCardColor(dialogColor);
    }

    /**
     * Same prompt for interval programs; OK runs backupInterval.
     */
    public void confirmOverwriteInterval() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getResources().getString(R.string.nav_menu_timerprogram)
                + getResources().getString(R.string.do_you_want_delete_and_backup));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                backupInterval();
            }

            @Override
            public void onCancelClick() {
                dialog.cancel();
            }
        });
        dialog.show();
        dialog.setCardColor(dialogColor);
    }

    /**
     * Same prompt for stopwatch records; OK runs backupStopwatch.
     */
    public void confirmOverwriteStopwatch() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getResources().getString(R.string.nav_menu_record)
                + getResources().getString(R.string.do_you_want_delete_and_backup));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                backupStopwatch();
            }

            @Override
            public void onCancelClick() {
                dialog.cancel();
            }
        });
        dialog.show();
        dialog.setCardColor(dialogColor);
    }

    private void onRestoreIntervalClick(View v) {
        confirmRestoreInterval();
    }

    /**
     * OK signs out through signInClient, and Cancel closes the dialog and keeps the session.
     */
    public void confirmLogout() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getResources().getString(R.string.do_you_want_start_logout));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                startLogout();
            }

            @Override
            public void onCancelClick() {
                dialog.cancel();
            }
        });
        dialog.show();
        dialog.setCardColor(dialogColor);
    }

    /**
     * The restore button that leads here becomes clickable only after updateBackupDates finds
     * backup_ctimer. OK clears the local table and restores it from Drive.
     */
    public void confirmRestoreCtimer() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getResources().getString(R.string.nav_menu_customtimer)
                + getResources().getString(R.string.do_you_want_restore));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                restoreCtimer();
            }

            @Override
            public void onCancelClick() {
                dialog.cancel();
            }
        });
        dialog.show();
        dialog.setCardColor(dialogColor);
    }

    /**
     * Same restore prompt for interval programs.
     */
    public void confirmRestoreInterval() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getResources().getString(R.string.nav_menu_timerprogram)
                + getResources().getString(R.string.do_you_want_restore));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                restoreInterval();
            }

            @Override
            public void onCancelClick() {
                dialog.cancel();
            }
        });
        dialog.show();
        dialog.setCardColor(dialogColor);
    }

    private void onBackupStopwatchClick(View v) {
        onStopwatchButtonClick();
    }

    /**
     * Same restore prompt for stopwatch records.
     */
    public void confirmRestoreStopwatch() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getResources().getString(R.string.nav_menu_record)
                + getResources().getString(R.string.do_you_want_restore));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                restoreStopwatch();
            }

            @Override
            public void onCancelClick() {
                dialog.cancel();
            }
        });
        dialog.show();
        dialog.setCardColor(dialogColor);
    }

    private void onRestoreStopwatchClick(View v) {
        confirmRestoreStopwatch();
    }

    private void onBackupFilesListed(FileList fileList) {
        readBackupFiles(fileList);
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onPoweredClick(View v) {
        openMarketplace();
    }

    /**
     * Chooses between a direct upload and an overwrite prompt. Example: a listing that found
     * backup_ctimer set hasCtimerBackup to true, so a tap opens confirmOverwriteCtimer. With no
     * such file the tap uploads straight away.
     */
    private void onCtimerButtonClick() {
        if (hasCtimerBackup) {
            confirmOverwriteCtimer();
        } else{
            backupCtimer();
        }
    }

    /**
     * Called when signOut finishes, whatever its outcome; it shows a toast and closes this screen.
     */
    private void onLogoutComplete(Task<Void> task) {
        Toast.makeText(this, getResources().getString(R.string.logout_complete), Toast.LENGTH_LONG).show();
        finish();
    }

    private void onIntervalButtonClick() {
        if (hasIntervalBackup) {
            confirmOverwriteInterval();
        } else {
            backupInterval();
        }
    }


    private void onStopwatchButtonClick() {
        if (hasStopwatchBackup) {
            confirmOverwriteStopwatch();
        } else {
            backupStopwatch();
        }
    }

    /**
     * Turns the three date strings into UI state. An empty string clears the flag and shows the
     * no-file text, leaving the restore button as it was. A non-empty string sets the flag, shows
     * the date through AppUtils.formatUtcDate and activates the restore button.
     */
    private void updateBackupDates() {
        if (ctimerBackupDate.equals("")) {
            hasCtimerBackup = false;
            backupDate1Text.setText(getResources().getString(R.string.backup_file_not_exist));
        } else {
            hasCtimerBackup = true;
            backupDate1Text.setText(getResources().getString(R.string.latest_backup_date_ctimer)
                    + " " + AppUtils.formatUtcDate(ctimerBackupDate));
            restore1Button.setTextColor(getResources().getColor(R.color.color_text_active));
            restore1Button.setClickable(true);
        }

        if (intervalBackupDate.equals("")) {
            hasIntervalBackup = false;
            backupDate2Text.setText(getResources().getString(R.string.backup_file_not_exist));
        } else {
            hasIntervalBackup = true;
            backupDate2Text.setText(getResources().getString(R.string.latest_backup_date_interval)
                    + " " + AppUtils.formatUtcDate(intervalBackupDate));
            restore2Button.setTextColor(getResources().getColor(R.color.color_text_active));
            restore2Button.setClickable(true);
        }

        if (stopwatchBackupDate.equals("")) {
            hasStopwatchBackup = false;
            backupDate3Text.setText(getResources().getString(R.string.backup_file_not_exist));
        } else {
            hasStopwatchBackup = true;

            backupDate3Text.setText(getResources().getString(R.string.latest_backup_date_stopwatch)
                    + " " + AppUtils.formatUtcDate(stopwatchBackupDate));
            restore3Button.setTextColor(getResources().getColor(R.color.color_text_active));
            restore3Button.setClickable(true);
        }
    }


    /**
     * Copies each backup file's modified time into its date string by exact name match. Other
     * files are ignored, and if two files share a name the later one in the list wins. A null list
     * skips the scan but still refreshes the labels and enables the backup buttons. Example: a
     * first listing holding only backup_interval fills intervalBackupDate, leaves the other two
     * strings empty, and so activates restore2Button alone.
     */
    private void readBackupFiles(FileList fileList) {

        if (fileList != null) {
            for (File file : fileList.getFiles()) {
                if (file.getName().equals("backup_ctimer")) {
                    // String.valueOf on a DateTime gives its RFC 3339 text, which
                    // updateBackupDates later passes to AppUtils.formatUtcDate.
                    ctimerBackupDate = String.valueOf(file.getModifiedTime());
                }
                if (file.getName().equals("backup_interval")) {
                    intervalBackupDate = String.valueOf(file.getModifiedTime());
                }
                if (file.getName().equals("backup_stopwatch")) {
                    stopwatchBackupDate = String.valueOf(file.getModifiedTime());
                    lastBackupTime = file.getModifiedTime();
                }
            }
        }
        // Flags are updated before the backup buttons come on, so the first tap is routed by
        // current flags.
        updateBackupDates();
        enableBackupButtons();
    }

    private void startLogout() {
        // The listener is bound to this activity, so it is removed if the activity stops before
        // signOut completes.
        signInClient.signOut().addOnCompleteListener(this, task -> onLogoutComplete(task));
    }

    /**
     * Same sequence as backupStopwatch, for the custom timer table under the file name
     * backup_ctimer.
     */
    private void backupCtimer() {
        progressOverlay.showMessage(getResources().getString(R.string.start_create_backupfile));

        String fileName = "backup_ctimer";
        String fileContent = buildCtimerJson();

        if (driveHelper == null) {
            initDriveHelper();
        }
        if (driveHelper != null) {
            driveHelper.createBackupTask(fileName, fileContent);
            handler.postDelayed(this::refreshAfterCtimerBackup, 3000);
        }

        progressOverlay.showMessageDelayed(getResources().getString(R.string.complete_backup), 1500);
        handler.postDelayed(this::showCtimerBackupDate, 1500);
    }

    /**
     * Shows the account's email; a null account leaves the field unchanged.
     */
    private void showAccountEmail(GoogleSignInAccount signInAccount) {
        if (signInAccount != null) {
            String email = signInAccount.getEmail();
            signInAccount.getPhotoUrl();
            emailText.setText(email);
        }
    }

    /**
     * Same sequence as backupStopwatch, for interval programs under the file name backup_interval.
     */
    private void backupInterval() {
        progressOverlay.showMessage(getResources().getString(R.string.start_create_backupfile));

        String fileName = "backup_interval";
        String fileContent = buildIntervalJson();

        if (driveHelper == null) {
            initDriveHelper();
        }
        if (driveHelper != null) {
            driveHelper.createBackupTask(fileName, fileContent);
            handler.postDelayed(this::refreshAfterIntervalBackup, 3000);
        }

        progressOverlay.showMessageDelayed(getResources().getString(R.string.complete_backup), 1500);
        handler.postDelayed(this::showIntervalBackupDate, 1500);
    }

    /**
     * Setting a click listener makes a view clickable, so disableAllButtons has to run after this
     * method for the buttons to start inert.
     */
    public void bindButtons() {
        logoutButton = findViewById(R.id.button_logout);
        revokeButton = findViewById(R.id.button_revoke);

        logoutButton.setOnClickListener(v -> onLogoutClick(v));
        revokeButton.setOnClickListener(v -> onRevokeClick(v));

        backup1Button = findViewById(R.id.button_backup1);
        restore1Button = findViewById(R.id.button_retore1);

        backup1Button.setOnClickListener(v -> onBackupCtimerClick(v));
        restore1Button.setOnClickListener(v -> onRestoreCtimerClick(v));

        backup2Button = findViewById(R.id.button_backup2);
        restore2Button = findViewById(R.id.button_retore2);

        backup2Button.setOnClickListener(v -> onBackupIntervalClick(v));
        restore2Button.setOnClickListener(v -> onRestoreIntervalClick(v));

        backup3Button = findViewById(R.id.button_backup3);
        restore3Button = findViewById(R.id.button_retore3);

        backup3Button.setOnClickListener(v -> onBackupStopwatchClick(v));
        restore3Button.setOnClickListener(v -> onRestoreStopwatchClick(v));

        backupDate1Text = findViewById(R.id.textview_backupdate1);
        backupDate2Text = findViewById(R.id.textview_backupdate2);
        backupDate3Text = findViewById(R.id.textview_backupdate3);
    }

    /**
     * Must run before any backup or restore, since each of them writes to progressOverlay first.
     */
    public void initProgress() {
        progressLayout = findViewById(R.id.relativeLayout);
        progressText = findViewById(R.id.text_progress);
        progressOverlay = new StatusBanner(this, progressLayout, progressText);
    }

    public void initCloseButton() {
        // 닫기 버튼 초기화
        closeButton = findViewById(R.id.button_close);

        // 공유하기 버튼 초기화
        shareButton = findViewById(R.id.button_share);
        shareButton.setVisibility(View.GONE);

        closeButton.setImageResource(R.drawable.ic_back_arrow);
        closeButton.setOnClickListener(v -> onCloseClick(v));

    }

    public void initPoweredLogo() {
        poweredLogo = findViewById(R.id.powerd_logo);
        poweredLogo.setOnClickListener(v -> onPoweredClick(v));
    }

    /**
     * Enables only the three backup buttons. Restore buttons are enabled per existing file in
     * updateBackupDates.
     */
    public void enableBackupButtons() {
        backup1Button.setClickable(true);
        backup1Button.setTextColor(getResources().getColor(R.color.color_text_active));

        backup2Button.setClickable(true);
        backup2Button.setTextColor(getResources().getColor(R.color.color_text_active));

        backup3Button.setClickable(true);
        backup3Button.setTextColor(getResources().getColor(R.color.color_text_active));
    }


    /**
     * Greys out and blocks all six backup and restore buttons. Only a successful listing turns
     * them back on, through readBackupFiles.
     */
    public void disableAllButtons() {
        backup1Button.setClickable(false);
        backup1Button.setTextColor(getResources().getColor(R.color.color_text_inactive));
        restore1Button.setClickable(false);
        restore1Button.setTextColor(getResources().getColor(R.color.color_text_inactive));

        backup2Button.setClickable(false);
        backup2Button.setTextColor(getResources().getColor(R.color.color_text_inactive));
        restore2Button.setClickable(false);
        restore2Button.setTextColor(getResources().getColor(R.color.color_text_inactive));

        backup3Button.setClickable(false);
        backup3Button.setTextColor(getResources().getColor(R.color.color_text_inactive));
        restore3Button.setClickable(false);
        restore3Button.setTextColor(getResources().getColor(R.color.color_text_inactive));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_manager);

        //StatusBar 색 변경
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_white));
        }

        //StatusBar 아이콘 색 변경
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // Installs RxErrorHandler's handler before the first Drive listing starts.
        RxErrorHandler.Companion.installErrorHandler();

        emailText = findViewById(R.id.text_email);

        initCloseButton();
        bindButtons();
        initPoweredLogo();
        initProgress();
        disableAllButtons();
        initSignInClient();
        // The listing runs asynchronously, so its result arrives after every view and the banner
        // are in place.
        refreshBackupList();
        // handler is created after the listing starts. It is first needed by a backup, which
        // requires a backup button that only the listing enables.
        handler = new Handler();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the email each time the screen becomes visible, from the last signed-in
        // account.
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        showAccountEmail(signInAccount);
    }


}
