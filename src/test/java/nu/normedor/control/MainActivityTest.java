/*
 * Drives MainActivity under Robolectric against the shadowed AudioManager. It reads the activity's
 * "app2" preferences and the service's "app" preferences to see what each side stored. A real
 * VolumeControlService is registered with the shadow application, so the activity's bindService
 * gets its actual binder. Through that binder the tests check that ticks, levels and drags on the
 * service's own bar travel both ways. Other tests cover sliders, mute icons, the service switch,
 * overlay and Do Not Disturb permission paths, the menu, double back, the banner and the message
 * handler codes. setUp grants notification policy access; the one test about refused access takes
 * it back.
 */
package nu.normedor.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import nu.ixvolin.library.MoreAppActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private AudioManager audio;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        // The activity's own preference file; the service keeps its state in a separate file named
        // "app".
        prefs = app.getSharedPreferences("app2", Context.MODE_PRIVATE);
        // Without this grant MainActivity refuses slider moves and icon taps, as
        // withoutDndAccessMovesAndTapsAreRefused shows.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What a user's drag does: AbsSeekBar moves the bar with fromUser set. */
    static void drag(SeekBar seekBar, int progress) {
        // Calls the hidden ProgressBar method with fromUser true and animate false, so the change
        // listener sees a user change. A plain setProgress reports fromUser false.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, seekBar, "setProgressInternal",
                ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
    }

    static int iconOf(View imageView) {
        // The shadow remembers which resource the drawable came from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    static void idle(long millis) {
        // Advances the main looper clock and runs tasks due within it, including posted service
        // connection callbacks; PermissionAndBootTest reuses this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Binds the real service, as Android would hand its binder to bindService. */
    private VolumeControlService bindableService() {
        VolumeControlService service = Robolectric.buildService(VolumeControlService.class).create().get();
        // From now on any bindService for this component gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VolumeControlService.class),
                service.onBind(new Intent(app, VolumeControlService.class)));
        return service;
    }

    @Test
    public void slidersSetStreamsAndFollowSystemChanges() {
        // Alarm is set first so its unchanged 5 later shows the unticked alarm stream is left
        // alone.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        MainActivity activity = start();

        // Music takes the bar value as is, and ring and notification get a scaled share. With
        // Robolectric's default maxima of 15 for music and 7 for the others, 8 of 15 gives 3.73,
        // which rounds to 4.
        drag(activity.findViewById(R.id.sbOverall), 8);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals("alarm is not ticked", 5, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        drag(activity.findViewById(R.id.sbRing), 3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        // Stands in for a system volume change; the activity's observer on Settings.System must
        // refresh the music bar once the looper runs.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle(10);
        assertEquals(11, ((SeekBar) activity.findViewById(R.id.sbMusic)).getProgress());

        audio.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        // A ringer mode broadcast also makes the activity re-read the stream levels, here the
        // alarm.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle(10);
        assertEquals(6, ((SeekBar) activity.findViewById(R.id.sbAlarm)).getProgress());
    }

    @Test
    public void iconsMuteAndRestore() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        MainActivity activity = start();
        View overall = activity.findViewById(R.id.ivOverall);

        overall.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        // The pre-mute level is kept under "v-1" so the second tap can bring back 9.
        assertEquals(9, prefs.getInt("v-1", -1));
        assertEquals(R.drawable.ic_overall_muted, iconOf(overall));

        overall.performClick();
        assertEquals(9, ((SeekBar) activity.findViewById(R.id.sbOverall)).getProgress());
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_overall, iconOf(overall));

        View ring = activity.findViewById(R.id.ivRing);
        // The ring level after restoring overall depends on the scaling, so it is read rather than
        // hard-coded.
        int ringLevel = audio.getStreamVolume(AudioManager.STREAM_RING);
        ring.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(R.drawable.ic_ring_muted, iconOf(ring));
        ring.performClick();
        assertEquals(ringLevel, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(R.drawable.ic_ring, iconOf(ring));

        // Mutes ring, then overall while ring is already 0, then unmutes ring; the overall mute
        // must not overwrite ring's saved level with 0.
        ring.performClick();
        overall.performClick();
        ring.performClick();
        assertEquals("muting a muted stream keeps its saved level", ringLevel, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void ticksChooseStreamsAreKeptAndSentToService() {
        ShadowSettings.setCanDrawOverlays(true);
        // With overlay permission and isOn set, opening the screen binds to the service.
        prefs.edit().putBoolean("isOn", true).commit();
        VolumeControlService service = bindableService();
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        MainActivity activity = start();

        activity.findViewById(R.id.cbRing).performClick();
        activity.findViewById(R.id.cbAlarm).performClick();
        // The stored values show the clicks untick ring and tick alarm.
        assertFalse(prefs.getBoolean("cbRing", true));
        assertTrue(prefs.getBoolean("cbAlarm", false));

        drag(activity.findViewById(R.id.sbOverall), 15);
        // Unticked ring stays at 2 while the newly ticked alarm follows the full bar to its top of
        // 7.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        idle(10);
        // After the looper runs, the bound service has stored the tick state under "flags" in its
        // own "app" file.
        assertEquals(0xF0FF, service.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("flags", 0));
    }

    @Test
    public void screenOpenedWithServiceOnBindsAndStaysInStep() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("isOn", true).commit();
        VolumeControlService service = bindableService();
        MainActivity activity = start();
        // Lets the posted onServiceConnected run so the activity holds the binder before the
        // checks.
        idle(10);

        activity.findViewById(R.id.cbRing).performClick();
        idle(10);
        assertEquals(0xF0F0, service.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("flags", 0));

        // A user drag on the service's private volumeSeekBar must reach the activity's overall
        // bar, so the sync works both ways.
        drag(ReflectionHelpers.getField(service, "volumeSeekBar"), 10);
        idle(10);
        assertEquals(10, ((SeekBar) activity.findViewById(R.id.sbOverall)).getProgress());
    }

    @Test
    public void switchStartsBindsAndStopsService() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        VolumeControlService service = bindableService();
        MainActivity activity = start();
        SwitchCompat toggle = activity.findViewById(R.id.actionbar_service_toggle);
        // isOn was never stored, so the switch starts off and no service is started.
        assertFalse("off until the user switches it on", toggle.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        toggle.performClick();
        idle(10);
        // Switching back off stores isOn false, unbinds exactly one connection and asks to stop
        // the service.
        toggle.performClick();
        assertFalse(prefs.getBoolean("isOn", true));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(VolumeControlService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Drops the earlier start so getNextStartedService returns only the one caused by the next
        // click.
        shadowOf(app).clearStartedServices();
        ((SeekBar) activity.findViewById(R.id.sbOverall)).setProgress(6);
        toggle.performClick();
        idle(10);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VolumeControlService.class.getName(), started.getComponent().getClassName());
        assertEquals(6, started.getIntExtra("volume", -1));
        assertTrue(prefs.getBoolean("isOn", false));
        // Binding after the start hands the same level to the service, which stores it under
        // "volume".
        assertEquals("bound: the service got the level", 6, service.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("volume", -1));
    }

    /**
     * Without overlay permission the switch stays off and a dialog appears. Its positive button
     * opens the overlay settings screen and starts CheckPermissionService to watch for the grant.
     */
    private MainActivity refuseThenOpenSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start();
        SwitchCompat toggle = activity.findViewById(R.id.actionbar_service_toggle);
        toggle.performClick();
        assertFalse(toggle.isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(CheckPermissionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        return activity;
    }

    @Test
    public void withoutPermission_settingsOpenAndGrantTurnsOn() {
        MainActivity activity = refuseThenOpenSettings();
        // The settings screen is opened for a result so the activity can act when the user comes
        // back.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // Result code 0 is passed here and in the refusal test, so the outcome depends on the
        // activity checking the permission itself rather than the result code.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertTrue(((SwitchCompat) activity.findViewById(R.id.actionbar_service_toggle)).isChecked());
        assertTrue(prefs.getBoolean("isOn", false));
        assertEquals(VolumeControlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutPermission_refusalSchedulesRelaunchAndHint() {
        MainActivity activity = refuseThenOpenSettings();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(settings, 0, null);
        assertFalse(((SwitchCompat) activity.findViewById(R.id.actionbar_service_toggle)).isChecked());
        // The refusal leaves an alarm whose PendingIntent relaunches MainActivity with
        // from_service set.
        Intent relaunch = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("from_service", false));
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof PermissionHintDialog);
        assertTrue(hint.isShowing());
    }

    @Test
    public void withoutDndAccessMovesAndTapsAreRefused() {
        // Revokes the access granted in setUp; starting the activity must then show the access
        // dialog.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        MainActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        drag(activity.findViewById(R.id.sbMusic), 10);
        activity.findViewById(R.id.ivMusic).performClick();
        // Both the drag and the icon tap were refused, so music is still 4.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // The dialog's positive button opens the Do Not Disturb access settings.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    private ListView openMenu(MainActivity activity) {
        // The menu icon opens a PopupWindow; its list is found by searching the content view.
        activity.findViewById(R.id.ivMenu).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return findList(popup.getContentView());
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void menuAndBack() {
        MainActivity activity = start();
        ListView menu = openMenu(activity);
        // Without lastUpdateVersion in "moreapp2" only the how-to item appears; it opens
        // HowToUseActivity with from_main set.
        assertEquals("no more apps without lastUpdateVersion", 1, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        Intent howTo = shadowOf(app).getNextStartedActivity();
        assertEquals(HowToUseActivity.class.getName(), howTo.getComponent().getClassName());
        assertTrue(howTo.getBooleanExtra("from_main", false));

        // Once lastUpdateVersion is stored, a second item opens MoreAppActivity.
        app.getSharedPreferences("moreapp2", Context.MODE_PRIVATE).edit().putInt("lastUpdateVersion", 1).commit();
        menu = openMenu(activity);
        assertEquals(2, menu.getAdapter().getCount());
        menu.performItemClick(null, 1, 1);
        assertEquals(MoreAppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The first Back only shows a toast, and a second Back 500 ms later still finishes the
        // activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        idle(500);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerShownButSkippedOnceAfterFirstOpen() {
        // A normal start places an AdView as the first child of flAds.
        ViewGroup ads = start().findViewById(R.id.flAds);
        assertTrue(ads.getChildAt(0) instanceof AdView);

        // With first_open_banner set, the next start shows no banner and clears the flag, so only
        // one start is skipped.
        prefs.edit().putBoolean("first_open_banner", true).commit();
        ads = start().findViewById(R.id.flAds);
        assertEquals(0, ads.getChildCount());
        assertFalse(prefs.getBoolean("first_open_banner", true));
    }

    @Test
    public void messageHandlerCodes() {
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        MainActivity activity = start();
        SeekBar overall = activity.findViewById(R.id.sbOverall);
        SeekBar ring = activity.findViewById(R.id.sbRing);
        // Built directly so handleMessage runs synchronously without the looper.
        MainActivity.MessageHandler handler = new MainActivity.MessageHandler(activity);

        // The message has what 4 and arg1 5. Overall becomes 5 and the ring stream gets 5 of 15
        // scaled to 7, which is 2.33 and rounds to 2, while the ring bar keeps its old 3.
        handler.handleMessage(Message.obtain(null, 4, 5, 0));
        assertEquals(5, overall.getProgress());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("code 4 sets only the overall level", 3, ring.getProgress());
        // arg1 99 is above the overall range, so the message is dropped and the bar stays at 5.
        handler.handleMessage(Message.obtain(null, 1, 99, 0));
        assertEquals("above the range is dropped", 5, overall.getProgress());

        // Code 3 resyncs the bars from the streams first, so the ring bar picks up 2, and only
        // then moves overall to 9.
        handler.handleMessage(Message.obtain(null, 3, 9, 1));
        assertEquals(9, overall.getProgress());
        assertEquals("code 3 resyncs the bars first", 2, ring.getProgress());
        // Code 1 resyncs after the move: 6 of 15 scaled to 7 is 2.8, so the ring stream and its
        // bar both become 3.
        handler.handleMessage(Message.obtain(null, 1, 6, 0));
        assertEquals(6, overall.getProgress());
        assertEquals("other codes resync after", 3, ring.getProgress());
    }
}
