/*
 * Shows a native ad inside a preference row using the small template layout. The constructor reads
 * `adUnitId` and `showAtStart` from XML, sets the layout and may start loading straight away. The
 * ad, once loaded, is kept and shown when the bound `TemplateView` is also present, whichever
 * arrives first. Failed loads are retried through `RetryAdListener` with a delay that grows by 60
 * seconds per failure. Unlike the medium variant, `loadAd` has no null check and instead swallows
 * any exception from building or starting the request.
 */
package nu.ixvolin.nativeads.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.gms.ads.nativead.NativeAd;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;

import nu.ixvolin.mylibrary.AdsUtils;
import nu.ixvolin.mylibrary.R;
import nu.ixvolin.nativeads.nativetemplates.TemplateView;

import templates.TemplateStyle;

public class NativeSmallPreference extends Preference {

    private NativeAd nativeAd;
    private TemplateView templateView;
    /**
     * Retry delay in milliseconds, shared with `RetryAdListener`. It runs 30000, 90000, 150000 ms
     * and so on, and is never lowered.
     */
    int retryDelay = 30000;

    public NativeSmallPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NativeSmallPreference,
                defStyle, 0);

        String adId = a.getString(R.styleable.NativeSmallPreference_adUnitId);
        // This defaults to true, so a preference without the attribute loads its ad as soon as it
        // is constructed.
        boolean showAtStart = a.getBoolean(R.styleable.NativeSmallPreference_showAtStart, true);
        a.recycle();
        setupLayout(adId, showAtStart);
    }

    private void setupLayout(String adUnitId, boolean showAtStart) {
        setLayoutResource(R.layout.native_small_preference_layout);
        if(showAtStart) {
            loadAd(adUnitId);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The view can be null if the layout has no `my_template`, and `showNativeAd` tolerates
        // that.
        templateView = (TemplateView) holder.findViewById(R.id.my_template);
        showNativeAd();
    }

    private void showNativeAd() {
        // Both the bind path and the load callback call this, so the ad appears on whichever of
        // the two comes last.
        if (templateView != null && nativeAd != null) {
            TemplateStyle styles = new TemplateStyle.Builder().build();
            templateView.setVisibility(View.VISIBLE);
            templateView.setStyles(styles);
            templateView.setNativeAd(nativeAd);
        }
    }

    public void loadAd(final String adUnitId) {
        Context context = getContext();
        // Any exception thrown while building the loader or starting the request is dropped. In
        // that case no ad is shown and no retry is scheduled.
        try {
            AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            // Kept, and shown once the view is bound if templateView is still null.
                            NativeSmallPreference.this.nativeAd = nativeAd;
                            showNativeAd();
                        }
                    })
                    .withAdListener(new RetryAdListener(this, adUnitId))
                    .build();
            adLoader.loadAd(AdsUtils.getAdRequest());
        } catch (Exception e) {
            // Ignore
        }
    }


    static class RetryAdListener extends AdListener {

        final NativeSmallPreference preference;
        final String adUnitId;

        RetryAdListener(NativeSmallPreference preference, String adUnitId) {
            super();
            this.preference = preference;
            this.adUnitId = adUnitId;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // The retry runs on the looper of the thread that delivers this failure callback.
            new Handler().postDelayed(new RetryRunnable(this), preference.retryDelay);
            // The delay is increased only after the current retry is posted with the previous
            // value.
            preference.retryDelay += 60000;
        }

        static class RetryRunnable implements Runnable {

            final RetryAdListener listener;

            RetryRunnable(RetryAdListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                // This reloads with the same unit id, and the new loader gets its own
                // `RetryAdListener`, so retries chain indefinitely.
                listener.preference.loadAd(listener.adUnitId);
            }
        }
    }

}
