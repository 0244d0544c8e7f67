package nu.normedor.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

/**
 * Restarts {@link VolumeControlService} if it is enabled and the overlay
 * permission is granted.
 */
public class RebootReceiver extends BroadcastReceiver {
    /**
     * isOn defaults to true here, so the service starts unless it was switched off, as long as the
     * overlay permission is granted. ContextCompat handles foreground-service start rules per API
     * level.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("app2", Context.MODE_PRIVATE);

        if (prefs.getBoolean("isOn", true) && VolumeUtils.canDrawOverlays(context)) {
            ContextCompat.startForegroundService(context, new Intent(context, VolumeControlService.class));
        }
    }
}
