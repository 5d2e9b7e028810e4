// Plain stand-in for Google sign-in's account.
package com.google.android.gms.auth.api.signin;

/**
 * Holds four values; Google's class also offers getId and getPhotoUrl.
 */
public class GoogleSignInAccount {

    private final String displayName;
    private final String email;
    private final String idToken;
    private final String serverAuthCode;

    public GoogleSignInAccount(String displayName, String email, String idToken, String serverAuthCode) {
        this.displayName = displayName;
        this.email = email;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
