/*
 * Stand-in for Google Sign-In's GoogleSignInClient (not the vendor's code). See GoogleSignIn for
 * the flow; signOut() and revokeAccess() forget the signed-in account and complete at once.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        GoogleSignIn.forgetSignedInAccount();
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.forgetSignedInAccount();
        return Tasks.forResult(null);
    }
}
