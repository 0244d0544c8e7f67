/*
 * Drives the floating volume bar service under Robolectric and checks what it does to the shadow
 * AudioManager, its preferences and its clients. start() creates the service, sends one start
 * command and takes the last view added to the window manager as the bar. find, expanded and touch
 * then act on that view, so a test must call start() before using them. setUp grants overlay
 * drawing and notification policy access. The service's settings live in the "app" preferences:
 * "volume", "flags", and keys such as "m-1" and "v-1" for the all-streams mute state and saved
 * level.
 */
package nu.normedor.control;

import static nu.normedor.control.MainActivityTest.drag;
import static nu.normedor.control.MainActivityTest.iconOf;
import static nu.normedor.control.MainActivityTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VolumeControlServiceTest {

    private Application app;
    private AudioManager audio;
    private SharedPreferences prefs;
    private View bar;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);
        // Both grants hold by default for every test; messengerCodesBothWays and the last test
        // each withdraw one.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
    }

    private ServiceController<VolumeControlService> start() {
        ServiceController<VolumeControlService> controller = Robolectric.buildService(VolumeControlService.class).create().startCommand(0, 1);
        // The window manager can still hold a view from an instance started earlier in the same
        // test, so the newest view is taken as the bar.
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews();
        bar = views.get(views.size() - 1);
        return controller;
    }

    private <T extends View> T find(int id) {
        return bar.findViewById(id);
    }

    private boolean expanded() {
        // The seek bar's visibility is the marker for the expanded state; collapsed means it is no
        // longer VISIBLE.
        return find(R.id.seekBar).getVisibility() == View.VISIBLE;
    }

    private void touch(int action, float y) {
        // Events go through the bar's own dispatchTouchEvent at x 100 and the given y, so they
        // reach its touch handling without a real screen.
        bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0));
    }

    @Test
    public void barWithNotificationDrivesTickedStreamsAndMutes() {
        // 0xF00F ticks the first and last nibbles, which the assertions below tie to music and
        // alarm; the ring nibble is 0.
        prefs.edit().putInt("flags", 0xF00F).commit();
        VolumeControlService service = start().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // FLAG_NO_CLEAR means the foreground notification cannot be cleared by the user.
        assertNotEquals(0, notification.flags & Notification.FLAG_NO_CLEAR);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(152214));

        // A drag to 15 of 15 puts music at 15 and alarm at 7, the same value VolumeRulesTest gets
        // for a full alarm level, since each ticked stream is scaled to its own maximum.
        drag(find(R.id.seekBar), 15);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals("ring is not ticked", 0, audio.getStreamVolume(AudioManager.STREAM_RING));

        // The speaker mutes every ticked stream together and records the all-streams mute under
        // "m-1".
        find(R.id.ivSpeaker).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(R.drawable.ic_speaker_muted, iconOf(find(R.id.ivSpeaker)));
        assertTrue(prefs.getBoolean("m-1", false));

        // A second click restores music to the level it had before muting.
        find(R.id.ivSpeaker).performClick();
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_speaker, iconOf(find(R.id.ivSpeaker)));
    }

    @Test
    public void barCollapsesAndExpands() {
        start();
        assertTrue(expanded());
        // idle(3500) runs past the 3 s timer the message below names.
        idle(3500);
        assertFalse("collapsed by the 3 s timer", expanded());

        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        assertTrue("a tap expands", expanded());

        // One second of idling follows the hide click, so the collapse need not happen at once.
        find(R.id.ivHide).performClick();
        idle(1000);
        assertFalse("the hide button collapses", expanded());

        // An 80 px swipe up in two moves, with no up event, is enough to expand.
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 60);
        touch(MotionEvent.ACTION_MOVE, 20);
        assertTrue("a swipe up expands", expanded());

        // ACTION_OUTSIDE stands for a touch outside the bar's window.
        touch(MotionEvent.ACTION_OUTSIDE, 0);
        idle(1000);
        assertFalse("a tap outside collapses", expanded());
    }

    @Test
    public void restartedAfterMuteShowsMutedIcon() {
        // Muting, destroying this instance and starting a new one shows that the mute state
        // outlives the service, and the new bar's icon must reflect it.
        ServiceController<VolumeControlService> first = start();
        find(R.id.ivSpeaker).performClick();
        first.destroy();

        start();
        assertEquals(R.drawable.ic_speaker_muted, iconOf(find(R.id.ivSpeaker)));
    }

    @Test
    public void messengerCodesBothWays() throws RemoteException {
        // With overlay drawing off, the service is bound without start(), given a null intent and
        // sent a set-volume message; the test only requires that this does not throw.
        ShadowSettings.setCanDrawOverlays(false);
        new Messenger(Robolectric.buildService(VolumeControlService.class).create().get().onBind(null)).send(Message.obtain(null, 1, 5, 0));
        idle(10);
        ShadowSettings.setCanDrawOverlays(true);

        VolumeControlService service = start().get();
        // Replies come back on the main looper through client, which copies each message because
        // the original is recycled once handled.
        Messenger toService = new Messenger(service.onBind(new Intent(app, VolumeControlService.class)));
        final List<Message> replies = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });

        // Code 1 with arg1 5 sets the volume and carries client as replyTo, where later replies
        // go; code 2 with arg1 0xF000 sets the flags.
        Message set = Message.obtain(null, 1, 5, 0);
        set.replyTo = client;
        toService.send(set);
        toService.send(Message.obtain(null, 2, 0xF000, 0));
        idle(10);
        assertEquals(5, prefs.getInt("volume", -1));
        assertEquals(0xF000, prefs.getInt("flags", -1));

        // Code 3 mutes when arg2 is 1 and unmutes when it is 0; muting at level 5 saves 5 under
        // "v-1".
        toService.send(Message.obtain(null, 3, 5, 1));
        idle(10);
        assertEquals(R.drawable.ic_speaker_muted, iconOf(find(R.id.ivSpeaker)));
        assertEquals(5, prefs.getInt("v-1", -1));
        toService.send(Message.obtain(null, 3, 5, 0));
        // Code 4 is answered with code 4 and the level, 5, in arg1, and that is the first reply,
        // so codes 1 to 3 sent none.
        toService.send(Message.obtain(null, 4));
        idle(10);
        assertEquals(R.drawable.ic_speaker, iconOf(find(R.id.ivSpeaker)));
        assertEquals(4, replies.get(0).what);
        assertEquals(5, replies.get(0).arg1);

        // Changes made on the bar are pushed to the client: the drag to 9 as code 1 with 9, then
        // the speaker click as code 3 with arg1 0.
        drag(find(R.id.seekBar), 9);
        find(R.id.ivSpeaker).performClick();
        idle(10);
        assertEquals(1, replies.get(1).what);
        assertEquals(9, replies.get(1).arg1);
        assertEquals(3, replies.get(2).what);
        assertEquals("muted", 0, replies.get(2).arg1);
    }

    @Test
    public void withoutDndAccessTheServiceToastsAndOpensSettings() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        // Music starts at 4, so a refused mute can be told apart from a mute to 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        start();
        find(R.id.ivSpeaker).performClick();
        idle(10);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(app.getString(R.string.allow_dnd), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
