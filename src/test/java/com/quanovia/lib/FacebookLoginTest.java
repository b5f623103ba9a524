/*
 * Answers the login screen that FacebookLogin starts, through Robolectric's receiveResult, and
 * checks the onLoginResult line that follows together with the stored Facebook id.
 */
package com.quanovia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    private ActivityController<AppActivity> app;

    @Before
    public void start() {
        app = TestApp.start();
    }

    @After
    public void finish() {
        app.destroy();
    }

    /** Logs in, and answers the login screen that it started. */
    private String loginAnswered(int resultCode, Intent data) {
        // Each call also checks that the login screen asks only for public_profile.
        FacebookLogin.getInstance().loginFacebook2();
        ShadowActivity activity = shadowOf(app.get());
        Intent loginScreen = activity.getNextStartedActivity();
        assertEquals(Arrays.asList("public_profile"), loginScreen.getStringArrayListExtra("permissions"));
        activity.receiveResult(loginScreen, resultCode, data);
        // Relies on the login callback being the last game log line.
        return TestApp.gameLog().get(TestApp.gameLog().size() - 1);
    }

    @Test
    public void aUserIdLogsThatUserIn() {
        // The id is empty until a login succeeds.
        assertEquals("", FacebookLogin.getInstance().getFacebookId());
        // A user_id extra in an OK result logs the user in and becomes the stored id.
        assertEquals("onLoginResult true", loginAnswered(Activity.RESULT_OK, new Intent().putExtra("user_id", "10021")));
        assertEquals("10021", FacebookLogin.getInstance().getFacebookId());
    }

    @Test
    public void cancelOrErrorFails() {
        assertEquals("onLoginResult false", loginAnswered(Activity.RESULT_CANCELED, null));
        // An error result is logged as a FacebookException under tag "e" and fails the login.
        assertEquals("onLoginResult false", loginAnswered(Activity.RESULT_FIRST_USER, new Intent().putExtra("error", "no network")));
        assertTrue(TestApp.log("e").contains("onErrorcom.facebook.FacebookException: no network"));
    }
}
