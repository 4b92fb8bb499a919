/*
 * Sign-in screen with four routes. The typed email and password pass through attemptLogin to
 * signIn, which builds a signin URL for sendLogin. Google, Facebook and Twitter each set
 * oAuthType, run the provider's flow, and on success pass a provider name and account key to
 * checkUserExists. Each provider failure calls signOutOAuth then showLoginError. onCreate wires
 * all of this once.
 */
package com.dorronia.startup;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.dorronia.pro.R;
import com.dorronia.support.ApiClient;
import com.dorronia.support.LogUtils;

import java.util.Arrays;

/**
 * Sign-in screen: email and password, or Google, Facebook or Twitter.
 */
public class CodeCredsActivity extends LoginActivity {

    /** Request code of the Google sign-in screen. */
    private static final int RC_GOOGLE_SIGN_IN = 9001;

    /**
     * Signs the user in at the server with the given email and password.
     *
     * @param email    The given email
     * @param password The given password
     */
    private void signIn(String email, String password) {
        // An empty oAuthType marks this as a password sign-in, undoing any provider chosen by an
        // earlier tap.
        oAuthType               = "";
        final ApiClient client  = new ApiClient(this);
        final String url        = client.buildUrl("signin", "LOGIN_NAME", email, "LOGIN_PASS", password);
        sendLogin(client, url, email);
    }

    /**
     * Sets the layout's views and the sign-in clients.
     *
     * @param savedInstanceState The saved state, or null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lookups below rely on the content view set during super.onCreate, since this class
        // never calls setContentView.
        super.onCreate(savedInstanceState);
        emailField       = findViewById(R.id.email_field);
        passwordField    = findViewById(R.id.password_field);
        progressOverlay  = findViewById(R.id.progress_overlay);
        statusText       = findViewById(R.id.status_text);
        setTermsText(findViewById(R.id.terms_text), "code");

        googleApiClient  = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
        googleApiClient.connect();

        // The Facebook callback registered here fires only if the activity forwards its
        // onActivityResult to callbackManager.
        callbackManager  = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Facebook's account key is the user id, whereas Twitter below passes the user
                // name.
                checkUserExists("facebook", loginResult.getAccessToken().getUserId());
            }

            @Override
            public void onCancel() {
                // Provider state is cleared before the error is shown; the same pair ends every
                // provider failure.
                signOutOAuth();
                showLoginError();
            }

            @Override
            public void onError(FacebookException error) {
                signOutOAuth();
                showLoginError();
                LogUtils.logException(error);
            }
        });

        twitterAuthClient = new TwitterAuthClient();

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email      = emailField.getText().toString().trim();
                final String password   = passwordField.getText().toString();
                // signIn runs only through this Runnable, so attemptLogin decides whether the
                // request is sent.
                attemptLogin(email, password, new Runnable() {
                    @Override
                    public void run() {
                        signIn(email, password);
                    }
                });
            }
        });

        findViewById(R.id.google_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oAuthType = "google";
                // The Google result returns through onActivityResult with request code
                // RC_GOOGLE_SIGN_IN.
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), RC_GOOGLE_SIGN_IN);
            }
        });

        findViewById(R.id.facebook_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oAuthType = "facebook";
                // Asks only for the email read permission; the outcome arrives in the callback
                // registered above.
                LoginManager.getInstance().logInWithReadPermissions(CodeCredsActivity.this, Arrays.asList("email"));
            }
        });

        findViewById(R.id.twitter_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oAuthType = "twitter";
                twitterAuthClient.authorize(CodeCredsActivity.this, new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        // Here the account key is the Twitter user name.
                        checkUserExists("twitter", result.data.getUserName());
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        signOutOAuth();
                        showLoginError();
                        LogUtils.logException(exception);
                    }
                });
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_code_creds;
    }

    @Override
    protected int getPaddedLayoutId() {
        // Unlike SplashActivity's -1, this names a view inside this screen's layout.
        return R.id.code_creds_layout;
    }
}
