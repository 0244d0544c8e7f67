package appsupport;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import nu.normedor.control.R;

/**
 * Press back twice to leave: the first press is consumed with a toast, and a second press on the
 * same screen within 2 s is let through.
 */
public final class BackPressHelper {

    private static final long INTERVAL_MILLIS = 2000;

    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private static long lastPressMillis;

    private BackPressHelper() {
    }

    /**
     * Returns true when the press was consumed, false when the caller should go back.
     */
    public static boolean consumeBackPress(Activity activity) {
        final long now = SystemClock.uptimeMillis();
        if (lastActivity.get() == activity && now - lastPressMillis < INTERVAL_MILLIS) {
            lastActivity = new WeakReference<>(null);
            return false;
        }
        lastActivity = new WeakReference<>(activity);
        lastPressMillis = now;
        Toast.makeText(activity, R.string.press_back_again, Toast.LENGTH_SHORT).show();
        return true;
    }
}
