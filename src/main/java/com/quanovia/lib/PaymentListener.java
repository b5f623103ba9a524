/*
 * Callbacks for loaded prices and purchase results, where BillingManager passes 1 for success and
 * 0 for failure.
 */
package com.quanovia.lib;

public interface PaymentListener {
    void onPriceLoaded(RKPaymentManager.Product product, String price);
    void onPurchaseResult(RKPaymentManager.Product product,int result);
}
