/*
 * Manages Facebook login as a lazily created singleton and keeps the logged-in user id. initialize
 * stores the context and callback and registers a login callback on a new CallbackManager;
 * loginFacebook2 then starts the login, and the Activity must forward its results through
 * onActivityResult so the SDK can deliver success, cancel or error. Success stores the current
 * token's user id and reports true to the LoginCallback; failures report false.
 */
package com.quanovia.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.ads.AdSettings;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.cocos2dx.cpp.DLog;

public class FacebookLogin {
    private static String TAG = "e";
    private static FacebookLogin instance = null;
    private Context context;
    /**
     * Holds null until login succeeds; getFacebookId then returns an empty string.
     */
    public AtomicReference<String> facebookId = new AtomicReference<>();
    /**
     * Null until initialize, so onActivityResult ignores results that arrive earlier.
     */
    private CallbackManager callbackManager;

    private LoginCallback loginCallback;
    private FacebookLogin() {

    }
    public static synchronized FacebookLogin getInstance() {
        if (instance == null)
            instance = new FacebookLogin();
        return instance;
    }

    /**
     * Returns the empty string while no id is stored.
     */
    public String getFacebookId() {
        if (facebookId.get() != null)
            return facebookId.get();
        return "";
    }
    public void loginFacebook2() {
        DLog.e(TAG, "loginFacebook(A)");
        List<String> permissionNeeds = Arrays.asList("public_profile");
        // The stored context must be an Activity, and initialize must have run first or the login
        // result has no registered callback to reach.
        LoginManager.getInstance().logInWithReadPermissions((Activity)context, permissionNeeds);
        DLog.e(TAG, "loginFacebook(B)");
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            try {
                // Any exception thrown while dispatching is swallowed, so a failing callback never
                // reaches the caller.
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {

            }
        }
    }
    private void initLoginCallbacks() {
        DLog.e(TAG,"facebook version "+ FacebookSdk.getSdkVersion());
        AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 0, 0);
        callbackManager = CallbackManager.Factory.create();
        LoginManager manager = LoginManager.getInstance();
        manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // The id comes from the SDK's current token rather than loginResult; when that is
                // still null, a tracker waits for the next token change.
                AccessToken currentToken = AccessToken.getCurrentAccessToken();
                if (currentToken != null) {
                    facebookId.set(currentToken.getUserId());
                    DLog.e(TAG, "facebookId" + facebookId.toString());
                    if (loginCallback != null) {
                        loginCallback.onLoginResult(true);
                    }
                } else {
                    // wait for the access token to become available
                    AccessTokenTracker tokenTracker = new AccessTokenTracker() {
                        @Override
                        protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                            // AccessTokenTracker begins tracking when constructed, so this fires
                            // on the next token change; a null token at that point reports false.
                            AccessToken newCurrentToken = AccessToken.getCurrentAccessToken();
                            if (newCurrentToken != null) {
                                FacebookLogin.this.facebookId.set(newCurrentToken.getUserId());
                                DLog.e(TAG, "facebookId" + facebookId.toString());
                                if (loginCallback != null) {
                                    loginCallback.onLoginResult(true);
                                }
                            } else {
                                if (loginCallback != null) {
                                    loginCallback.onLoginResult(false);
                                }
                            }
                        }
                    };
                }
            }

            @Override
            public void onCancel() {
                DLog.e(TAG, "onCancel");
                if (loginCallback != null) {
                    loginCallback.onLoginResult(false);
                }
            }

            @Override
            public void onError(FacebookException exception) {
                DLog.e(TAG, "onError"+exception);
                if (loginCallback != null) {
                    loginCallback.onLoginResult(false);
                }
            }
        } );

    }
    /**
     * Must run before loginFacebook2; calling it again replaces the callback and builds a new
     * CallbackManager.
     */
    public void initialize(Context context, LoginCallback loginCallback) {
        this.context = context;
        this.loginCallback = loginCallback;

        initLoginCallbacks();
    }

    /**
     * Called by AnalyticsManager.updateRemoteConfig with the log_facebook_app_events_on flag; it
     * sets a process-wide SDK switch.
     */
    public void setAutoLogAppEvents(boolean enabled) {
        DLog.e(TAG, "setAutoLogAppEvents:"+enabled);
        FacebookSdk.setAutoLogAppEventsEnabled(enabled);
    }

}
