package net.ralvivan.directchat.FrontPage;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.ralvivan.directchat.Adapters.ExtraAppsAdapter;
import net.ralvivan.directchat.R;

/*****
 *****  Application Chooser Configuration Dialog
 *****/
public class ExtraApps extends AppCompatActivity {
    ExtraAppsAdapter adapter;
    CheckBox systemAppsCheckBox;

    List<ApplicationInfo> installedApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the Layout
        setContentView(R.layout.customlist);

        // Setup the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("Select Apps");
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        // Setup the system apps checkbox
        TextView showsystemcheck = (TextView) findViewById(R.id.showsystem);
        showsystemcheck.setVisibility(View.VISIBLE);
        systemAppsCheckBox = (CheckBox) findViewById(R.id.systemapps);
        systemAppsCheckBox.setVisibility(View.VISIBLE);

        // Get the preferences to load the stored system apps status
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Set the listener to handle system apps checkbox toggles
        systemAppsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // The choice is saved before reloading, so it survives the next launch.
                prefsEditor.putBoolean("systemapps", isChecked);
                prefsEditor.apply();
                reloadApps();
                // adapter must already exist when this runs. setChecked below can fire this
                // listener before reloadApps is first called in onCreate, so it then depends on
                // the stored value matching the default unchecked state.
                adapter.notifyDataSetChanged();
            }
        });
        // Set the checkbox based on the stored value
        systemAppsCheckBox.setChecked(prefs.getBoolean("systemapps", false));

        reloadApps();
    }

    public void reloadApps() {
        // Init the list
        final ListView listApp = (ListView) findViewById(R.id.listApplication);

        // Get list of installed apps from Android
        final PackageManager packageManager = getPackageManager();
        // The list is fetched again on every reload, so apps installed in the meantime show up.
        installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        // Define the list of apps, leaving out the known messaging apps and, unless requested, system apps
        List<ApplicationInfo> installedAppsExceptSystemApps = new ArrayList<>();
        for (ApplicationInfo info : installedApps) {
            // As in Blacklist, the updated flag is tested before FLAG_SYSTEM because updated
            // system apps carry both flags.
            if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                // Known messaging apps are left out in every branch, since Apps already
                // lists them.
                if (!Arrays.asList(MainScreen.messagingApps).contains(info.packageName))
                    // System apps that have been updated by the user
                    installedAppsExceptSystemApps.add(info);
            } else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // Plain system apps are listed only while the checkbox is ticked.
                if (systemAppsCheckBox.isChecked() && !Arrays.asList(MainScreen.messagingApps).contains(info.packageName))
                    // System apps, only when the checkbox is ticked
                    installedAppsExceptSystemApps.add(info);
            } else {
                if (!Arrays.asList(MainScreen.messagingApps).contains(info.packageName))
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

            // A null element still fails here, because the null branch reads packageName.
            public int compareApps(ApplicationInfo left, ApplicationInfo right) {
                String leftString = null;
                String rightString = null;

                // Package Manager gives us this annoying fucking object where we gotta cast to string to compare
                leftString = left != null ? packageManager.getApplicationLabel(left).toString() : left.packageName;
                rightString = right != null ? packageManager.getApplicationLabel(right).toString() : right.packageName;
                return leftString.compareToIgnoreCase(rightString);
            }
        });

        // Create the view to pass the list to
        adapter = new ExtraAppsAdapter(this, R.layout.listholder, installedAppsExceptSystemApps);
        // A new adapter replaces the old one on every reload.
        listApp.setAdapter(adapter);
    }
}
