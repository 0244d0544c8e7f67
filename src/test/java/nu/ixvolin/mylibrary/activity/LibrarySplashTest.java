/*
 * Checks the library's splash screens under Robolectric: how long they wait, when they show an
 * interstitial, what they start next and that they finish. Its static helpers are shared with
 * AppOpenAndUpdateTest. Ads are faked by setting a ShownAd into the splash's private interstitial
 * field. Time passes only when idle advances the main looper.
 */
package nu.ixvolin.mylibrary.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LibrarySplashTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
    /**
     * Class name that the call URI targets and that assertOpenedCallUri expects.
     */
    static final String MAIN = "nu.normedor.control.MainActivity";

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static Intent splash(Class<? extends Activity> type, String callUri) {
        return new Intent(app(), type).putExtra("call_uri", callUri).putExtra("interstitial_unit_id", "YOUR_INTERSTITIAL_AD_UNIT_ID");
    }

    /** A call URI that asks for a selector and URI grants, which the splash must drop. */
    static String callUri() {
        Intent call = new Intent().setClassName(app(), MAIN)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // With the flags ORed above, the started intent must carry exactly
        // FLAG_ACTIVITY_NO_ANIMATION to pass assertOpenedCallUri.
        call.setSelector(new Intent(Intent.ACTION_VIEW));
        return call.toUri(0);
    }

    static void assertOpenedCallUri(Activity splash) {
        Intent next = nextStarted();
        assertEquals(MAIN, next.getComponent().getClassName());
        assertNull(next.getSelector());
        // Exact equality: any flag besides NO_ANIMATION, the read grant included, fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, next.getFlags());
        assertTrue(splash.isFinishing());
    }

    /** A loaded interstitial as the ad network would hand it over. */
    static class ShownAd extends InterstitialAd {
        /**
         * Set when the splash registers its callback; firing onAdDismissedFullScreenContent on it
         * acts as the user closing the ad.
         */
        FullScreenContentCallback callback;
        Activity shownOn;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            shownOn = activity;
        }
    }

    @Test
    public void newSplashWaitsSevenSecondsRetryingThenOpensCallUri() {
        Activity splash = Robolectric.buildActivity(NewSplashScreenActivity.class,
                splash(NewSplashScreenActivity.class, callUri())).setup().get();
        // At 6.5 s nothing has opened, and a retry load is still scheduled.
        idle(6500);
        assertNull(nextStarted());
        assertTrue("a failed load is retried", shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        idle(1000);
        assertOpenedCallUri(splash);
        idle(2000);
        // Once the call URI has opened, no task remains, and the shadow then reports Duration.ZERO
        // as the next task time.
        assertEquals("retries stop at the time-out", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void newSplashShowsLoadedAdAndMovesOnWhenDismissed() {
        NewSplashScreenActivity splash = Robolectric.buildActivity(NewSplashScreenActivity.class,
                splash(NewSplashScreenActivity.class, callUri())).setup().get();
        ShownAd ad = new ShownAd();
        // At most 70 steps of 100 ms, 7 s in all; the fake is set again whenever the splash has
        // cleared the field, and the loop stops once the ad is shown.
        for (int i = 0; i < 70 && ad.shownOn == null; i++) {
            if (ReflectionHelpers.getField(splash, "interstitial") == null) {
                ReflectionHelpers.setField(splash, "interstitial", ad);
            }
            idle(100);
        }
        assertSame(splash, ad.shownOn);
        // Showing the ad stores last_millis, the key the interval rule in AdsUtilsTest writes, in
        // the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getLong("last_millis", 0) > 0);
        idle(8000);
        assertNull("the ad is up: nothing opens under it", nextStarted());
        ad.callback.onAdDismissedFullScreenContent();
        assertOpenedCallUri(splash);
    }

    @Test
    public void badCallUriFallsBackToLaunchIntent() {
        // A call URI without a component; after 7.5 s the splash starts SplashScreenActivity2
        // instead.
        Activity splash = Robolectric.buildActivity(NewSplashScreenActivity.class,
                splash(NewSplashScreenActivity.class, "#Intent;action=x")).setup().get();
        idle(7500);
        assertEquals("nu.normedor.control.SplashScreenActivity2", nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * Depth-first search; returns the first ProgressBar in child order, or null.
     */
    private static ProgressBar findProgressBar(View view) {
        if (view instanceof ProgressBar) return (ProgressBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar found = findProgressBar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void layoutSplashRevealsItsProgressBarThenOpensCallUri() {
        Intent intent = splash(NewSplashScreenLayoutAdmobActivity.class, callUri())
                .putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_LAYOUT_ID, nu.normedor.control.R.layout.example_splash);
        Activity splash = Robolectric.buildActivity(NewSplashScreenLayoutAdmobActivity.class, intent).setup().get();
        ProgressBar progressBar = findProgressBar(splash.getWindow().getDecorView());
        // Hidden at start, shown by 2.5 s; the call URI then opens by 7.5 s.
        assertNotEquals(View.VISIBLE, progressBar.getVisibility());
        idle(2500);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        idle(5000);
        assertOpenedCallUri(splash);
    }

    @Test
    public void splashesWaitAgainWhenTheUserComesBack() {
        for (Class<? extends Activity> type : java.util.Arrays.asList(NewSplashScreenActivity.class,
                NewSplashScreenLayoutAdmobActivity.class, SplashScreenOpenAdActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, splash(type, callUri())).setup();
            // Stopped splashes start nothing for 10 s; after restart each waits again, up to 7.5
            // s, before opening the call URI.
            controller.pause().stop();
            idle(10000);
            assertNull(type.getSimpleName() + " opens nothing while away", nextStarted());
            controller.restart().resume();
            idle(7500);
            assertOpenedCallUri(controller.get());
        }
    }

    @Test
    public void splashInitialisesAdsThenOpensCallUri() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                splash(SplashScreenActivity.class, callUri())).setup().get();
        // With no ad loaded, this splash opens the call URI within 200 ms.
        idle(200);
        assertOpenedCallUri(splash);

        ActivityController<SplashScreenActivity> shown = Robolectric.buildActivity(SplashScreenActivity.class,
                splash(SplashScreenActivity.class, callUri())).setup();
        ShownAd ad = new ShownAd();
        // Up to 10 tries of 100 ms; the fake is put back at each step until the splash shows it.
        for (int i = 0; i < 10 && ad.shownOn == null; i++) {
            ReflectionHelpers.setField(shown.get(), "interstitial", ad);
            idle(100);
        }
        assertSame(shown.get(), ad.shownOn);
        // Pausing and resuming behind the ad must not open the next screen a second time.
        shown.pause().resume();
        ad.callback.onAdDismissedFullScreenContent();
        assertOpenedCallUri(shown.get());
        // A second queued intent would mean the screen opened twice.
        assertNull("the next screen opens once", nextStarted());

        ActivityController<SplashScreenActivity> left = Robolectric.buildActivity(SplashScreenActivity.class,
                splash(SplashScreenActivity.class, callUri())).setup();
        left.get().onBackPressed();
        // Back, then full teardown; an ad set into the destroyed splash must stay unshown, and
        // nothing must start.
        left.pause().stop().destroy();
        ShownAd late = new ShownAd();
        ReflectionHelpers.setField(left.get(), "interstitial", late);
        idle(7000);
        assertNull("left with back: no ad shows after", late.shownOn);
        assertNull(nextStarted());
    }
}
