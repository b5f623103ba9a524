/*
 * Wraps Google Play Billing for one-time in-app products behind one shared instance. setUpPayment2
 * stores the context, builds the client with this object as its purchase listener and connects.
 * Once setup succeeds, it loads prices and replays the purchases the store already holds. purchase
 * turns a product into an SKU, and launchPurchaseFlow fetches that SKU's details and opens the
 * store dialog. Outcomes come back through onPurchasesUpdated into handlePurchase, which checks
 * the signature, reports each recognised product to the listener with result 1 and then consumes
 * the purchase. Failures report UNKNOWN with 0. setUpPayment2 must run before purchase or
 * loadPrices, because billingClient is null until then.
 */
package com.quanovia.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.DLog;

/**
 * Because the client is built with setListener(this), store results for every launched flow arrive
 * in onPurchasesUpdated on this object, not in launchPurchaseFlow.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static String TAG = "l";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static BillingManager instance;

    /**
     * Set by setUpPayment2. launchPurchaseFlow casts it to Activity, so a non-Activity context
     * there throws ClassCastException.
     */
    Context context;
    /**
     * Replaced by each setUpPayment2 call; any method that uses it before the first call throws
     * NullPointerException.
     */
    private BillingClient billingClient;
    /**
     * May be null; every callback site checks it, so with no listener all results are simply
     * dropped.
     */
    private PaymentListener listener;

    /**
     * Synchronized so two threads calling first at the same moment still share a single instance.
     */
    public static synchronized BillingManager getInstance() {
        if(instance == null){
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * Looks up details for the one SKU and launches the flow with the first detail returned. Only
     * failures before launch are reported from here; the outcome of the flow itself arrives later
     * in onPurchasesUpdated.
     */
    private void launchPurchaseFlow(String sku){
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params =
                SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        // One-time products; loadPrices and queryPurchases use the same type, so subscriptions are
        // never seen.
        params.setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener(){

                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList){

                        DLog.e(TAG,"onSkuDetailsResponse" + billingResult.getResponseCode());
                        // Any code other than OK, or a null list, is reported as a
                        // failed purchase.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null){

                            DLog.e(TAG,"skuDetailsList size:" + skuDetailsList.size());

                            // An OK response with an empty list, as when the store does not know
                            // the SKU, also ends as UNKNOWN with 0.
                            if(skuDetailsList.size() > 0){
                                SkuDetails skuDetails = skuDetailsList.get(0);
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                // The launch result is only logged; a flow that fails to open
                                // gives no listener callback from this method.
                                BillingResult launchResult = billingClient.launchBillingFlow((Activity)context, flowParams);

                                DLog.e(TAG,"launch billing flow" + launchResult.getDebugMessage());
                            }else{
                                if(listener != null) {
                                    listener.onPurchaseResult(RKPaymentManager.Product.UNKNOWN, 0);
                                }
                                DLog.e(TAG,"buy failed");
                            }
                        }else {
                            if (listener != null) {
                                listener.onPurchaseResult(RKPaymentManager.Product.UNKNOWN, 0);
                            }
                        }
                    }
                });
    }


    /**
     * Consuming by purchase token lets the same one-time product be bought again. The response is
     * only logged and the listener hears nothing, so the reward has already been reported by
     * handlePurchase before this runs.
     */
    private void consumePurchase(final Purchase purchase){
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.consumeAsync(consumeParams,
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        DLog.e(TAG,"billingResult:" + billingResult.getResponseCode());
                    }
                });

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
            for(Purchase purchase: purchases){
                handlePurchase(purchase);
            }
        }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
            if(listener != null){
                listener.onPurchaseResult(RKPaymentManager.Product.UNKNOWN,0);
            }
        }else{
            if(listener != null){
                listener.onPurchaseResult(RKPaymentManager.Product.UNKNOWN,0);
            }
        }
    }

    /**
     * Exact, case-sensitive match: "gem_tier5" gives GEM_TIER_5, while "GEM_TIER5" or any unlisted
     * SKU gives UNKNOWN. The strings must match those in purchase and loadPrices, or bought or
     * priced items are dropped as UNKNOWN. A null sku throws NullPointerException, which is why
     * handlePurchase skips nulls.
     */
    private RKPaymentManager.Product mapSkuToProduct(String sku){
        RKPaymentManager.Product product = RKPaymentManager.Product.UNKNOWN;

        if(sku.equals("welcome_tier1_e")){
            product = RKPaymentManager.Product.WELCOME_TIER_1;
        }else if(sku.equals("chip_tier1_e")){
            product = RKPaymentManager.Product.TIER_1;
        }else if(sku.equals("chip_tier2_e")) {
            product = RKPaymentManager.Product.TIER_2;
        }else if(sku.equals("chip_tier3_e")){
            product = RKPaymentManager.Product.TIER_3;
        }else if(sku.equals("chip_tier5_e")){
            product = RKPaymentManager.Product.TIER_5;
        }else if(sku.equals("chip_tier10_e")){
            product = RKPaymentManager.Product.TIER_10;
        }  else if(sku.equals("chip_tier20_e")){
            product = RKPaymentManager.Product.TIER_20;
        }  else if(sku.equals("chip_tier30_e")){
            product = RKPaymentManager.Product.TIER_30;
        }  else if(sku.equals("chip_tier50_e")){
            product = RKPaymentManager.Product.TIER_50;
        }  else if(sku.equals("chip_tier100_e")){
            product = RKPaymentManager.Product.TIER_100;
        }else if(sku.equals("welcome_gem_tier1")){
            product = RKPaymentManager.Product.WELCOME_GEM_TIER_1;
        }else if(sku.equals("gem_tier1")){
            product = RKPaymentManager.Product.GEM_TIER_1;
        } else if(sku.equals("gem_tier2")) {
            product = RKPaymentManager.Product.GEM_TIER_2;
        }else if(sku.equals("gem_tier3")){
            product = RKPaymentManager.Product.GEM_TIER_3;
        }else if(sku.equals("gem_tier5")){
            product = RKPaymentManager.Product.GEM_TIER_5;
        }else if(sku.equals("gem_tier10")){
            product = RKPaymentManager.Product.GEM_TIER_10;
        } else if(sku.equals("gem_tier20")){
            product = RKPaymentManager.Product.GEM_TIER_20;
        } else if(sku.equals("gem_tier30")){
            product = RKPaymentManager.Product.GEM_TIER_30;
        } else if(sku.equals("gem_tier50")){
            product = RKPaymentManager.Product.GEM_TIER_50;
        } else if(sku.equals("gem_tier100")){
            product = RKPaymentManager.Product.GEM_TIER_100;
        }
        return product;
    }

    /**
     * Products are collected only when the purchase is in the PURCHASED state and its signature
     * verifies. A pending or unverified purchase leaves the list empty, reports UNKNOWN with 0 and
     * is not consumed. For a purchase whose SKUs are chip_tier1_e and one unlisted SKU, the
     * listener gets TIER_1 with 1 once, and then the purchase is consumed.
     */
    private void handlePurchase(Purchase purchase){
        List<RKPaymentManager.Product> products = new ArrayList<>();

        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
            for(int idx=0; idx<purchase.getSkus().size(); idx++) {
                String sku = purchase.getSkus().get(idx);
                if(sku != null){
                    RKPaymentManager.Product product = mapSkuToProduct(sku);
                    if (product != RKPaymentManager.Product.UNKNOWN) {
                        products.add(product);
                    }
                }
            }
        }
        if(products.size() > 0){
            for(int idx=0; idx<products.size();idx++) {
                if (listener != null) {
                    listener.onPurchaseResult(products.get(idx),1);
                }
            }
            // Consumed once per purchase, after all its products were reported; a purchase with no
            // recognised SKU stays unconsumed.
            consumePurchase(purchase);
        }else{
            if(listener !=null){
                listener.onPurchaseResult(RKPaymentManager.Product.UNKNOWN,0);
            }
        }
    }

    /**
     * The three key parts are joined in head, middle, tail order to form the Base64 key text, and
     * SHA-1 is the algorithm used. A key that decodes but is not a valid RSA key becomes
     * IOException and then false here; malformed Base64 in the key is not caught and propagates to
     * the caller.
     */
    private boolean verifyPurchase(String signedData, String signature){
        String publicKey = RKPaymentManager.getInstance().getKeyPart(RKPaymentManager.PublicKeyPart.PUBLIC_KEY_HEAD) +
                RKPaymentManager.getInstance().getKeyPart(RKPaymentManager.PublicKeyPart.PUBLIC_KEY_MIDDLE) +
                RKPaymentManager.getInstance().getKeyPart(RKPaymentManager.PublicKeyPart.PUBLIC_KEY_TAIL);

        DLog.e(TAG,"publicKey:" + publicKey);
        try {
            return SignatureVerifier.verifyPurchase(
                    publicKey, signedData, signature,SignatureVerifier.SignatureAlgorithm.SHA_1);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Synchronously reads the one-time purchases the client holds. Each one, whatever its state,
     * goes through handlePurchase, so a purchase left unconsumed in an earlier session is reported
     * and consumed now, and a pending one reports UNKNOWN with 0. It is called only after a
     * successful connection.
     */
    private void queryPurchases(){
        DLog.e(TAG,"queryPurchase(A)");
        Purchase.PurchasesResult result =
                billingClient.queryPurchases("inapp");
        DLog.e(TAG,"toString:" + result.getBillingResult().getResponseCode());
        DLog.e(TAG,"getResponseCode:" + result.getResponseCode());
        DLog.e(TAG,"getDebugMessage:" + result.getBillingResult());
        DLog.e(TAG,"getList:" + result.getPurchasesList());
        List<Purchase> purchasesList = result.getPurchasesList();
        if(purchasesList!=null) {
            DLog.e(TAG,"queryPurchase(B)");
            for (Purchase purchase : purchasesList) {
                DLog.e(TAG,"queryPurchase(C)");
                // This switch only logs the state; the reward decision is made inside
                // handlePurchase.
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                        DLog.e(TAG, "UNSPECIFIED_STATE");
                        break;
                    case Purchase.PurchaseState.PURCHASED:
                        DLog.e(TAG, "PURCHASED");
                        break;
                    case Purchase.PurchaseState.PENDING:
                        DLog.e(TAG, "PENDING");
                        break;
                }
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Requests details for all 20 SKUs in one asynchronous query. Each returned detail with a
     * recognised SKU yields onPriceLoaded with the store's formatted price string. A failed or
     * empty response gives no callback at all, unlike the purchase path.
     */
    public void loadPrices(){
        List<String> skuList = new ArrayList<>();

        skuList.add("welcome_tier1_e");
        skuList.add("chip_tier1_e");
        skuList.add("chip_tier2_e");
        skuList.add("chip_tier3_e");
        skuList.add("chip_tier5_e");
        skuList.add("chip_tier10_e");
        skuList.add("chip_tier20_e");
        skuList.add("chip_tier30_e");
        skuList.add("chip_tier50_e");
        skuList.add("chip_tier100_e");

        skuList.add("welcome_gem_tier1");
        skuList.add("gem_tier1");
        skuList.add("gem_tier2");
        skuList.add("gem_tier3");
        skuList.add("gem_tier5");
        skuList.add("gem_tier10");
        skuList.add("gem_tier20");
        skuList.add("gem_tier30");
        skuList.add("gem_tier50");
        skuList.add("gem_tier100");

        SkuDetailsParams.Builder params =
                SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener(){

                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList){
                        Log.e(TAG,"onSkuDetailsResponse" + billingResult.getResponseCode());
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null){
                            Log.e(TAG,"skuDetailsList size:" + skuDetailsList.size());
                            if(skuDetailsList.size() > 0){
                                for(SkuDetails skuDetail : skuDetailsList){
                                    String sku = skuDetail.getSku();
                                    String price = skuDetail.getPrice();
                                    Log.e(TAG,"sku:" + sku + " price:" + price);
                                    if(listener != null){
                                        RKPaymentManager.Product tier = mapSkuToProduct(sku);
                                        if(tier != RKPaymentManager.Product.UNKNOWN) {
                                            listener.onPriceLoaded(tier, price);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * A product with no case below leaves sku null, as UNKNOWN does, and reports UNKNOWN with 0 at
     * once without contacting the store. A null product throws NullPointerException at the switch.
     */
    public void purchase(RKPaymentManager.Product product){
        String sku = null;
        switch (product){
            case WELCOME_TIER_1:
                sku = "welcome_tier1_e";
                break;
            case TIER_1:
                sku = "chip_tier1_e";
                break;
            case TIER_2:
                sku = "chip_tier2_e";
                break;
            case TIER_3:
                sku = "chip_tier3_e";
                break;
            case TIER_5:
                sku = "chip_tier5_e";
                break;
            case TIER_10:
                sku = "chip_tier10_e";
                break;
            case TIER_20:
                sku = "chip_tier20_e";
                break;
            case TIER_30:
                sku = "chip_tier30_e";
                break;
            case TIER_50:
                sku = "chip_tier50_e";
                break;
            case TIER_100:
                sku = "chip_tier100_e";
                break;
            case WELCOME_GEM_TIER_1:
                sku = "welcome_gem_tier1";
                break;
            case GEM_TIER_1:
                sku = "gem_tier1";
                break;
            case GEM_TIER_2:
                sku = "gem_tier2";
                break;
            case GEM_TIER_3:
                sku = "gem_tier3";
                break;
            case GEM_TIER_5:
                sku = "gem_tier5";
                break;
            case GEM_TIER_10:
                sku = "gem_tier10";
                break;
            case GEM_TIER_20:
                sku = "gem_tier20";
                break;
            case GEM_TIER_30:
                sku = "gem_tier30";
                break;
            case GEM_TIER_50:
                sku = "gem_tier50";
                break;
            case GEM_TIER_100:
                sku = "gem_tier100";
                break;
        }
        if(sku != null) {
            launchPurchaseFlow(sku);
        }else{
            if(listener !=null){
                listener.onPurchaseResult(RKPaymentManager.Product.UNKNOWN,0);
            }
        }
    }

    /**
     * Stores the context and builds and connects a new client. enablePendingPurchases is required,
     * because the library's builder rejects build() without it. Only after this call do purchase
     * and loadPrices have a client to use.
     */
    public void setUpPayment2(Context context) {
        Log.e(TAG, "setUpPayment(A)");

        this.context = context;

        BillingClient.Builder builder = BillingClient.newBuilder(context);

        builder.enablePendingPurchases();

        billingClient = builder
                .setListener(this)
                .build();


        billingClient.startConnection(new BillingClientStateListener(){

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // Only a successful setup loads prices and replays purchases. A failed
                        // setup or a later disconnect does nothing, so the listener receives no
                        // callback in those cases.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "setUpPayment(B)");
                            loadPrices();
                            Log.e(TAG, "setUpPayment(C)");
                            queryPurchases();
                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
    }

    /**
     * Set this before setUpPayment2, because prices and replayed purchases from the connection are
     * reported as soon as setup finishes. Passing null silences all callbacks.
     */
    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }
}
