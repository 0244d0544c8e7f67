/*
 * Checks MoreAppActivity against app entries stored in the moreapp2 preferences. Entries without a
 * width are left out, and a tap starts a market view for the entry's package. When only a browser
 * can handle it, the web store page opens instead. The screen finishes when no entries exist.
 */
package nu.ixvolin.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nu.normedor.control.R;

@RunWith(RobolectricTestRunner.class)
public class MoreAppActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Three numbered entries; entry 2 has a package but no maxWidth, so the list is expected
        // to hold entries 1 and 3 only.
        app.getSharedPreferences("moreapp2", Context.MODE_PRIVATE).edit()
                .putInt("appCount", 3)
                .putInt("maxWidth1", 300).putString("imgUrl1", "file:///one.png").putString("package1", "com.example.one")
                .putString("package2", "com.example.skipped")
                .putInt("maxWidth3", 600).putString("package3", "com.example.three")
                .commit();
    }

    private ListView open() {
        return Robolectric.buildActivity(MoreAppActivity.class).setup().get().findViewById(R.id.listView);
    }

    @Test
    public void listsAppsWithWidthAndTapOpensStorePage() {
        ListView list = open();
        assertEquals("the entry with no width is skipped", 2, list.getAdapter().getCount());
        // Row 1 is entry 3, the second kept entry, drawn as an AppImageView.
        assertTrue(list.getAdapter().getView(1, null, list) instanceof AppImageView);

        list.performItemClick(null, 1, 0);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.three"), store.getData());
    }

    @Test
    public void webPageWhenNoStoreApp() {
        // With activity checking on, only intents that resolve can start; no market handler is
        // registered, so only the web page intent registered below can open.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.one"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        open().performItemClick(null, 0, 0);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void closesWithNoApps() {
        // Wipes the entries written by setUp, leaving no app to list.
        app.getSharedPreferences("moreapp2", Context.MODE_PRIVATE).edit().clear().commit();
        assertTrue(Robolectric.buildActivity(MoreAppActivity.class).setup().get().isFinishing());
    }
}
