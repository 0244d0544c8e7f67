/*
 * Checks, against Robolectric's shadow audio and notification managers, VolumeUtils' rules for
 * setting and muting stream levels, and how ScrollGestureListener turns a scroll into a
 * ScrollDirection. Levels are passed as a value out of a given maximum (15 here), together with a
 * 16-bit flags word in which each nibble, when all ones, ticks one stream. Stream -1 stands for
 * all ticked streams. Mute state and saved levels go to the "rules" preferences. setUp grants
 * notification policy access, and one test withdraws it under do-not-disturb.
 */
package nu.normedor.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.ScrollDirection;

@RunWith(RobolectricTestRunner.class)
public class VolumeRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = context.getSystemService(AudioManager.class);
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final SharedPreferences prefs = context.getSharedPreferences("rules", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
    }

    private int level(int stream) {
        return audio.getStreamVolume(stream);
    }

    @Test
    public void levelsAreScaledToEachStreamsMaximum() {
        VolumeUtils.applyVolume(notifications, audio, AudioManager.STREAM_MUSIC, 9, 15, 0);
        assertEquals("equal maxima pass through", 9, level(AudioManager.STREAM_MUSIC));
        VolumeUtils.applyVolume(notifications, audio, AudioManager.STREAM_RING, 8, 15, 0);
        // Ring at 8 of 15 gives 4: its full level is 7, as the other tests show, and 8×7/15 ≈ 3.7
        // rounds up to 4.
        assertEquals(4, level(AudioManager.STREAM_RING));
        VolumeUtils.applyVolume(notifications, audio, AudioManager.STREAM_RING, 1, 15, 0);
        assertEquals("a non-zero level never rounds to silence", 1, level(AudioManager.STREAM_RING));
        VolumeUtils.applyVolume(notifications, audio, AudioManager.STREAM_RING, 0, 15, 0);
        assertEquals(0, level(AudioManager.STREAM_RING));
    }

    @Test
    public void allStreamsFollowOnlyWholeFlagNibbles() {
        // Reading nibbles from the top gives music 0x7, ring 0xF, notification 0x0 and alarm 0xF;
        // only the all-ones nibbles are applied, at full level (7 on ring and alarm).
        VolumeUtils.applyVolume(notifications, audio, -1, 15, 15, 0x7F0F);
        assertEquals("0x7 is not a whole nibble", 0, level(AudioManager.STREAM_MUSIC));
        assertEquals(7, level(AudioManager.STREAM_RING));
        assertEquals(0, level(AudioManager.STREAM_NOTIFICATION));
        assertEquals(7, level(AudioManager.STREAM_ALARM));
    }

    @Test
    public void muteSavesTheLevelAndUnmuteRestoresIt() {
        // Notification starts at 5, so the unmute below can show that the saved level comes back
        // rather than a default.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Flags 0x00F0 tick only the notification nibble; with stream -1 and true, each ticked
        // stream is muted and "m" plus its stream number is set.
        VolumeUtils.applyStreamFlags(prefs, notifications, audio, -1, 0x00F0, true);
        assertEquals(0, level(AudioManager.STREAM_NOTIFICATION));
        assertTrue(prefs.getBoolean("m" + AudioManager.STREAM_NOTIFICATION, false));
        VolumeUtils.applyStreamFlags(prefs, notifications, audio, -1, 0x00F0, false);
        assertEquals(5, level(AudioManager.STREAM_NOTIFICATION));

        // Called for the alarm stream directly with flags 0, and it still acts, so a named stream
        // does not depend on the nibbles.
        VolumeUtils.applyStreamFlags(prefs, notifications, audio, AudioManager.STREAM_ALARM, 0, false);
        assertEquals("nothing saved: unmutes to 1", 1, level(AudioManager.STREAM_ALARM));
    }

    @Test
    public void changesAreSkippedUnderDoNotDisturbWithoutAccess() {
        // Total-silence do-not-disturb without policy access makes applyVolume leave music
        // untouched at 0.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        VolumeUtils.applyVolume(notifications, audio, AudioManager.STREAM_MUSIC, 9, 15, 0);
        assertEquals(0, level(AudioManager.STREAM_MUSIC));

        // Granting access alone, with the filter still NONE, lets the same call through.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        VolumeUtils.applyVolume(notifications, audio, AudioManager.STREAM_MUSIC, 9, 15, 0);
        assertEquals(9, level(AudioManager.STREAM_MUSIC));
    }

    /**
     * Feeds one scroll from (100, 100) to (x, y) into a ScrollGestureListener and returns the
     * direction it reported, or null; seen is a one-slot array so the anonymous listener can write
     * to it.
     */
    private static ScrollDirection swipe(float x, float y, float distanceY) {
        final ScrollDirection[] seen = new ScrollDirection[1];
        ScrollGestureListener listener = new ScrollGestureListener() {
            @Override
            public boolean onDirection(ScrollDirection direction) {
                seen[0] = direction;
                return true;
            }
        };
        long now = SystemClock.uptimeMillis();
        MotionEvent start = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
        MotionEvent end = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0);
        // distanceX is always 0 here, and distanceY gates the event: the up case and the null case
        // differ in nothing else.
        boolean consumed = listener.onScroll(start, end, 0, distanceY);
        // onScroll must report the event as consumed exactly when a direction was delivered.
        assertEquals(seen[0] != null, consumed);
        return seen[0];
    }

    @Test
    public void swipesTurnIntoDirections() {
        assertEquals(ScrollDirection.up, swipe(100, 40, 5));
        assertEquals(ScrollDirection.down, swipe(100, 160, -5));
        // Left and right both end 2 px above the start yet carry opposite distanceY signs, and the
        // 60 px horizontal move decides, so the direction follows the end point rather than the
        // sign of distanceY.
        assertEquals(ScrollDirection.left, swipe(40, 98, 2));
        assertEquals(ScrollDirection.right, swipe(160, 98, -2));
        assertNull("a move of 1 px or less up or down is ignored", swipe(100, 40, 1));
        // fromAngle takes degrees and settles the diagonals: 45 counts as up and 315 as right.
        assertEquals(ScrollDirection.up, ScrollDirection.fromAngle(45));
        assertEquals(ScrollDirection.right, ScrollDirection.fromAngle(315));
    }
}
