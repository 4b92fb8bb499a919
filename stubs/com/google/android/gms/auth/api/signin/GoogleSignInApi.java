// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi (served as
// Auth.GoogleSignInApi): gives the intent of the sign-in screen, reads its result intent and signs out
// through a GoogleApiClient.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {
    /** Extra of the result intent holding the account's email; sign-in succeeded when present. */
    String EXTRA_EMAIL = "email";
    /** Extra of the result intent holding the account's ID token. */
    String EXTRA_ID_TOKEN = "id_token";

    /** Action of the sign-in screen's intent; the screen answers with a result intent. */
    String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    PendingResult<Status> signOut(GoogleApiClient client);

    PendingResult<Status> revokeAccess(GoogleApiClient client);
}
