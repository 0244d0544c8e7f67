package nu.normedor.control;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Shown after the overlay permission was refused: tells the user to allow the app to display over
 * other apps. Its button closes it.
 */
public class PermissionHintDialog extends AlertDialog {

    public PermissionHintDialog(Activity activity) {
        super(activity);
        setTitle(R.string.require_permission);
        setMessage(activity.getString(R.string.overlay_permission_hint));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
