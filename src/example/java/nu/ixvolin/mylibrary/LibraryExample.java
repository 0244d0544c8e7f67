/*
 * Runs the library's splash screens, Play update and review calls, the review-on-back base
 * activity, the agreement dialog and the native-ad preferences inside a Robolectric host app, and
 * prints one line per outcome instead of asserting. Time moves only when idle advances the paused
 * main looper, so each step waits there for the delayed work it reports on. All steps share one
 * application. Its shadow queues every started activity, and followSplash takes one intent from
 * that queue per splash. Launch counts and preferences written by one step are read by later
 * steps, so the steps must keep their order.
 */
package nu.ixvolin.mylibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.preference.Preference;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import nu.ixvolin.mylibrary.activity.NewSplashScreenLayoutAdmobActivity;
import nu.ixvolin.mylibrary.activity.NuKobAppCompatActivity;
import nu.ixvolin.mylibrary.activity.SplashScreenActivity;
import nu.ixvolin.mylibrary.activity.SplashScreenOpenAdActivity;
import nu.ixvolin.mylibrary.view.UniversalAgreementDialog;
import nu.ixvolin.nativeads.preference.NativeMediumPreference;
import nu.ixvolin.nativeads.preference.NativeSmallPreference;

import static org.robolectric.Shadows.shadowOf;

/**
 * A host app's part for the library screens and views that the app does not use; prints what
 * each did.
 * Run: mvn -B -q test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /** The host's own activity on the library's update/review base. */
    public static class HostActivity extends NuKobAppCompatActivity {
        @Override
        protected int APP_LAUNCH_COUNT_TO_SHOW_REVIEW() {
            // Launch count from which the base class may offer a review on back; the printout
            // after the back press names this same 2 as the threshold.
            return 2;
        }
    }

    /**
     * Shared by every step; its shadow holds the queue of started activities that followSplash
     * drains one intent at a time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Serialized with toUri(0) and passed to each splash as its call URI; it names MainActivity by
     * class, so the started intent carries that component.
     */
    private final String callUri = new Intent(Intent.ACTION_VIEW).setClassName(app, "nu.normedor.control.MainActivity").toUri(0);

    @Test
    public void run() {
        System.out.println("application: " + app.getClass().getName());

        Intent layoutSplash = new Intent(app, NewSplashScreenLayoutAdmobActivity.class)
                .putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_LAYOUT_ID, nu.normedor.control.R.layout.example_splash)
                .putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_INTERSTITIAL_UNIT_ID, "YOUR_INTERSTITIAL_AD_UNIT_ID")
                .putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_CALL_URI, callUri);
        // setup() runs create, start and resume, but the splash's timed work is only queued,
        // because the main looper does not advance until idle is called.
        ActivityController<NewSplashScreenLayoutAdmobActivity> controller = Robolectric.buildActivity(NewSplashScreenLayoutAdmobActivity.class, layoutSplash).setup();
        // Looked up before any time passes, then read 2.5 s later to report whether the splash has
        // revealed it by then.
        ProgressBar progressBar = findProgressBar(controller.get().getWindow().getDecorView());
        idle(2500);
        System.out.println("NewSplashScreenLayoutAdmobActivity: progress bar " + (progressBar.getVisibility() == View.VISIBLE ? "shown" : "hidden") + " after 2.5 s");
        // Another 5 s, so 7.5 s in all since setup, before the started screen is read.
        followSplash(controller.get(), 5000);

        Intent splash = new Intent(app, SplashScreenActivity.class)
                .putExtra(SplashScreenActivity.EXTRA_INTERSTITIAL_UNIT_ID, "YOUR_INTERSTITIAL_AD_UNIT_ID")
                .putExtra(SplashScreenActivity.EXTRA_CALL_URI, callUri);
        // This splash and the next each get 6.5 s of looper time before their started screen is
        // read.
        followSplash(Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get(), 6500);

        Intent openAdSplash = new Intent(app, SplashScreenOpenAdActivity.class)
                .putExtra(SplashScreenOpenAdActivity.EXTRA_CALL_URI, callUri);
        followSplash(Robolectric.buildActivity(SplashScreenOpenAdActivity.class, openAdSplash).setup().get(), 6500);

        // Each Play task gets 100 ms of looper time in printPlayAnswer before its outcome is read.
        printPlayAnswer("update check", AppUpdateManagerFactory.create(app).getAppUpdateInfo());
        printPlayAnswer("review request", ReviewManagerFactory.create(app).requestReviewFlow());
        // Three recorded launches, enough to pass the host's threshold of 2 before the host
        // activity is opened.
        for (int i = 0; i < 3; i++) {
            AppRater.app_launched(app);
        }
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        idle(100);
        host.onBackPressed();
        idle(100);
        // Printed as one less than check_app_launched_count, which AdsUtilsTest shows reading one
        // above the last app_launched result; isFinishing tells whether back still closed the
        // host.
        System.out.println("HostActivity (NuKobAppCompatActivity): back after " + (AppRater.check_app_launched_count(app) - 1)
                + " launches, review threshold 2, no review info from Play: " + (host.isFinishing() ? "finished" : "still open"));

        HostActivity agreementHost = Robolectric.buildActivity(HostActivity.class).setup().get();
        // A fresh host, because the first one has already handled back and may be finishing; it
        // also serves as the preferences' context below.
        UniversalAgreementDialog dialog = new UniversalAgreementDialog(agreementHost, nu.normedor.control.R.string.overlay_permission_message, false);
        dialog.show();
        dialog.findViewById(R.id.btnAgree).performClick();
        System.out.println("UniversalAgreementDialog: Agree pressed, isAlreadyAgree = " + UniversalAgreementDialog.isAlreadyAgree(app));

        // Runs a minute of main-looper work first, so the next-task reading in printPreference
        // sees what the preferences queue plus anything from earlier steps still pending past that
        // minute.
        idle(60000);
        // One attribute set, with a native unit id and showAtStart true, is used for both
        // preference types.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adUnitId, "YOUR_NATIVE_AD_UNIT_ID")
                .addAttribute(R.attr.showAtStart, "true")
                .build();
        printPreference(new NativeMediumPreference(agreementHost, attrs));
        printPreference(new NativeSmallPreference(agreementHost, attrs));
    }

    private void followSplash(Activity splash, long waitMillis) {
        idle(waitMillis);
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println(splash.getClass().getSimpleName() + ": next screen "
                + (next == null ? "none" : next.getComponent().getShortClassName()) + (splash.isFinishing() ? ", splash finished" : ""));
    }

    /**
     * After 100 ms of looper time the Task's outcome is printed; a failed Task supplies the
     * exception whose message is shown.
     */
    private void printPlayAnswer(String what, Task<?> task) {
        idle(100);
        System.out.println("Play " + what + ": " + (task.isSuccessful() ? "success" : "failed, " + task.getException().getMessage()));
    }

    private void printPreference(Preference preference) {
        // Runs the tasks already due, then takes the earliest task still scheduled as the
        // preference's reload. For example, a task due at 130,000 ms uptime with the clock at
        // 100,000 ms prints 30 s.
        shadowOf(Looper.getMainLooper()).idle();
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        System.out.println(preference.getClass().getSimpleName() + ": no fill, next load in "
                + next.minusMillis(android.os.SystemClock.uptimeMillis()).getSeconds() + " s");
        // 31 s passes, so a reload due within 30 s runs before the next preference is built.
        idle(31000);
    }

    private static void idle(long millis) {
        // Advances the paused looper's clock by millis and runs, in time order, each task that
        // falls due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Depth-first search in child order; returns the first ProgressBar found, or null when the
     * tree holds none.
     */
    private static ProgressBar findProgressBar(View view) {
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ProgressBar found = findProgressBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
