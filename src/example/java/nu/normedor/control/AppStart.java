/*
 * Starts the app from its manifest launcher intent under Robolectric and follows each activity the
 * app itself starts, building them one at a time. Between screens it gives the main looper time,
 * as a waiting user would. The loop ends once 10 s of looper time pass with no new activity
 * started. It then prints the last screen's sliders, ticks and switches.
 */
package nu.normedor.control;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as Android does it: the manifest's launcher intent, then each screen that the
 * app itself opens, with time passing on the main looper as a person would wait. On the how-to
 * screen it presses OK. It ends on MainActivity and prints its controls.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        long waitedMillis = 0;
        // Keeps going while an activity was just started, or while less than 10 s has passed since
        // the last one; for example, twenty 500 ms waits with nothing started end the loop.
        while (intent != null || waitedMillis < 10000) {
            if (intent == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                waitedMillis += 500;
            } else {
                // A new screen restarts the 10 s wait.
                waitedMillis = 0;
                screen = open(intent);
                if (screen instanceof HowToUseActivity) {
                    System.out.println("  presses OK");
                    // OK is clicked so that any intent it starts is picked up by the next read of
                    // the started-activity queue.
                    screen.findViewById(R.id.btnOK).performClick();
                }
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("ends on " + screen.getClass().getSimpleName());
        printControls(screen.getWindow().getDecorView());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The started intent names its activity by class name; asSubclass throws
        // ClassCastException when that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("screen: " + type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printControls(View view) {
        // Views without an id print with an empty name.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // CheckBox is tested before CompoundButton because a CheckBox is also a CompoundButton;
        // any other CompoundButton prints as a switch.
        if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            System.out.println("  slider " + name + ": " + seekBar.getProgress() + " of " + seekBar.getMax());
        } else if (view instanceof CheckBox) {
            System.out.println("  tick " + name + ": " + (((CheckBox) view).isChecked() ? "on" : "off"));
        } else if (view instanceof CompoundButton) {
            System.out.println("  switch " + name + ": " + (((CompoundButton) view).isChecked() ? "on" : "off"));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printControls(group.getChildAt(i));
            }
        }
    }
}
