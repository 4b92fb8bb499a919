// Stand-in for the Twitter Kit's com.twitter.sdk.android.core.TwitterSession: a signed-in Twitter
// user.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final String userName;

    public TwitterSession(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
