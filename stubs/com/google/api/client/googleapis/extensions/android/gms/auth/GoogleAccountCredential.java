/*
 * Stand-in for google-api-client-android's GoogleAccountCredential (not the vendor's code; the real
 * one gets its token from Google Play services, which are not here). It is an HttpRequestInitializer
 * (the real google-http-client interface) that adds "Authorization: Bearer <token>" to each request,
 * where the token is simply the selected account's name, i.e. its e-mail, so a local Drive
 * replacement can tell accounts apart. With no account selected, no header is added. The scopes
 * are not checked.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private Account selectedAccount;

    private GoogleAccountCredential() {
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        if (selectedAccount != null) {
            request.getHeaders().setAuthorization("Bearer " + selectedAccount.name);
        }
    }
}
