/*
 * Stand-in for the Play billing library, which no registry here serves and whose store does not
 * exist here. It answers unpaid: only a test's own call puts products on sale or records purchases.
 */
package com.android.billingclient.api;

public class ConsumeParams {
    private String mPurchaseToken;

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return mParams;
        }
    }
}
