package ui;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import nu.normedor.control.R;

/**
 * Asks for an access that the app lacks: the message, and a button that opens the settings screen
 * of the given action.
 */
public class DndPermissionDialog {

    private final Context context;
    private final String message;
    private final String settingsAction;
    private final boolean cancelable;

    public DndPermissionDialog(Context context, String message, String settingsAction, boolean cancelable) {
        this.context = context;
        this.message = message;
        this.settingsAction = settingsAction;
        this.cancelable = cancelable;
    }

    /**
     * Shows the dialog and returns it.
     */
    public AlertDialog show() {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.go_to_setting, (dialog, which) -> openSettings())
                .show();
    }

    private void openSettings() {
        try {
            context.startActivity(new Intent(settingsAction));
        } catch (Exception e) {
            Toast.makeText(context, R.string.cannot_open_dnd_setting, Toast.LENGTH_SHORT).show();
        }
    }
}
