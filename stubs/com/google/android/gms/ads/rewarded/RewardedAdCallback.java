/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. No ads are served here:
 * nothing is fetched or shown, and a rewarded ad never loads.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
