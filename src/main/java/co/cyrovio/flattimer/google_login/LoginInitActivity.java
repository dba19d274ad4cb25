/*
 * Shows the sign-in screen. Tapping the login button launches the Google Sign-In flow, which asks
 * for the user's email and two Drive scopes: per-file access and app-data access. The result comes
 * back through onActivityResult under request code 1. A successful sign-in closes this screen and
 * opens LoginManagerActivity, while a failed one leaves the user here to try again. The close
 * button finishes the activity, the share button is hidden, and the bottom logo opens the
 * marketplace web page.
 */
package co.cyrovio.flattimer.google_login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.cyrovio.flattimer.R;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

public class LoginInitActivity extends Activity {

    TextView loginButton;
    ImageView closeButton;
    ImageView shareButton;
    ImageView poweredLogo;

    String logTag = "로그";

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, so reaching the next line means
            // an account was obtained. The account is not kept here, because LoginManagerActivity
            // reads it back through GoogleSignIn.getLastSignedInAccount.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // 로그인 완료 후 로그인 정보 화면으로 이동
            finish();
            // finish() only marks this activity to close once the method returns, so the next
            // screen still starts. Pressing Back from it does not come back to this sign-in
            // screen.
            startActivity(new Intent(this, LoginManagerActivity.class));

        } catch (ApiException e) {
            // 로그인 실패 시 현재 화면 유지
        }

    }

    private void openMarketplace() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://gsuite.google.com/marketplace/"));
        startActivity(intent);
    }

    private void onLoginClick(View v) {
        startSignIn();
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onPoweredClick(View v) {
        openMarketplace();
    }

    private void startSignIn() {
        // These options repeat the scopes that LoginManagerActivity and RevokeCheckActivity pass
        // to GoogleAccountCredential for their Drive calls, so keep the three lists in step.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"),
                        new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .requestEmail()
                .build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, gso);
        // Request code 1 is the only code onActivityResult reacts to.
        startActivityForResult(signInClient.getSignInIntent(), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        // Other request codes only reach the superclass call. resultCode is not checked, because a
        // cancelled or failed sign-in arrives as a failed task that getResult turns into
        // ApiException.
        switch(requestCode){
            case(1) :
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_init);

        //StatusBar 색 변경
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check.
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_white));
        }

        //StatusBar 아이콘 색 변경
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final View decorView = getWindow().getDecorView();
            // The light status bar flag (API 23 and up) draws dark status icons so they stay
            // visible on the white bar.
            int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // 로그인 버튼 초기화
        loginButton = findViewById(R.id.button_login);
        loginButton.setOnClickListener(v -> onLoginClick(v));

        // 닫기 버튼 초기화
        closeButton = findViewById(R.id.button_close);

        // 공유하기 버튼 초기화
        shareButton = findViewById(R.id.button_share);
        // The share button is hidden on this screen, and the close button is shown as a back
        // arrow.
        shareButton.setVisibility(View.GONE);

        closeButton.setImageResource(R.drawable.ic_back_arrow);
        closeButton.setOnClickListener(v -> onCloseClick(v));

        //하단 로고 클릭 리스너 초기화
        poweredLogo = findViewById(R.id.powerd_logo);
        poweredLogo.setOnClickListener(v -> onPoweredClick(v));

    }
}
