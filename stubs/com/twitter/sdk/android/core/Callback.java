// Stand-in for the Twitter Kit's com.twitter.sdk.android.core.Callback: told the outcome of a Twitter
// operation such as sign-in.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
