/*
 * Shows a splash screen that may wait for an interstitial ad before opening the how-to screen on
 * first run or the main screen after that. onCreate asks AdHelper whether an ad is due, then loads
 * one and posts a polling runnable, while the ad listener sets the loaded and failed flags the
 * poll reads. The poll shows the ad, or opens the next screen on failure or timeout, and closing
 * the ad opens it too.
 */
package nu.normedor.control;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

import appsupport.LocaleManager;
import nu.ixvolin.library.AdHelper;

public class SplashScreenActivity extends Activity {

	/**
	 * With 100 ms polls this gives about 60 checks before giving up on the ad.
	 */
	private final int timeoutMillis = 6000;

	private InterstitialAd interstitialAd = null;

	private long startTime = Long.MAX_VALUE;
	/**
	 * Written by the ad listener and read by the poll; volatile keeps each write visible to the
	 * reader.
	 */
	private volatile boolean adLoaded = false;
	private volatile boolean adFailed = false;
	private final Handler handler = new Handler();

	private SharedPreferences prefs;

	private void showAd() {
		try {
			interstitialAd.show();
			// The hour and day of month of this show go into the same preferences that
			// AdHelper.shouldShowAd reads.
			Calendar calendar = Calendar.getInstance();
			int lastHour = calendar.get(Calendar.HOUR_OF_DAY);
			int lastDate = calendar.get(Calendar.DAY_OF_MONTH);

			prefs.edit()
					.putInt("last_hour", lastHour)
					.putInt("last_date", lastDate)
					.apply();
		} catch (Exception e) {
			// If showing throws, the user still leaves the splash instead of staying on it.
			openNextScreen();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocaleManager.getInstance().applyLanguage(getApplicationContext(), getString(R.string.lang));

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When no ad is due, the SDK setup and the splash layout are skipped entirely.
		if(!AdHelper.shouldShowAd(prefs, -1, -1)) {
			openNextScreen();
			return;
		}

		MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");

		try {
			MobileAds.setAppVolume(0f);
			MobileAds.setAppMuted(true);
		} catch (Exception ignored) {
		} catch (Error ignored) {
		}

		interstitialAd = AdHelper.loadInterstitialAd(this, "YOUR_INTERSTITIAL_AD_UNIT_ID");
		if(interstitialAd == null) {
			openNextScreen();
			return;
		}

		setContentView(R.layout.splash_screen);

		startTime = SystemClock.uptimeMillis();
		// Polls until the ad has loaded, failed to load or the timeout has passed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adLoaded) {
					if (interstitialAd != null && interstitialAd.isLoaded()) {
						final long elapsed = SystemClock.uptimeMillis() - startTime;
						// Example: the ad loads after 120 ms, so showing waits another 180 ms and
						// the splash stays up at least 300 ms.
						if (elapsed < 300) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									showAd();
								}
							}, 300 - elapsed);
						} else {
							showAd();
						}
					}
				} else {
					if (adFailed) {
						openNextScreen();
					} else {
						final long elapsed = SystemClock.uptimeMillis() - startTime;
						if (elapsed < timeoutMillis) {
							handler.postDelayed(this, 100);
						} else {
							openNextScreen();
						}
					}
				}
			}
		});
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				openNextScreen();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adFailed = true;
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adLoaded = true;
			}
		});
	}

	private void openNextScreen() {
		// The first call opens HowToUseActivity and sets the flag, so later launches go straight
		// to MainActivity.
		boolean isShowHowToUse = prefs.getBoolean("isShowHowToUse", false);
		if(!isShowHowToUse) {
			startActivity(new Intent(this, HowToUseActivity.class));
		    prefs.edit().putBoolean("isShowHowToUse", true).apply();
		} else {
		    startActivity(new Intent(this, MainActivity.class));
		}
		// Finishing keeps the splash out of the back stack.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash left with back before the ad answered neither polls on nor opens a screen.
		handler.removeCallbacksAndMessages(null);
	}

}
