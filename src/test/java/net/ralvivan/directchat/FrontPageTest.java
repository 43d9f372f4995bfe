/*
 * Checks the front page screens under Robolectric: MainScreen's overlay request and buttons, the
 * Apps list, adding apps in ExtraApps, StyleActivity's per-app options, About, and the Settings ad
 * slot. install registers fake packages in the shadow package manager, and ChatHeadsTest also
 * calls it to make the Pro package present. Tests write preferences directly, click switches and
 * read the preferences back, so the 'app: ', 'custom: ' and 'startSet: ' keys are what is checked.
 */
package net.ralvivan.directchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import net.ralvivan.directchat.FrontPage.Apps;
import net.ralvivan.directchat.FrontPage.ExtraApps;
import net.ralvivan.directchat.FrontPage.MainScreen;
import net.ralvivan.directchat.Settings.SettingsActivity;
import net.ralvivan.directchat.Settings.StyleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FrontPageTest {

    /**
     * Both are taken again in setUp for each test. Prefs written in one activity are read by the
     * next activity within the same test.
     */
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Registers a package carrying only a label and flags. The label is a CharSequence so that
     * styled labels can be installed too.
     */
    static void install(String pkg, CharSequence label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // Goes through the application's package manager rather than a field, so the method works
        // statically from other test classes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void startAsksForOverlayThenOpensAppsAndButtonsWork() {
        // With overlays refused at start, MainScreen's first start is the overlay settings screen,
        // and it starts nothing else.
        ShadowSettings.setCanDrawOverlays(false);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        assertEquals("DirectChat", main.getSupportActionBar().getTitle());
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        // defaults of the settings screen are stored at start
        assertTrue(prefs.getBoolean("instantReply", false));
        assertEquals(3, prefs.getInt("previewTimeout", 0));

        // the permission screen answers RESULT_CANCELED even when the user allowed it
        ShadowSettings.setCanDrawOverlays(true);
        // Permission is granted before the result arrives, so the check that opens Apps goes by
        // the permission itself and not by the result code.
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(Apps.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // remove_head opens SettingsActivity; notifywindow opens the notification listener
        // settings.
        main.findViewById(R.id.remove_head).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.notifywindow).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void overlayRefusedOpensNothing() {
        ShadowSettings.setCanDrawOverlays(false);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        Intent asked = shadowOf(main).getNextStartedActivity();
        // With the permission still refused, the canceled result starts nothing.
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void appsListsInstalledKnownAndAddedAppsThenAddMore() {
        // Three installed packages plus one known only from prefs. The switched-off custom package
        // and the uninstalled one are left out, so the list holds the known package, the added
        // custom one and the add row.
        install("com.whatsapp", "WhatsApp", 0);
        install("org.example.chat", "Example Chat", 0);
        install("org.example.off", "Switched Off", 0);
        prefs.edit().putBoolean("custom: org.example.chat", true).putBoolean("custom: org.example.off", false)
                .putBoolean("custom: org.example.gone", true).apply();
        // setValuesForBoth runs before Apps is built and fills static data such as
        // MainScreen.topColor, which is checked below.
        MainScreen.setValuesForBoth(app);

        Apps apps = Robolectric.buildActivity(Apps.class).setup().get();
        ListView list = apps.findViewById(R.id.listApplication);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("com.whatsapp", list.getAdapter().getItem(0));
        assertEquals("org.example.chat", list.getAdapter().getItem(1));
        // The last row is the add row: it is labelled 'Add More!' and its switch is hidden.
        View addRow = list.getAdapter().getView(2, null, list);
        assertEquals("Add More!", ((TextView) addRow.findViewById(R.id.appname)).getText().toString());
        assertEquals(View.GONE, addRow.findViewById(R.id.appcheckbox).getVisibility());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("WhatsApp", ((TextView) row.findViewById(R.id.appname)).getText().toString());
        Switch appSwitch = row.findViewById(R.id.appcheckbox);
        // The known package's switch is on without any pref; turning it off writes false under its
        // 'app: ' key.
        assertTrue(appSwitch.isChecked());
        appSwitch.setChecked(false);
        assertFalse(prefs.getBoolean("app: com.whatsapp", true));

        // Clicking a row opens StyleActivity with a 'colors' bundle that carries the label and the
        // top colour from MainScreen.topColor.
        row.performClick();
        Intent style = shadowOf(apps).getNextStartedActivity();
        assertEquals(StyleActivity.class.getName(), style.getComponent().getClassName());
        assertEquals("WhatsApp", style.getBundleExtra("colors").getString("name"));
        assertEquals((int) MainScreen.topColor.get("com.whatsapp"), style.getBundleExtra("colors").getInt("topColor"));
        // getCompatibleApps returns the list in row order, with '#add' standing for the add row.
        assertEquals(Apps.getCompatibleApps(), java.util.Arrays.asList("com.whatsapp", "org.example.chat", "#add"));

        // the menu opens ExtraApps; an app added there shows after the result
        apps.onOptionsItemSelected(new RoboMenuItem(R.id.addApps));
        Intent extra = shadowOf(apps).getNextStartedActivity();
        assertEquals(ExtraApps.class.getName(), extra.getComponent().getClassName());
        // Switching the custom package on before the OK result makes the reloaded list grow from 3
        // to 4.
        prefs.edit().putBoolean("custom: org.example.off", true).apply();
        shadowOf(apps).receiveResult(extra, Activity.RESULT_OK, null);
        assertEquals(4, ((ListView) apps.findViewById(R.id.listApplication)).getAdapter().getCount());
    }

    @Test
    public void extraAppsAddsAppsAndLimitsFreeUsersToTwo() {
        install("org.example.a", "A app", 0);
        // The label is styled text, and its row shows it as plain 'B app'.
        install("org.example.b", android.text.Html.fromHtml("<b>B</b> app"), 0);
        install("org.example.c", "C app", 0);
        install("org.example.system", "System app", ApplicationInfo.FLAG_SYSTEM);
        install("com.whatsapp", "WhatsApp", 0);

        // Neither system packages nor packages already known are listed; ticking the system
        // checkbox adds exactly the one system package.
        ExtraApps extra = Robolectric.buildActivity(ExtraApps.class).setup().get();
        ListView list = extra.findViewById(R.id.listApplication);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.add(((ApplicationInfo) list.getAdapter().getItem(i)).packageName);
        assertTrue(shown.contains("org.example.a"));
        assertFalse(shown.contains("org.example.system"));
        assertFalse(shown.contains("com.whatsapp"));

        CheckBox system = extra.findViewById(R.id.systemapps);
        system.setChecked(true);
        list = extra.findViewById(R.id.listApplication);
        assertEquals(shown.size() + 1, list.getAdapter().getCount());

        // The first three rows are switched on. The first is stored under both 'custom: ' and
        // 'app: ', but the third is refused for a free user and the Feature Not Supported dialog
        // shows, so at most two are added.
        for (int i = 0; i < 3; i++) {
            Switch s = list.getAdapter().getView(i, null, list).findViewById(R.id.appcheckbox);
            s.setChecked(true);
        }
        assertEquals("B app", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.appname)).getText().toString());
        String first = ((ApplicationInfo) list.getAdapter().getItem(0)).packageName;
        String third = ((ApplicationInfo) list.getAdapter().getItem(2)).packageName;
        assertTrue(prefs.getBoolean("custom: " + first, false));
        assertTrue(prefs.getBoolean("app: " + first, false));
        assertFalse(prefs.getBoolean("custom: " + third, true));
        assertEquals("Feature Not Supported", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void styleActivityStoresFiltersAndOffersMarkReadOnlyForListedApps() {
        // The filter text is split at commas without trimming, so 'Channel, News' stores 'Channel'
        // and ' News'; setting empty text removes the key entirely.
        Intent intent = styleIntent("org.telegram.messenger", "Telegram");
        StyleActivity style = Robolectric.buildActivity(StyleActivity.class, intent).setup().get();
        assertEquals("Telegram Settings", ((Toolbar) style.findViewById(R.id.my_toolbar)).getTitle());
        StyleActivity.StyleFragment fragment = (StyleActivity.StyleFragment) style.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        ((androidx.preference.EditTextPreference) fragment.findPreference("startfilter")).setText("Channel, News");
        Set<String> stored = prefs.getStringSet("startSet: org.telegram.messenger", null);
        assertEquals(new HashSet<>(java.util.Arrays.asList("Channel", " News")), stored);
        ((androidx.preference.EditTextPreference) fragment.findPreference("startfilter")).setText("");
        assertFalse(prefs.contains("startSet: org.telegram.messenger"));
        // For this package markread is present but disabled; for the unlisted package in the
        // second activity it is absent.
        androidx.preference.CheckBoxPreference markRead = fragment.findPreference("markread");
        assertFalse(markRead.isEnabled());

        // The theme screen opens Themes with the package under the 'pkg' extra.
        fragment.findPreference("themeScreen").performClick();
        Intent themes = shadowOf(style).getNextStartedActivity();
        assertEquals(Themes.class.getName(), themes.getComponent().getClassName());
        assertEquals("org.telegram.messenger", themes.getStringExtra("pkg"));

        StyleActivity other = Robolectric.buildActivity(StyleActivity.class, styleIntent("org.example.chat", "Example")).setup().get();
        StyleActivity.StyleFragment otherFragment = (StyleActivity.StyleFragment) other.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertNull(otherFragment.findPreference("markread"));
    }

    /**
     * Builds the launch intent StyleActivity reads: a 'colors' bundle with pkg and name. The
     * toolbar title becomes the name plus ' Settings'.
     */
    static Intent styleIntent(String pkg, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StyleActivity.class);
        android.os.Bundle colors = new android.os.Bundle();
        colors.putString("pkg", pkg);
        colors.putString("name", name);
        intent.putExtra("colors", colors);
        return intent;
    }

    @Test
    public void aboutOpensAndFreeUsersGetTheAdSlot() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("About", about.getSupportActionBar().getTitle());

        // Without the Pro package the settings screen shows the ad slot. A SettingsActivity built
        // after installing it hides the slot, so the check happens when the activity is created.
        SettingsActivity free = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, free.findViewById(R.id.adView).getVisibility());
        install("net.ralvivan.directchatpro", "DirectChat Pro", 0);
        SettingsActivity pro = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, pro.findViewById(R.id.adView).getVisibility());
    }
}
