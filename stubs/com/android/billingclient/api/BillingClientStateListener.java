/*
 * Stand-in for Google Play Billing, which talks to the Play Store on the phone and cannot be had
 * here. Only what BillingManager calls.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
