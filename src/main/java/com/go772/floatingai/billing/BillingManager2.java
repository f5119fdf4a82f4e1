/*
 * Wraps a Play Billing client for one-time in-app products. The constructor builds the client with
 * this object as its purchase listener and starts connecting with the caller's state listener, so
 * callers must wait for that listener's OK before querying product details or history. purchase
 * launches the billing flow, and its result arrives in onPurchasesUpdated, which consumes each
 * purchase. A successful consume sets "premium_001" in the "app_storage" preferences that
 * MainActivity reads to hide ads.
 */
package com.go772.floatingai.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public class BillingManager2 implements PurchasesUpdatedListener {
    final String TAG = "BillingManager2";
    /**
     * Created once in the constructor; every query and the purchase flow go through it.
     */
    private BillingClient mBillingClient;
    /**
     * purchase casts this to Activity, so the manager must be built with an Activity for purchases
     * to launch.
     */
    private Context mContext;
    /**
     * Built in the constructor before the client exists, so consumeAsync in onPurchasesUpdated
     * always has a listener.
     */
    private ConsumeResponseListener mConsumResListnere;
    /**
     * Every Log call is gated on this flag; as initialized it is false, so nothing is logged.
     */
    private boolean DEBUG = false;

    public enum connectStatusTypes {waiting, connected, fail, disconnected}
    public connectStatusTypes connectStatus = connectStatusTypes.waiting;

    public BillingManager2(Context mContext, BillingClientStateListener billingStateListener) {
        this.mContext = mContext;
        setConsumResListnere();

        if(true == DEBUG)
            Log.d(TAG, "Google payment mangaer is initializing.");

        // setListener(this) sends the result of every launched billing flow to onPurchasesUpdated.
        mBillingClient = BillingClient
                .newBuilder(this.mContext)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        mBillingClient.startConnection(billingStateListener);
    }

    /**
     * Always queries as INAPP, whatever the caller wants; results arrive asynchronously in the
     * given listener.
     */
    public void getSkuDetailList(List<String> skuLists, SkuDetailsResponseListener skuDetailsListener) {
        SkuDetailsParams.Builder mSkuDetailsParams = SkuDetailsParams.newBuilder();
        mSkuDetailsParams.setSkusList(skuLists).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(mSkuDetailsParams.build(), skuDetailsListener);
    }

    /**
     * Pass-through; MainActivity calls it with INAPP only after a successful setup.
     */
    public void getPurchaseHistory(String skuType, PurchaseHistoryResponseListener purchaseHistoryResponseListener) {
        mBillingClient.queryPurchaseHistoryAsync(skuType, purchaseHistoryResponseListener);
    }

    /**
     * A successful consume marks the user premium in the shared flag; a failure leaves the flag
     * unchanged, so ads are not removed for a purchase that was not consumed.
     */
    public void setConsumResListnere() {
        mConsumResListnere = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (true == DEBUG)
                        Log.d(TAG, "Success to consum. item : " + purchaseToken);

                    // Mode 0 is private; this is the same file and key that MainActivity reads in
                    // loadinitialData and onResume.
                    SharedPreferences spref = mContext.getSharedPreferences("app_storage", 0);
                    SharedPreferences.Editor edit = spref.edit();

                    edit.putBoolean("premium_001", true);
                    edit.apply();
                } else {
                    if (true == DEBUG)
                        Log.d(TAG, "Fail to comsum. error (" + billingResult.getResponseCode() + "), item : " + purchaseToken);
                }
            }
        };
    }

    public void purchase(SkuDetails skuDetails) {
        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // launchBillingFlow needs an Activity; the cast throws ClassCastException if the
        // constructor was given any other Context.
        mBillingClient.launchBillingFlow((Activity)mContext, billingFlowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The list can be null even with OK, and then it is skipped. Each purchase is consumed,
        // which makes the product buyable again and lets the consume listener set the premium
        // flag.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            if (true == DEBUG)
                Log.d(TAG, "Success to purchase");

            for (Purchase purchase : purchases) {
                if (true == DEBUG)
                    Log.d(TAG, "Purchase data : " + purchase.getOriginalJson());

                ConsumeParams consumeParams = ConsumeParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                mBillingClient.consumeAsync(consumeParams, mConsumResListnere);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (true == DEBUG)
                Log.d(TAG, "Cancel payment by user.");
        } else {
            if (true == DEBUG)
                Log.d(TAG, "Cancel payment. error : " + billingResult.getResponseCode());
        }
    }
}
