// Stand-in for Google sign-in (play-services-auth), which runs in the Play services app and Google's
// sign-in service; no machine here has either. What the sign-in asks the account picker for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    final String serverClientId;
    final boolean email;

    private GoogleSignInOptions(String serverClientId, boolean email) {
        this.serverClientId = serverClientId;
        this.email = email;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean email;

        public Builder(GoogleSignInOptions base) {
            serverClientId = base.serverClientId;
            email = base.email;
        }

        public Builder requestIdToken(String serverClientId) { this.serverClientId = serverClientId; return this; }

        public Builder requestEmail() { email = true; return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(serverClientId, email); }
    }
}
