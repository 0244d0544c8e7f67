/*
 * Static helpers behind the volume bar: permission checks for overlays and Do Not Disturb policy
 * access, and setting volumes across Android audio streams. applyVolume maps a level from one
 * scale onto each stream's own range. applyStreamFlags mutes or restores streams, saving each
 * stream's level under "v" plus the stream number. For stream -1 both pick streams from a mask
 * whose four hex nibbles stand for music, ring, notification and alarm, and a stream counts only
 * when all four bits of its nibble are set.
 */
package nu.normedor.control;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import ui.DndPermissionDialog;

abstract class VolumeUtils {

    /**
     * The last toast shown; it is cancelled before the next so toasts do not queue.
     */
    private static Toast                                toast;
    /**
     * Kept so that a request while the dialog is showing does not open a second one.
     */
    private static androidx.appcompat.app.AlertDialog   dndDialog;

    /**
     * Overlay permission exists only from API 23; below that this always returns true.
     */
    public static boolean canDrawOverlays(final Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true below API 23 or when policy access is granted. Otherwise it asks for access and
     * returns false at once. With openSetting it shows a DndPermissionDialog unless one is already
     * showing. Without it, it posts a toast and a launch of the policy access settings to the main
     * looper, so callers on any thread can use it. The posted work runs after the return, and each
     * denied call posts it again.
     */
    public static boolean ensureDndAccess(final Context context, NotificationManager notificationManager,
                                          final boolean openSetting) {
        if (Build.VERSION.SDK_INT >= 23) {
            // A null manager is looked up from the context instead.
            if (notificationManager == null) {
                notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                if (openSetting) {
                    if (dndDialog == null || !dndDialog.isShowing()) {
                        dndDialog = new DndPermissionDialog(context, context.getString(R.string.allow_dnd), Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, false).show();
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            showToast(context, context.getString(R.string.allow_dnd));
                            try {
                                Intent dndIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                // FLAG_ACTIVITY_NEW_TASK is required because the context can be a
                                // service, such as VolumeControlService, rather than an activity.
                                dndIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                dndIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                dndIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                dndIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                context.startActivity(dndIntent);
                            } catch (Exception e) {
                                // If the settings screen cannot be started, a short toast is shown
                                // instead.
                                Toast.makeText(context, R.string.cannot_open_dnd_setting, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
                }
                return false;
            }
        }
        return true;
    }

    /**
     * stream names one of the four streams directly, in which case flags is ignored, or is -1 for
     * every stream selected in flags; any other value does nothing. For example, flags 0xF0F0
     * selects music and notification but not ring or alarm.
     */
    public static void applyStreamFlags(final SharedPreferences prefs, final NotificationManager notificationManager,
                                        final AudioManager audioManager, final int stream, final int flags, final boolean mute) {
        if (audioManager == null) {
            return;
        }
        switch (stream) {
            case AudioManager.STREAM_RING:
                applyStreamState(prefs, notificationManager, audioManager, AudioManager.STREAM_RING, mute);
                break;
            case AudioManager.STREAM_NOTIFICATION:
                applyStreamState(prefs, notificationManager, audioManager, AudioManager.STREAM_NOTIFICATION, mute);
                break;
            case AudioManager.STREAM_ALARM:
                applyStreamState(prefs, notificationManager, audioManager, AudioManager.STREAM_ALARM, mute);
                break;
            case AudioManager.STREAM_MUSIC:
                applyStreamState(prefs, notificationManager, audioManager, AudioManager.STREAM_MUSIC, mute);
                break;
            case -1: // All streams
                if ((flags & 0xF000) == 0xF000) {
                    applyStreamState(prefs, notificationManager, audioManager, AudioManager.STREAM_MUSIC, mute);
                }
                if ((flags & 0x000F) == 0x000F) {
                    applyStreamState(prefs, notificationManager, audioManager, AudioManager.STREAM_ALARM, mute);
                }
                if ((flags & 0x00F0) == 0x00F0) {
                    applyStreamState(prefs, notificationManager, audioManager, AudioManager.STREAM_NOTIFICATION, mute);
                }
                if ((flags & 0x0F00) == 0x0F00) {
                    applyStreamState(prefs, notificationManager, audioManager, AudioManager.STREAM_RING, mute);
                }
                break;
            default:
                break;
        }
    }

    private static void applyStreamState(final SharedPreferences prefs, final NotificationManager notificationManager,
                                         final AudioManager audioManager, final int stream, boolean mute) {
        if (audioManager == null) {
            return;
        }
        // The level is saved before muting, and restored on unmute with a default of 1. A stream
        // already at 0 keeps the level saved when it was muted. Unmute passes the stream's own
        // maximum as maxV, so the saved level is set without rescaling.
        prefs.edit().putBoolean("m" + stream, mute).apply();
        if (mute) {
            if (audioManager.getStreamVolume(stream) > 0) {
                prefs.edit().putInt("v" + stream, audioManager.getStreamVolume(stream)).apply();
            }
            // Muting passes 10 only as the scale. Level 0 maps to 0 whatever the stream's maximum,
            // and no bump to 1 applies because the level is 0.
            applyVolume(notificationManager, audioManager, stream, 0, 10, 0);
        } else {
            applyVolume(notificationManager, audioManager, stream, prefs.getInt("v" + stream, 1), audioManager.getStreamMaxVolume(stream), 0);
        }
    }

    /**
     * volume is read on a scale of 0 to maxV and converted for each stream. From Android M, when
     * Do Not Disturb is filtering interruptions and policy access is missing, nothing changes;
     * with a null notificationMgr that check is skipped. Stream -1 uses the same flag nibbles as
     * applyStreamFlags, and an unknown stream does nothing.
     */
    public static void applyVolume(final NotificationManager notificationMgr, final AudioManager audioManager,
                                   final int stream, final int volume, final int maxV, final int flags) {
        if (audioManager == null) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (notificationMgr != null && notificationMgr.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                if (!notificationMgr.isNotificationPolicyAccessGranted()) {
                    return;
                }
            }
        }

        switch (stream) {
            case AudioManager.STREAM_RING:
                setScaledStreamVolume(audioManager, AudioManager.STREAM_RING, volume, maxV);
                break;
            case AudioManager.STREAM_NOTIFICATION:
                setScaledStreamVolume(audioManager, AudioManager.STREAM_NOTIFICATION, volume, maxV);
                break;
            case AudioManager.STREAM_ALARM:
                setScaledStreamVolume(audioManager, AudioManager.STREAM_ALARM, volume, maxV);
                break;
            case AudioManager.STREAM_MUSIC:
                setScaledStreamVolume(audioManager, AudioManager.STREAM_MUSIC, volume, maxV);
                break;
            case -1: // All streams
                if ((flags & 0xF000) == 0xF000) {
                    setScaledStreamVolume(audioManager, AudioManager.STREAM_MUSIC, volume, maxV);
                }
                if ((flags & 0x000F) == 0x000F) {
                    setScaledStreamVolume(audioManager, AudioManager.STREAM_ALARM, volume, maxV);
                }
                if ((flags & 0x00F0) == 0x00F0) {
                    setScaledStreamVolume(audioManager, AudioManager.STREAM_NOTIFICATION, volume, maxV);
                }
                if ((flags & 0x0F00) == 0x0F00) {
                    setScaledStreamVolume(audioManager, AudioManager.STREAM_RING, volume, maxV);
                }
                break;
        }
    }

    /**
     * When the scales match, the level is set as is. Otherwise it is rescaled and rounded: with
     * newMaxVolume 20 and a stream maximum of 7, level 10 gives round(3.5) = 4, and level 1 gives
     * round(0.35) = 0, which is raised to 1. This way a nonzero level never silences the stream.
     * Volumes are set with flag 0, so no system volume UI or sound is requested.
     */
    private static void setScaledStreamVolume(final AudioManager audioManager, final int stream,
                                              final int newVolume, final int newMaxVolume) {
        if (audioManager == null) {
            return;
        }
        if (newMaxVolume == audioManager.getStreamMaxVolume(stream)) {
            audioManager.setStreamVolume(stream, newVolume, 0);
        } else {
            long scaledVol = Math.round((double)newVolume *
                    audioManager.getStreamMaxVolume(stream) / newMaxVolume);
            if (scaledVol == 0 && newVolume > 0) {
                audioManager.setStreamVolume(stream, 1, 0);
            } else {
                audioManager.setStreamVolume(stream, (int)scaledVol, 0);
            }
        }
    }

    /**
     * Cancelling the previous toast means rapid calls show only the latest message.
     */
    public static void showToast(final Context context, final String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

}
