/*
 * Stand-in for the Play billing library, which no registry here serves and whose store does not
 * exist here. It answers unpaid: only a test's own call puts products on sale or records purchases.
 */
package com.android.billingclient.api;

public class Purchase {
    private final String mSku;
    private final String mPurchaseToken;

    public Purchase(String sku, String purchaseToken) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + mSku + "\",\"purchaseToken\":\"" + mPurchaseToken + "\"}";
    }
}
