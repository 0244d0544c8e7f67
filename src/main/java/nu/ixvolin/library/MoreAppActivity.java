/*
 * Shows a list of promoted apps read from the private preferences file moreapp2 and opens the
 * store page of the entry that is tapped. onCreate builds the image list and a parallel list of
 * package names in the same order, so one list position indexes both. If no valid entry is stored,
 * the activity finishes at once. A tap goes to openStore, which tries the market scheme first and
 * falls back to the web store page.
 */
package nu.ixvolin.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nu.normedor.control.R;

public class MoreAppActivity extends Activity implements AdapterView.OnItemClickListener {
    private final List<String> packageNames = new ArrayList<>();

    /**
     * If no app handles the market: intent, the web details page is opened instead, and any
     * exception from that second attempt is swallowed.
     */
    private void openStore(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page out of the back stack, and the other two flags let it
        // open as a separate task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        goToMarketIntent.addFlags(flags);
        try {
            startActivity(goToMarketIntent);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.moreapp_offline);

        // show moreapp
        SharedPreferences preferences = getSharedPreferences("moreapp2", MODE_PRIVATE);
        int appCount = preferences.getInt("appCount", 0);
        List<AppImageInfo> infos = new ArrayList<>();
        // Entries are numbered from 1, so an appCount of 3 reads maxWidth1 to maxWidth3 with the
        // matching imgUrl and package keys. An entry whose maxWidth is missing or zero is skipped
        // in both lists, which keeps them aligned.
        for (int i = 0; i < appCount; i++) {
            int num = i + 1;
            int maxWidth = preferences.getInt("maxWidth" + num, 0);
            if (maxWidth > 0) {
                infos.add(new AppImageInfo(preferences.getString("imgUrl" + num, ""), maxWidth));
                // When the package key is missing, this app's own package name is used.
                this.packageNames.add(preferences.getString("package" + num, this.getPackageName()));
            }
        }
        if (infos.size() > 0) {
            ListView listView = findViewById(R.id.listView);
            listView.setAdapter(new AppAdapter(infos.toArray(new AppImageInfo[infos.size()])));
            listView.setOnItemClickListener(this);
        } else {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists have the same size, so every row index passes this check.
        if (position < this.packageNames.size()) {
            openStore(this.packageNames.get(position));
        }
    }
}
