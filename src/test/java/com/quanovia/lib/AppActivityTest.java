/*
 * Starts AppActivity once with a one-product fake catalogue and checks that analytics, billing,
 * purchase restore, Bluetooth and the Facebook login callback each show their first visible
 * effect.
 */
package com.quanovia.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The app's start; with ShadowLog.stream on System.out it prints what the app logs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startSetsEveryManagerGoing() throws Exception {
        ShadowLog.stream = System.out;
        // The catalogue is static, so entries from earlier tests must be cleared.
        BillingClient.catalogue.clear();
        // The id gem_tier1 maps to GEM_TIER_1, as the price line checked below shows.
        BillingClient.catalogue.add(new SkuDetails("{\"productId\":\"gem_tier1\",\"type\":\"inapp\",\"price\":\"NT$30\"}"));

        ActivityController<AppActivity> app = TestApp.start();

        List<String> game = TestApp.gameLog();
        assertTrue(game.contains("onIntervalChanged 0 180"));
        assertTrue(game.contains("onPriceLoaded GEM_TIER_1 NT$30"));
        assertTrue(TestApp.log("l").contains("queryPurchase(A)"));
        assertTrue(BluetoothChatManager.getInstance().isBluetoothAvailable());
        // The Facebook callback is registered: a cancelled login screen reaches it.
        FacebookLogin.getInstance().loginFacebook2();
        // receiveResult goes through AppActivity.onActivityResult, which forwards the result to
        // FacebookLogin.
        shadowOf(app.get()).receiveResult(shadowOf(app.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(TestApp.gameLog().contains("onLoginResult false"));
        app.destroy();
    }
}
