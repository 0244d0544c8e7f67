/*
 * Stand-in for the Google Mobile Ads SDK (not the real SDK): only the members this project calls.
 * There is no ad server here, so every load answers "no fill" through its callback, posted on the
 * main looper, and nothing is ever shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    /** The old form, used by the old InterstitialAd. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }
}
