package net.ralvivan.directchat.FrontPage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.ralvivan.directchat.FloatingActivity;
import net.ralvivan.directchat.R;

import util.PackageChecker;

/*****
 *****  Launcher: the overlay permission check and buttons of FloatingActivity, then the app list
 *****/
public class MainScreen extends FloatingActivity {

    /**
     * The packages NotificationService handles by name.
     */
    public static String[] messagingApps = {
            "com.whatsapp", "com.wa", "com.whatsapp.w4",
            "org.telegram.messenger", "org.telegram.plus", "org.thunderdog.challegram",
            "com.google.android.talk", "com.google.android.apps.fireball", "com.google.android.apps.googlevoice",
            "kik.android",
            "jp.naver.line.android", "com.textra", "com.skype.raider", "ch.threema.app", "com.disa", "com.facebook.orca",
            "com.groupme.android", "com.Slack",
            "com.viber.voip",
            "com.google.android.apps.messaging",
            "com.instagram.android"
    };

    /**
     * Per-app default colours of the title bar and the chat background, read before the R.color
     * fallbacks.
     */
    public static HashMap<String, Integer> topColor = new HashMap<>();
    public static HashMap<String, Integer> chatbgColor = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Emoji views must know their provider before any of them is inflated
        EmojiManager.install(new GoogleEmojiProvider());
        setValuesForBoth(this);
        saveDefaultValues(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onOverlayReady() {
        startActivity(new Intent(this, Apps.class));
    }

    /**
     * Pro is the separate app net.ralvivan.directchatpro; it counts as bought while it is installed.
     */
    public static boolean isPro(Context context) {
        try {
            PackageChecker.getPackageInfo(context.getPackageManager(), "net.ralvivan.directchatpro", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static List<String> getPackages() {
        return Arrays.asList(messagingApps);
    }

    /**
     * Fills topColor and chatbgColor with the known apps' own colours.
     */
    public static void setValuesForBoth(Context context) {
        String[][] colors = {
                // package, title bar, chat background
                {"com.whatsapp", "#075E54", "#ECE5DD"},
                {"com.wa", "#075E54", "#ECE5DD"},
                {"com.whatsapp.w4", "#075E54", "#ECE5DD"},
                {"org.telegram.messenger", "#527DA3", "#D7E3EC"},
                {"org.telegram.plus", "#527DA3", "#D7E3EC"},
                {"org.thunderdog.challegram", "#527DA3", "#D7E3EC"},
                {"com.google.android.talk", "#0F9D58", "#F1F1F1"},
                {"com.google.android.apps.fireball", "#4285F4", "#F1F1F1"},
                {"com.google.android.apps.googlevoice", "#1A73E8", "#F1F1F1"},
                {"kik.android", "#5DCD11", "#F4F4F4"},
                {"jp.naver.line.android", "#00B900", "#8CABD9"},
                {"com.textra", "#3F51B5", "#FFFFFF"},
                {"com.skype.raider", "#00AFF0", "#FFFFFF"},
                {"ch.threema.app", "#3B3B3B", "#E5E5E5"},
                {"com.disa", "#607D8B", "#ECEFF1"},
                {"com.facebook.orca", "#0084FF", "#FFFFFF"},
                {"com.groupme.android", "#00AFF0", "#F4F4F4"},
                {"com.Slack", "#4A154B", "#FFFFFF"},
                {"com.viber.voip", "#7360F2", "#F0EEFB"},
                {"com.google.android.apps.messaging", "#1A73E8", "#FFFFFF"},
                {"com.instagram.android", "#C13584", "#FFFFFF"}
        };
        for (String[] app : colors) {
            topColor.put(app[0], android.graphics.Color.parseColor(app[1]));
            chatbgColor.put(app[0], android.graphics.Color.parseColor(app[2]));
        }
    }

    /**
     * Stores the default value of every option of the settings screen that has none yet.
     */
    public static void saveDefaultValues(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.prefs, false);
    }
}
