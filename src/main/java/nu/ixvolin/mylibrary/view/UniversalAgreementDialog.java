/*
 * A consent dialog that shows a title and a scrolling detail text from string resources. Tapping
 * Agree stores a true flag under "agree" in the "universal_agree" preferences, sets isAgree and
 * dismisses the dialog. isAlreadyAgree reads that same flag, so callers can skip the dialog on
 * later launches. Declining either cancels the dialog or, when cancelling is not allowed, finishes
 * the owner activity's whole task affinity.
 */
package nu.ixvolin.mylibrary.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import nu.ixvolin.mylibrary.R;

public class UniversalAgreementDialog extends AlertDialog {

    Integer titleRes;
    Integer detailRes;
    /**
     * When false, Back and touching outside are ignored, and Cancel closes the app instead of the
     * dialog.
     */
    boolean allowCancel = false;
    public boolean isAgree = false;
    public UniversalAgreementDialog(Activity activity, Integer detailRes, boolean allowCancel) {
        super(activity);
        this.detailRes = detailRes;
        this.allowCancel = allowCancel;
        setOwnerActivity(activity);
    }

    public static boolean isAlreadyAgree(Context context){
        // A null context is reported as not agreed.
        if(context==null) return false;
        SharedPreferences prefs = context.getSharedPreferences(
                "universal_agree", Context.MODE_PRIVATE);
        return prefs.getBoolean("agree", false);

    }
    public UniversalAgreementDialog(Activity activity, Integer titleRes, Integer detailRes, boolean allowCancel) {
        super(activity);
        this.detailRes = detailRes;
        this.allowCancel = allowCancel;
        this.titleRes = titleRes;
        setOwnerActivity(activity);
    }
    /**
     * This constructor leaves allowCancel false and titleRes null, so declining closes the app and
     * the layout's own title stays.
     */
    public UniversalAgreementDialog(Activity activity, Integer detailRes) {
        super(activity);
        this.detailRes = detailRes;
        setOwnerActivity(activity);
    }

    @Override
    public void onBackPressed() {
        // Because of setCancelable(allowCancel), Back only closes the dialog when cancelling is
        // allowed.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_universal_agreement);
        setCancelable(allowCancel);
        AppCompatButton btnCancel = findViewById(R.id.btnCancel);
        if(btnCancel!=null){
            // The label changes to the system "Cancel" only in the cancellable mode; otherwise the
            // layout's text stays.
            if(allowCancel) btnCancel.setText(android.R.string.cancel);
            btnCancel.setOnClickListener(v -> {
                if(allowCancel) cancel();
                else {
                    // Declining closes the whole app
                    Activity activity= getOwnerActivity();
                    if(activity!=null){
                        // Finishes this activity and the activities below it in the same task that
                        // share its affinity.
                        activity.finishAffinity();
                    }
                }
            });
        }
        View btnAgree = findViewById(R.id.btnAgree);
        if(btnAgree!=null){
            btnAgree.setOnClickListener(v -> {
                SharedPreferences settings =getContext().
                        getSharedPreferences("universal_agree", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("agree", true);
                editor.apply();
                // isAgree stays false on every path except this one, so after dismissal it tells
                // agreeing apart from cancelling.
                isAgree = true;
                dismiss();
            });
        }

    }
    @Override
    public void show() {
        // super.show runs onCreate on first display, so the views below exist only after this
        // call.
        super.show();
        AppCompatTextView tvTitle = findViewById(R.id.tvTitle);
        if(titleRes!=null) tvTitle.setText(titleRes);
        TextView tvAccDetail = findViewById(R.id.tvAccDetail);
        if(tvAccDetail!=null){
            tvAccDetail.setText(detailRes);
            tvAccDetail.setMovementMethod(new ScrollingMovementMethod());
        }
    }


}
