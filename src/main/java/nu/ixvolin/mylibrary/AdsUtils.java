/*
 * Static helpers around the mobile ads SDK: starting it with ad sound muted, building a plain
 * request, loading an interstitial, placing an adaptive banner in a container, and a timer kept in
 * preferences. The timer decides whether enough time has passed since the moment stored under
 * last_millis. The banner and interstitial helpers both build their requests with getAdRequest.
 */
package nu.ixvolin.mylibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Calendar;

public class AdsUtils {

    public static void InitializeMobileAds(Context context) {
        // Volume and mute are set in the completion callback, once the SDK is ready, and any
        // Exception or Error there is ignored.
        MobileAds.initialize(context, initializationStatus -> {
            try {
                MobileAds.setAppVolume(0);
                MobileAds.setAppMuted(true);
            } catch (Exception | Error e) {
            }
        });
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Converts the display width from pixels to density-independent units, which the adaptive
     * banner size expects; 1080 px at density 2.75 gives 392.
     */
    private static int getAdsWidth(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return (int) (outMetrics.widthPixels / outMetrics.density);
    }

    /**
     * With shownAtFirst, the first call only records the current time and returns false, so ads
     * wait a full interval after first open. Otherwise the result is whether more than
     * intervalMillis have passed since last_millis. For example, now 10000, last 4000 and interval
     * 5000 give 6000 > 5000, which is true. A missing last_millis reads as -1, which yields true.
     * Only the first-open branch writes last_millis.
     */
    private static boolean isTimeToShowAds(SharedPreferences sPref, long currentMillis, boolean shownAtFirst, int intervalMillis) {
        if (shownAtFirst) {
            if (sPref.getBoolean("first_open", true)) {
                sPref.edit().putBoolean("first_open", false)
                        .putLong("last_millis", currentMillis).apply();
                return false;
            }
        }

        long nextAdsMillis = currentMillis - sPref.getLong("last_millis", -1);
        return nextAdsMillis > intervalMillis;
    }


    /**
     * Returns true when starting the load threw nothing; the ad itself arrives later through the
     * callback. A thrown failure goes to crash logging and returns false.
     */
    public static boolean prepareInterstitialAd(Context context, String adUnitId, InterstitialAdLoadCallback callback) {
        try {
            InterstitialAd.load(context, adUnitId, getAdRequest(), callback);
            return true;
        } catch (Exception | Error e) {
            CrashUtils.logException(e);
            return false;
        }
    }

    /**
     * Clears the container, adds a fresh banner and starts loading it; the container is made
     * visible only after a successful load.
     */
    public static void showAds(FrameLayout flAds, String adsId, WindowManager windowManager) {
        flAds.removeAllViews();
        Context context = flAds.getContext();
        AdView adViewBanner = new AdView(context);
        final AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, getAdsWidth(windowManager));
        // When no adaptive size can be computed, the fixed standard banner size is used.
        if (adSize == AdSize.INVALID) adViewBanner.setAdSize(AdSize.BANNER);
        else adViewBanner.setAdSize(adSize);
        adViewBanner.setAdUnitId(adsId);
        adViewBanner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Each failure schedules another load one minute (60000 ms) later, made only while
                // the banner is still on screen, so a removed or closed one stops retrying.
                new Handler().postDelayed(() -> {
                    if (adViewBanner.isAttachedToWindow()) adViewBanner.loadAd(getAdRequest());
                }, 60000);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                flAds.setVisibility(View.VISIBLE);
            }
        });

        flAds.addView(adViewBanner);
        adViewBanner.loadAd(getAdRequest());
    }

    /**
     * Public entry point that supplies the current wall-clock time.
     */
    public static boolean isTimeToShowAds(SharedPreferences sPref, boolean skipFirstOpen, int durationMls) {
        return isTimeToShowAds(sPref, Calendar.getInstance().getTimeInMillis(), skipFirstOpen, durationMls);
    }
}
