/*
 * Offers donations in two ways: a rewarded video ad behind one button, and in-app products listed
 * once billing setup succeeds. onCreate starts loading the first ad, fills the ad row, then
 * creates BillingManager2 with a state listener. On an OK setup that listener requests details for
 * three product ids, and mSDRListener adds one row per returned product, each with a price button
 * that calls purchase on the same manager. connectStatus records the billing connection's outcome,
 * and the ad callback swaps in a freshly loaded ad whenever the shown one closes.
 */
package com.go772.floatingai.ui.premium;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.go772.floatingai.R;
import com.go772.floatingai.billing.BillingManager2;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

public class PremiumActivity extends AppCompatActivity {

    private static final String TAG = "PremiumActivity";
    /**
     * With this false, none of the Log.d calls in this class run.
     */
    private boolean DEBUG = false;
    private Context mContext;
    public List<SkuDetails> mSkuDetailsList;
    private LinearLayout mPremiumMainLayout;
    private LayoutInflater mLayoutInflater;
    public enum connectStatusTypes {
        waiting, connected, fail, disconnected
    };
    /**
     * Starts as waiting and changes only in the billing state listener: connected or fail when
     * setup finishes, disconnected when the service drops.
     */
    public connectStatusTypes connectStatus = connectStatusTypes.waiting;
    private BillingManager2 mBillingManager;

    /**
     * Reassigned after each close of the ad, and the click handler reads whichever instance is
     * current at tap time.
     */
    private RewardedAd mRewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_main);
        mContext = this;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The cast holds because mContext is this activity; this layout is the container that
        // product rows are appended to.
        mPremiumMainLayout = ((Activity) mContext).findViewById(R.id.premium_main);
        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The ad request starts before the billing manager exists, so the ad and the product list
        // load independently of each other.
        mRewardedAd = createAndLoadRewardedAd();
        initAdsContents();
        initBillingManager();
    }

    private void initAdsContents() {
        TextView adsTitle = findViewById(R.id.ads_title);
        // Strings are found by resource name at run time; if a name is missing, getIdentifier
        // returns 0 and getString throws, which ends onCreate with an exception.
        adsTitle.setText(mContext.getResources().getString(mContext.getResources().getIdentifier("donation_ads_title", "string", mContext.getPackageName())));

        Button adsPurchase = findViewById(R.id.ads_purchase);
        adsPurchase.setText(mContext.getResources().getString(mContext.getResources().getIdentifier("donation_ads_price", "string", mContext.getPackageName())));
        adsPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the ad has loaded, or after a failed load, is ignored without
                // feedback.
                if (mRewardedAd.isLoaded()) {
                    mRewardedAd.show((Activity) mContext, adCallback);
                }
            }
        });
    }

    private void initBillingManager() {
        BillingClientStateListener listener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connectStatus = connectStatusTypes.connected;
                    if(DEBUG) Log.d(TAG, "Success connecting to google inapp server.");
                    // Product details are requested only after a successful setup, because queries
                    // need a connected client.
                    List<String> skuList = new ArrayList<>();
                    skuList.add("donation_001");
                    skuList.add("donation_002");
                    skuList.add("donation_003");

                    mBillingManager.getSkuDetailList(skuList, mSDRListener);
                } else {
                    connectStatus = connectStatusTypes.fail;
                    if(DEBUG) Log.d(TAG, "Fail connecting to google inapp server : " + billingResult.getResponseCode());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                connectStatus = connectStatusTypes.disconnected;
                if(DEBUG) Log.d(TAG, "Google inapp server is disconnected.");
            }
        };
        // The listener's callbacks are the only place connectStatus changes and product details
        // are requested.
        mBillingManager = new BillingManager2((Activity) mContext, listener);
    }

    /**
     * Initialized at construction, before onCreate runs, so it already exists when any billing
     * callback passes it on.
     */
    private SkuDetailsResponseListener mSDRListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // A non-OK response or a null list leaves the screen with no product rows and
            // mSkuDetailsList unchanged.
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                if(DEBUG) Log.d(TAG, "Error when getting sku items. : " + billingResult.getResponseCode());
                return;
            }
            if(skuDetailsList == null) {
                if(DEBUG) Log.d(TAG, "Sku isn't existed.");
                return;
            }
            if(DEBUG) Log.d(TAG, "Sku size : " + skuDetailsList.size());
            for(int i = 0; i < skuDetailsList.size(); i++) {
                SkuDetails skuDetail = skuDetailsList.get(i);
                if(DEBUG) {
                    Log.d(TAG, skuDetail.getSku() + ": " + skuDetail.getTitle() + ", " + skuDetail.getPrice() + ", " + skuDetail.getDescription());
                    Log.d(TAG, skuDetail.getOriginalJson());
                }
                    // Rows are added in the order the list returns them. Each row is inflated
                    // without a parent, so its layout params are set explicitly before it is
                    // added.
                    if(mLayoutInflater != null) {
                        RelativeLayout skuLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.sku_item, null, false);
                        TextView skuTitle = skuLayout.findViewById(R.id.sku_title);
                        skuTitle.setText(mContext.getResources().getString(mContext.getResources().getIdentifier("donation_sku_title", "string", mContext.getPackageName())));
                        Button skuPurchase = skuLayout.findViewById(R.id.sku_purchase);
                        skuPurchase.setText(skuDetail.getPrice());
                        // The listener captures this iteration's skuDetail, so each button buys
                        // its own product.
                        skuPurchase.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                mBillingManager.purchase(skuDetail);
                            }
                        });

                        skuLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        mPremiumMainLayout.addView(skuLayout);
                    }
            }

            // Assigned only after every row has been added; an empty list adds no rows but is
            // still stored.
            mSkuDetailsList = skuDetailsList;
        }
    };
    public RewardedAd createAndLoadRewardedAd() {
        RewardedAd rewardedAd = new RewardedAd(this, "ca-app-pub-0000000000000000/0000000000");
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                if(DEBUG) Log.d(TAG, "RewardedAd : onRewardedAdLoaded");
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
                if(DEBUG) Log.d(TAG, "RewardedAd : onRewardedAdFailedToLoad");
            }
        };
        // Loading runs asynchronously. The instance is returned at once, and isLoaded stays false
        // until the load completes.
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
    }
    private RewardedAdCallback adCallback =
            new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    // Ad opened.
                    if(DEBUG) Log.d(TAG, "RewardedAd : onRewardedAdOpened");
                }

                @Override
                public void onRewardedAdClosed() {
                    // Ad closed; load the next one.
                    if(DEBUG) Log.d(TAG, "RewardedAd : onRewardedAdClosed");
                    // A RewardedAd instance can be shown only once, so a new one is created and
                    // loaded for the next tap.
                    mRewardedAd = createAndLoadRewardedAd();
                }

                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    // User earned reward.
                    if(DEBUG) Log.d(TAG, "RewardedAd : onUserEarnedReward");
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    if(DEBUG) Log.d(TAG, "RewardedAd : onRewardedAdFailedToShow");
                }
            };
}
