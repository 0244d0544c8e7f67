/*
 * Reads the app-open ad unit id from the manifest meta-data when the process starts and keeps one
 * AppOpenAdManager for it. The manager holds at most one loaded ad together with flags for loading
 * and showing. Callers use showAdIfAvailable. When no fresh ad is ready, the call starts a load
 * and returns false, so a caller must ask again later. After an ad is dismissed or fails to show,
 * the manager clears it, notifies the listener and preloads the next ad.
 */
package nu.ixvolin.mylibrary.adopen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class MyApplication extends Application {
    private AppOpenAdManager appOpenAdManager;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            ApplicationInfo app = getPackageManager()
                    .getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // A missing meta-data bundle causes a NullPointerException here, which the catch below
            // turns into the same configuration error.
            String AD_UNIT_ID = bundle.getString("nu.ixvolin.lib.APP_OPEN_AD_UNIT_ID");
            if(AD_UNIT_ID==null) throw new RuntimeException("Dear developer. Don't forget to configure <meta-data android:name=\"nu.ixvolin.lib.APP_OPEN_AD_UNIT_ID\" android:value=\"ca-app-XXX\"/> in your AndroidManifest.xml file.");
            appOpenAdManager = new AppOpenAdManager(AD_UNIT_ID);
        } catch (Exception e) {
            // Any failure while reading the id stops the app at startup with this message.
            throw new RuntimeException("Dear developer. Don't forget to configure <meta-data android:name=\"nu.ixvolin.lib.APP_OPEN_AD_UNIT_ID\" android:value=\"ca-app-XXX\"/> in your AndroidManifest.xml file.");
        }
    }

    private class AppOpenAdManager {
        private static final String LOG_TAG = "AppOpenAdManager";
        /**
         * The single loaded ad, cleared once it has been shown or has failed to show.
         */
        private AppOpenAd appOpenAd = null;
        private boolean isLoadingAd = false;
        private boolean isShowingAd = false;
        /**
         * Epoch milliseconds when the current ad finished loading; 0 until the first load.
         */
        private long loadTime = 0;
        private String ad_unit_id = null;

        public AppOpenAdManager(String AD_UNIT_ID) {
            this.ad_unit_id = AD_UNIT_ID;
        }

        private boolean isAdAvailable() {
            // An ad is usable for 4 hours after loading, which is 14,400,000 ms.
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
        }

        private void loadAd(Context context) {
            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoadingAd || isAdAvailable()) {
                return;
            }

            // Set before the asynchronous load so that repeated calls during the wait do not send
            // a second request.
            isLoadingAd = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(
                    context,
                    ad_unit_id,
                    request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoadingAd = false;
                            // Records when loading finished, which starts the 4-hour freshness
                            // window.
                            loadTime = (new Date()).getTime();
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Clearing the flag allows the next show attempt to retry the load.
                            isLoadingAd = false;
                        }
                    });
        }
        private void showAdIfAvailable(Activity activity) {
            // Same as the two-argument form, with a listener that does nothing.
            showAdIfAvailable(
                    activity,
                    new OnShowAdCompleteListener() {
                        @Override
                        public void onShowAdComplete() {
                        }
                    });
        }

        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            // Example: an ad loaded 5 hours ago gives 18,000,000 ms, which is not under
            // 14,400,000, so the ad counts as stale.
            long dateDifference = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }
        private boolean showAdIfAvailable(final Activity activity, final OnShowAdCompleteListener onShowAdCompleteListener) {
            if (isShowingAd) {
                return false;
            }
            // If the app open ad is not available yet, start loading it.
            if (!isAdAvailable()) {
                // The activity serves as the load context, and this call reports false even if the
                // load succeeds right away.
                loadAd(activity);
                return false;
            }
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Both the dismiss path and the failure path free the ad, release the
                            // showing lock, let the caller move on, and then preload the next ad.
                            appOpenAd = null;
                            isShowingAd = false;
                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenAd = null;
                            isShowingAd = false;
                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                        }
                    });
            // Set before show so that calls made while the ad is on screen return false.
            isShowingAd = true;
            appOpenAd.show(activity);
            return true;
        }

    }

    /**
     * Returns true only when an ad was actually shown; the listener then fires after it closes.
     */
    public boolean showAdIfAvailable(
            final Activity activity,
            final OnShowAdCompleteListener onShowAdCompleteListener) {
        if(appOpenAdManager!=null)
            return appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);
        return false;
    }
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }


}
