/*
 * Checks the AdsUtils interval rule for ads, its interstitial and banner loading, and the AppRater
 * launch count, all against the Robolectric application, where the test expects ad loads to fail.
 */
package nu.ixvolin.mylibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("ads", Context.MODE_PRIVATE);

    @Test
    public void adIntervalRule() {
        // With skip-first set, the first call returns false but records last_millis, which starts
        // the 1000 ms interval.
        assertFalse("the first open is skipped", AdsUtils.isTimeToShowAds(prefs, true, 1000));
        assertTrue(prefs.getLong("last_millis", -1) > 0);
        assertFalse("within the interval", AdsUtils.isTimeToShowAds(prefs, true, 1000));

        // Last shown 2000 ms ago, past the 1000 ms interval, so an ad is due.
        prefs.edit().putLong("last_millis", System.currentTimeMillis() - 2000).commit();
        assertTrue(AdsUtils.isTimeToShowAds(prefs, true, 1000));

        prefs.edit().clear().commit();
        // After the record is cleared, skip-first false makes the first call due at once.
        assertTrue("nothing recorded and no skip: due", AdsUtils.isTimeToShowAds(prefs, false, 1000));
    }

    @Test
    public void interstitialAndBanner() {
        final List<LoadAdError> answers = new ArrayList<>();
        AdsUtils.InitializeMobileAds(context);
        assertTrue(AdsUtils.prepareInterstitialAd(context, "YOUR_INTERSTITIAL_AD_UNIT_ID", new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                answers.add(loadAdError);
            }
        }));
        FrameLayout container = new FrameLayout(context);
        container.setVisibility(View.GONE);
        // Called twice on one container; the single AdView child asserted below shows that a
        // second call adds no second banner.
        AdsUtils.showAds(container, "YOUR_BANNER_AD_UNIT_ID", context.getSystemService(WindowManager.class));
        AdsUtils.showAds(container, "YOUR_BANNER_AD_UNIT_ID", context.getSystemService(WindowManager.class));
        // Runs the queued load callbacks: the interstitial's failure lands once in answers, and
        // the failed banner leaves its container hidden.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answers.size());
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertEquals("shown only once a banner loads", View.GONE, container.getVisibility());
        // The next main-looper task, one minute ahead, is taken as the banner's reload.
        assertEquals("a failed banner is loaded again a minute later", Duration.ofMinutes(1),
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minusMillis(android.os.SystemClock.uptimeMillis()));
    }

    @Test
    public void launchCountAndCrashReports() {
        assertEquals(1, AppRater.app_launched(context));
        assertEquals(2, AppRater.app_launched(context));
        // check_app_launched_count reads one above the last app_launched result, 3 after 2; after
        // rate_app_showed it reads 1.
        assertEquals(3, AppRater.check_app_launched_count(context));
        AppRater.rate_app_showed(context);
        assertEquals(1, AppRater.check_app_launched_count(context));

        // Only needs to return without throwing.
        CrashUtils.logException(new IllegalStateException("reported, never thrown"));
    }
}
