/*
 * Lazily created singleton for purchase entry points; its methods return without using their
 * arguments or holding any state.
 */
package com.quanovia.lib;

import android.content.Context;
import android.content.Intent;

public class PurchaseManager {
    private static PurchaseManager instance = null;

    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public synchronized static PurchaseManager getInstance() {
        if (instance == null)
            instance = new PurchaseManager();
        return instance;
    }
    public void initialize(Context context) {

    }
    public void handlePurchase(RKPaymentManager.Product product) {

    }

    public void startPurchase(PaymentListener listener) {

    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
