/*
 * Tests the medium and small native-ad preferences under Robolectric. The first two tests cover
 * showAtStart and how retryDelay grows. The test expects a load on construction whose failures
 * each schedule a retry after the current retryDelay and then add 60000 ms. Traced, 30000 becomes
 * 90000 after the start load, 150000 after the retry at 30 s, and 210000 after the next one 90 s
 * later. The last test feeds a fake ad straight into the preference's own load listener. It checks
 * the headline reaches the bound template whether the ad arrives before or after onBindViewHolder.
 */
package nu.ixvolin.nativeads.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.time.Duration;

import nu.ixvolin.mylibrary.R;

@RunWith(RobolectricTestRunner.class)
public class NativePreferenceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private AttributeSet attrs(String showAtStart) {
        // The attribute set holds raw text, so showAtStart is passed as the string "true" or
        // "false".
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adUnitId, "YOUR_NATIVE_AD_UNIT_ID")
                .addAttribute(R.attr.showAtStart, showAtStart).build();
    }

    private static void idle(long seconds) {
        // Advances the main looper's fake clock and runs every task whose delay ends within that
        // span, so retries scheduled with postDelayed fire on cue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void loadsAtStartAndRetriesAfter30Then90Then150Seconds() {
        NativeMediumPreference medium = new NativeMediumPreference(context, attrs("true"));
        NativeSmallPreference small = new NativeSmallPreference(context, attrs("true"));
        // Runs tasks due at once, which is the load started by the constructor.
        idle(0);
        assertEquals(90000, medium.retryDelay);
        assertEquals(90000, small.retryDelay);
        // 29 s is one second short of the first 30 s retry, so the delay is still unchanged.
        idle(29);
        assertEquals(90000, medium.retryDelay);
        idle(1);
        assertEquals("second load failed after 30 s", 150000, medium.retryDelay);
        assertEquals(150000, small.retryDelay);
        idle(90);
        assertEquals("third load failed 90 s later", 210000, medium.retryDelay);
    }

    @Test
    public void noLoadWhenShowAtStartIsOff() {
        NativeSmallPreference small = new NativeSmallPreference(context, attrs("false"));
        idle(60);
        // With no start load nothing fails, so even after 60 s the delay stays at its initial
        // 30000.
        assertEquals(30000, small.retryDelay);
    }

    /** A loaded native ad as the ad network would hand it over. */
    static class Ad extends NativeAd {
        @Override public String getHeadline() { return "Headline"; }
        @Override public String getBody() { return "Body"; }
        @Override public String getCallToAction() { return "Install"; }
        /**
         * No icon, so binding must cope with a null image.
         */
        @Override public Image getIcon() { return null; }
    }

    /** Hands the ad to the preference's own load listener, the one that loadAd gives the AdLoader. */
    private static void handAd(Preference preference) throws Exception {
        // Looks up the preference's first anonymous inner class by its binary name ending in $1;
        // its only constructor takes the enclosing preference. Adding another anonymous class
        // ahead of the listener in that class would make $1 name the wrong one.
        Constructor<?> listener = Class.forName(preference.getClass().getName() + "$1").getDeclaredConstructors()[0];
        // Anonymous class constructors are not public, so reflection must open it first.
        listener.setAccessible(true);
        ((NativeAd.OnNativeAdLoadedListener) listener.newInstance(preference)).onNativeAdLoaded(new Ad());
    }

    private View bind(Preference preference) {
        // Inflated with no parent because there is no list to host the row.
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        // Wraps the view so onBindViewHolder can look up its child views as it would inside a
        // RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        return view;
    }

    private static String headline(View view) {
        // The template must be visible, not merely filled in, before the headline counts.
        assertEquals(View.VISIBLE, view.findViewById(R.id.my_template).getVisibility());
        return ((TextView) view.findViewById(R.id.primary)).getText().toString();
    }

    @Test
    public void adShownWhetherItArrivesBeforeOrAfterBinding() throws Exception {
        NativeMediumPreference medium = new NativeMediumPreference(context, attrs("false"));
        handAd(medium);
        assertEquals("Headline", headline(bind(medium)));

        NativeSmallPreference small = new NativeSmallPreference(context, attrs("false"));
        // Binding first, then delivering the ad, checks that the already-bound view is updated
        // later.
        View view = bind(small);
        handAd(small);
        assertEquals("Headline", headline(view));
    }
}
