/*
 * Runs the same splash-and-interstitial flow, but the screen comes from a caller-supplied layout
 * whose first ProgressBar is made visible shortly before ads are tried. onCreate reads the extras,
 * starts the ad load, inflates the layout and finds its ProgressBar. It then starts a 7-second
 * timer that ticks every 500 ms. Ticks above 5000 ms left do nothing; the first tick between 5000
 * and 4000 shows the bar, and every tick from 5000 down tries to show the ad. A shown ad cancels
 * the timer and its close opens the next screen; otherwise onFinish opens it.
 */
package nu.ixvolin.mylibrary.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.net.URISyntaxException;
import java.util.Calendar;

import nu.ixvolin.mylibrary.AdsUtils;

@SuppressLint("CustomSplashScreen")
public class NewSplashScreenLayoutAdmobActivity extends Activity {

    /**
     * Extra keys read in onCreate. EXTRA_LAYOUT_ID holds a layout resource id, and EXTRA_CALL_URI
     * a string handed to Intent.parseUri.
     */
    public static String EXTRA_CALL_URI = "call_uri";
    String callUri = null;
    public static String EXTRA_INTERSTITIAL_UNIT_ID = "interstitial_unit_id";
    public static String EXTRA_LAYOUT_ID = "layout_res_id";

    private InterstitialAd interstitial = null;
    CountDownTimer countDownTimer = null;
    private static final long COUNTER_TIME = 7;
    /**
     * Never reset once true, so onFinish and onResume leave the navigation to the ad's callbacks.
     */
    private boolean isAdShowing = false;
    private boolean isTimeout = false;
    /**
     * Set once the bar is shown and never reset, so a restarted timer does not set it again; the
     * bar simply stays visible.
     */
    private boolean showProgressBar = false;
    /**
     * First ProgressBar found in the inflated layout, or null; only the timer changes its
     * visibility.
     */
    View progressBar = null;

    /**
     * Does nothing until an ad has loaded. Otherwise it sets callbacks so the ad's close or show
     * failure opens the next screen, shows the ad, cancels the timer and records the time under
     * "last_millis".
     */
    private void checkAndShowAds() {
        if (interstitial == null) {
            return;
        }
        isAdShowing = true;

        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                startMainActivity();
            }


            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                startMainActivity();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
            }
        });
        interstitial.show(this);
        // Without this cancel, later ticks would show the same ad again.
        countDownTimer.cancel();

        Calendar cal = Calendar.getInstance();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("last_millis", cal.getTimeInMillis()).apply();

    }

    private void createTimer() {
        countDownTimer = new CountDownTimer(COUNTER_TIME * 1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

                Log.d("golf", "a = " + millisUntilFinished);

                // Example: ticks near 7000, 6500, 6000 and 5500 return here, and the next one,
                // just under 5000, passes.
                if (millisUntilFinished > 5000) return;

                // Only a tick inside the 4000–5000 ms window shows the bar. If the first tick to
                // pass arrives later, the bar keeps whatever visibility the layout gave it.
                if (!showProgressBar && millisUntilFinished > 4000) {
                    if(progressBar!=null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    showProgressBar = true;
                }

                // Runs on every tick at or below 5000 ms, including the one that showed the bar,
                // so the ad can appear on that same tick.
                checkAndShowAds();
            }

            @Override
            public void onFinish() {
                isTimeout = true;
                if (!isAdShowing) {
                    startMainActivity();
                }
            }
        }.start();
    }

    /**
     * Searches depth-first in child order, starting with v itself, and returns the first
     * ProgressBar it meets, or null when there is none.
     */
    private ProgressBar findProgressBar(View v) {
        if (v instanceof ProgressBar) {
            return (ProgressBar) v;
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                ProgressBar pb = findProgressBar(vg.getChildAt(i));
                if (pb != null) return pb;
            }
        }
        return null;
    }

    /**
     * Parses the URI with flags 0, clears any selector and removes the four URI-grant flags,
     * keeping the other flags.
     */
    private Intent parseCallIntent(String uri) throws URISyntaxException {
        Intent target = Intent.parseUri(uri, 0);
        target.setSelector(null);
        target.setFlags(target.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return target;
    }

    /**
     * Opens the parsed call intent, or this package's launch intent when there is no URI or it
     * fails to parse, then finishes the splash.
     */
    private void startMainActivity() {
        if (callUri == null) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName));
        } else {
            try {
                startActivity(parseCallIntent(callUri));
            } catch (URISyntaxException e) {
                startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName));
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // -1 marks a missing layout extra.
        int layout_res_id = intent.getIntExtra(EXTRA_LAYOUT_ID, -1);
        callUri = intent.getStringExtra(EXTRA_CALL_URI);
        String ad_unit_id_interstitial = intent.getStringExtra(EXTRA_INTERSTITIAL_UNIT_ID);

        // Without an ad unit id nothing loads, so the splash ends at onFinish after 7 seconds.
        if (ad_unit_id_interstitial != null) {
            AdsUtils.prepareInterstitialAd(this, ad_unit_id_interstitial, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    interstitial = interstitialAd;
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // Load failures retry every 1000 ms until the timer has finished or the
                    // splash is gone.
                    if (isTimeout || isDestroyed()) return;
                    Log.d("golf", "onAdFailedToLoad");
                    interstitial = null;
                    // Inside the lambda, this is the load callback itself, so a failed retry
                    // schedules the next one 1000 ms later.
                    new Handler().postDelayed(() -> {
                        Log.d("golf", "try loading ads again");
                        AdsUtils.prepareInterstitialAd(NewSplashScreenLayoutAdmobActivity.this, ad_unit_id_interstitial, this);
                    }, 1000);
                }
            });
        }

        // Without a layout extra, setContentView is never called and progressBar stays null, so
        // the timer only waits and navigates.
        if (layout_res_id != -1) {
            // Inflated without a parent, so the layout's root layout_ attributes are not applied.
            View splashScreen = getLayoutInflater().inflate(layout_res_id, null);
            progressBar = findProgressBar(splashScreen);
            setContentView(splashScreen);
        }
        // The onResume that follows onCreate cancels this timer and restarts it from the full 7
        // seconds.
        createTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused no tick or onFinish runs. onResume starts the wait again.
        countDownTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unless an ad is up, whose close opens the next screen, the full wait starts again.
        if (!isAdShowing) {
            // start resets the countdown to 7000 ms, so the wait begins again from the top.
            countDownTimer.cancel();
            countDownTimer.start();
        }
    }


}
