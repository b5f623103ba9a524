/*
 * Drives BillingManager against the static fake BillingClient, using its catalogue, owned list and
 * nextFlowPurchase. It checks that only known ids get prices, that buying a missing or UNKNOWN
 * product fails, and that owned and delivered purchases are reported as UNKNOWN 0 and remain
 * owned.
 */
package com.quanovia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private ActivityController<AppActivity> app;

    @Before
    public void fillTheStore() throws JSONException {
        // These lists are static and would otherwise carry over between tests.
        BillingClient.catalogue.clear();
        BillingClient.owned.clear();
        BillingClient.catalogue.add(new SkuDetails("{\"productId\":\"chip_tier1_e\",\"type\":\"inapp\",\"price\":\"NT$33\"}"));
        // chip_tier999 maps to no Product, so only one price is expected at start.
        BillingClient.catalogue.add(new SkuDetails("{\"productId\":\"chip_tier999\",\"type\":\"inapp\",\"price\":\"NT$9\"}"));
    }

    @After
    public void finish() {
        app.destroy();
    }

    /**
     * Every purchase is for chip_tier1_e with the same fixed signature; only the token and the
     * state vary.
     */
    private static Purchase purchase(String token, int state) throws JSONException {
        return new Purchase("{\"productIds\":[\"chip_tier1_e\"],\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + state + "}", "c2lnbmF0dXJl");
    }

    private static List<String> results() {
        return TestApp.gameLog().stream().filter(line -> line.startsWith("onPurchaseResult"))
                .collect(Collectors.toList());
    }

    @Test
    public void startLoadsThePricesOfKnownProductsOnly() {
        app = TestApp.start();
        assertEquals(Arrays.asList("onPriceLoaded TIER_1 NT$33"), TestApp.gameLog().stream()
                .filter(line -> line.startsWith("onPriceLoaded")).collect(Collectors.toList()));
    }

    @Test
    public void buyingEndsUnpaidAndUnknownFailsAtOnce() {
        app = TestApp.start();
        ShadowLog.clear();
        BillingManager billing = BillingManager.getInstance();

        billing.purchase(RKPaymentManager.Product.TIER_1);
        // The log text is matched exactly as BillingManager writes it.
        assertTrue(TestApp.log("l").contains("launch billing flowflow for chip_tier1_e"));
        // GEM_TIER_5 has no entry in the catalogue, so this buy fails.
        billing.purchase(RKPaymentManager.Product.GEM_TIER_5);
        assertTrue(TestApp.log("l").contains("buy failed"));
        // Neither buy is paid, and each reports UNKNOWN with result 0.
        assertEquals(Arrays.asList("onPurchaseResult UNKNOWN 0", "onPurchaseResult UNKNOWN 0"), results());

        ShadowLog.clear();
        billing.purchase(RKPaymentManager.Product.UNKNOWN);
        assertEquals(Arrays.asList("onPurchaseResult UNKNOWN 0"), results());
        // UNKNOWN fails without writing any "l" line, so it stops before any lookup or billing
        // call.
        assertTrue(TestApp.log("l").isEmpty());
    }

    @Test
    public void deliveredAndOwnedPurchasesFailTheSignatureCheckAndStayOwned() throws JSONException {
        Purchase owned = purchase("owned-token", Purchase.PurchaseState.PURCHASED);
        Purchase pending = purchase("pending-token", Purchase.PurchaseState.PENDING);
        // Both purchases are already owned when start runs, so the restore at start sees them.
        BillingClient.owned.addAll(Arrays.asList(owned, pending));
        app = TestApp.start();
        assertEquals(Arrays.asList("onPurchaseResult UNKNOWN 0", "onPurchaseResult UNKNOWN 0"), results());
        // Only the purchased one reaches the check; the pending one fails before it.
        assertEquals(1, TestApp.log("l").stream().filter(line -> line.startsWith("publicKey:")).count());
        // This line comes from the signature check itself.
        assertTrue(TestApp.log("IABUtil/Security").contains("Purchase verification failed: missing data."));

        Purchase delivered = purchase("delivered-token", Purchase.PurchaseState.PURCHASED);
        // The next billing flow delivers this purchase.
        BillingClient.nextFlowPurchase = delivered;
        ShadowLog.clear();
        BillingManager.getInstance().purchase(RKPaymentManager.Product.TIER_1);
        assertEquals(Arrays.asList("onPurchaseResult UNKNOWN 0"), results());
        // All three purchases remain in order, so none was consumed.
        assertEquals(Arrays.asList(owned, pending, delivered), BillingClient.owned);
        assertFalse(TestApp.log("l").stream().anyMatch(line -> line.startsWith("billingResult:")));
    }
}
