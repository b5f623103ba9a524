/*
 * Stand-in for Google Play Billing, which talks to the Play Store on the phone and cannot be had
 * here. Only what BillingManager calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
