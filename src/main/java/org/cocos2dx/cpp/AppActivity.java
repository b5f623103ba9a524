/*
 * On creation, wires each singleton manager with this activity as context and listener. It
 * forwards activity results to the managers that start screens and shuts Bluetooth down before the
 * activity is destroyed. Each listener callback writes one DLog line of its name and arguments,
 * and the tests match those lines word for word.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quanovia.lib.AnalyticsManager;
import com.quanovia.lib.BillingManager;
import com.quanovia.lib.BluetoothChatListener;
import com.quanovia.lib.BluetoothChatManager;
import com.quanovia.lib.FacebookLogin;
import com.quanovia.lib.IntervalListener;
import com.quanovia.lib.LoginCallback;
import com.quanovia.lib.PaymentListener;
import com.quanovia.lib.PurchaseManager;
import com.quanovia.lib.RKPaymentManager;

/**
 * The app's start: creates the managers and hands them its listeners. The game engine, which draws
 * the game and takes the callbacks through JNI, is not part of this project; each callback is
 * logged for it.
 */
public class AppActivity extends Activity
        implements PaymentListener, IntervalListener, LoginCallback, BluetoothChatListener {
    private static final String TAG = "AppActivity";
    // Asked for by BluetoothChatManager.createServer.
    private static final int REQUEST_DISCOVERABLE = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each listener is registered before the call that starts the work reporting to it, such
        // as setIntervalListener before initRemoteConfig.
        AnalyticsManager analytics = AnalyticsManager.getInstance();
        analytics.initialize(this);
        analytics.setIntervalListener(this);
        analytics.initRemoteConfig();
        FacebookLogin.getInstance().initialize(this, this);
        BillingManager billing = BillingManager.getInstance();
        billing.setListener(this);
        billing.setUpPayment2(this);
        PurchaseManager.getInstance().initialize(this);
        BluetoothChatManager.getInstance().initialize(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches both managers whatever its request code; only the discoverable case
        // is filtered here.
        FacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        PurchaseManager.getInstance().onActivityResult(requestCode, resultCode, data);
        // A granted discoverable request answers with its duration, a refused one with CANCELED.
        if (requestCode == REQUEST_DISCOVERABLE && resultCode != RESULT_CANCELED) {
            // The chat service starts only once the user has allowed the device to be found.
            BluetoothChatManager.getInstance().ensureChatService();
        }
    }

    @Override
    protected void onDestroy() {
        // Bluetooth is torn down before super.onDestroy, while the activity is still whole.
        BluetoothChatManager.getInstance().destroy();
        super.onDestroy();
    }

    @Override
    public void onPriceLoaded(RKPaymentManager.Product product, String price) {
        // The text format, such as "onPriceLoaded TIER_1 NT$33", is what the tests compare
        // against, so changing it breaks them.
        DLog.e(TAG, "onPriceLoaded " + product + " " + price);
    }

    @Override
    public void onPurchaseResult(RKPaymentManager.Product product, int result) {
        DLog.e(TAG, "onPurchaseResult " + product + " " + result);
    }

    @Override
    public void onIntervalChanged(int key, int value) {
        DLog.e(TAG, "onIntervalChanged " + key + " " + value);
    }

    @Override
    public void onLoginResult(boolean success) {
        DLog.e(TAG, "onLoginResult " + success);
    }

    @Override
    public void onStateChanged(String userPeerID, int state) {
        DLog.e(TAG, "onStateChanged " + userPeerID + " " + state);
    }

    @Override
    public void onDataReceived(String userPeerID, String message) {
        DLog.e(TAG, "onDataReceived " + userPeerID + " " + message);
    }

    @Override
    public void onServerJoined(boolean success) {
        DLog.e(TAG, "onServerJoined " + success);
    }
}
