/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. No ads are served here:
 * nothing is fetched or shown, and a rewarded ad never loads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
