/*
 * Robolectric tests for SettingsActivity and the screens it opens. Each test builds the activity,
 * reaches the preference fragment through fragment(), and drives preferences by setting values or
 * clicking them. It then checks the default SharedPreferences, static fields such as
 * MinimizedArrangement.hidden and ChatHeadService.onPauseTime, a live ChatHeadService's heads, or
 * the activity started next, which it then builds itself. setUp fetches the application and its
 * default preferences. tearDown clears NotificationService.chatHeadService, because two tests
 * assign a service to that static field.
 */
package net.ralvivan.directchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.flipkart.chatheads.ChatHeadUtils;
import com.flipkart.chatheads.ui.ChatHead;
import com.flipkart.chatheads.ui.MinimizedArrangement;

import net.ralvivan.directchat.Adapters.BlockedAdapter;
import net.ralvivan.directchat.Adapters.ChatArrayAdapter;
import net.ralvivan.directchat.Helper.CustomChatHeadConfig;
import net.ralvivan.directchat.Settings.Blacklist;
import net.ralvivan.directchat.Settings.Blocked;
import net.ralvivan.directchat.Settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Context app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        // Clears the static field so a service created in one test is not reached from the next.
        NotificationService.chatHeadService = null;
    }

    /**
     * The preference screen is the fragment hosted in R.id.fragment_container; the cast assumes it
     * is a SettingsFragment.
     */
    static SettingsActivity.SettingsFragment fragment(SettingsActivity activity) {
        return (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void freeUserSeesProOptionsOffAndClearOptionsExcludeClearUnread() {
        // recenthead is stored as true before the screen opens; the check below shows that a free
        // user's screen turns it off and writes false back.
        prefs.edit().putBoolean("recenthead", true).apply();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        SettingsActivity.SettingsFragment f = fragment(activity);
        assertFalse(f.findPreference("bubblesize").isEnabled());
        assertFalse(f.findPreference("bubblealpha").isEnabled());
        // previewTimeout is the one option checked here that stays enabled for a free user.
        assertTrue(f.findPreference("previewTimeout").isEnabled());
        assertFalse(f.findPreference("recenthead").isEnabled());
        assertFalse(prefs.getBoolean("recenthead", true));

        // clear and clearunread exclude each other: checking clear unchecks and disables
        // clearunread, and unchecking clear enables it again.
        CheckBoxPreference clear = f.findPreference("clear");
        CheckBoxPreference clearUnread = f.findPreference("clearunread");
        clearUnread.setChecked(true);
        clear.setChecked(true);
        assertFalse(clearUnread.isChecked());
        assertFalse(clearUnread.isEnabled());
        clear.setChecked(false);
        assertTrue(clearUnread.isEnabled());
    }

    @Test
    public void liveOptionsReachTheChatHeads() {
        FrontPageTest.install("net.ralvivan.directchatpro", "DirectChat Pro", 0);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment f = fragment(activity);
        ((SeekBarPreference) f.findPreference("hidden")).setValue(50);
        // For hidden, 50 gives half the head diameter in pixels and 100 gives 0.86 of it, each cut
        // to an int.
        assertEquals((int) (0.5 * ChatHeadUtils.dpToPx(activity, CustomChatHeadConfig.diameter)), MinimizedArrangement.hidden);
        ((SeekBarPreference) f.findPreference("hidden")).setValue(100);
        assertEquals((int) (0.86 * ChatHeadUtils.dpToPx(activity, CustomChatHeadConfig.diameter)), MinimizedArrangement.hidden);

        // Zeroing the field first makes the time check below show that checking pause wrote a
        // fresh time, less than 10 s old.
        ChatHeadService.onPauseTime = 0;
        ((CheckBoxPreference) f.findPreference("pause")).setChecked(true);
        assertTrue(System.currentTimeMillis() - ChatHeadService.onPauseTime < 10000);
        ((CheckBoxPreference) f.findPreference("pause")).setChecked(false);

        // AsyncTask work now runs inline on the calling thread, so anything started while adding
        // the head has finished before the checks.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        ChatHeadService service = Robolectric.buildService(ChatHeadService.class).create().get();
        // The bubble and chat options changed below are expected to reach this service through
        // NotificationService.chatHeadService.
        NotificationService.chatHeadService = service;
        service.addChatHead("com.whatsapp#Ann", new SpannableString("hi"), System.currentTimeMillis(), null, false);
        ChatHead head = service.chatHeadManager.findChatHeadByKey("com.whatsapp#Ann");
        ((SeekBarPreference) f.findPreference("bubblealpha")).setValue(40);
        // bubblealpha 40 gives head alpha 0.4; bubblesize 70 is read as dp and becomes the head
        // width in pixels.
        assertEquals(0.4f, head.getAlpha(), 0.01f);
        ((SeekBarPreference) f.findPreference("bubblesize")).setValue(70);
        assertEquals(ChatHeadUtils.dpToPx(activity, 70), head.getLayoutParams().width);
        // chatalpha is checked on the view cached under the selected head's key, so the head is
        // selected first.
        service.chatHeadManager.selectChatHead("com.whatsapp#Ann");
        ((SeekBarPreference) f.findPreference("chatalpha")).setValue(50);
        assertEquals(0.5f, service.viewCache.get("com.whatsapp#Ann").getAlpha(), 0.01f);
    }

    @Test
    public void languageChangeRecreatesTheScreenInThatLanguage() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((ListPreference) fragment(controller.get()).findPreference("lang")).setValue("es");
        // The recreation is posted to the main looper and runs only when it is idled;
        // controller.get() then returns the new instance.
        ShadowLooper.idleMainLooper();
        SettingsActivity recreated = controller.get();
        // The recreated activity's resources resolve R.string.preference in Spanish.
        assertEquals("Ajustes", recreated.getString(R.string.preference));
        ((ListPreference) fragment(recreated).findPreference("lang")).setValue("en");
    }

    @Test
    public void seekBarKeepsADraggedValue() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // firstSeekBar lays the list out 8000 px tall, so the preference rows bind; the first bar
        // it finds is the bubblesize one.
        SeekBar seekBar = firstSeekBar(activity);
        // The listener is called directly with fromUser true, then onStopTrackingTouch, which is
        // the step the value must survive to reach bubblesize.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(42, prefs.getInt("bubblesize", 0));

        // commit() writes synchronously, so the reopened screen reads pauseValue 150.
        prefs.edit().putInt("pauseValue", 150).commit();
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Calling firstSeekBar on the reopened screen also performs the tall layout that the loop
        // below depends on.
        assertEquals(42, firstSeekBar(reopened).getProgress());
        RecyclerView list = fragment(reopened).getListView();
        // For each shown bar, the label next to it must read its progress, and the bar whose max
        // is 240 must show the stored 150. Exactly 8 bars are expected.
        int bars = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            SeekBar shown = list.getChildAt(i).findViewById(R.id.bubbleSeekbar);
            if (shown == null)
                continue;
            bars++;
            assertEquals(((TextView) ((View) shown.getParent()).findViewById(R.id.bubbleSeekbarValue)).getText().toString(), shown.getProgress() + "");
            if (shown.getMax() == 240)
                assertEquals(150, shown.getProgress());
        }
        assertEquals(8, bars);
    }

    static SeekBar firstSeekBar(SettingsActivity activity) {
        RecyclerView list = fragment(activity).getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            SeekBar seekBar = list.getChildAt(i).findViewById(R.id.bubbleSeekbar);
            if (seekBar != null)
                return seekBar;
        }
        // Reached when no bound row holds a bubbleSeekbar, for example when no layout pass
        // produced rows.
        throw new AssertionError("no seek bar shown");
    }

    @Test
    public void blockedListsKnownAndMutedChatsAndMutesThem() {
        // The service knows one chat, Ann, through arrayMap, while the preferences hold two stored
        // mutes: one in package#name form and one plain name, work.
        ChatHeadService service = Robolectric.buildService(ChatHeadService.class).create().get();
        NotificationService.chatHeadService = service;
        service.arrayMap.put("com.whatsapp#Ann", new ChatArrayAdapter(app, "com.whatsapp#Ann", "com.whatsapp"));
        prefs.edit().putBoolean("Mute: org.telegram.messenger#Bob", true).putBoolean("Mute: work", true).apply();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Clicking muteprefs starts Blocked; the captured intent is used to build that screen.
        fragment(settings).findPreference("muteprefs").performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Blocked.class.getName(), intent.getComponent().getClassName());

        Blocked blocked = Robolectric.buildActivity(Blocked.class, intent).setup().get();
        ListView list = blocked.findViewById(R.id.listApplication);
        // Three rows: the known chat plus the two stored mutes, in the order Ann, Bob, work.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Only the part after '#' is shown as the name.
        assertEquals("Ann", ((TextView) row.findViewById(R.id.appname)).getText().toString());
        assertTrue(((Switch) list.getAdapter().getView(1, null, list).findViewById(R.id.appcheckbox)).isChecked());
        ((Switch) row.findViewById(R.id.appcheckbox)).setChecked(true);
        // Switching a row on stores "Mute: " plus the full key as true.
        assertTrue(prefs.getBoolean("Mute: com.whatsapp#Ann", false));
        // an entry with no package part shows whole; a stored mute toggles off
        assertEquals("work", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.appname)).getText().toString());
        ((BlockedAdapter) list.getAdapter()).toggle(1);
        assertFalse(prefs.getBoolean("Mute: org.telegram.messenger#Bob", true));
    }

    @Test
    public void blacklistNeedsUsageAccessThenListsUserAppsAndStoresThePackage() {
        // One plain app, one flagged FLAG_SYSTEM, and one whose label is styled HTML. The
        // blacklist screen must hide the system app and show the styled label as plain text.
        FrontPageTest.install("org.example.a", "A app", 0);
        FrontPageTest.install("org.example.system", "System app", ApplicationInfo.FLAG_SYSTEM);
        FrontPageTest.install("org.example.styled", Html.fromHtml("<b>Styled</b> app"), 0);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED for this app's uid and package makes usage access read as not granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        fragment(settings).findPreference("blacklist").performClick();
        // Without usage access, the click shows a dialog instead of starting Blacklist.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
        // a device with no usage access screen gets a message
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With checkActivities on, starting an activity that nothing resolves fails, so the
        // positive button falls back to a toast, posted to the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals("It seems your device doesn't allow Usage Access Settings!", ShadowToast.getTextOfLatestToast());
        // Turns the check off again so later starts behave normally.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // With access allowed, the same click starts Blacklist directly.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        fragment(settings).findPreference("blacklist").performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Blacklist.class.getName(), intent.getComponent().getClassName());

        Blacklist blacklist = Robolectric.buildActivity(Blacklist.class, intent).setup().get();
        ListView list = blacklist.findViewById(R.id.listApplication);
        int a = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter items are ApplicationInfo, so the package can be read per row.
            String pkg = ((ApplicationInfo) list.getAdapter().getItem(i)).packageName;
            assertFalse(pkg.equals("org.example.system"));
            if (pkg.equals("org.example.a"))
                a = i;
            if (pkg.equals("org.example.styled"))
                assertEquals("Styled app", ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.appname)).getText().toString());
        }
        ((Switch) list.getAdapter().getView(a, null, list).findViewById(R.id.appcheckbox)).setChecked(true);
        // The stored key is the bare package name, set to true.
        assertTrue(prefs.getBoolean("org.example.a", false));
    }
}
