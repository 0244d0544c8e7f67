/*
 * Shows a splash screen and, during a six-second countdown, asks MyApplication about every half
 * second to show an app-open ad. If an ad starts, the timer stops, the show time is saved under
 * "last_millis", and the ad's completion callback opens the next screen. If no ad starts before
 * the countdown ends, the next screen opens when the timer finishes. The next screen is either a
 * URI passed as an extra or the app's own launch intent, and the splash then finishes.
 */
package nu.ixvolin.mylibrary.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;

import java.net.URISyntaxException;
import java.util.Calendar;

import nu.ixvolin.mylibrary.R;
import nu.ixvolin.mylibrary.adopen.MyApplication;

@SuppressLint("CustomSplashScreen")
public class SplashScreenOpenAdActivity extends Activity {
    public static String EXTRA_BACKGROUND = "background_res";
    public static String EXTRA_CALL_URI = "call_uri";
    private static final long COUNTER_TIME = 6;
    String callUri = null;
    /**
     * Created in onCreate and restarted in onResume, so the first onResume restarts the full wait.
     */
    CountDownTimer countDownTimer = null;
    /**
     * True from a successful showAdIfAvailable until the ad completes; it blocks further ad
     * requests and the timer's fallback navigation.
     */
    private boolean isAdShowing = false;
    /**
     * Without a MyApplication there is no ad source, so the next screen opens at once.
     */
    private void checkAndShowAds(){
        Application myApplication = getApplication();
        if (!(myApplication instanceof MyApplication)) {
            startMainActivity();
            return;
        }
        if(isAdShowing) return;
        // A false result usually means the ad is still loading, and the next tick asks again.
        isAdShowing = ((MyApplication) myApplication).showAdIfAvailable(
                this,
                new MyApplication.OnShowAdCompleteListener() {
                    @Override
                    public void onShowAdComplete() {
                        isAdShowing = false;
                        startMainActivity();
                    }
                }
        );
        if(isAdShowing){
            // Stops further ticks and the onFinish fallback, so only the ad callback navigates.
            countDownTimer.cancel();
            Calendar now = Calendar.getInstance();
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putLong("last_millis", now.getTimeInMillis())
                    .apply();
        }
    }
    private void createTimer(long seconds) {
        // With 6 seconds this gives 6000 ms and ticks every 500 ms, so there are about a dozen
        // chances to show a loaded ad.
        countDownTimer = new CountDownTimer(seconds * 1000, 500) {

            public void onTick(long millisUntilFinished) {
                checkAndShowAds();
            }

            public void onFinish() {
                if (!isAdShowing) {
                    startMainActivity();
                }
            }
        };
        countDownTimer.start();
    }
    private void startMainActivity(){
        // With no URI extra, or one that fails to parse, the app's own launch intent is started.
        if(callUri == null) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName));
        } else {
        try {
            Intent intent = Intent.parseUri(callUri, 0);
            // The parsed intent keeps its target but loses any selector and all URI-permission
            // grant flags before it is started.
            intent.setSelector(null);
            intent.setFlags(intent.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            startActivity(intent);
        } catch (URISyntaxException e) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName));
        }
        }
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // -1 marks a missing extra, and the layout's own background is then kept.
        int imageId = intent.getIntExtra(EXTRA_BACKGROUND, -1);
        callUri = intent.getStringExtra(EXTRA_CALL_URI);
        setContentView(R.layout.splash_screen);
        View imageView = findViewById(R.id.ivBackground);
        if(imageView!=null&&imageId!=-1)
            imageView.setBackgroundResource(imageId);
        createTimer(COUNTER_TIME);

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is hidden. onResume starts it again.
        countDownTimer.cancel();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Unless an ad is up, whose completion opens the next screen, the full wait starts again.
        if (!isAdShowing) {
            countDownTimer.cancel();
            countDownTimer.start();
        }
    }

}
