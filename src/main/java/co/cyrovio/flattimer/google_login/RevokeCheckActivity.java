/*
 * Confirms and performs revocation of this app's Google access. The revoke button starts disabled
 * and follows the checkbox. A tap shows the progress bar and lists Drive backups through a lazily
 * built DriveBackupManager, and only a successful listing leads to revokeAccess on the sign-in
 * client. Success clears the task and starts MainActivity afresh, while any failure hides the
 * progress bar and shows the error in a toast.
 */
package co.cyrovio.flattimer.google_login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;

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
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.util.Arrays;

public class RevokeCheckActivity extends Activity {
    GoogleSignInClient signInClient;
    Drive drive;
    /**
     * Created by initDriveHelper on the first revoke tap.
     */
    private DriveBackupManager driveHelper;

    TextView emailText;
    ImageView poweredLogo;
    ImageView closeButton;
    ImageView shareButton;
    TextView revokeButton;
    CheckBox revokeCheckBox;
    String logTag = "로그";
    ProgressBar progressBar;

    /**
     * Revocation waits for a file listing to succeed first. If the listing fails, revocation does
     * not start and the error is shown.
     */
    private void startRevoke(){
        listBackupFiles();
    }

    /**
     * Builds the same Drive client as LoginManagerActivity: the last signed-in account, the two
     * Drive scopes, and a root URL that the drive_root_url preference can override.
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
    private static final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

    /**
     * Built in onCreate and used only for revokeAccess.
     */
    private void initSignInClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"),
                        new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .requestEmail()
                .build();
        signInClient = GoogleSignIn.getClient(this, gso);
    }

    private void openMarketplace() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://gsuite.google.com/marketplace/"));
        startActivity(intent);
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onPoweredClick(View v) {
        openMarketplace();
    }

    private void onRevokeClick(View v) {
        startRevoke();
    }

    /**
     * Reads the checkbox itself rather than the isChecked argument; both give the same state here.
     */
    private void onRevokeCheckChanged(CompoundButton buttonView, boolean isChecked) {
        if (revokeCheckBox.isChecked()) {
            enableRevokeButton();
        } else {
            disableRevokeButton();
        }
    }

    /**
     * The listing's content is not inspected; its success alone lets revocation go ahead.
     */
    private void onFilesListed(FileList fileList) {
        revokeAccess();
    }
    /**
     * Hides the progress bar and shows the error; the account stays as it was.
     */
    private void onRevokeFailed(Exception e) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on completion. A failed revocation shows its error and stays on this screen.
     */
    private void onRevokeComplete(Task<Void> task) {
        if (!task.isSuccessful()) {
            onRevokeFailed(task.getException());
            return;
        }
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, getResources().getString(R.string.toast_revoke_complete), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(RevokeCheckActivity.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the current task, so MainActivity becomes its
        // only activity and Back cannot return to this screen or the signed-in screens.
        intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK | intent.FLAG_ACTIVITY_CLEAR_TOP | intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void listBackupFiles(){
        // The bar is shown before the listing and hidden again only by onRevokeFailed or by
        // onRevokeComplete.
        progressBar.setVisibility(View.VISIBLE);
        if (driveHelper == null) {
            initDriveHelper();
        }
        driveHelper.listBackups().addOnSuccessListener(fileList -> onFilesListed(fileList))
                .addOnFailureListener(e -> onRevokeFailed(e));
    }

    private void revokeAccess() {
        // The listener is bound to this activity, so it is removed if the activity stops before
        // revokeAccess completes.
        signInClient.revokeAccess().addOnCompleteListener(this, task -> onRevokeComplete(task));
    }

    /**
     * Shows the account's email; a null account leaves the field unchanged.
     */
    private void showAccountEmail(GoogleSignInAccount signInAccount) {
        if (signInAccount != null) {
            String email = signInAccount.getEmail();
            emailText.setText(email);
        }
    }

    public void enableRevokeButton(){
        revokeButton.setClickable(true);
        revokeButton.setTextColor(getResources().getColor(R.color.color_text_active));
    }

    public void disableRevokeButton(){
        revokeButton.setClickable(false);
        revokeButton.setTextColor(getResources().getColor(R.color.color_text_inactive));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_revoke_check);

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


         progressBar = findViewById(R.id.progressBar);
        // 닫기 버튼 초기화
        closeButton = findViewById(R.id.button_close);

        // 공유하기 버튼 초기화
        shareButton = findViewById(R.id.button_share);
        // The share button is hidden on this screen, and the close button is shown as a back
        // arrow.
        shareButton.setVisibility(View.GONE);

        emailText = findViewById(R.id.text_email);
        closeButton.setImageResource(R.drawable.ic_back_arrow);
        closeButton.setOnClickListener(v -> onCloseClick(v));

        //하단 로고 클릭 리스너 초기화
        poweredLogo = findViewById(R.id.powerd_logo);
        poweredLogo.setOnClickListener(v -> onPoweredClick(v));

        revokeButton = findViewById(R.id.button_revoke);
        revokeButton.setOnClickListener(v -> onRevokeClick(v));
        // Must follow setOnClickListener, which makes the view clickable again, so the button
        // starts disabled until the box is checked.
        disableRevokeButton();

        revokeCheckBox = findViewById(R.id.checkBox);
        revokeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onRevokeCheckChanged(buttonView, isChecked));


        // Must exist before a revoke tap, because revokeAccess is called on it.
        initSignInClient();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the email each time the screen becomes visible.
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        showAccountEmail(signInAccount);
    }


}
