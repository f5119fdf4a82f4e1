/*
 * Stand-in for the Play billing library, which no registry here serves and whose store does not
 * exist here. It answers unpaid: only a test's own call puts products on sale or records purchases.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final String mDescription;

    public SkuDetails(String sku, String title, String price, String description) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
        mDescription = description;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + mSku + "\",\"price\":\"" + mPrice + "\"}";
    }
}
