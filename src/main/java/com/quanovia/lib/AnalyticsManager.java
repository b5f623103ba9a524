/*
 * Wraps Firebase Analytics event logging and Firebase Remote Config in a lazily created singleton.
 * initialize must run first, since every log method calls the stored FirebaseAnalytics instance
 * and initRemoteConfig casts the stored context to Activity. Each log method builds a Bundle of
 * parameters, logs the event and passes a summary to DLog.e. initRemoteConfig loads defaults and
 * triggers updateRemoteConfig, which reads the active values, stores useLowEndAds, forwards
 * numeric settings to the registered IntervalListener keyed by enum ordinal, and switches Facebook
 * automatic app-event logging.
 */
package com.quanovia.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quanovia.chinesepokertw.R;

import org.cocos2dx.cpp.DLog;

public class AnalyticsManager {
    /**
     * Ordinal positions are the integer keys sent to IntervalListener: INTERSTITIAL_INTERVAL is 0
     * and DIRECT_INTERSTITIAL_ON is 7, so inserting or reordering constants changes the keys the
     * receiver sees.
     */
    public enum IntervalKey {
        INTERSTITIAL_INTERVAL,
        REWARED_VIDEO_INTERVAL,
        BUY_CHIPS_REWARDED_VIDEO_INTERVAL,
        BUY_GEMS_REWARDED_VIDEO_INTERVAL,
        CLOSE_BANNER_BUTTON_ON,
        ASK_LIKE_INTERVAL,
        PLAY_TIME_INTERVAL,
        DIRECT_INTERSTITIAL_ON,
        LOG_FACEBOOK_APP_EVENTS_ON
    }
    private static AnalyticsManager instance = null;
    private static String TAG = "g";

    /**
     * Synchronized lazy creation; the private constructor leaves every field null, so initialize
     * must follow before any logging call.
     */
    public synchronized static AnalyticsManager getInstance() {
        if (instance == null)
            instance = new AnalyticsManager();
        return instance;
    }
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Stored by initialize; initRemoteConfig casts it to Activity, so any other Context there
     * throws ClassCastException.
     */
    private Context context;
    private FirebaseRemoteConfig remoteConfig;
    private AnalyticsManager() {

    }
    /**
     * Starts true and is replaced by the use_low_end_ads remote value on each updateRemoteConfig
     * run.
     */
    public boolean useLowEndAds = true;
    public void earnVirtualCurrency(long value) {
        Bundle params = new Bundle();
        // The long is widened to double, which holds whole numbers exactly only up to 2^53.
        params.putDouble(FirebaseAnalytics.Param.VALUE, value);
        params.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "chips");
        firebaseAnalytics.logEvent("earn_virtual_currency", params);
        DLog.e(TAG, "earnVirtualCurrency value:"+value);
    }

    /**
     * Must run before any log method or initRemoteConfig, since those dereference the analytics
     * instance and the context set here.
     */
    public void initialize(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.context = context;

    }

    public void logLevelUp(String name, int level) {
        Bundle params = new Bundle();
        params.putString("character", name);
        params.putLong("level", level);
        firebaseAnalytics.logEvent("level_up", params);
        DLog.e(TAG, "levelUp character:"+name+" level:"+level);

    }

    public void logEvent(String key) {
        Bundle params = new Bundle();
        firebaseAnalytics.logEvent(key, params);
        DLog.e(TAG, "logEvent:"+key);
    }
    public void logCustomEvent(String name, String k, String v) {
        Bundle params = new Bundle();
        params.putString(k, v);
        firebaseAnalytics.logEvent(name, params);
        DLog.e(TAG, "logEvent event:"+name+" key:"+k+" value:"+v);
    }
    public void logEventWithParameter(String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        // The same key serves as both the event name and its single parameter name, e.g. ("mode",
        // "blitz") logs event mode with mode=blitz.
        firebaseAnalytics.logEvent(key, params);
        DLog.e(TAG, "logEventWithParameter key:"+key+" value:"+value);
    }

    public void logPostScore(String name, int level, long score) {
        Bundle params = new Bundle();
        params.putString("character", name);
        params.putLong("level", level);
        params.putLong("value", score);
        firebaseAnalytics.logEvent("post_score", params);
        DLog.e(TAG, "levelUp value:"+score+" level:"+level);
    }
    /**
     * Null until setIntervalListener; a listener set after initRemoteConfig misses the earlier
     * update passes until the next one.
     */
    private IntervalListener intervalListener;
    public void setIntervalListener(IntervalListener listener) {
        intervalListener = listener;
    }

    /**
     * Call after initialize. The completion listener is bound to the stored Activity, so it is
     * removed and the post-fetch update skipped if that Activity stops first.
     */
    public void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        updateRemoteConfig();
        // Defaults are pushed once right away, then again when the fetch completes successfully.
        remoteConfig.fetchAndActivate().addOnCompleteListener((Activity)context, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    updateRemoteConfig();
                }
            }
        });
    }
    public void spendVirtualCurrency(String itemName, long value) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        params.putDouble(FirebaseAnalytics.Param.VALUE, value);
        params.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "chips");
        firebaseAnalytics.logEvent("spend_virtual_currency", params);
        DLog.e(TAG, "spendVirtualCurrency item:"+itemName+" value:"+value);
    }

    /**
     * Reads whatever values are active, so before a fetch completes it sees defaults; it can run
     * any number of times, and listener calls happen only when a non-null listener was set.
     */
    public void updateRemoteConfig() {
        // Each getLong result is cast to int, keeping only the low 32 bits: 4294967297 becomes 1.
        int interstitialInterval = (int)remoteConfig.getLong("interstitial_interval");
        int rewardedVideoInterval = (int)remoteConfig.getLong("rewarded_video_interval");
        int buyChipsRewardVideoInterval = (int)remoteConfig.getLong("buy_chips_rewarded_video_interval");
        int buyGemsRewardVideoInterval = (int)remoteConfig.getLong("buy_gems_rewarded_video_interval");
        int closeBannerButtonOn = (int)remoteConfig.getLong("close_banner_button_on");
        int askLikeInterval = (int)remoteConfig.getLong("ask_like_interval");
        int playTimeInterval = (int)remoteConfig.getLong("play_time_interval");
        int directInterstitialOn = (int)remoteConfig.getLong("direct_interstitial_on");
        int logFacebookAppEventOn = (int)remoteConfig.getLong("log_facebook_app_events_on");

        useLowEndAds = remoteConfig.getBoolean("use_low_end_ads");
        if (intervalListener != null) {
            DLog.e(TAG, "update(A) buyChipsRewardedVideoInterval:"+buyChipsRewardVideoInterval);
            // Eight settings are forwarded by ordinal; LOG_FACEBOOK_APP_EVENTS_ON (ordinal 8) is
            // not sent to the listener but drives the Facebook switch below.
            intervalListener.onIntervalChanged(IntervalKey.INTERSTITIAL_INTERVAL.ordinal(), interstitialInterval);
            intervalListener.onIntervalChanged(IntervalKey.REWARED_VIDEO_INTERVAL.ordinal(), rewardedVideoInterval);
            intervalListener.onIntervalChanged(IntervalKey.BUY_CHIPS_REWARDED_VIDEO_INTERVAL.ordinal(), buyChipsRewardVideoInterval);
            intervalListener.onIntervalChanged(IntervalKey.BUY_GEMS_REWARDED_VIDEO_INTERVAL.ordinal(), buyGemsRewardVideoInterval);
            intervalListener.onIntervalChanged(IntervalKey.CLOSE_BANNER_BUTTON_ON.ordinal(), closeBannerButtonOn);
            intervalListener.onIntervalChanged(IntervalKey.ASK_LIKE_INTERVAL.ordinal(), askLikeInterval);
            intervalListener.onIntervalChanged(IntervalKey.PLAY_TIME_INTERVAL.ordinal(), playTimeInterval);
            intervalListener.onIntervalChanged(IntervalKey.DIRECT_INTERSTITIAL_ON.ordinal(), directInterstitialOn);

            DLog.e(TAG, "update(B) closeBannerButtonOn:"+closeBannerButtonOn);
        }
        // Runs whether or not a listener is set: any value above 0 enables Facebook automatic
        // app-event logging, 0 or below disables it.
        FacebookLogin.getInstance().setAutoLogAppEvents(logFacebookAppEventOn > 0);
    }
}
