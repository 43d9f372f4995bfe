/*
 * Hosts the app's general preference screen under a white toolbar, with a banner ad that follows
 * the activity lifecycle unless MainScreen.isPro reports a pro user. The nested fragment inflates
 * R.xml.prefs in onCreate. It then locks pro-only options for other users and applies Android
 * version limits. After that it reacts to stored changes through a shared-preference listener that
 * is registered only between onResume and onPause. Changes are pushed straight into running state:
 * the static chat-head service reference, MinimizedArrangement.hidden, ChatHeadService.onPauseTime
 * and the app locale. Two paths ask for usage-access permission before opening the blacklist or
 * keeping close-heads on.
 */
package net.ralvivan.directchat.Settings;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.flipkart.chatheads.ChatHeadUtils;
import com.flipkart.chatheads.ui.MinimizedArrangement;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

import net.ralvivan.directchat.ChatHeadService;
import net.ralvivan.directchat.FrontPage.MainScreen;
import net.ralvivan.directchat.Helper.CustomChatHeadConfig;
import net.ralvivan.directchat.NotificationService;
import net.ralvivan.directchat.R;
import net.ralvivan.directchat.SeekBarPreference;

public class SettingsActivity extends AppCompatActivity{

    /**
     * Banner from the layout. It is loaded, paused, resumed and destroyed only for non-pro users;
     * for pro users it is hidden.
     */
    private AdView mAdView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Toolbar Setup
        setContentView(R.layout.prefs_toolbar);
        Toolbar myToolbar =  findViewById(R.id.my_toolbar);
        myToolbar.setTitle(getResources().getString(R.string.preference));
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);

        // The arrow drawable is tinted white so the up indicator matches the white title set on
        // the toolbar above.
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.arrow);
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /*Admod*/
        mAdView =  findViewById(R.id.adView);
        // Non-pro users get a loaded banner. Pro users get the view set to GONE, so it takes no
        // space in the layout and no request is made.
        if(!MainScreen.isPro(getApplicationContext())){
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("9C366339142DD4AA6B01CDEDFDC226C1")
                    .build();
            mAdView.loadAd(adRequest);
        }
        else{
            mAdView.setVisibility(View.GONE);
        }

        // replace, rather than add, means a recreate (for example the one setLocale triggers)
        // leaves a single settings fragment in the container instead of stacking a restored one
        // under a new one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new SettingsFragment())
                .commit();
    }    

    //Admod Control
    @Override
    public void onDestroy(){
        // The pro check is repeated here and in onPause/onResume, so the banner is only destroyed
        // when it could have been loaded; the null check covers a missing view.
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
        // The toolbar up arrow acts like Back, finishing this screen and returning to whatever
        // activity lies below it.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume, mirroring the
        // order of the activity's own lifecycle.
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
     * Preference screen for the general settings. The state it shows is the stored preferences;
     * its job is to keep dependent options consistent and to apply changes to running components
     * as they are made.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Kept as fields because the change listener needs them after onCreate. The rule they
         * enforce is that clearunread stays unchecked and disabled while clear or closeclear is
         * checked.
         */
        CheckBoxPreference clearPreference, clearUnreadPreference, closeClearPreference;

        /**
         * Reports whether usage-stats access is still missing for this app. It looks up the app's
         * own uid and asks AppOpsManager for the GET_USAGE_STATS mode without throwing; callers
         * only reach it from Lollipop upward.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public static boolean needPermissionForBlocking(Context context){
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                // Any mode other than MODE_ALLOWED, such as default or ignored, counts as needing
                // permission, so callers show the prompt.
                return (mode != AppOpsManager.MODE_ALLOWED);

            } catch (PackageManager.NameNotFoundException e) {
                // If the app's own package cannot be resolved, permission is treated as missing,
                // which again sends callers to the prompt rather than onward.
                return true;
            }
        }

        /**
         * Switches the UI language. It sets the JVM default, and on API 24+ also the default
         * LocaleList and the configuration's locale list, before the single-locale setter. The
         * resources are updated, and then the host activity is recreated so every view reloads its
         * strings; the recreate also rebuilds this fragment.
         */
        private void setLocale(Locale locale) {
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = new LocaleList(locale);
                LocaleList.setDefault(localeList);
                config.setLocales(localeList);
            }
            config.setLocale(locale);
            resources.updateConfiguration(config, displayMetrics);
            getActivity().recreate();

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences are inflated here instead of in onCreatePreferences. Every
            // findPreference below depends on its key existing in R.xml.prefs; a missing key
            // returns null and the following setEnabled call throws.
            addPreferencesFromResource(R.xml.prefs);

            final CheckBoxPreference recentPreference = (CheckBoxPreference) findPreference("recenthead");

            final CheckBoxPreference paidPreference = (CheckBoxPreference) findPreference("linkPreviews");
            final CheckBoxPreference instantReplyPreference = (CheckBoxPreference) findPreference("instantReply");
            final CheckBoxPreference badgeIconPreference = (CheckBoxPreference) findPreference("badgeicon");
            final CheckBoxPreference borderColorPreference = (CheckBoxPreference) findPreference("borderColor");
            final SeekBarPreference bubbleAlphaPreference = (SeekBarPreference) findPreference("bubblealpha");
            final SeekBarPreference chatAlphaPreference = (SeekBarPreference) findPreference("chatalpha");
            final SeekBarPreference chatBorderPreference = (SeekBarPreference) findPreference("chatborder");
            final SeekBarPreference radiusPreference = (SeekBarPreference) findPreference("bubblesize");
            final SeekBarPreference hiddenPreference = (SeekBarPreference) findPreference("hidden");


            // For non-pro users the pro-only items are greyed out. recenthead and instantReply are
            // also forced unchecked, which writes false to their stored values so those features
            // are turned off, not just locked.
            if(!MainScreen.isPro(getActivity())) {

                hiddenPreference.setEnabled(false);
                radiusPreference.setEnabled(false);

                borderColorPreference.setEnabled(false);
                chatBorderPreference.setEnabled(false);

                badgeIconPreference.setEnabled(false);
                paidPreference.setEnabled(false);

                bubbleAlphaPreference.setEnabled(false);
                chatAlphaPreference.setEnabled(false);


                recentPreference.setEnabled(false);
                recentPreference.setChecked(false);
                instantReplyPreference.setEnabled(false);
                instantReplyPreference.setChecked(false);


            }



            // Assigned to fields for use in onSharedPreferenceChanged; they must be set before the
            // listener is registered in onResume.
            closeClearPreference  = (CheckBoxPreference) findPreference("closeclear");
            clearPreference  = (CheckBoxPreference) findPreference("clear");
            clearUnreadPreference= (CheckBoxPreference) findPreference("clearunread");


            // Before Lollipop, clear and closeclear are disabled with an explanatory summary;
            // whatever value is already stored for them is left untouched.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
                clearPreference.setEnabled(false);
                clearPreference.setSummary("Not Supported for this Android Version");

            }
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
                closeClearPreference.setEnabled(false);
                closeClearPreference.setSummary("Not Supported for this Android Version");
            }

            // Above N_MR1, i.e. API 26 and later, lockheads is disabled. A stored true is reset to
            // false so the feature cannot stay on with no way to switch it off.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1){

                final CheckBoxPreference lockHeadsPreference = (CheckBoxPreference) findPreference("lockheads");
                lockHeadsPreference.setEnabled(false);
                lockHeadsPreference.setSummary("Not Supported for this Android Version yet");

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                if(preferences.getBoolean("lockheads",false)){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("lockheads", false);
                    editor.apply();
                }


            }


            // Sets the initial state of the clear/clearunread exclusion; the listener keeps it in
            // sync afterwards. Unlike the listener, this path does not change the summary.
            if(clearPreference.isChecked() || closeClearPreference.isChecked()){
                clearUnreadPreference.setChecked(false);
                clearUnreadPreference.setEnabled(false);
            }

            final Preference muteScreen = findPreference("muteprefs");
            // Opens the Blocked screen; returning false leaves the preference's default click
            // handling in place.
            muteScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), Blocked.class);
                    startActivity(intent);
                    return false;
                }
            });

            final Preference blackListScreen = findPreference("blacklist");
            blackListScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // From Lollipop onward the blacklist needs usage access. Without it a dialog
                    // offers to open the system usage-access settings instead of the Blacklist
                    // screen, and the user must tap the item again after granting. Below Lollipop
                    // it opens directly.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (needPermissionForBlocking(getActivity())) {

                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Permission for Usage Access")
                                    .setMessage(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.usage_permission))
                                    .setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                            }
                                            catch(ActivityNotFoundException e){
                                                Toast.makeText(getContext(),"It seems your device doesn't allow Usage Access Settings!",Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }).show();

                        } else {
                            Intent intent = new Intent(getActivity(), Blacklist.class);
                            startActivity(intent);
                        }
                    }
                    else {
                        Intent intent = new Intent(getActivity(), Blacklist.class);
                        startActivity(intent);
                    }

                    return false;
                }
            });


        }

        /**
         * Left empty because the hierarchy is inflated in onCreate with
         * addPreferencesFromResource.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        /**
         * The listener exists only while the fragment is resumed. Changes made while it is paused
         * trigger no reaction, and no callback can arrive while it is off screen; the handlers use
         * getActivity and getResources.
         */
        @Override
        public void onPause() {
            super.onPause();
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
         * Dispatches on the changed key. The branches read the new value from the preference
         * objects, not from the sharedPreferences argument.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {

            // If either clear or closeclear is checked, clearunread is unchecked, disabled and
            // given a warning summary. Once both are off it is re-enabled with its normal summary.
            // For example, unchecking clear while closeclear is still checked keeps it locked.
            if(key.equals("clear") || key.equals("closeclear")) {
                /*Clear and Close Clear Preferences*/
                if (clearPreference.isChecked() || closeClearPreference.isChecked() ) {
                    clearUnreadPreference.setChecked(false);
                    clearUnreadPreference.setEnabled(false);
                    clearUnreadPreference.setSummary("This option will cause conflicts if other two are checked");

                }
                if (!clearPreference.isChecked() && !closeClearPreference.isChecked() ) {

                    clearUnreadPreference.setEnabled(true);
                    clearUnreadPreference.setSummary(getResources().getString(R.string.clearUnreadSummary));
                }
            }
            else if (key.equals("lang")) {

                // The summary shows the chosen entry's label. The stored value is used as the
                // language code for a new Locale, and setLocale then recreates the activity in
                // that language.
                ListPreference connectionPref = (ListPreference) findPreference(key);
                // Set summary to be the user-description for the selected value
                connectionPref.setSummary(connectionPref.getEntry());
                Locale myLocale;
                myLocale = new Locale(connectionPref.getValue());
                setLocale(myLocale);

            }

            else if(key.equals("bubblealpha")){
                // chatHeadService is a static reference that is null when no service instance is
                // set; in that case the alpha update is skipped.
                if(NotificationService.chatHeadService != null) {
                    NotificationService.chatHeadService.updateAlpha(false);
                }

            }

            else if(key.equals("chatalpha")){
                // The new bar value is handed to the running service together with the activity as
                // context.
                SeekBarPreference chatAlphaPreference = (SeekBarPreference) findPreference(key);
                if(NotificationService.chatHeadService != null) {
                    NotificationService.chatHeadService.updateChatWindowAlpha(getActivity(),chatAlphaPreference.getValue());
                }

            }

            else if(key.equals("hidden")){
                SeekBarPreference hiddenPreference = (SeekBarPreference) findPreference(key);
                // The bar value is read as a percentage of the bubble diameter and capped at 86%.
                // For example, if CustomChatHeadConfig.diameter converts to 100 px, a value of 50
                // gives 50 px and 100 is capped to 86 px; the int cast truncates any fraction. The
                // result goes into the static MinimizedArrangement.hidden.
                double value = hiddenPreference.getValue()/100.0;
                if(value >0.86){
                    value = 0.86;
                }
                MinimizedArrangement.hidden =  (int)(value * ChatHeadUtils.dpToPx(getActivity(), CustomChatHeadConfig.diameter));

            }

            else if(key.equals("pauseValue") || key.equals("pause")){
                // Changing either pause setting restamps ChatHeadService.onPauseTime with the
                // current time, so any pause period is counted from this moment.
                ChatHeadService.onPauseTime = System.currentTimeMillis();
            }

            else if(key.equals("closeheads")){
                CheckBoxPreference closeHeadPreference = (CheckBoxPreference) findPreference(key);
                // Turning closeheads on without usage access shows the permission dialog and
                // unchecks the box at once. That uncheck fires this listener again with the box
                // off, so no second dialog appears; the user must check it again after granting.
                if(closeHeadPreference.isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (needPermissionForBlocking(getActivity())) {

                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Permission for Usage Access")
                                    .setMessage(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.usage_permission))
                                    .setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                            }
                                            catch(ActivityNotFoundException e){

                                                Toast.makeText(getContext(),"It seems your device doesn't allow Usage Access Settings!",Toast.LENGTH_SHORT).show();
                                            }
                                            catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }).show();
                            closeHeadPreference.setChecked(false);

                        }
                    }
                }

            }
            else if(key.equals("slideUp")){

            }



        }

    }

}
