/*
 * Stand-in for the Google Mobile Ads SDK (not the real SDK): only the members this project calls.
 * There is no ad server here, so every load answers "no fill" through its callback, posted on the
 * main looper, and nothing is ever shown.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
