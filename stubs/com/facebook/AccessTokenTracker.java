/*
 * Stand-in for the Facebook SDK's access token tracker.
 */
package com.facebook;

public abstract class AccessTokenTracker {
    /**
     * Never called in this stub; the SDK's tracker calls it on each token change.
     */
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
