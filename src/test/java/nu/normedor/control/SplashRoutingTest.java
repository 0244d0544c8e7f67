/*
 * Checks, under Robolectric, how the app's launcher entry routes through the splash screens and
 * how often an ad may show. launch() builds the launcher activity SplashScreenActivity2, takes the
 * intent it starts, checks that it targets the library's NewSplashScreenActivity with the
 * launch_screen2 background, and returns it so the test can decode where the splash will go. The
 * older SplashScreenActivity is driven directly. The ad stubs in this document answer each load
 * with no fill, posted on the main looper, so idling is what lets it move on. The ad test writes
 * last_hour and last_date into the default preferences, which AdHelper.shouldShowAd is given.
 */
package nu.normedor.control;

import static nu.normedor.control.MainActivityTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Locale;

import nu.ixvolin.library.AdHelper;
import nu.ixvolin.mylibrary.activity.NewSplashScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Takes the next activity start off Robolectric's queue and returns its class name, or null
     * when none is queued, so consecutive calls see successive starts.
     */
    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Each call consumes the splash start it checks, so a later nextStarted() does not see it.
     */
    private Intent launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashScreenActivity2.class, launcher).setup();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(NewSplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(R.drawable.launch_screen2, splash.getIntExtra(NewSplashScreenActivity.EXTRA_BACKGROUND, 0));
        return splash;
    }

    @Test
    public void launcherRoutesFirstLaunchToHowToAndLaterOnesToMain() throws Exception {
        // A French default is set so the check below can show that launching switches the default
        // language to English.
        Locale.setDefault(Locale.FRENCH);
        assertEquals(SplashScreenActivity2.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        Intent splash = launch();
        assertEquals("en", Locale.getDefault().getLanguage());
        // The splash carries its destination as an Intent URI string; on a first launch it points
        // at HowToUseActivity.
        assertEquals(HowToUseActivity.class.getName(),
                Intent.parseUri(splash.getStringExtra(NewSplashScreenActivity.EXTRA_CALL_URI), 0).getComponent().getClassName());

        // Running the splash and idling 7.5 s lets it fire that URI, and that start is what
        // nextStarted() then sees.
        Robolectric.buildActivity(NewSplashScreenActivity.class, splash).setup();
        idle(7500);
        assertEquals(HowToUseActivity.class.getName(), nextStarted());

        // After that first run, a second launch targets MainActivity instead.
        assertEquals(MainActivity.class.getName(),
                Intent.parseUri(launch().getStringExtra(NewSplashScreenActivity.EXTRA_CALL_URI), 0).getComponent().getClassName());
    }

    @Test
    public void olderSplashWaitsForTheAdThenRoutes() {
        // With nothing stored, an ad is due, so the splash keeps its background view up while the
        // stubbed load is pending.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNotNull("an ad is due: the splash shows while it loads", splash.findViewById(nu.ixvolin.mylibrary.R.id.ivBackground));
        // The no-fill answer is posted on the main looper, so 100 ms of idling delivers it and the
        // splash finishes and routes.
        idle(100);
        assertTrue("no fill: it moves on", splash.isFinishing());
        assertEquals(HowToUseActivity.class.getName(), nextStarted());

        // A second splash, after the first has routed, goes to MainActivity.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        idle(100);
        assertEquals(MainActivity.class.getName(), nextStarted());

        // This one is only created, then backed out and destroyed, and 7 s of idling lets any
        // pending answer arrive.
        ActivityController<SplashScreenActivity> left = Robolectric.buildActivity(SplashScreenActivity.class).create();
        left.get().onBackPressed();
        left.destroy();
        idle(7000);
        assertNull("left with back before the ad answered: nothing opens", nextStarted());
    }

    @Test
    public void adHelperAllowsOneAdAnHour() {
        // With no last_hour or last_date stored, an ad is due.
        assertTrue(AdHelper.shouldShowAd(prefs, -1, -1));
        Calendar now = Calendar.getInstance();
        // Storing the current hour and day of month marks an ad as just shown, so none is due.
        prefs.edit().putInt("last_hour", now.get(Calendar.HOUR_OF_DAY))
                .putInt("last_date", now.get(Calendar.DAY_OF_MONTH)).commit();
        assertFalse(AdHelper.shouldShowAd(prefs, -1, -1));

        // The older splash sees the same stored hour, so with no ad due it finishes at once.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        assertNull("no ad due: moves on without showing", splash.findViewById(nu.ixvolin.mylibrary.R.id.ivBackground));

        // The stored hour moves one ahead, with 23 wrapping to 0 through % 24, so it differs from
        // now while the day stays today.
        prefs.edit().putInt("last_hour", (now.get(Calendar.HOUR_OF_DAY) + 1) % 24).commit();
        assertTrue(AdHelper.shouldShowAd(prefs, -1, -1));
    }
}
