/*
 * Stand-in for the Google Mobile Ads SDK (not the real SDK): only the members this project calls.
 * There is no ad server here, so every load answers "no fill" through its callback, posted on the
 * main looper, and nothing is ever shown.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
