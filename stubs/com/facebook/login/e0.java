/*
 * Stand-in for the Facebook SDK's login manager, under the name the code uses. Sign-in is not
 * rebuilt: l() starts the login screen for result, and the result that comes back through the
 * callback manager decides the outcome: RESULT_OK with a user id logs that user in.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.c0;
import com.facebook.u0;

import java.util.ArrayList;
import java.util.Collection;

public class e0 {
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_ERROR = "error";
    private static e0 instance;

    public static synchronized e0 g() {
        if (instance == null) {
            instance = new e0();
        }
        return instance;
    }

    public void l(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void p(c0 callbackManager, final com.facebook.e0<g0> callback) {
        callbackManager.register(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
            if (resultCode == Activity.RESULT_OK && userId != null) {
                u0 token = new u0(userId);
                u0.setCurrent(token);
                callback.a(new g0(token));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.b();
            } else {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                callback.c(new com.facebook.g0(error != null ? error : "login failed"));
            }
        });
    }
}
