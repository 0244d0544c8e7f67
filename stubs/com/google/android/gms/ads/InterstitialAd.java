/*
 * Stand-in for the Google Mobile Ads SDK (not the real SDK): only the members this project calls.
 * There is no ad server here, so every load answers "no fill" through its callback, posted on the
 * main looper, and nothing is ever shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The old interstitial form: a loader object with an AdListener. */
public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /** Nothing ever loads here. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
        throw new IllegalStateException("The interstitial has not loaded.");
    }
}
