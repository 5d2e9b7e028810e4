// Plain stand-in for Google sign-in. getSignInIntent asks for the Google sign-in screen; whoever
// plays that screen answers with an Intent whose extras "email", "displayName", "idToken" and
// "serverAuthCode" describe the account. An answer without "email" is a failed sign-in.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class Auth {

    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || !data.hasExtra("email")) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("displayName"),
                    data.getStringExtra("email"), data.getStringExtra("idToken"),
                    data.getStringExtra("serverAuthCode")));
        }
    }
}
