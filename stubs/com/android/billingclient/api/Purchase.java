/*
 * Stand-in for Google Play Billing, which talks to the Play Store on the phone and cannot be had
 * here. Only what BillingManager calls.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase made from its original JSON text and the store's signature of that text.
 */
public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final List<String> skus = new ArrayList<>();
    private final String purchaseToken;
    private final int purchaseState;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject object = new JSONObject(originalJson);
        // A purchase without a productIds array or a purchaseToken fails here with JSONException,
        // where Play Billing's Purchase checks only that the text is JSON.
        JSONArray productIds = object.getJSONArray("productIds");
        for (int i = 0; i < productIds.length(); i++) {
            skus.add(productIds.getString(i));
        }
        purchaseToken = object.getString("purchaseToken");
        purchaseState = object.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getSkus() {
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
