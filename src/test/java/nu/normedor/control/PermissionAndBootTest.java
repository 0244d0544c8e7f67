/*
 * Covers CheckPermissionService and the boot receiver, reusing MainActivityTest's idle to advance
 * the main looper. The service keeps polling while overlay permission is missing; once granted it
 * opens MainActivity with from_service set and stops itself. On boot, VolumeControlService is
 * started only when "isOn" is true in "app2" and overlay permission is held.
 */
package nu.normedor.control;

import static nu.normedor.control.MainActivityTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionAndBootTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkPermissionServicePollsUntilGrantedThenReopensMain() {
        // startCommand runs onStartCommand with flags 0 and start id 1, which begins the polling.
        CheckPermissionService service = Robolectric.buildService(CheckPermissionService.class).create().startCommand(0, 1).get();
        // Five seconds without permission must start nothing.
        idle(5000);
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(true);
        // The next poll after the grant falls within 300 ms.
        idle(300);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("from_service", false));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private String bootStartsService() {
        // The manifest-registered boot receiver gets the broadcast once the looper runs.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(10);
        Intent started = shadowOf(app).getNextStartedService();
        // Null when the receiver started no service, so each case reads as a plain null check.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bootRestartsServiceWhenOnAndPermitted() {
        app.getSharedPreferences("app2", Context.MODE_PRIVATE).edit().putBoolean("isOn", true).commit();
        assertNull("no overlay permission", bootStartsService());

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(VolumeControlService.class.getName(), bootStartsService());

        app.getSharedPreferences("app2", Context.MODE_PRIVATE).edit().putBoolean("isOn", false).commit();
        assertNull("switched off", bootStartsService());
    }
}
