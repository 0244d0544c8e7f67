/*
 * A dialog that shows a download percentage and cannot be closed by Back or by touching outside
 * it. Its only exit is the Cancel button, which dismisses it.
 */
package nu.ixvolin.mylibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import nu.ixvolin.mylibrary.R;

public class DownloadingProgressDialog extends Dialog {
    public DownloadingProgressDialog(Context context) {
        super(context);
    }

    TextView tvPercent = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_downloading);
        setCancelable(false);

        // Get the Cancel button
        View btnCancel = findViewById(R.id.btnCancel);

        // Set an onClickListener for the Cancel button
        btnCancel.setOnClickListener(v -> {
            // This is the dialog's only way to close itself.
            dismiss(); // Dismiss the dialog when Cancel button is clicked
        });
    }
    public void updatePercent(long percent){
        // Looked up on first use, so this needs the content view from onCreate and must not be
        // called before the dialog is created.
        if(tvPercent==null) tvPercent = findViewById(R.id.tvPercent);
        // Example: 42 is shown as "42%".
        tvPercent.setText(percent + "%");
    }

    @Override
    public void onBackPressed(){
    }
}
