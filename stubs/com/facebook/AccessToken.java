// Stand-in for the Facebook SDK's com.facebook.AccessToken: the token of the signed-in Facebook user;
// the current one is set by a sign-in result and cleared by LoginManager.logOut().
package com.facebook;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
