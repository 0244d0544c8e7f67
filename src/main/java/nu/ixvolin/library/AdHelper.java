package nu.ixvolin.library;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

/**
 * The older interstitial flow: at most one ad in each hour of the day, loaded the old way.
 */
public class AdHelper {

    /**
     * True unless an ad was already shown in this hour of this day, as recorded under "last_hour"
     * and "last_date"; the two numbers stand in for them when nothing was recorded.
     */
    public static boolean shouldShowAd(SharedPreferences prefs, int defaultHour, int defaultDate) {
        Calendar calendar = Calendar.getInstance();
        int lastHour = prefs.getInt("last_hour", defaultHour);
        int lastDate = prefs.getInt("last_date", defaultDate);
        return lastHour != calendar.get(Calendar.HOUR_OF_DAY) || lastDate != calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Starts loading an interstitial for the unit and returns it, or null when it can't.
     */
    public static InterstitialAd loadInterstitialAd(Activity activity, String adUnitId) {
        try {
            InterstitialAd interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.loadAd(new AdRequest.Builder().build());
            return interstitialAd;
        } catch (Exception | Error e) {
            return null;
        }
    }
}
