/*
 * Stand-in for the Google Mobile Ads SDK (not the real SDK): only the members this project calls.
 * There is no ad server here, so every load answers "no fill" through its callback, posted on the
 * main looper, and nothing is ever shown.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
