/*
 * Hosts the main screen, where one overall slider and four per-stream sliders (music, ring,
 * notification, alarm) set system volumes through VolumeUtils, and a toolbar switch starts, stops
 * and binds VolumeControlService. Slider moves are applied locally and also sent to the bound
 * service over Messenger IPC. The service replies to MessageHandler, which moves the overall
 * slider back. A settings observer, a ringer-mode receiver and service replies all lead to
 * syncSeekBars, which pulls the stream sliders to the current system volumes. The app2 preferences
 * hold the on state, the overall level, the mute restore value and the four checkbox choices,
 * which sendFlags packs into the stream mask.
 */
package nu.normedor.control;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;

import appsupport.BackPressHelper;
import nu.ixvolin.library.MoreAppActivity;
import nu.ixvolin.mylibrary.AdsUtils;

/**
 * One instance serves as the listener for every slider, checkbox and icon, so each callback
 * branches on the view id.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, CheckBox.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Opened in onCreate before setupViews runs, and read or written by nearly every handler
     * below.
     */
    private SharedPreferences prefs;

    /**
     * Filled lazily by getAudioManager. Callers check for null, and the sliders fall back to fixed
     * ranges when no AudioManager is available.
     */
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    /**
     * Whether the service should run: read from isOn, and forced to false whenever the overlay
     * permission is missing.
     */
    private boolean serviceOn;

    private SeekBar overallSeekBar;
    private SeekBar musicSeekBar;
    private SeekBar ringSeekBar;
    private SeekBar notiSeekBar;
    private SeekBar alarmSeekBar;

    private ImageView overallIcon;
    private ImageView musicIcon;
    private ImageView ringIcon;
    private ImageView notiIcon;
    private ImageView alarmIcon;

    // All four streams enabled
    private int flags = 0xFFFF;
    /**
     * The overall mute state. onClick toggles it, and onProgressChanged also sets it from whether
     * the overall slider is at zero.
     */
    private boolean muted = false;
    /**
     * Registered in onCreate on the application context's resolver, and removed from that same
     * resolver in onDestroy.
     */
    private SettingsObserver volumeObserver;
    private BroadcastReceiver ringerModeReceiver;

    private CheckBox musicCheck;
    private CheckBox ringCheck;
    private CheckBox notiCheck;
    private CheckBox alarmCheck;

    private SwitchCompat serviceToggle;

    /**
     * Kept as a field so onStop can dismiss it if it is still showing.
     */
    private AlertDialog permissionDialog;
    /**
     * Kept as a field for the same reason: onStop closes it if it is still up.
     */
    private PermissionHintDialog fallbackDialog;

    /**
     * Registered in a field initialiser, so it exists before the activity starts, as the result
     * API requires.
     */
    ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    new ActivityResultCallback<Boolean>() {
                        @Override
                        public void onActivityResult(Boolean isGranted) {
                            onPermissionResult(isGranted);
                        }

                        // Runs for a grant and a refusal alike. It stores isOn, starts the service
                        // with the current overall level, then binds, just like the switch
                        // listener does.
                        public void onPermissionResult(Boolean isGranted) {
                            prefs.edit().putBoolean("isOn", true).apply();
                            serviceOn = true;
                            Intent i = new Intent(MainActivity.this, VolumeControlService.class);
                            i.putExtra("volume", overallSeekBar.getProgress());
                            startService(i);
                            bindVolumeService();
                        }
                    });

    // IPC
    private Messenger serviceMessenger;
    /**
     * Set in onServiceConnected and cleared on disconnect or unbind. It keeps unbindService from
     * being called when no binding exists.
     */
    private boolean bound;

    /**
     * Static and holding only a weak reference, so queued replies don't keep a finished activity
     * alive. A reply that arrives after the activity is gone is dropped.
     */
    static class MessageHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        public MessageHandler(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity a = activityRef.get();
            if (a == null) return;

            // A speaker-toggle reply first pulls the stream sliders to system values, then moves
            // the overall slider. A query reply only moves the overall slider.
            if (msg.what == VolumeControlService.MSG_TOGGLE_SPEAKER) {
                a.syncSeekBars();
                a.overallSeekBar.setProgress(msg.arg1);
            } else if (msg.what == VolumeControlService.MSG_QUERY_VOLUME) {
                a.overallSeekBar.setProgress(msg.arg1);
            } else if (msg.arg1 <= a.overallSeekBar.getMax()) {
                a.overallSeekBar.setProgress(msg.arg1);
                a.syncSeekBars();
            }
        }
    }

    /**
     * Sent as replyTo with MSG_SET_VALUE, so the service's answers reach MessageHandler.
     */
    private final Messenger replyMessenger = new Messenger(new MessageHandler(this));

    private final ServiceConnection connection = new ServiceConnection() {
        // Restores the stored overall level (defaulting to the current music volume) and pushes
        // the checkbox mask. It then sends the level with a reply address, so the service starts
        // from the values shown on screen.
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            bound = true;

            if (getAudioManager() != null) {
                overallSeekBar.setProgress(prefs.getInt("volume", getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC)));
            } else {
                overallSeekBar.setProgress(prefs.getInt("volume", 0));
            }

            // serviceMessenger exists only from here on. The earlier call from setupViews
            // therefore updated the mask locally but sent nothing.
            sendFlags();

            Message msg = Message.obtain(null, VolumeControlService.MSG_SET_VALUE, overallSeekBar.getProgress(), 0);
            try {
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }

        // Only clears state. A toggle-on, the from_service launch or the next start of the screen
        // with the service on binds again.
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
            serviceMessenger = null;
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The messenger arrives later, in
     * onServiceConnected.
     */
    private void bindVolumeService() {
        Intent intent = new Intent(this, VolumeControlService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A repeat call does nothing, because bound has been cleared. An exception from unbindService
     * is swallowed, and bound is still reset.
     */
    private void unbindVolumeService() {
        if (bound) {
            try {
                unbindService(connection);
            } catch (Exception ignored) {
            }
            bound = false;
        }
    }

    /**
     * Rebuilds the mask from all four boxes, so the order of earlier changes doesn't matter. For
     * example, music and notification checked give 0xF000 | 0xF0 = 0xF0F0. The field is updated
     * even while unbound, so local volume changes use it, but the message goes out only while
     * connected.
     */
    private void sendFlags() {
        // One hex digit per stream: music, ring, notification, alarm
        flags = 0;
        if (musicCheck.isChecked()) flags |= 0xF000;
        if (ringCheck.isChecked()) flags |= 0xF00;
        if (notiCheck.isChecked()) flags |= 0xF0;
        if (alarmCheck.isChecked()) flags |= 0xF;

        Message msg = Message.obtain(null, VolumeControlService.MSG_TOGGLE_FLAGS, flags, 0);
        try {
            if (serviceMessenger != null) serviceMessenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetched once and cached. Every caller checks the result for null before reading volumes.
     */
    private AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Called once from onCreate, after prefs is set. The checkboxes and sliders must exist before
     * the from_service start at the end, which reads the overall slider.
     */
    private void setupViews() {
        FrameLayout flAds = findViewById(R.id.flAds);
        // The banner loads unless first_open_banner is true. A true value is cleared here, so at
        // most one open skips the banner.
        if (!prefs.getBoolean("first_open_banner", false)) {
            try {
                AdsUtils.showAds(flAds, "YOUR_BANNER_AD_UNIT_ID", getWindowManager());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            prefs.edit().putBoolean("first_open_banner", false).apply();
        }

        serviceToggle = findViewById(R.id.actionbar_service_toggle);

        serviceOn = prefs.getBoolean("isOn", false);

        if (!VolumeUtils.canDrawOverlays(this)) {
            serviceOn = false;
        }

        // The state is set before the listener is attached, so this initial value starts and stops
        // nothing.
        serviceToggle.setChecked(serviceOn);
        serviceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning on without overlay permission reverts the switch, which re-enters this
                // listener with false and runs the stop branch, then asks for the permission.
                if (isChecked) {
                    if (!VolumeUtils.canDrawOverlays(MainActivity.this)) {
                        serviceToggle.setChecked(false);
                        showPermissionRequiredDialog();
                    } else {
                        // From API 33 on, a missing notification permission is requested first,
                        // and the launcher callback carries out the start. Otherwise the service
                        // starts straight away.
                        if (Build.VERSION.SDK_INT >= 33) {
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            else {
                                prefs.edit().putBoolean("isOn", true).apply();
                                serviceOn = true;
                                Intent i = new Intent(MainActivity.this, VolumeControlService.class);
                                i.putExtra("volume", overallSeekBar.getProgress());
                                startService(i);
                                bindVolumeService();
                            }
                        } else {
                            prefs.edit().putBoolean("isOn", true).apply();
                            serviceOn = true;
                            Intent i = new Intent(MainActivity.this, VolumeControlService.class);
                            i.putExtra("volume", overallSeekBar.getProgress());
                            startService(i);
                            bindVolumeService();
                        }
                    }
                } else {
                    // The service is unbound before it is stopped, since a live BIND_AUTO_CREATE
                    // binding would keep it running.
                    prefs.edit().putBoolean("isOn", false).apply();
                    serviceOn = false;
                    unbindVolumeService();
                    stopService(new Intent(MainActivity.this, VolumeControlService.class));
                }
            }
        });

        musicCheck = findViewById(R.id.cbMusic);
        // By default music, ring and notification are on and alarm is off, matching the bits
        // sendFlags sets.
        musicCheck.setChecked(prefs.getBoolean("cbMusic", true));
        musicCheck.setOnCheckedChangeListener(this);

        ringCheck = findViewById(R.id.cbRing);
        ringCheck.setChecked(prefs.getBoolean("cbRing", true));
        ringCheck.setOnCheckedChangeListener(this);

        notiCheck = findViewById(R.id.cbNoti);
        notiCheck.setChecked(prefs.getBoolean("cbNoti", true));
        notiCheck.setOnCheckedChangeListener(this);

        alarmCheck = findViewById(R.id.cbAlarm);
        alarmCheck.setChecked(prefs.getBoolean("cbAlarm", false));
        alarmCheck.setOnCheckedChangeListener(this);

        // Apply initial flags
        sendFlags();

        overallIcon = findViewById(R.id.ivOverall);
        overallIcon.setOnClickListener(this);
        musicIcon = findViewById(R.id.ivMusic);
        musicIcon.setOnClickListener(this);
        ringIcon = findViewById(R.id.ivRing);
        ringIcon.setOnClickListener(this);
        notiIcon = findViewById(R.id.ivNoti);
        notiIcon.setOnClickListener(this);
        alarmIcon = findViewById(R.id.ivAlarm);
        alarmIcon.setOnClickListener(this);

        findViewById(R.id.ivMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(MainActivity.this, v);
                popup.getMenuInflater().inflate(R.menu.actions, popup.getMenu());
                // The more-apps entry is removed until the moreapp2 preferences contain
                // lastUpdateVersion.
                if (!getSharedPreferences("moreapp2", MODE_PRIVATE).contains("lastUpdateVersion")) {
                    popup.getMenu().removeItem(R.id.more_app);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.how_to) {
                            Intent i = new Intent(MainActivity.this, HowToUseActivity.class);
                            i.putExtra("from_main", true);
                            startActivity(i);
                        } else if (item.getItemId() == R.id.more_app) {
                            Intent i = new Intent(MainActivity.this, MoreAppActivity.class);
                            i.putExtra("from_main", true);
                            startActivity(i);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        // This must run before the from_service check, which reads the overall slider's progress.
        setupSeekBars();

        // The extra is set by the relaunch alarm scheduled in onActivityResult. The overlay check
        // is repeated because the permission may still be missing.
        boolean fromService = getIntent().getBooleanExtra("from_service", false);
        if (fromService && VolumeUtils.canDrawOverlays(this)) {
            prefs.edit().putBoolean("isOn", true).apply();
            serviceOn = true;
            Intent i = new Intent(this, VolumeControlService.class);
            i.putExtra("volume", overallSeekBar.getProgress());
            startService(i);
            bindVolumeService();
        }
    }

    /**
     * Gives each stream slider its system range and level, and gives the overall slider the
     * largest of the four maxima. For example, maxima of 15, 7, 7 and 7 give an overall range of 0
     * to 15. Without an AudioManager, every range is 0 to 20 and every slider starts at zero.
     */
    private void setupSeekBars() {
        int max;

        musicSeekBar = findViewById(R.id.sbMusic);
        ringSeekBar = findViewById(R.id.sbRing);
        notiSeekBar = findViewById(R.id.sbNoti);
        alarmSeekBar = findViewById(R.id.sbAlarm);

        if (getAudioManager() != null) {
            max = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (max < 0) max = 0;
            musicSeekBar.setMax(getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            musicSeekBar.setProgress(getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
            int m = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_RING);
            if (m > max) max = m;
            ringSeekBar.setMax(getAudioManager().getStreamMaxVolume(AudioManager.STREAM_RING));
            ringSeekBar.setProgress(getAudioManager().getStreamVolume(AudioManager.STREAM_RING));
            m = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            if (m > max) max = m;
            notiSeekBar.setMax(getAudioManager().getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
            notiSeekBar.setProgress(getAudioManager().getStreamVolume(AudioManager.STREAM_NOTIFICATION));
            m = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if (m > max) max = m;
            alarmSeekBar.setMax(getAudioManager().getStreamMaxVolume(AudioManager.STREAM_ALARM));
            alarmSeekBar.setProgress(getAudioManager().getStreamVolume(AudioManager.STREAM_ALARM));
        } else {
            max = 20;
            musicSeekBar.setMax(20);
            musicSeekBar.setProgress(0);
            ringSeekBar.setMax(20);
            ringSeekBar.setProgress(0);
            notiSeekBar.setMax(20);
            notiSeekBar.setProgress(0);
            alarmSeekBar.setMax(20);
            alarmSeekBar.setProgress(0);
        }

        overallSeekBar = findViewById(R.id.sbOverall);
        overallSeekBar.setMax(max);

        int value;
        if (getAudioManager() != null) {
            value = prefs.getInt("volume", getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
        } else {
            value = prefs.getInt("volume", 0);
        }
        // A stored level above the current maximum is not applied, and the slider keeps its
        // default position.
        if (value <= overallSeekBar.getMax()) {
            overallSeekBar.setProgress(value);
        }

        // Listeners are attached last, so the setProgress calls above don't reach
        // onProgressChanged.
        musicSeekBar.setOnSeekBarChangeListener(this);
        ringSeekBar.setOnSeekBarChangeListener(this);
        notiSeekBar.setOnSeekBarChangeListener(this);
        alarmSeekBar.setOnSeekBarChangeListener(this);
        overallSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Shows a non-cancelable dialog whose only button opens the overlay settings page. The result
     * returns to onActivityResult under request code 11112.
     */
    private void showPermissionRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.require_permission);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(R.layout.dialog_security);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.go_to_setting), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (Build.VERSION.SDK_INT >= 23) {
                    // From API 23 on, CheckPermissionService is started on every level except 26.
                    if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT > 26)
                        startService(new Intent(MainActivity.this, CheckPermissionService.class));
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    try {
                        startActivityForResult(intent, 11112);
                    } catch (Exception e) {
                        // Covers the case where no activity handles the overlay settings intent.
                        Toast.makeText(MainActivity.this, "Can't open settings. Please set permission manually.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MobileAds.initialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("app2", MODE_PRIVATE);

        // Checked once when the screen opens, and the result is ignored here. The slider and icon
        // handlers, by contrast, stop when this returns false.
        VolumeUtils.ensureDndAccess(this, getNotificationManager(), true);

        setupViews();

        // Refresh the sliders whenever system settings change
        volumeObserver = new SettingsObserver(new Handler());
        volumeObserver.setListener(new SettingsObserver.ChangeListener() {
            @Override
            public void onChanged() {
                syncSeekBars();
            }
        });

        // Passing true also watches descendant URIs, so a change to any system setting triggers a
        // sync.
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, volumeObserver);

        ringerModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncSeekBars();
            }
        };
        // Registered on the activity and removed in onDestroy, so it lives as long as the observer
        // does.
        registerReceiver(ringerModeReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start so that returning from settings shows the stored state, with
        // nothing stored meaning off. The toggle listener is attached by now, so a change here
        // starts or stops the service.
        serviceOn = prefs.getBoolean("isOn", false);
        if (!VolumeUtils.canDrawOverlays(this)) {
            serviceOn = false;
        }

        // The listener runs only on a change, so a screen that opens with the service already on
        // binds here.
        if (serviceOn && serviceToggle.isChecked()) {
            bindVolumeService();
        }
        serviceToggle.setChecked(serviceOn);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every stop unbinds. onStart binds again when the service is on.
        unbindVolumeService();

        try {
            if (fallbackDialog != null && fallbackDialog.isShowing())
                fallbackDialog.dismiss();
            // Dialogs are closed while the screen is hidden, and any error from a window that is
            // already gone is ignored.
            if (permissionDialog != null && permissionDialog.isShowing())
                permissionDialog.dismiss();
        } catch (Exception | Error ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered on the same application context that was used to register it.
        getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
        unregisterReceiver(ringerModeReceiver);
    }

    @Override
    public void onBackPressed() {
        if (!BackPressHelper.consumeBackPress(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On API 23-25 stop CheckPermissionService and leave the result to it
        if (Build.VERSION.SDK_INT < 26 && Build.VERSION.SDK_INT >= 23) {
            try {
                stopService(new Intent(this, CheckPermissionService.class));
                // The return sits inside the try, so the result falls through to the handling
                // below only when stopService throws.
                return;
            } catch (Exception | Error ignored) {
            }
        }

        // 11112 is the request code that showPermissionRequiredDialog uses.
        if (requestCode == 11112) {
            // On a grant, stores isOn with the current music volume as the overall level, then
            // checks the switch. If the switch was off, its listener does the actual start and
            // bind.
            if (VolumeUtils.canDrawOverlays(this)) {
                if (getAudioManager() != null) {
                    prefs.edit()
                            .putBoolean("isOn", true)
                            .putInt("volume", getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC))
                            .apply();
                } else {
                    prefs.edit()
                            .putBoolean("isOn", true)
                            .putInt("volume", 0)
                            .apply();
                }

                serviceToggle.setChecked(true);
            } else {
                // Relaunch MainActivity shortly via an alarm, then show the hint dialog
                if (Build.VERSION.SDK_INT >= 26) {
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    i.putExtra("from_service", true);
                    // A fixed request code with FLAG_CANCEL_CURRENT makes a repeat replace any
                    // pending relaunch. FLAG_IMMUTABLE is required from API 31.
                    PendingIntent pi = PendingIntent.getActivity(this, 15345, i,
                            Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
                                    : PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        // RTC fires about 2.5 s later without waking the device. The relaunch
                        // clears the task, and setupViews re-checks the permission before starting
                        // anything.
                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2500, pi);
                    }
                    try {
                        fallbackDialog = new PermissionHintDialog(this);
                        fallbackDialog.show();
                    } catch (Exception | Error ignored) {
                    }
                } else {
                    // Reached below API 23, or when stopService threw. The switch's listener
                    // re-tests the overlay permission before starting.
                    serviceToggle.setChecked(true);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // User moves are dropped when ensureDndAccess returns false. Programmatic moves always go
        // through.
        if (fromUser) {
            if (!VolumeUtils.ensureDndAccess(this, getNotificationManager(), true)) {
                return;
            }
        }

        switch (seekBar.getId()) {
            case R.id.sbOverall:

                // The stream sliders are set from system volumes read before applyVolume runs
                // below.
                if (fromUser && getAudioManager() != null) {
                    musicSeekBar.setProgress(getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
                    ringSeekBar.setProgress(getAudioManager().getStreamVolume(AudioManager.STREAM_RING));
                    notiSeekBar.setProgress(getAudioManager().getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                    alarmSeekBar.setProgress(getAudioManager().getStreamVolume(AudioManager.STREAM_ALARM));
                }
                prefs.edit().putInt("volume", progress).apply();
                // Passes stream -1 together with the current mask. The per-stream cases pass their
                // own stream and a mask of 0.
                VolumeUtils.applyVolume(getNotificationManager(), getAudioManager(), -1, progress, overallSeekBar.getMax(), flags);

                // Programmatic moves land here too, including the drop to 0 in onClick, so the
                // mute flag and icon follow the slider's value.
                if (progress == 0) {
                    overallIcon.setImageResource(R.drawable.ic_overall_muted);
                    muted = true;
                } else {
                    overallIcon.setImageResource(R.drawable.ic_overall);
                    muted = false;
                }

                // Sent on every overall change, including those caused by service replies. While
                // unbound, serviceMessenger is null and the resulting exception is caught.
                Message msg = Message.obtain(null, VolumeControlService.MSG_SET_VALUE, overallSeekBar.getProgress(), 0);
                try {
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
                break;
            case R.id.sbMusic:
                // Only user moves write to the system. syncSeekBars moves these sliders with
                // fromUser false, so refreshes are not written back.
                if (fromUser) {
                    VolumeUtils.applyVolume(getNotificationManager(), getAudioManager(), AudioManager.STREAM_MUSIC, progress, musicSeekBar.getMax(), 0);
                }
                break;
            case R.id.sbRing:
                if (fromUser) {
                    VolumeUtils.applyVolume(getNotificationManager(), getAudioManager(), AudioManager.STREAM_RING, progress, ringSeekBar.getMax(), 0);
                }
                break;
            case R.id.sbNoti:
                if (fromUser) {
                    VolumeUtils.applyVolume(getNotificationManager(), getAudioManager(), AudioManager.STREAM_NOTIFICATION, progress, notiSeekBar.getMax(), 0);
                }
                break;
            case R.id.sbAlarm:
                if (fromUser) {
                    VolumeUtils.applyVolume(getNotificationManager(), getAudioManager(), AudioManager.STREAM_ALARM, progress, alarmSeekBar.getMax(), 0);
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The mask is rebuilt first, then only the box that changed is persisted.
        sendFlags();

        switch (buttonView.getId()) {
            case R.id.cbMusic:
                prefs.edit().putBoolean("cbMusic", isChecked).apply();
                break;
            case R.id.cbRing:
                prefs.edit().putBoolean("cbRing", isChecked).apply();
                break;
            case R.id.cbNoti:
                prefs.edit().putBoolean("cbNoti", isChecked).apply();
                break;
            case R.id.cbAlarm:
                prefs.edit().putBoolean("cbAlarm", isChecked).apply();
                break;
        }
    }

    /**
     * Called by the observer, the ringer receiver, service replies and icon clicks. It sets
     * progress only on a difference, and those moves carry fromUser false, so nothing is written
     * to the system.
     */
    private void syncSeekBars() {
        if (getAudioManager() != null) {
            if (musicSeekBar.getProgress() != getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC))
                musicSeekBar.setProgress(getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
            if (ringSeekBar.getProgress() != getAudioManager().getStreamVolume(AudioManager.STREAM_RING))
                ringSeekBar.setProgress(getAudioManager().getStreamVolume(AudioManager.STREAM_RING));
            if (notiSeekBar.getProgress() != getAudioManager().getStreamVolume(AudioManager.STREAM_NOTIFICATION))
                notiSeekBar.setProgress(getAudioManager().getStreamVolume(AudioManager.STREAM_NOTIFICATION));
            if (alarmSeekBar.getProgress() != getAudioManager().getStreamVolume(AudioManager.STREAM_ALARM))
                alarmSeekBar.setProgress(getAudioManager().getStreamVolume(AudioManager.STREAM_ALARM));
        }

        // Muted icon when the stream is at zero, otherwise the active icon
        musicIcon.setImageResource(musicSeekBar.getProgress() == 0 ? R.drawable.ic_music_muted : R.drawable.ic_music);
        ringIcon.setImageResource(ringSeekBar.getProgress() == 0 ? R.drawable.ic_ring_muted : R.drawable.ic_ring);
        notiIcon.setImageResource(notiSeekBar.getProgress() == 0 ? R.drawable.ic_noti_muted : R.drawable.ic_noti);
        alarmIcon.setImageResource(alarmSeekBar.getProgress() == 0 ? R.drawable.ic_alarm_muted : R.drawable.ic_alarm);

    }

    @Override
    public void onClick(View v) {
        // Every icon tap stops here while ensureDndAccess returns false.
        if (!VolumeUtils.ensureDndAccess(this, getNotificationManager(), true)) {
            return;
        }

        switch (v.getId()) {
            case R.id.ivOverall:
                // The service receives the current level as arg1 and the new state as arg2 (1 for
                // muted, 0 for not).
                muted = !muted;

                VolumeUtils.applyStreamFlags(prefs, getNotificationManager(), getAudioManager(), -1, flags, muted);

                overallIcon.setImageResource(muted ? R.drawable.ic_overall_muted : R.drawable.ic_overall);
                Message msg = Message.obtain(null, VolumeControlService.MSG_TOGGLE_SPEAKER, overallSeekBar.getProgress(), muted ? 1 : 0);
                try {
                    serviceMessenger.send(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }

                // Muting saves the level under v-1 before dropping the slider to 0. Unmuting
                // restores it, defaulting to the current music volume. Each setProgress runs
                // onProgressChanged, which applies the level and messages the service.
                if (muted) {
                    prefs.edit().putInt("v-1", overallSeekBar.getProgress()).apply();
                    overallSeekBar.setProgress(0);
                } else {
                    if (getAudioManager() != null) {
                        overallSeekBar.setProgress(prefs.getInt("v-1", getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC)));
                    } else {
                        overallSeekBar.setProgress(prefs.getInt("v-1", 0));
                    }
                }
                break;
            case R.id.ivMusic:
                // The last argument is true when the stream slider is above zero, the position the
                // overall case fills with its new muted state. syncSeekBars then reads the result
                // back.
                VolumeUtils.applyStreamFlags(prefs, getNotificationManager(), getAudioManager(), AudioManager.STREAM_MUSIC, flags, musicSeekBar.getProgress() != 0);
                syncSeekBars();
                break;
            case R.id.ivRing:
                VolumeUtils.applyStreamFlags(prefs, getNotificationManager(), getAudioManager(), AudioManager.STREAM_RING, flags, ringSeekBar.getProgress() != 0);
                syncSeekBars();
                break;
            case R.id.ivNoti:
                VolumeUtils.applyStreamFlags(prefs, getNotificationManager(), getAudioManager(), AudioManager.STREAM_NOTIFICATION, flags, notiSeekBar.getProgress() != 0);
                syncSeekBars();
                break;
            case R.id.ivAlarm:
                VolumeUtils.applyStreamFlags(prefs, getNotificationManager(), getAudioManager(), AudioManager.STREAM_ALARM, flags, alarmSeekBar.getProgress() != 0);
                syncSeekBars();
                break;
        }
    }
}
