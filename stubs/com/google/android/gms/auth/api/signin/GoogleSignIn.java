/*
 * Stand-in for Google Sign-In's GoogleSignIn (not the vendor's code; Google Play services' sign-in
 * is not served here and has no device to run on).
 *
 * The flow: GoogleSignInClient.getSignInIntent() gives an intent (action
 * "com.google.android.gms.auth.api.signin.SIGN_IN") that nothing on this machine answers; whoever
 * plays the sign-in screen (a test) hands back a result Intent that names the chosen account by its
 * e-mail in the String extra "authAccount" (android.accounts.AccountManager.KEY_ACCOUNT_NAME).
 * getSignedInAccountFromIntent() turns that into the signed-in account and remembers it for the
 * process; a null intent or a missing or empty e-mail fails the task with an ApiException (status
 * CommonStatusCodes.CANCELED). getLastSignedInAccount() returns the remembered account, null when
 * signed out; GoogleSignInClient.signOut() and revokeAccess() forget it.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    private static final String EXTRA_EMAIL = AccountManager.KEY_ACCOUNT_NAME;

    private static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (TextUtils.isEmpty(email)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email);
        synchronized (GoogleSignIn.class) {
            signedInAccount = account;
        }
        return Tasks.forResult(account);
    }

    static synchronized void forgetSignedInAccount() {
        signedInAccount = null;
    }
}
