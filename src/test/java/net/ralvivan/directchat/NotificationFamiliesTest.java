package net.ralvivan.directchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import net.ralvivan.directchat.Adapters.ChatArrayAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.concurrent.Executor;

/**
 * Job 2 by app family: a notification of each family NotificationService knows becomes a chat
 * head with the family's key and message text; filters and the per-app switch drop it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationFamiliesTest {

    Application app;
    SharedPreferences prefs;
    NotificationService listener;
    ServiceController<ChatHeadService> headsController;
    ChatHeadService heads;
    int id = 1;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ChatHeadsTest.resetStatics();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        headsController = Robolectric.buildService(ChatHeadService.class).create();
        heads = headsController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ChatHeadService.class), heads.onBind(null));
        listener = Robolectric.buildService(NotificationService.class).create().get();
        ShadowLooper.idleMainLooper();
        assertSame(heads, NotificationService.chatHeadService);
    }

    @After
    public void tearDown() {
        headsController.destroy();
        NotificationService.chatHeadService = null;
    }

    @Test
    public void eachAppFamilyBecomesAHead() {
        prefs.edit().putBoolean("app: com.instagram.android", true)
                .putBoolean("app: org.example.chat", true).apply();

        post("com.whatsapp", note("Ann", "hi").setTicker("Message from Ann"));
        post("org.telegram.messenger", note("Bob", "yo").addAction(reply()));
        post("com.google.android.talk", note("Cy", "sup").addAction(reply()));
        post("kik.android", note("Dee", "hey").addAction(reply()));
        post("com.skype.raider", note("Eve", "hello").addAction(reply()));
        post("com.Slack", note("general", "Fay: lunch?").addAction(reply()));
        post("com.viber.voip", note("Gus", "ciao").setTicker("Gus: ciao").addAction(reply()));
        post("com.google.android.apps.messaging", note("Hal", "are you there").setTicker("Hal: are you there"));
        post("com.instagram.android", note("ivy", "nice pic"));
        post("org.example.chat", note("Jo", "ping"));

        assertHead("com.whatsapp#Ann", "hi");
        assertHead("org.telegram.messenger#Bob", "yo");
        assertHead("com.google.android.talk#Cy", "sup");
        assertHead("kik.android#Dee", "hey");
        assertHead("com.skype.raider#Eve", "hello");
        assertHead("com.Slack#general", "Fay: lunch?");
        assertHead("com.viber.voip#Gus", "ciao");
        assertHead("com.google.android.apps.messaging#Hal", "are you there");
        assertHead("com.instagram.android#ivy", "nice pic");
        assertHead("org.example.chat#Jo", "ping");
        assertEquals(10, heads.chatHeadManager.getChatHeads().size());
    }

    @Test
    public void filteredTitleOrSwitchedOffAppGetsNoHead() {
        prefs.edit().putStringSet("startSet: org.telegram.messenger", Collections.singleton("Bo"))
                .putBoolean("app: com.whatsapp", false).apply();

        post("org.telegram.messenger", note("Bob", "yo").addAction(reply()));
        post("com.whatsapp", note("Ann", "hi").setTicker("Message from Ann"));
        // a known app with no reply route and an app the user never added
        post("kik.android", note("Dee", "hey"));
        post("org.example.chat", note("Jo", "ping"));

        assertEquals(0, heads.chatHeadManager.getChatHeads().size());
        assertNull(heads.arrayMap.get("com.whatsapp#Ann"));
    }

    private void assertHead(String key, String text) {
        assertNotNull(key, heads.chatHeadManager.findChatHeadByKey(key));
        ChatArrayAdapter chat = heads.arrayMap.get(key);
        assertEquals(key, text, chat.getItem(chat.getCount() - 1).message.toString().trim());
    }

    private NotificationCompat.Builder note(String title, String text) {
        return new NotificationCompat.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text);
    }

    private NotificationCompat.Action reply() {
        PendingIntent intent = PendingIntent.getBroadcast(app, 0, new Intent("REPLY"), PendingIntent.FLAG_MUTABLE);
        return new NotificationCompat.Action.Builder(0, "Reply", intent)
                .addRemoteInput(new RemoteInput.Builder("reply_text").build()).build();
    }

    private void post(String pkg, NotificationCompat.Builder note) {
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, id++, null, 0, 0, note.build(),
                Process.myUserHandle(), null, System.currentTimeMillis()));
        ShadowLooper.idleMainLooper();
    }
}
