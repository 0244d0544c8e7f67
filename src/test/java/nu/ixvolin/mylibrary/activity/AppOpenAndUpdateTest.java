/*
 * Checks the app-open splash, the application's start-up check and the update and review base
 * activity. Ad and Play managers are replaced by fakes set into private fields through reflection.
 * The tests therefore depend on the field names appOpenAdManager, appOpenAd, loadTime, manager and
 * reviewInfo. Shared helpers come from LibrarySplashTest, and time passes only through its idle.
 */
package nu.ixvolin.mylibrary.activity;

import static nu.ixvolin.mylibrary.activity.LibrarySplashTest.app;
import static nu.ixvolin.mylibrary.activity.LibrarySplashTest.assertOpenedCallUri;
import static nu.ixvolin.mylibrary.activity.LibrarySplashTest.callUri;
import static nu.ixvolin.mylibrary.activity.LibrarySplashTest.idle;
import static nu.ixvolin.mylibrary.activity.LibrarySplashTest.nextStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import nu.ixvolin.mylibrary.AppRater;
import nu.ixvolin.mylibrary.R;
import nu.ixvolin.mylibrary.adopen.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class AppOpenAndUpdateTest {

    /**
     * An app-open ad whose show only records the activity it was given; the stored callback is
     * fired by the test to dismiss it.
     */
    static class ShownAppOpenAd extends AppOpenAd {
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

    /** Hands a loaded app-open ad to the application's ad manager, loaded that many hours ago. */
    private static ShownAppOpenAd handAppOpenAd(long hoursAgo) {
        Object manager = ReflectionHelpers.getField(app(), "appOpenAdManager");
        ShownAppOpenAd ad = new ShownAppOpenAd();
        ReflectionHelpers.setField(manager, "appOpenAd", ad);
        // Back-dates the load: 3 hours ago is 10,800,000 ms before now, which the splash's age
        // check then sees.
        ReflectionHelpers.setField(manager, "loadTime", System.currentTimeMillis() - hoursAgo * 3600000);
        return ad;
    }

    private static Activity openAdSplash() {
        Intent intent = new Intent(app(), SplashScreenOpenAdActivity.class).putExtra("call_uri", callUri());
        return Robolectric.buildActivity(SplashScreenOpenAdActivity.class, intent).setup().get();
    }

    @Test
    public void appOpenAdShownWhenFreshElseNextScreenAfterSixSeconds() {
        assertTrue(app() instanceof MyApplication);
        ShownAppOpenAd ad = handAppOpenAd(3);
        Activity splash = openAdSplash();
        // A 3-hour-old ad is expected on screen within 1 s.
        idle(1000);
        assertSame(splash, ad.shownOn);
        idle(7000);
        // While the ad is up, nothing opens even 8 s in.
        assertNull("the ad is up", nextStarted());
        ad.callback.onAdDismissedFullScreenContent();
        assertOpenedCallUri(splash);

        ShownAppOpenAd stale = handAppOpenAd(5);
        splash = openAdSplash();
        idle(5500);
        // 5 hours is past the 4-hour limit named in the message, so the ad is skipped and the next
        // screen opens between 5.5 s and 6.5 s.
        assertNull("older than 4 hours: not shown", stale.shownOn);
        assertNull(nextStarted());
        idle(1000);
        assertOpenedCallUri(splash);
    }

    @Test
    public void applicationStopsWithoutItsMetaData() {
        // Removing the package's meta-data makes MyApplication.onCreate fail with a
        // RuntimeException naming the app-open unit key.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = null;
        MyApplication application = new MyApplication();
        // attachBaseContext is protected, so it is reached through reflection to give the new
        // application a base context before onCreate.
        ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, application, "attachBaseContext",
                ClassParameter.from(android.content.Context.class, app().getBaseContext()));
        try {
            application.onCreate();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("nu.ixvolin.lib.APP_OPEN_AD_UNIT_ID"));
        }
    }

    public static class HostActivity extends NuKobAppCompatActivity {
        @Override
        protected int APP_LAUNCH_COUNT_TO_SHOW_REVIEW() {
            // Launch count the base activity compares against before offering a review on back.
            return 2;
        }
    }

    @Test
    public void reviewOnBackOnlyPastTheLaunchCount() {
        HostActivity below = Robolectric.buildActivity(HostActivity.class).setup().get();
        below.onBackPressed();
        assertTrue(below.isFinishing());
        // Below the threshold, back finishes at once; the count reads 2 and is not reset.
        assertEquals("counted, no review", 2, AppRater.check_app_launched_count(app()));

        AppRater.app_launched(app());
        HostActivity past = Robolectric.buildActivity(HostActivity.class).setup().get();
        FakeReviewManager reviews = new FakeReviewManager(past);
        ReflectionHelpers.setField(past, "manager", reviews);
        // A fake review manager and its ready review info are put into the activity, so back can
        // run the review flow without Play.
        ReflectionHelpers.setField(past, "reviewInfo", reviews.requestReviewFlow().getResult());
        past.onBackPressed();
        idle(10);
        assertTrue(past.isFinishing());
        // A shown review resets the count, which then reads 1, as after rate_app_showed in
        // AdsUtilsTest.
        assertEquals("review shown: count reset", 1, AppRater.check_app_launched_count(app()));
    }

    @Test
    public void updateProgressInPerCentAndDialogClosedOnFailure() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        FakeAppUpdateManager updates = new FakeAppUpdateManager(host);
        host.appUpdateManager = updates;
        updates.setUpdateAvailable(2);
        // A flexible update for available version 2 under request code 1103; the accepted result
        // for that same code is what makes the host show its progress dialog.
        updates.startUpdateFlowForResult(updates.getAppUpdateInfo().getResult(), AppUpdateType.FLEXIBLE, host, 1103);
        updates.userAcceptsUpdate();
        host.onActivityResult(1103, Activity.RESULT_OK, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        updates.downloadStarts();
        updates.setTotalBytesToDownload(12000000);
        updates.setBytesDownloaded(3000000);
        idle(10);
        // 3,000,000 of 12,000,000 bytes is 25, shown with a percent sign in tvPercent.
        assertEquals("25%", ((TextView) dialog.findViewById(R.id.tvPercent)).getText().toString());

        updates.downloadFails();
        idle(10);
        assertFalse(dialog.isShowing());
    }
}
