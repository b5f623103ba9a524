package com.quanovia.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.ads.AdSettings;
import com.facebook.c0;
import com.facebook.e0;
import com.facebook.k0;
import com.facebook.login.g0;
import com.facebook.u0;
import com.facebook.x0;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.cocos2dx.cpp.DLog;

/**
 * Singleton for the Facebook login flow. initialize must run before loginFacebook2 so the callback
 * manager is registered.
 */
public class FacebookLogin {
    private static String TAG = "e";
    private static FacebookLogin instance = null;
    private Context context;
    /**
     * Holds null until login succeeds; getFacebookId then returns an empty string.
     */
    public AtomicReference<String> facebookId = new AtomicReference<>();
    private c0 callbackManager;

    private LoginCallback loginCallback;
    private FacebookLogin() {

    }
    public static synchronized FacebookLogin getInstance() {
        if (instance == null)
            instance = new FacebookLogin();
        return instance;
    }

    public String getFacebookId() {
        if (facebookId.get() != null)
            return facebookId.get();
        return "";
    }
    public void loginFacebook2() {
        DLog.e(TAG, "loginFacebook(A)");
        List<String> permissionNeeds = Arrays.asList("public_profile");
        com.facebook.login.e0.g().l((Activity)context, permissionNeeds);
        DLog.e(TAG, "loginFacebook(B)");
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            try {
                // Exceptions from the callback manager are ignored so the activity result path
                // keeps running.
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (java.lang.Exception e) {

            }
        }
    }
    private void initLoginCallbacks() {
        DLog.e(TAG,"facebook version "+ k0.s());
        AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 0, 0);
        callbackManager = c0.a.a();
        com.facebook.login.e0 manager = com.facebook.login.e0.g();
        manager.p(callbackManager, new e0<g0>() {
            @Override
            public void a(final g0 loginResult) {
                u0 currentToken = u0.b();
                // With a current token, the id is stored and success is reported at once.
                if (currentToken != null) {
                    facebookId.set(currentToken.c());
                    DLog.e(TAG, "facebookId" + facebookId.toString());
                    if (loginCallback != null) {
                        loginCallback.onLoginResult(true);
                    }
                } else {
                    // wait for the access token to become available
                    x0 tokenTracker = new x0() {
                        @Override
                        protected void b(u0 oldAccessToken, u0 currentAccessToken) {
                            u0 newCurrentToken = u0.b();
                            if (newCurrentToken != null) {
                                FacebookLogin.this.facebookId.set(newCurrentToken.c());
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
            public void b() {
                DLog.e(TAG, "onCancel");
                if (loginCallback != null) {
                    loginCallback.onLoginResult(false);
                }
            }

            @Override
            public void c(com.facebook.g0 exception) {
                DLog.e(TAG, "onError"+exception);
                if (loginCallback != null) {
                    loginCallback.onLoginResult(false);
                }
            }
        } );

    }
    public void initialize(Context context, LoginCallback loginCallback) {
        this.context = context;
        this.loginCallback = loginCallback;

        initLoginCallbacks();
    }

    public void setAutoLogAppEvents(boolean enabled) {
        DLog.e(TAG, "setAutoLogAppEvents:"+enabled);
        // AnalyticsManager calls this with the remote flag log_facebook_app_events_on.
        k0.V(enabled);
    }

}
