/*
 * Checks that the how-to screen loads both swipe pictures and how OK and Back leave it. A normal
 * launch opens MainActivity and finishes. A launch carrying the boolean extra from_main only
 * finishes and starts nothing.
 */
package nu.normedor.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HowToUseActivityTest {

    private static Intent nextStarted() {
        // Pops the next recorded activity start, or null when none is left, so each call sees a
        // different intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsSwipePicturesAndOkOpensMain() throws InterruptedException {
        HowToUseActivity activity = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
        ImageView swipeUp = activity.findViewById(R.id.ivShow);
        ImageView swipeDown = activity.findViewById(R.id.ivHide);
        // The pictures may be set after other work finishes, so this polls up to 100 times, 20 ms
        // apart (about 2 s). Each round sleeps in real time and then runs whatever was posted to
        // the main looper.
        for (int i = 0; i < 100 && (swipeUp.getDrawable() == null || swipeDown.getDrawable() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(swipeUp.getDrawable());
        assertNotNull(swipeDown.getDrawable());

        activity.findViewById(R.id.btnOK).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Back on a fresh instance must behave like OK and open MainActivity.
        Robolectric.buildActivity(HowToUseActivity.class).setup().get().onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void openedFromMainOnlyCloses() {
        Intent fromMain = new Intent(RuntimeEnvironment.getApplication(), HowToUseActivity.class).putExtra("from_main", true);
        HowToUseActivity activity = Robolectric.buildActivity(HowToUseActivity.class, fromMain).setup().get();
        activity.findViewById(R.id.btnOK).performClick();
        assertTrue(activity.isFinishing());
        // Null here means the OK click started no activity at all.
        assertNull(nextStarted());

        Robolectric.buildActivity(HowToUseActivity.class, fromMain).setup().get().onBackPressed();
        // Back from a from_main launch also starts nothing.
        assertNull(nextStarted());
    }
}
