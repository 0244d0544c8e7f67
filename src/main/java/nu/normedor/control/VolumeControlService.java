/*
 * Runs a bottom-edge volume bar as a system overlay window, kept in the foreground with an ongoing
 * notification. showOverlay builds the window once, loads the saved stream mask and levels, and
 * wires the seek bar, speaker and hide buttons to VolumeUtils, which changes the actual stream
 * volumes. Taps, upward scrolls and start commands expand the bar, and a shared Handler collapses
 * it after a delay. A bound client talks through Messenger messages handled by IncomingHandler,
 * which update the same bar and preference keys; replies go to the last client that sent
 * MSG_SET_VALUE.
 */
package nu.normedor.control;

import android.animation.Animator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

import nu.ixvolin.mylibrary.CrashUtils;

import ui.ScrollDirection;
import util.DensityUtils;

public class VolumeControlService extends Service implements View.OnTouchListener {
    /**
     * The same id is used for startForeground, notify and cancel, so each cancel removes this
     * service's own notification.
     */
    private final int              notificationId    = 152214;
    private WindowManager          windowManager;
    private FrameLayout            overlayLayout;
    private View                   mainLayout;
    private SeekBar                volumeSeekBar;
    private AudioManager           audioManager;
    private NotificationManager    notificationManager;
    /**
     * Built in the constructor, so onBind can hand out its binder at any time.
     */
    private final Messenger        messenger;
    /**
     * Taken from replyTo of the last MSG_SET_VALUE. It is null until then, and every outgoing
     * message is skipped while it is null.
     */
    private Messenger              clientMessenger;
    private ImageView              hideButton;
    private ImageView              speakerButton;
    private GestureDetector        gestureDetector;
    /**
     * True while the collapse slide runs; setExpanded ignores every call until onAnimationEnd
     * clears it.
     */
    private boolean                animating;
    /**
     * Created lazily by scheduleAutoHide on the thread that first calls it. It is also used to
     * cancel a pending collapse.
     */
    private Handler                hideHandler;
    private SharedPreferences      prefs;
    private static final String    PREFS_NAME = "app";
    static final int               MSG_SET_VALUE = 1;
    static final int               MSG_TOGGLE_FLAGS = 2;
    static final int               MSG_TOGGLE_SPEAKER = 3;
    static final int               MSG_QUERY_VOLUME = 4;
    /**
     * 65535 is 0xFFFF, so every nibble mask tested in VolumeUtils (0xF000 music, 0x0F00 ring,
     * 0x00F0 notification, 0x000F alarm) matches. All four streams therefore follow the bar until
     * a saved or sent mask replaces this.
     */
    private static final int       DEFAULT_VALUE = 65535;
    /**
     * Mirrors the "m-1" preference and the speaker icon; a progress of 0 also sets it.
     */
    private boolean                muted = false;

    /**
     * Stream selection mask passed to VolumeUtils with stream -1. It is loaded from "flags" in
     * showOverlay and replaced by MSG_TOGGLE_FLAGS.
     */
    private int                    flags = DEFAULT_VALUE;

    /**
     * Caches the system service on first use; callers still check the result for null.
     */
    private AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        return audioManager;
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    public VolumeControlService() {
        messenger = new Messenger(new IncomingHandler(this));
    }

    /**
     * Collapsing through setExpanded means a collapse that is already animating is not restarted.
     */
    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setExpanded(false);
        }
    };

    /**
     * Removing the pending runnable first means only the latest delay counts, so each interaction
     * restarts the countdown. A delay of 0 collapses on the next pass of the handler's looper.
     */
    private void scheduleAutoHide(final int delay) {
        if (hideHandler == null) {
            hideHandler = new Handler();
        } else {
            hideHandler.removeCallbacks(hideRunnable);
        }
        hideHandler.postDelayed(hideRunnable, delay);
    }

    private void showOverlay() {
        // prefs is assigned before any early return, because onStartCommand and every listener
        // below read it.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        flags = prefs.getInt("flags", DEFAULT_VALUE);
        if (getWindowManager() == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ID = "nu.normedor.control.one";
        // Notification channels exist only from Android O; before that, NotificationCompat ignores
        // the channel id and the priority alone applies.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Volume Control",
                    NotificationManager.IMPORTANCE_MIN);
            // Configure the notification channel.
            channel.enableLights(false);
            channel.setShowBadge(true);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
        // The icon is looked up by name. When it is missing (0), the service neither posts the
        // notification nor enters the foreground, but the overlay is still built.
        int icon = getResources().getIdentifier("ic_volume_up_white_24dp", "drawable", getPackageName());
        if (icon != 0) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,
                    CHANNEL_ID)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(icon)
                    .setContentText(
                            getString(R.string.click_to_open_setting));
            // The content title is set only below Android N.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mBuilder.setContentTitle(getString(R.string.volume_control_enabled));
            }
            // FLAG_IMMUTABLE exists only from Android M, so older versions pass 0.
            mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, SplashScreenActivity2.class), android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE:0));
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // On this branch startForeground also gets the special-use foreground service type.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(notificationId, notification);
            }
            if (notificationManager != null)
                notificationManager.notify(notificationId, notification);
        } // no icon -> no notification
        // Only an upward scroll expands the bar, but true is returned for every direction, so the
        // detector reports all such scrolls as handled.
        gestureDetector = new GestureDetector(this, new ScrollGestureListener() {
            @Override
            public boolean onDirection(final ScrollDirection scrollDirection) {
                Log.d("golf", "scroll = " + scrollDirection.toString());
                if (scrollDirection == ScrollDirection.up) {
                    setExpanded(true);
                }
                return true;
            }
        });
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        overlayLayout = new FrameLayout(this);
        if (layoutInflater == null) {
            return;
        }
        layoutInflater.inflate(R.layout.action_bar, overlayLayout);
        // Both branches use the same size and flags and differ only in window type:
        // TYPE_APPLICATION_OVERLAY from Android O, TYPE_PHONE before. FLAG_NOT_FOCUSABLE leaves
        // key input with the app below, and FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE to
        // onTouch for touches elsewhere.
        WindowManager.LayoutParams layoutParams;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }
        // Full width and content height, pinned to the bottom of the screen.
        layoutParams.gravity = Gravity.BOTTOM;
        hideButton = overlayLayout.findViewById(R.id.ivHide);
        speakerButton = overlayLayout.findViewById(R.id.ivSpeaker);
        // The saved mute state only picks the icon here; the bar's progress comes from "volume"
        // below.
        muted = prefs.getBoolean("m-1", false);
        if (muted) {
            speakerButton.setImageResource(R.drawable.ic_speaker_muted);
        }
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Without Do Not Disturb policy access the click changes nothing; ensureDndAccess
                // shows a toast and opens the settings screen instead.
                if (!VolumeUtils.ensureDndAccess(VolumeControlService.this, getNotificationManager(), false)) {
                    return;
                }
                muted = !muted;
                prefs.edit().putBoolean("m-1", muted).apply();
                if (muted) {
                    // The bar level is stored in "v-1" before being zeroed, so unmuting can
                    // restore it. setProgress(0) then reaches onProgressChanged with fromUser
                    // false, which saves "volume" as 0 but changes no stream.
                    prefs.edit().putInt("v-1", volumeSeekBar.getProgress()).apply();
                    speakerButton.setImageResource(R.drawable.ic_speaker_muted);
                    volumeSeekBar.setProgress(0);
                } else {
                    if (getAudioManager() != null) {
                        // Unmuting restores "v-1", falling back to the current music volume when
                        // nothing was saved.
                        volumeSeekBar.setProgress(prefs.getInt("v-1", getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC)));
                    } else {
                        volumeSeekBar.setProgress(prefs.getInt("v-1", 0));
                    }
                    speakerButton.setImageResource(R.drawable.ic_speaker);
                }
                // Stream -1 mutes or unmutes each stream whose nibble is fully set in flags, and
                // each stream saves its own level. This call, not the bar, is what changes the
                // audio on a toggle.
                VolumeUtils.applyStreamFlags(prefs, getNotificationManager(), getAudioManager(), -1, flags, muted);
                if (clientMessenger != null) {
                    // arg1 is the bar level after the toggle, 0 when muted; arg2 is always 0.
                    Message msg = Message.obtain(null, MSG_TOGGLE_SPEAKER, volumeSeekBar.getProgress(), 0);
                    try {
                        clientMessenger.send(msg);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    } catch (final Error e) {
                        e.printStackTrace();
                    }
                }
                scheduleAutoHide(3000);
            }
        });
        volumeSeekBar = overlayLayout.findViewById(R.id.seekBar);
        // 20 is kept only when no AudioManager is available.
        int volumeMaxLevel = 20;
        // The bar maximum is the largest maximum among music, ring, notification and alarm, and
        // the other streams are scaled to it. For example, with a bar maximum of 15 and a ring
        // maximum of 7, progress 10 sets ring to round(10 * 7 / 15) = 5.
        if (getAudioManager() != null) {
            volumeMaxLevel = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (volumeMaxLevel < 0) {
                volumeMaxLevel = 0;
            }
            int streamMaxVolume = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_RING);
            if (streamMaxVolume > volumeMaxLevel) {
                volumeMaxLevel = streamMaxVolume;
            }
            streamMaxVolume = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            if (streamMaxVolume > volumeMaxLevel) {
                volumeMaxLevel = streamMaxVolume;
            }
            streamMaxVolume = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if (streamMaxVolume > volumeMaxLevel) {
                volumeMaxLevel = streamMaxVolume;
            }
        }
        volumeSeekBar.setMax(volumeMaxLevel);
        // The progress is restored before the change listener is attached, so this start-up value
        // is neither saved again nor applied to any stream.
        if (getAudioManager() != null) {
            volumeSeekBar.setProgress(prefs.getInt("volume", getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC)));
        } else {
            volumeSeekBar.setProgress(prefs.getInt("volume", 0));
        }
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // The check also runs for programmatic changes, so without policy access nothing
                // is saved and the icon keeps its old state.
                if (!VolumeUtils.ensureDndAccess(VolumeControlService.this, getNotificationManager(), false)) {
                    return;
                }
                prefs.edit().putInt("volume", progress).apply();
                // Level 0 shows the muted icon and sets muted; "m-1" is written only on the
                // speaker paths.
                if (progress == 0) {
                    speakerButton.setImageResource(R.drawable.ic_speaker_muted);
                    muted = true;
                } else {
                    speakerButton.setImageResource(R.drawable.ic_speaker);
                    muted = false;
                }
                // Changes made through setProgress (restores, client messages, mute toggles) stop
                // here, so they never reach the streams or echo back to the client.
                if (!fromUser) {
                    return;
                }
                // The bar maximum is the scale, so each stream selected by flags gets the level
                // converted to its own range.
                VolumeUtils.applyVolume(getNotificationManager(), getAudioManager(), -1, progress, seekBar.getMax(), flags);
                if (clientMessenger != null) {
                    Message msg = Message.obtain(null, MSG_SET_VALUE, progress, 0);
                    try {
                        clientMessenger.send(msg);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    } catch (final Error e) {
                        e.printStackTrace();
                    }
                }
            }

            // Dragging cancels the pending collapse, so the bar stays open until the finger lifts.
            public void onStartTrackingTouch(final SeekBar seekBar) {
                if (hideHandler != null) {
                    hideHandler.removeCallbacks(hideRunnable);
                }
            }

            public void onStopTrackingTouch(final SeekBar seekBar) {
                scheduleAutoHide(3000);
            }
        });
        mainLayout = overlayLayout.findViewById(R.id.llMain);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setExpanded(false);
            }
        });
        overlayLayout.setOnTouchListener(this);
        getWindowManager().addView(overlayLayout, layoutParams);
    }

    private void setFlags(final int flags) {
        this.flags = flags;
    }

    /**
     * Levels above the bar maximum are ignored and leave the bar as it is. The resulting change is
     * not from the user, so no stream volume is set.
     */
    private void setVolumeProgress(final int level) {
        if (level <= volumeSeekBar.getMax()) {
            volumeSeekBar.setProgress(level);
        }
    }

    /**
     * Expanding is immediate: the controls become visible, the strip gets the dark background, and
     * its existing layout params get a 48 dp height. Collapsing slides the strip down by its own
     * height, then shrinks it to a transparent 6 dp strip with the controls gone. While the slide
     * runs, animating blocks both directions, so a call at that time is dropped rather than
     * queued.
     */
    private void setExpanded(final boolean expand) {
        if (animating) {
            return;
        }
        // volumeSeekBar is set only once showOverlay builds the views; before that the call is
        // reported to CrashUtils and ignored.
        if (volumeSeekBar == null) {
            CrashUtils.logException(new Exception("seekBar shouldn't be null"));
            return;
        }
        if (expand) {
            volumeSeekBar.setVisibility(View.VISIBLE);
            hideButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.VISIBLE);
            mainLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            final ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
            layoutParams.height = (int) DensityUtils.dpToPx(48.0F, this);
        } else {
            animating = true;
            mainLayout.animate().translationY(mainLayout.getHeight()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Nothing
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    final ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
                    layoutParams.height = (int) DensityUtils.dpToPx(6.0F, VolumeControlService.this);
                    volumeSeekBar.setVisibility(View.GONE);
                    hideButton.setVisibility(View.GONE);
                    speakerButton.setVisibility(View.GONE);
                    mainLayout.setBackgroundColor(Color.TRANSPARENT);
                    // The translation is reset only after the height shrinks, so the 6 dp strip
                    // reappears at the bottom edge instead of below the screen.
                    mainLayout.setTranslationY(0);
                    mainLayout.setLayoutParams(layoutParams);
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Nothing
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Nothing
                }
            });
        }
    }

    /**
     * Bound clients get the Messenger binder, and their messages run in IncomingHandler.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without overlay permission the service stays up with no window and no notification;
        // onStartCommand builds them once the permission exists.
        if (!VolumeUtils.canDrawOverlays(this)) {
            return;
        }
        if (overlayLayout == null) {
            showOverlay();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Failures from removeView are swallowed, so the notification is still cancelled
        // afterwards.
        if (getWindowManager() != null) {
            try {
                if (overlayLayout != null) {
                    getWindowManager().removeView(overlayLayout);
                    overlayLayout = null;
                }
            } catch (final Exception | Error e) {
            }
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (!VolumeUtils.canDrawOverlays(this)) {
            return START_STICKY;
        }
        // The overlay is built here when permission was granted after onCreate. Any old
        // notification with the same id is cancelled first.
        if (overlayLayout == null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
            showOverlay();
        }
        // A "volume" extra is saved and shown on the bar only; the change is not from the user, so
        // stream volumes stay as they are.
        if (intent != null && intent.hasExtra("volume")) {
            final int volume;
            if (getAudioManager() != null) {
                volume = intent.getIntExtra("volume", getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            } else {
                volume = intent.getIntExtra("volume", 0);
            }
            prefs.edit().putInt("volume", volume).apply();
            setVolumeProgress(volume);
        }
        // Every start command opens the bar and collapses it 3 seconds later unless it is touched.
        setExpanded(true);
        scheduleAutoHide(3000);
        return START_STICKY;
    }

    /**
     * Always returns true, so the overlay takes the whole touch stream. A touch outside while the
     * controls show collapses the bar at once through a zero delay. Otherwise the gesture detector
     * sees the event first. An ACTION_UP it does not consume acts as a tap: it expands a collapsed
     * bar, and in both cases restarts the 3 second countdown.
     */
    @Override public boolean onTouch(final View v, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (hideButton != null && hideButton.isShown()) {
                scheduleAutoHide(0);
            }
        } else if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            if (!hideButton.isShown()) {
                setExpanded(true);
                scheduleAutoHide(3000);
            } else {
                scheduleAutoHide(3000);
            }
        }
        return true;
    }

    /**
     * Runs on the thread that built the service, the main thread, so the view updates below are
     * allowed. The weak reference lets the service be collected while the binder still holds this
     * handler, and messages arriving after that are dropped, as are those that arrive before the
     * bar is set up (no overlay permission when the service was created).
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<VolumeControlService> serviceRef;

        IncomingHandler(final VolumeControlService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            final VolumeControlService service = serviceRef.get();
            if (service != null && service.volumeSeekBar != null) {
                switch (msg.what) {
                    // Also records replyTo as the target of every later reply, replacing the
                    // previous client, or clearing it when replyTo is null. The bar moves without
                    // a user flag, so no stream is changed.
                    case MSG_SET_VALUE:
                        service.setVolumeProgress(msg.arg1);
                        service.clientMessenger = msg.replyTo;
                        service.prefs.edit().putInt("volume", msg.arg1).apply();
                        break;
                    // The new mask applies from the next user change or speaker toggle.
                    case MSG_TOGGLE_FLAGS:
                        service.setFlags(msg.arg1);
                        service.prefs.edit().putInt("flags", msg.arg1).apply();
                        break;
                    case MSG_TOGGLE_SPEAKER:
                        // arg2 equal to 1 mutes and stores arg1 as the level to restore; any other
                        // arg2 unmutes from "v-1". Only the bar, the icon and the saved state
                        // change here, not the stream volumes.
                        if (msg.arg2 == 1) {
                            service.muted = true;
                            service.prefs.edit().putBoolean("m-1", true).putInt("v-1", msg.arg1).apply();
                            service.speakerButton.setImageResource(R.drawable.ic_speaker_muted);
                            service.volumeSeekBar.setProgress(0);
                        } else {
                            service.muted = false;
                            if (service.getAudioManager() != null) {
                                service.volumeSeekBar.setProgress(service.prefs.getInt("v-1", service.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC)));
                            } else {
                                service.volumeSeekBar.setProgress(service.prefs.getInt("v-1", 0));
                            }
                            service.speakerButton.setImageResource(R.drawable.ic_speaker);
                        }
                        break;
                    // The reply goes to the stored clientMessenger, not to this message's replyTo,
                    // so a client must have sent MSG_SET_VALUE first. arg1 carries the bar level.
                    case MSG_QUERY_VOLUME:
                        if (service.clientMessenger != null) {
                            final Message msgResp = Message.obtain(null, MSG_QUERY_VOLUME, service.volumeSeekBar.getProgress(), 0);
                            try {
                                service.clientMessenger.send(msgResp);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            } catch (final Error e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

}
