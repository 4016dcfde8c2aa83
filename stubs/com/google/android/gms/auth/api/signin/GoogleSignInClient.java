// Stand-in for Google sign-in (play-services-auth; see GoogleSignInOptions.java): the client that
// signs out and opens Play services' account picker.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) { this.options = options; }

    /** Nothing is cached on this side, so signing out completes at once. */
    public Task<Void> signOut() { return Tasks.forResult(null); }

    /** The account picker of the Play services app, told what to return. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms")
                .putExtra("server_client_id", options.serverClientId)
                .putExtra("request_email", options.email);
    }
}
