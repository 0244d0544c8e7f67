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
     * isOn defaults to false here, as on the main screen, so the service starts only when it was
     * switched on and the overlay permission is granted. ContextCompat handles foreground-service
     * start rules per API level.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("app2", Context.MODE_PRIVATE);

        if (prefs.getBoolean("isOn", false) && VolumeUtils.canDrawOverlays(context)) {
            ContextCompat.startForegroundService(context, new Intent(context, VolumeControlService.class));
        }
    }
}
