// Stand-in for the Facebook SDK's com.facebook.FacebookCallback: told the outcome of a Facebook
// operation such as sign-in.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
