// Stand-in for Google sign-in (play-services-auth; see GoogleSignInOptions.java): makes the client
// and reads the account picker's result intent.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * The picker returns the account as the extras "email", "display_name" and "id_token"; without
     * an account it fails with the extra "status", or CANCELED when the result gives none.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.getStringExtra("email") != null) {
            return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra("email"),
                    data.getStringExtra("display_name"), data.getStringExtra("id_token")));
        }
        int status = data == null ? CommonStatusCodes.CANCELED : data.getIntExtra("status", CommonStatusCodes.CANCELED);
        return Tasks.forException(new ApiException(new Status(status)));
    }
}
