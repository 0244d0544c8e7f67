/*
 * Shows usage instructions with two swipe images. Both the back button and OK leave the screen. If
 * the launching intent lacks `from_main` set to true, `MainActivity` is started first. Otherwise
 * the activity just finishes, returning to whatever screen launched it.
 */
package nu.normedor.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class HowToUseActivity extends Activity {


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // `super.onBackPressed()` already finishes this activity. The extra decides whether
        // `MainActivity` must also be started, which happens when `from_main` is missing or false.
        if (!getIntent().getBooleanExtra("from_main", false)) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use);
        // find the ImageViews
        ImageView ivHide = findViewById(R.id.ivHide);
        ImageView ivShow = findViewById(R.id.ivShow);

        // Load the swipe drawables
        Glide.with(this).load(R.drawable.swipe_down).into(ivHide);
        Glide.with(this).load(R.drawable.swipe_up).into(ivShow);

        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getIntent().getBooleanExtra("from_main", false)) {
                    startActivity(new Intent(HowToUseActivity.this, MainActivity.class));
                }
                // The activity finishes in both cases, whether or not `MainActivity` was started.
                HowToUseActivity.this.finish();
            }
        });
    }
}
