/*
 * Base activity that gives its subclasses an in-app review prompt and a flexible in-app update. In
 * onCreate, once the AppRater launch count passes a threshold (default 10), it requests a
 * ReviewInfo, which onBackPressed uses to launch the review before going back. onCreate also calls
 * checkAppUpdate, which starts the flexible update flow when one is available. If the user
 * accepts, onActivityResult shows a download dialog with the progress in percent and completes the
 * install once downloaded. onDestroy removes the install listener.
 */
package nu.ixvolin.mylibrary.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import nu.ixvolin.mylibrary.AppRater;
import nu.ixvolin.mylibrary.view.DownloadingProgressDialog;

public abstract class NuKobAppCompatActivity extends AppCompatActivity {


    /**
     * Ties the update flow started in checkAppUpdate to its result in onActivityResult.
     */
    private final static int INAPP_REQUEST_CODE = 1103;

    /**
     * Static, so it is shared by every subclass in the process; setting it false skips the update
     * check in all later checkAppUpdate calls.
     */
    protected static boolean allowCheckAppUpdate = true;
    private ReviewInfo reviewInfo = null;
    private ReviewManager manager = null;
    /**
     * Kept in a field because onActivityResult, completeUpdate and onDestroy use the manager
     * created in checkAppUpdate.
     */
    AppUpdateManager appUpdateManager = null;
    private InstallStateUpdatedListener installListener = null;

    /**
     * Asks the manager to install the downloaded flexible update; any exception is printed, not
     * rethrown.
     */
    private void completeUpdate() {
        if (appUpdateManager != null) {
            try {
                appUpdateManager.completeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    protected void checkAppUpdate() {
        if(!allowCheckAppUpdate) return;

        appUpdateManager = AppUpdateManagerFactory.create(this);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // Proceeds only when an update is available and the flexible type is allowed; in every
            // other case nothing happens.
            if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.FLEXIBLE,
                            // The current activity making the update request.
                            this,
                            // Request code checked in onActivityResult.
                            INAPP_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INAPP_REQUEST_CODE) {
            // The listener is registered only after the user accepts the update.
            if (resultCode == RESULT_OK) {
                try {
                    DownloadingProgressDialog dialog = new DownloadingProgressDialog(this);
                    dialog.show();
                    installListener = state -> {
                        if (state.installStatus() == InstallStatus.DOWNLOADING) {
                            long bytesDownloaded = state.bytesDownloaded();
                            long totalBytes = state.totalBytesToDownload();
                            if (dialog!=null&&dialog.isShowing() && totalBytes > 0) {
                                // Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 /
                                // 12,000,000 = 25 percent. The totalBytes > 0 check avoids
                                // dividing by zero before the size is known.
                                long downloadInPercent = (bytesDownloaded * 100) / totalBytes;
                                dialog.updatePercent(downloadInPercent);
                            }
                        } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
                            // The install is completed only while the dialog is still showing; if
                            // it was dismissed, the download finishes without an install being
                            // triggered here.
                            if (dialog != null && dialog.isShowing()) {
                                completeUpdate();
                            }
                        } else if (state.installStatus() == InstallStatus.CANCELED || state.installStatus() == InstallStatus.FAILED) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                    };
                    // Uses the manager from checkAppUpdate; any exception in this block is caught
                    // and dropped.
                    appUpdateManager.registerListener(installListener);
                }catch (Exception e){}
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Launches the review only when the AppRater count exceeds the threshold and a ReviewInfo
        // has already arrived; otherwise back acts normally at once.
        if (AppRater.app_launched(this) > APP_LAUNCH_COUNT_TO_SHOW_REVIEW() && manager != null && reviewInfo != null) {
            Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
            // The back action waits until the review flow completes, then the prompt is recorded
            // through AppRater.rate_app_showed.
            flow.addOnCompleteListener(task -> {
                Log.d("golf", "flow.addOnCompleteListener");
                AppRater.rate_app_showed(NuKobAppCompatActivity.this);
                super.onBackPressed();
            });
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Threshold that subclasses may override; both checks use a strict >, so the default of 10
     * needs a count of 11 or more.
     */
    protected int APP_LAUNCH_COUNT_TO_SHOW_REVIEW() {
        return 10;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("golf", "super.onCreate APP_LAUNCH_COUNT_TO_SHOW_REVIEW =" + APP_LAUNCH_COUNT_TO_SHOW_REVIEW());
        // The request is asynchronous, so a back press before it completes falls through to the
        // normal back action.
        if( AppRater.check_app_launched_count(this) > APP_LAUNCH_COUNT_TO_SHOW_REVIEW() ) {
            manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    Log.d("golf", "task.isSuccessful");
                    reviewInfo = task.getResult();
                } else {
                    Log.d("golf", "error = " + task.getException());
                }
            });
        }
        // Runs on every creation, subject to allowCheckAppUpdate.
        checkAppUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards both fields, since the listener exists only after an accepted update.
        if (appUpdateManager != null && installListener != null) {
            appUpdateManager.unregisterListener(installListener);
        }
    }
}
