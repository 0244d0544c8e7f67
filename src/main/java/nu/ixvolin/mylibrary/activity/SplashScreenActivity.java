/*
 * Shows a splash screen, initializes the Mobile Ads SDK with muted audio and loads an
 * interstitial, then polls every 100 ms for an outcome. A loaded ad is shown no earlier than 300
 * ms after the start, and its close or show failure opens the next screen. A load failure or a
 * missing unit id opens it right away, and 6000 ms without either also opens it. isDone marks that
 * an outcome was reached, so a later onResume opens the next screen.
 */
package nu.ixvolin.mylibrary.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.net.URISyntaxException;
import java.util.Calendar;

import nu.ixvolin.mylibrary.AdsUtils;
import nu.ixvolin.mylibrary.R;

@SuppressLint("CustomSplashScreen")
public class SplashScreenActivity extends Activity {

    /**
     * Extra keys read in onCreate. EXTRA_BACKGROUND holds a resource id for ivBackground, and
     * EXTRA_CALL_URI a string handed to Intent.parseUri.
     */
    public static String EXTRA_INTERSTITIAL_UNIT_ID = "interstitial_unit_id";
    public static String EXTRA_APP_NAME = "app_name";
    public static String EXTRA_BACKGROUND = "background_res";
    public static String EXTRA_CALL_URI = "call_uri";
    /**
     * Longest time in ms the poll waits for a loaded ad, measured with uptimeMillis from
     * startTime.
     */
    private final int WAIT_TIME = 6000;

    private InterstitialAd interstitial = null;
    /**
     * Starts at Long.MAX_VALUE; onCreate sets it just before the first poll.
     */
    private long startTime = Long.MAX_VALUE;
    String callUri = null;
    /**
     * Set by the load-failure callback and read by the polling runnable; volatile makes a write
     * from another thread visible to it.
     */
    private volatile boolean isAdLoadFail = false;
    private final Handler handler = new Handler();
    /**
     * True once the splash has reached an outcome; onResume then opens the next screen and
     * finishes.
     */
    private boolean isDone = false;

    /**
     * Must be called only with interstitial non-null. It sets callbacks that clear the ad, open
     * the next screen and finish, then shows the ad and records the time under "last_millis". If
     * show throws, it goes straight to the next screen.
     */
    private void showInterstitialAds(SharedPreferences preferences) {
        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                isDone = true;
                interstitial = null;
                startMainActivity();
                finish();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                isDone = true;
                interstitial = null;
                startMainActivity();
                finish();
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
        try {
            // Set before show so that a resume after the ad closes also opens the next screen; the
            // isFinishing guard keeps this from happening twice.
            isDone = true;
            interstitial.show(SplashScreenActivity.this);
            Calendar cal = Calendar.getInstance();
            preferences.edit().putLong("last_millis", cal.getTimeInMillis()).apply();
        } catch (Exception e) {
            isDone = true;
            startMainActivity();
            finish();
        }
    }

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
     * Unlike the other splash activities, this does not finish; every caller calls finish()
     * itself. Once finishing it opens nothing, so a resume after the ad and the ad's close open
     * the next screen once.
     */
    private void startMainActivity() {
        if (isFinishing()) return;
        if (callUri == null) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName));
        } else {
            try {
                startActivity(parseCallIntent(callUri));
            } catch (URISyntaxException e) {
                startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName));
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String ad_unit_id_interstitial = intent.getStringExtra(EXTRA_INTERSTITIAL_UNIT_ID);
        int background_res_id = intent.getIntExtra(EXTRA_BACKGROUND, -1);
        callUri = intent.getStringExtra(EXTRA_CALL_URI);

        // Initialization is asynchronous, and the ad load starts only in its completion callback,
        // so the poll may run several times before any load begins.
        MobileAds.initialize(this.getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(final InitializationStatus status) {
                try {
                    // Sound is muted for the ads; any Exception or Error thrown by these calls is
                    // ignored.
                    MobileAds.setAppVolume(0);
                    MobileAds.setAppMuted(true);
                } catch (Exception | Error ignored) {
                }
                if (ad_unit_id_interstitial != null) {
                    AdsUtils.prepareInterstitialAd(SplashScreenActivity.this, ad_unit_id_interstitial, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            interstitial = interstitialAd;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            // A failed load is not retried; the next poll sees isAdLoadFail and
                            // opens the next screen.
                            isDone = true;
                            isAdLoadFail = true;
                            interstitial = null;
                        }
                    });
                } else {
                    // Without an ad unit id this takes the same path as a load failure.
                    isDone = true;
                    isAdLoadFail = true;
                    interstitial = null;
                }
            }
        });
        // Fetched once here and passed to showInterstitialAds when an ad is shown.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.splash_screen);

        View ivBackground = findViewById(R.id.ivBackground);
        if (ivBackground != null && background_res_id != -1) {
            ivBackground.setBackgroundResource(background_res_id);
        }

        startTime = SystemClock.uptimeMillis();
        // Posted rather than run directly, so the first poll runs after onCreate returns. It
        // reposts itself every 100 ms until it reaches an outcome.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (interstitial != null) {
                    long duration = SystemClock.uptimeMillis() - startTime;
                    // Example: an ad loaded 120 ms after start is shown after a further 180 ms,
                    // while one loaded at 800 ms is shown at once. In the delayed case the poll
                    // does not repost, so the delayed call is the only one left.
                    if (duration < 300) {
                        handler.postDelayed(() -> showInterstitialAds(preferences), 300 - duration);
                    } else {
                        showInterstitialAds(preferences);
                    }
                } else if (isAdLoadFail) {
                    isDone = true;
                    startMainActivity();
                    finish();
                } else {
                    // With 100 ms steps, this gives about 60 polls before the 6000 ms limit opens
                    // the next screen.
                    if ((SystemClock.uptimeMillis() - startTime) < WAIT_TIME) {
                        handler.postDelayed(this, 100);
                    } else {
                        isDone = true;
                        startMainActivity();
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers returning to the splash after an outcome, for example when an ad closes.
        // startMainActivity does nothing once finishing, so the next screen opens once.
        if (isDone) {
            startMainActivity();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before the ad loaded or the wait ended neither polls on nor shows an ad.
        handler.removeCallbacksAndMessages(null);
    }

}
