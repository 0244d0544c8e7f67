/*
 * Polls until the app may draw overlays, then brings up `MainActivity`. `onCreate` schedules a
 * check after 500 ms. Each check that finds no permission reposts itself after another 300 ms.
 * Once `VolumeUtils.canDrawOverlays` returns true, the service starts `MainActivity` in a fresh
 * task with `from_service` set and stops itself.
 */
package nu.normedor.control;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class CheckPermissionService extends Service {

    private Handler handler;
    private Runnable checkRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        handler = new Handler();
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                if (VolumeUtils.canDrawOverlays(CheckPermissionService.this)) {
                    Intent intent = new Intent(CheckPermissionService.this, MainActivity.class);
                    // `CLEAR_TASK` takes effect only together with `NEW_TASK`, which is also
                    // required when starting an activity from a `Service` context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("from_service", true);
                    startActivity(intent);
                    CheckPermissionService.this.stopSelf();
                } else {
                    // This reposts the same runnable, so polling continues every 300 ms until the
                    // permission is granted.
                    handler.postDelayed(checkRunnable, 300);
                }
            }
        };

        handler.postDelayed(checkRunnable, 500);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This return value tells the system not to recreate the service if it is killed.
        return START_NOT_STICKY;
    }
}
