/*
 * Lazily created singleton with hooks for banners, audience rating and interstitial or rewarded ad
 * events; every method returns without using its arguments or touching any state.
 */
package com.quanovia.lib;

import android.content.Context;
import android.graphics.Point;
import android.widget.RelativeLayout;

public class AdManager {
    public enum  AudienceType  {
        TEEN_AUDIENCE,
        MATURE_AUDIENCE
    };
    private static AdManager instance = null;
    /**
     * Synchronized, so concurrent first calls cannot create two instances; later calls return the
     * same object.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null)
            instance = new AdManager();
        return instance;
    }
    public void showBanner(Context context, Point point, AdPlacement place) {

    }
    public void setAudienceRating(AudienceType type) {

    }
    public void attachBanner(RKPaymentManager.AdUnit unit, RelativeLayout relativeLayout) {

    }

    public void onInterstitialShown(RKPaymentManager.AdUnit unit) {

    }

    public void onInterstitialLoaded(RKPaymentManager.AdUnit unit) {

    }

    public void onRewardedShown(RKPaymentManager.AdUnit unit) {

    }

    public void onRewardedLoaded(RKPaymentManager.AdUnit unit) {

    }
}
