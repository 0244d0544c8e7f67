/*
 * Applies the app language, then hands off to the library splash activity with an interstitial
 * unit, a background and the screen to open next. The first launch goes to the how-to screen, and
 * later launches go to the main screen.
 */
package nu.normedor.control;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import appsupport.LocaleManager;
import nu.ixvolin.mylibrary.activity.NewSplashScreenActivity;
import nu.ixvolin.mylibrary.activity.SplashScreenActivity;

public class SplashScreenActivity2 extends Activity {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleManager.getInstance().applyLanguage(getApplicationContext(), getString(R.string.lang));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent i = new Intent(this, NewSplashScreenActivity.class);
        i.putExtra(SplashScreenActivity.EXTRA_INTERSTITIAL_UNIT_ID, "YOUR_INTERSTITIAL_AD_UNIT_ID");

        Intent call;
        // The flag lives in the default preferences, not app2, and is set before the hand-off, so
        // the how-to screen is chosen only once.
        if (!prefs.getBoolean("isShowHowToUse", false)) {
            prefs.edit().putBoolean("isShowHowToUse", true).apply();
            call = new Intent(this, HowToUseActivity.class);
        } else {
            call = new Intent(this, MainActivity.class);
        }
        i.putExtra(SplashScreenActivity.EXTRA_CALL_URI, call.toUri(0));
        i.putExtra(SplashScreenActivity.EXTRA_BACKGROUND, R.drawable.launch_screen2);
        startActivity(i);
        // Finished so that pressing back does not return here.
        finish();
    }
}
