/*
 * Shows a native ad inside a preference row. The constructor reads `adUnitId` and `showAtStart`
 * from the XML attributes, sets the row layout and, if asked, starts loading at once. A loaded ad
 * is stored, and `showNativeAd` displays it only when both the ad and the bound `TemplateView`
 * exist. So it does not matter whether loading finishes before or after binding. When a load
 * fails, `RetryAdListener` schedules another `loadAd` after `retryDelay`, and that delay grows
 * with each failure.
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

public class NativeMediumPreference extends Preference {

    private NativeAd nativeAd;
    private TemplateView templateView;
    /**
     * Delay in milliseconds before the next retry, which `RetryAdListener` reads and then raises.
     * Failures wait 30000, then 90000, then 150000 ms, and so on. Nothing resets it after a
     * successful load.
     */
    int retryDelay = 30000;

    public NativeMediumPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NativeMediumPreference,
                defStyle, 0);

        String adId = a.getString(R.styleable.NativeMediumPreference_adUnitId);
        // When the attribute is absent this defaults to true, so the ad loads during construction
        // unless the XML turns it off.
        boolean showAtStart = a.getBoolean(R.styleable.NativeMediumPreference_showAtStart, true);
        // The `TypedArray` is recycled once both values are copied out, before `setupLayout` uses
        // them.
        a.recycle();
        setupLayout(adId, showAtStart);
    }

    private void setupLayout(String adUnitId, boolean showAtStart) {
        setLayoutResource(R.layout.native_medium_preference_layout);
        if(showAtStart) {
            loadAd(adUnitId);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // This stays null if the layout lacks `my_template`, and `showNativeAd` checks for that.
        templateView = (TemplateView) holder.findViewById(R.id.my_template);
        showNativeAd();
    }

    private void showNativeAd() {
        // This is called from both binding and the load callback, and whichever of the two happens
        // second actually shows the ad.
        if (templateView != null && nativeAd != null) {
            TemplateStyle styles = new TemplateStyle.Builder().build();
            templateView.setVisibility(View.VISIBLE);
            templateView.setStyles(styles);
            templateView.setNativeAd(nativeAd);
        }
    }

    public void loadAd(final String adUnitId) {
        // A missing `adUnitId` attribute gives null here, so nothing loads and no retry is
        // scheduled.
        if(adUnitId == null) {
            return;
        }
        Context context = getContext();
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        NativeMediumPreference.this.nativeAd = nativeAd;
                        // The loaded ad is kept, and shown once the view is bound if it isn't yet.
                        showNativeAd();
                    }
                })
                .withAdListener(new RetryAdListener(this, adUnitId))
                .build();
        adLoader.loadAd(AdsUtils.getAdRequest());
    }

    /**
     * Keeps the preference and its unit id so that a failed load can be repeated with the same
     * arguments.
     */
    static class RetryAdListener extends AdListener {

        final NativeMediumPreference preference;
        final String adUnitId;

        RetryAdListener(NativeMediumPreference preference, String adUnitId) {
            super();
            this.preference = preference;
            this.adUnitId = adUnitId;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // `new Handler()` posts to the looper of the thread running this callback.
            new Handler().postDelayed(new RetryRunnable(this), preference.retryDelay);
            // The delay is raised after posting, so the current retry still uses the old value.
            preference.retryDelay += 60000;
        }

        static class RetryRunnable implements Runnable {

            final RetryAdListener listener;

            RetryRunnable(RetryAdListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                // The new `loadAd` attaches a fresh `RetryAdListener`, so failures keep
                // rescheduling themselves.
                listener.preference.loadAd(listener.adUnitId);
            }
        }
    }
}
