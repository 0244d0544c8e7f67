/*
 * Counts app launches in the private preferences file apprater under launch_count so callers can
 * decide when to ask for a rating. app_launched increments and stores the count.
 * check_app_launched_count returns the next launch number without storing it. rate_app_showed
 * resets the count to zero.
 */
package nu.ixvolin.mylibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class AppRater {
    public static long app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        // Get preferences that will be edited
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // The first launch reads 0 and stores 1; apply writes to disk asynchronously, but later
        // reads see the new value at once.
        editor.putLong("launch_count", launch_count);

        // Apply changes
        editor.apply();

        return launch_count;
    }

    public static long check_app_launched_count(final Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Adds 1 as app_launched does but stores nothing, so after 4 recorded launches it returns
        // 5.
        return prefs.getLong("launch_count", 0) + 1;
    }

    /**
     * After this reset, the next app_launched stores 1.
     */
    public static void rate_app_showed(final Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Get preferences that will be edited
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            // Reset launch counter
            editor.putLong("launch_count", 0);
            // Apply changes
            editor.apply();
        }
    }
}
