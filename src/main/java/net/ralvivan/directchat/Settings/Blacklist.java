package net.ralvivan.directchat.Settings;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.ralvivan.directchat.Adapters.BlacklistAdapter;
import net.ralvivan.directchat.R;

/*****
 *****  ChatHeads Blacklist Configuration Dialog
 *****/
public class Blacklist extends AppCompatActivity {
    /**
     * Holds every installed app, including system apps that the filtered list leaves out.
     */
    List<ApplicationInfo> installedApps;
    BlacklistAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customlist);

        // Setup the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("Blacklist Apps");
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        // Init the list
        ListView listApp = (ListView) findViewById(R.id.listApplication);

        // Get list of installed apps from Android
        final PackageManager packageManager = getPackageManager();
        // GET_META_DATA makes each ApplicationInfo carry its meta-data bundle.
        installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        // Define the list of apps, keeping user apps and updated system apps
        List<ApplicationInfo> installedAppsExceptSystemApps = new ArrayList<>();
        for (ApplicationInfo info : installedApps) {
            // The updated-system check comes first because an updated system app also has
            // FLAG_SYSTEM set and would otherwise be dropped by the second test.
            if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                // System apps that have been updated by the user
                installedAppsExceptSystemApps.add(info);
            } else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Apps downloaded by the user
                installedAppsExceptSystemApps.add(info);
            }
        }

        // Sort the list by App name
        Collections.sort(installedAppsExceptSystemApps, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareApps((ApplicationInfo) o1, (ApplicationInfo) o2);
            }

            // Orders apps by label, ignoring case. A null element fails either way, because the
            // null branch still reads packageName.
            public int compareApps(ApplicationInfo left, ApplicationInfo right) {
                String leftString = null;
                String rightString = null;

                // Package Manager gives us this annoying fucking object where we gotta cast to string to compare
                leftString = left != null ? packageManager.getApplicationLabel(left).toString() : left.packageName;
                rightString = right != null ? packageManager.getApplicationLabel(right).toString() : right.packageName;
                // Ties on labels that differ only in case leave those apps in their original
                // relative order, since the sort is stable.
                return leftString.compareToIgnoreCase(rightString);
            }
        });

        // Create the view to pass the list to
        adapter = new BlacklistAdapter(this, R.layout.listholder, installedAppsExceptSystemApps);
        // The adapter gets the filtered, sorted list, not installedApps.
        listApp.setAdapter(adapter);
    }
}
