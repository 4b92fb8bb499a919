// Stand-in for the Twitter Kit's com.twitter.sdk.android.core.identity.TwitterAuthClient: starts the
// Twitter sign-in screen for result; a successful result intent carries the account (extras "token"
// and "screen_name"), which becomes TwitterCore's active session and goes to the
// callback given to authorize().
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    /** Request code of the Twitter sign-in screen. */
    private static final int AUTHORIZE_REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent("com.twitter.sdk.android.AUTHORIZE"), AUTHORIZE_REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("token") != null) {
            TwitterSession session = new TwitterSession(data.getStringExtra("screen_name"));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            if (requestCode == AUTHORIZE_REQUEST_CODE && callback != null) {
                callback.success(new Result<>(session));
            }
        } else if (requestCode == AUTHORIZE_REQUEST_CODE && callback != null) {
            callback.failure(new TwitterException("Twitter sign-in failed"));
        }
    }
}
