package net.ralvivan.directchat.FrontPage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ralvivan.directchat.Adapters.AppsAdapter;
import net.ralvivan.directchat.R;

import util.PackageChecker;

/*****
 *****  Configuration Class for ChatHead List Items
 *****/
public class Apps extends AppCompatActivity {
    AppsAdapter adapter;
    /**
     * Holds package names as strings: installed known messaging apps first, then enabled custom
     * entries.
     */
    static List packageNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the Layout
        setContentView(R.layout.customlist);

        // Setup the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("Customize Apps");
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        // Reload the list
        reloadList();
    }

    /**
     * Rebuilds the list from scratch each time, so it can run again after returning from
     * ExtraApps.
     */
    public void reloadList() {
        // Init the list
        ListView listApp = (ListView) findViewById(R.id.listApplication);
        // Create a preferences object to read the custom app entries
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Apps.this);
        // Create a list of additional packages
        packageNames = new ArrayList<String>();
        // First lets find out if any messaging apps are installed
        for (String packageName : MainScreen.messagingApps) {
            // Known messaging apps appear only when installed, in the order of
            // MainScreen.messagingApps.
            if (isInstalled(packageName, getPackageManager())) packageNames.add(packageName);
        }

        // Get the list of chathead items and iterate through
        Map<String, ?> allEntries = prefs.getAll();
        // Custom entries come back in the map's own order, so their position in the list is not
        // fixed. A key such as "custom: com.example" becomes "com.example".
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // Check for custom entries that are enabled, not yet listed and installed
            if (entry.getKey().startsWith("custom: ") &&
                    prefs.getBoolean(entry.getKey(), false) &&
                    !packageNames.contains(entry.getKey().substring("custom: ".length())) &&
                    isInstalled(entry.getKey().substring("custom: ".length()), getPackageManager()))
                // Custom chatheads item. Add it to the package name list
                packageNames.add(entry.getKey().substring("custom: ".length()));
        }
        // The last row is "#add", which AppsAdapter shows as "Add More!"
        packageNames.add("#add");
        // Only create the adapter when there are packages to show
        if (!packageNames.isEmpty())
            adapter = new AppsAdapter(this, R.layout.appholder, packageNames);

        // When no packages are found, the adapter from the previous run, or null on the first run,
        // is set again.
        listApp.setAdapter(adapter);
    }

    /**
     * The packages the list shows, ending with "#add"; Themes offers them as profiles.
     */
    public static List<String> getCompatibleApps() {
        return packageNames;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.configmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.addApps:
                // Create the list of custom apps
                Intent intent = new Intent(this, ExtraApps.class);
                // Request code 7 must match the check in onActivityResult.
                startActivityForResult(intent, 7);
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list is reloaded for every result, including a cancelled one, so the notify call
        // below refreshes the adapter that was just built.
        reloadList();

        if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the rows on return, for example after preference changes made in another
        // screen.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Treats any package that PackageChecker cannot resolve as not installed. Only
     * NameNotFoundException is caught here.
     */
    private boolean isInstalled(String packageName, PackageManager packageManager) {
        boolean found = true;

        try {
            PackageChecker.getPackageInfo(packageManager, packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }

        return found;
    }
}
