/*
 * Shows the per-app chat style settings for one messaging package. It is opened with an intent
 * extra bundle "colors" that supplies the toolbar name and colour and also serves as the
 * fragment's arguments, including pkg. The fragment's preferences use keys shared by all apps. On
 * open it copies this package's stored filter sets and mark-as-read flag, kept under keys suffixed
 * with the package name, into the widgets. Its change listener copies edits back to those
 * per-package keys. Errors in either onCreate or the listener are caught and shown as a toast.
 */
package net.ralvivan.directchat.Settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.ralvivan.directchat.FrontPage.MainScreen;
import net.ralvivan.directchat.R;
import net.ralvivan.directchat.Themes;

public class StyleActivity extends AppCompatActivity  {

    /**
     * Banner handled exactly as in the general settings screen: driven only for non-pro users,
     * hidden otherwise.
     */
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup is guarded. A missing "colors" extra throws a NullPointerException at
        // the first getString, and the message is shown as a toast, leaving the screen partly
        // built.
        try {
            super.onCreate(savedInstanceState);

            //Toolbar Setup
            setContentView(R.layout.prefs_toolbar);
            Toolbar myToolbar = findViewById(R.id.my_toolbar);
            // The title is the bundle's name followed by " Settings", e.g. "Chat" becomes "Chat
            // Settings"; a missing name yields "null Settings".
            myToolbar.setTitle(getIntent().getBundleExtra("colors").getString("name") + " Settings");
            myToolbar.setTitleTextColor(Color.WHITE);
            // topColor falls back to the app's primary colour, and the same value tints both the
            // toolbar and the status bar.
            int toolbarColor = getIntent().getBundleExtra("colors")
                    .getInt("topColor", ContextCompat.getColor(this, R.color.colorPrimary));
            myToolbar.setBackgroundColor(toolbarColor);
            setSupportActionBar(myToolbar);

            // The status bar colour can only be set from Lollipop onward; older versions keep the
            // theme's colour.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setStatusBarColor(toolbarColor); //status bar or the time bar at the top
            }

            final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.arrow);
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            getSupportActionBar().setHomeAsUpIndicator(upArrow);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


            /*Admod*/

            mAdView = findViewById(R.id.adView);
            if (!MainScreen.isPro(getApplicationContext())) {
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("9C366339142DD4AA6B01CDEDFDC226C1")
                        .build();
                mAdView.loadAd(adRequest);
            } else {
                mAdView.setVisibility(View.GONE);
            }


            // The same bundle becomes the fragment's arguments, so pkg and name reach
            // StyleFragment without extra plumbing.
            Fragment fragment = new StyleFragment();
            fragment.setArguments(getIntent().getBundleExtra("colors"));

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
        catch (Exception e){
            Toast.makeText(this,"Error: " + e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy(){
        if(!MainScreen.isPro(getApplicationContext())) {
            if (mAdView != null) {
                mAdView.destroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The ad is paused before the superclass call and resumed after it, the same order as the
        // general settings screen.
        if(!MainScreen.isPro(getApplicationContext())) {
            if (mAdView != null) {
                mAdView.pause();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!MainScreen.isPro(getApplicationContext())) {
            if (mAdView != null) {
                mAdView.resume();
            }
        }
    }

    /**
     * Per-package style settings. The widgets hold shared keys, so their values are loaded from
     * and saved to per-package keys that start with startSet, endSet, containSet and mark,
     * followed by ": " and the package name.
     */
    public static class StyleFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Default shared preferences. The listener writes through this field
         * (this.sharedPreferences) rather than its own parameter of the same name.
         */
        SharedPreferences sharedPreferences;
        /**
         * Package whose settings are shown. It defaults to this app's own package when the
         * arguments carry no "pkg".
         */
        private String pkg;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // sharedPreferences and pkg must be set before the filters are loaded below,
                // because every per-package key is built from pkg.
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                pkg = getArguments().getString("pkg", getActivity().getPackageName());
                addPreferencesFromResource(R.xml.chatstyle);


                final EditTextPreference startFilterPreference = (EditTextPreference) findPreference("startfilter");
                final EditTextPreference endFilterPreference = (EditTextPreference) findPreference("endfilter");
                final EditTextPreference containFilterPreference = (EditTextPreference) findPreference("containfilter");


                // The default set holds one empty string, so a package with no stored set joins to
                // "" and the text field shows blank.
                Set<String> emptySet = new HashSet<String>();
                emptySet.add("");

                // Each set is stored under a key such as "startSet: " + pkg and shown as one
                // comma-joined string. The sets are HashSets, so the entry order the user typed is
                // not preserved.
                Set<String> startSet = sharedPreferences.getStringSet("startSet: " + pkg, emptySet);
                startFilterPreference.setText(TextUtils.join(",", startSet));
                Set<String> endSet = sharedPreferences.getStringSet("endSet: " + pkg, emptySet);
                endFilterPreference.setText(TextUtils.join(",", endSet));
                Set<String> containSet = sharedPreferences.getStringSet("containSet: " + pkg, emptySet);
                containFilterPreference.setText(TextUtils.join(",", containSet));


                final CheckBoxPreference readPreference = (CheckBoxPreference) findPreference("markread");
                // The mark-as-read option is offered only for these package names; for any other
                // pkg it is removed from the screen.
                String[] readEnabledPackages = {
                        "org.telegram.messenger",
                        "org.telegram.plus",
                        "com.whatsapp",
                        "com.google.android.talk",
                        "kik.android",
                        "com.textra",
                        "com.skype.raider",
                        "ch.threema.app",
                      "com.facebook.orca"
                };
                // For a listed package the checkbox is locked for non-pro users and shows the flag
                // stored under "mark: " + pkg, defaulting to false. Two packages get a summary
                // naming the extra setup they require.
                if ((Arrays.asList(readEnabledPackages).contains(pkg))) {
                    if(!MainScreen.isPro(getActivity())) {
                        readPreference.setEnabled(false);
                    }
                    if(pkg.equals("com.textra")){
                        readPreference.setSummary("Requires Android Auto App and Auto Integration under Textra's Customize Notification Settings");
                    }
                    if(pkg.equals("com.google.android.talk")){
                        readPreference.setSummary("Requires Android Auto App. " +getResources().getString(R.string.autoMarkAsRead_summary));
                    }

                    readPreference.setChecked(sharedPreferences.getBoolean("mark: " + pkg, false));
                } else {
                    getPreferenceScreen().removePreference(readPreference);
                }
                if(!MainScreen.isPro(getActivity())) {
                    readPreference.setEnabled(false);
                }

                final Preference themeScreen = findPreference("themeScreen");
                // Opens the Themes screen for the same package, passing pkg and the display name
                // from the arguments.
                themeScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), Themes.class);
                        intent.putExtra("pkg", pkg);
                        intent.putExtra("appName", getArguments().getString("name"));
                        startActivity(intent);
                        return false;
                    }
                });
            }catch (Exception e){
                Toast.makeText(getContext(),"Error: " + e.getMessage(),Toast.LENGTH_SHORT).show();
            }


        }//end of onCreate

        /**
         * Empty because the hierarchy is inflated in onCreate.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        @Override
        public void onPause() {
            super.onPause();
            // Unregistering on pause means edits made through the widgets are only copied to
            // per-package keys while this fragment is resumed.
            getPreferenceManager().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceManager().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Copies widget edits to the current package's keys. All failures are caught and toasted
         * rather than crashing the screen.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            try {
                // The text is trimmed at its ends and written back. An empty result deletes the
                // package's set, so the default empty set is used next time. Otherwise the text is
                // split on commas into a HashSet. Example: " a,b,,a, " trims to "a,b,,a,", which
                // splits to a, b, "" and a, with the trailing empty piece dropped by split, giving
                // the set {a, b, ""}. Inner spaces stay, so "a, b" stores " b".
                if (key.equals("startfilter")) {

                    EditTextPreference startFilterPreference = (EditTextPreference) findPreference(key);
                    startFilterPreference.setText(startFilterPreference.getText().trim());
                    String startKey = "startSet: " + pkg;
                    SharedPreferences.Editor editor = this.sharedPreferences.edit();
                    if (startFilterPreference.getText().equals("")) {
                        if (this.sharedPreferences.contains(startKey)) {
                            editor.remove(startKey);
                        }

                    } else {
                        String[] filter = startFilterPreference.getText().split(",");
                        Set<String> startSet = new HashSet<String>();
                        startSet.addAll(Arrays.asList(filter));
                        editor.putStringSet(startKey, startSet);
                    }
                    editor.apply();
                } else if (key.equals("endfilter")) {
                    EditTextPreference endFilterPreference = (EditTextPreference) findPreference(key);
                    endFilterPreference.setText(endFilterPreference.getText().trim());
                    String endKey = "endSet: " + pkg;
                    SharedPreferences.Editor editor = this.sharedPreferences.edit();
                    if (endFilterPreference.getText().equals("")) {
                        if (this.sharedPreferences.contains(endKey)) {
                            editor.remove(endKey);
                        }

                    } else {
                        String[] filter = endFilterPreference.getText().split(",");
                        Set<String> endSet = new HashSet<String>();
                        endSet.addAll(Arrays.asList(filter));
                        editor.putStringSet(endKey, endSet);
                    }
                    editor.apply();
                } else if (key.equals("containfilter")) {

                    EditTextPreference containFilterPreference = (EditTextPreference) findPreference(key);
                    containFilterPreference.setText(containFilterPreference.getText().trim());
                    String containKey = "containSet: " + pkg;
                    SharedPreferences.Editor editor = this.sharedPreferences.edit();
                    if (containFilterPreference.getText().equals("")) {
                        if (this.sharedPreferences.contains(containKey)) {
                            editor.remove(containKey);
                        }

                    } else {
                        String[] filter = containFilterPreference.getText().split(",");
                        Set<String> containSet = new HashSet<String>();
                        containSet.addAll(Arrays.asList(filter));
                        editor.putStringSet(containKey, containSet);
                    }
                    editor.apply();
                } else if (key.equals("markread")) {
                    CheckBoxPreference readPreference = (CheckBoxPreference) findPreference(key);
                    SharedPreferences.Editor editor = this.sharedPreferences.edit();
                    editor.putBoolean("mark: " + pkg, readPreference.isChecked());
                    editor.apply();
                }
            }catch (Exception e){
                Toast.makeText(getContext(),"Error: " + e.getMessage(),Toast.LENGTH_SHORT).show();

            }
        }
    }

}
