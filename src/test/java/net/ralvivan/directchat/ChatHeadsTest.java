/*
 * Drives the chat heads end to end under Robolectric. Each test builds notifications with note and
 * its helpers and hands them straight to a live NotificationService through post. It then inspects
 * the ChatHeadService that listener is bound to: its head manager, its per-key ChatArrayAdapter
 * map and its cached chat windows. setUp creates the heads service before the listener and
 * registers its binder, so the listener's bind resolves to that same instance. Statics survive
 * between tests, so resetStatics runs first and tearDown destroys the service. AsyncTask work runs
 * inline and the main looper is idled after each step, so assertions see finished work.
 */
package net.ralvivan.directchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipkart.chatheads.ui.ChatHead;
import com.flipkart.chatheads.ui.MaximizedArrangement;
import com.flipkart.chatheads.ui.MinimizedArrangement;
import com.vanniktech.emoji.EmojiEditText;

import net.ralvivan.directchat.Adapters.ChatArrayAdapter;
import net.ralvivan.directchat.Adapters.RecentAdapter;
import net.ralvivan.directchat.FrontPage.MainScreen;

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
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The chat heads: each app family's message becomes a head, its chat window, reply, read ticks,
 * preview, recent chats head and unread clearing, each driven from a posted notification; and the
 * front page's buttons that reach the heads.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHeadsTest {

    /**
     * A head key is the posting package and the notification title joined by '#', as assertHead's
     * expectations show; whatsApp and telegram post under exactly these packages and titles.
     */
    static final String ANN = "com.whatsapp#Ann";
    static final String BOB = "org.telegram.messenger#Bob";

    Application app;
    SharedPreferences prefs;
    /**
     * Created once per test and never destroyed, except in the test that calls onDestroy on it
     * directly.
     */
    NotificationService listener;
    ServiceController<ChatHeadService> headsController;
    ChatHeadService heads;
    /**
     * Notification id handed out by post and incremented on each call, so every posted
     * StatusBarNotification differs; it starts again at 1 for each test because JUnit builds a new
     * instance per test method.
     */
    int id = 1;

    /**
     * App statics outlive a test in Robolectric; every test starts without them. That includes
     * the LocalBroadcastManager singleton, which would keep earlier tests' NotificationService
     * receivers (the tests never destroy it).
     */
    static void resetStatics() {
        // The private singleton field is nulled by reflection, so the next getInstance call builds
        // a fresh manager with no receivers; a renamed field fails the test through AssertionError
        // instead of leaving old receivers in place.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Nulled before setUp creates the new service, so the assertSame at the end of setUp
        // proves the new listener bound to the new instance and not to a leftover one.
        NotificationService.chatHeadService = null;
        // The NotificationWear maps are static and read by chat key in the tests (notificationID
        // in removedNotificationClearsUnreadAndOpeningCancels), so every one of them is emptied.
        NotificationWear.readIntent.clear();
        NotificationWear.remoteMap.clear();
        NotificationWear.replyIntent.clear();
        NotificationWear.bundleMap.clear();
        NotificationWear.openConv.clear();
        NotificationWear.notificationID.clear();
        RecentAdapter.recentList.clear();
        // With the preview queue flag left true, a test's first message would count as pending
        // rather than shown, as previewShowsThenTimesOutAndQueuesAnotherChat relies on.
        MessagePreview.pending = false;
        MessagePreview.pendingPreviews.clear();
        // A zero pause start keeps the pause window that mutedPausedOrBlacklistedGetNoHead opens
        // from reaching later tests.
        ChatHeadService.onPauseTime = 0;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        resetStatics();
        // Runs every AsyncTask body synchronously on the calling thread, so its result is in place
        // before idle returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The heads service must exist before the listener is created, because the listener binds
        // during create; registering heads.onBind(null) makes the shadow's bindService hand back
        // this very instance's binder.
        headsController = Robolectric.buildService(ChatHeadService.class).create();
        heads = headsController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ChatHeadService.class), heads.onBind(null));
        listener = Robolectric.buildService(NotificationService.class).create().get();
        // Idling delivers the bind callback, after which NotificationService.chatHeadService holds
        // the service.
        idle();
        assertSame(heads, NotificationService.chatHeadService);
    }

    // one notification of each app family becomes a head with the right key and text
    @Test
    public void eachAppFamilyBecomesAHead() {
        // Two packages outside the built-in families only get heads once switched on under their
        // 'app: ' keys; filteredTitleOrSwitchedOffAppGetsNoHead shows that the unlisted one gets
        // none without its key.
        prefs.edit().putBoolean("app: com.instagram.android", true)
                .putBoolean("app: org.example.chat", true).apply();

        // Each family is posted in the shape the code accepts for it: some with a ticker only,
        // others with a reply action carrying a RemoteInput. The channel-titled note keeps its
        // sender prefix inside the message text.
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
        // Ten posts give ten heads, so no two families collapse onto one key.
        assertEquals(10, heads.chatHeadManager.getChatHeads().size());
    }

    @Test
    public void filteredTitleOrSwitchedOffAppGetsNoHead() {
        // The startSet entry 'Bo' filters out the title beginning with it, and two packages are
        // switched off with 'app: ' set to false.
        prefs.edit().putStringSet("startSet: org.telegram.messenger", Collections.singleton("Bo"))
                .putBoolean("app: com.whatsapp", false).putBoolean("app: com.groupme.android", false).apply();

        post("org.telegram.messenger", note("Bob", "yo").addAction(reply()));
        post("com.whatsapp", note("Ann", "hi").setTicker("Message from Ann"));
        post("com.groupme.android", note("team", "Kai: hi").addAction(reply()));
        // a known app with no reply route and an app the user never added
        post("kik.android", note("Dee", "hey"));
        post("org.example.chat", note("Jo", "ping"));

        assertEquals(0, heads.chatHeadManager.getChatHeads().size());
        // A blocked notification also creates no chat adapter under its key.
        assertNull(heads.arrayMap.get("com.whatsapp#Ann"));
    }

    /**
     * Compares the trimmed text of the newest adapter item, so surrounding whitespace added to a
     * message does not fail the check.
     */
    private void assertHead(String key, String text) {
        assertNotNull(key, heads.chatHeadManager.findChatHeadByKey(key));
        ChatArrayAdapter chat = heads.arrayMap.get(key);
        assertEquals(key, text, chat.getItem(chat.getCount() - 1).message.toString().trim());
    }

    /**
     * Builds a reply action whose RemoteInput key 'reply_text' is the one read back from the sent
     * broadcast in replyFiresReplyIntentAndShowsOutgoing. FLAG_MUTABLE lets the typed reply be
     * filled into the intent when it is sent.
     */
    private NotificationCompat.Action reply() {
        PendingIntent intent = PendingIntent.getBroadcast(app, 0, new Intent("REPLY"), PendingIntent.FLAG_MUTABLE);
        return new NotificationCompat.Action.Builder(0, "Reply", intent)
                .addRemoteInput(new RemoteInput.Builder("reply_text").build()).build();
    }

    @After
    public void tearDown() {
        // Destroys the heads service after every test and clears the static reference again, so
        // nothing points at the destroyed instance.
        headsController.destroy();
        NotificationService.chatHeadService = null;
    }

    // a listener that the system destroys lets go of its receivers and of the heads service
    @Test
    public void destroyedListenerLetsGoOfReceiversAndService() {
        // Calling onDestroy stands in for the system tearing the listener down; exactly one
        // unbound connection shows the heads service binding was released, and a message posted
        // afterwards produces no head.
        listener.onDestroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        post("com.whatsapp", whatsApp("hi"));
        assertNull(heads.chatHeadManager.findChatHeadByKey(ANN));
    }

    // repeats are skipped, a new message joins the chat and counts as unread
    @Test
    public void secondMessageJoinsTheSameChat() {
        // The same StatusBarNotification is delivered twice. The duplicate must add nothing, so
        // after the next distinct post the adapter holds two entries, not three.
        StatusBarNotification first = post("com.whatsapp", whatsApp("hi"));
        listener.onNotificationPosted(first);
        idle();
        post("com.whatsapp", whatsApp("how are you"));

        assertEquals(1, heads.chatHeadManager.getChatHeads().size());
        assertEquals(2, heads.arrayMap.get(ANN).getCount());
        assertEquals("how are you", last(ANN).message.toString());
        // The unread count is 2, one for each distinct message.
        assertEquals(2, heads.chatHeadManager.findChatHeadByKey(ANN).getUnreadCount());
    }

    // muted chat, paused heads, blacklisted app in front
    @Test
    public void mutedPausedOrBlacklistedGetNoHead() {
        // Three blocks are tried in turn, each lifted before the next: a per-chat 'Mute: ' key,
        // then a pause with pauseValue 10 that started now, then a package stored as true while it
        // is in front.
        prefs.edit().putBoolean("Mute: " + ANN, true).apply();
        post("com.whatsapp", whatsApp("hi"));
        assertNull(heads.chatHeadManager.findChatHeadByKey(ANN));

        prefs.edit().putBoolean("Mute: " + ANN, false).putBoolean("pause", true).putInt("pauseValue", 10).apply();
        // Setting the pause start to the current time puts the following post inside the pause
        // window.
        ChatHeadService.onPauseTime = System.currentTimeMillis();
        post("com.whatsapp", whatsApp("hi"));
        assertNull(heads.chatHeadManager.findChatHeadByKey(ANN));

        prefs.edit().putBoolean("pause", false).putBoolean("com.example.game", true).apply();
        toFront("com.example.game");
        post("com.whatsapp", whatsApp("hi"));
        assertNull(heads.chatHeadManager.findChatHeadByKey(ANN));

        // With a different package in front and all blocks lifted, the same message now makes a
        // head, so the earlier nulls come from the blocks and not from the message.
        toFront("com.android.launcher");
        post("com.whatsapp", whatsApp("hi"));
        assertNotNull(heads.chatHeadManager.findChatHeadByKey(ANN));
    }

    // "closeheads": a chat's heads close when its app comes to the front
    @Test
    public void headsCloseWhenTheirAppComesToFront() {
        // With 'closeheads' on, two chats from different packages are opened so that only one of
        // them should close.
        prefs.edit().putBoolean("closeheads", true).apply();
        post("com.whatsapp", whatsApp("hi"));
        post("org.telegram.messenger", telegram("yo"));

        toFront("com.whatsapp");
        // Advancing the main looper two seconds lets delayed main-thread work run after the
        // foreground event. Only the key of the package now in front closes.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertNull(heads.chatHeadManager.findChatHeadByKey(ANN));
        assertNotNull(heads.chatHeadManager.findChatHeadByKey(BOB));
    }

    // a tap opens the chat window with the messages; a tap on the hero minimizes; a
    // bare domain in a message opens as https and minimizes the heads
    @Test
    public void tappingHeadOpensChatWindow() {
        post("com.whatsapp", whatsApp("hi"));
        post("com.whatsapp", whatsApp("see example.com"));
        ChatHead head = heads.chatHeadManager.findChatHeadByKey(ANN);
        // A click on a minimized head maximizes the arrangement, puts the key's cached window in
        // the hero frame and resets the head's unread count to 0.
        head.performClick();
        idle();

        assertTrue(heads.chatHeadManager.getActiveArrangement() instanceof MaximizedArrangement);
        View window = heads.viewCache.get(ANN);
        assertSame(window, heads.chatHeadManager.getHeroFrame().getChildAt(0));
        assertEquals(0, head.getUnreadCount());
        // The reply row stays hidden because this chat's notification had no reply action, only a
        // ticker.
        assertEquals(View.GONE, window.findViewById(R.id.chat_window_reply).getVisibility());
        RecyclerView list = window.findViewById(R.id.chat_window_list);
        assertEquals(2, list.getChildCount());
        TextView first = list.getChildAt(0).findViewById(R.id.singleMessage);
        assertTrue(first.getText().toString().startsWith("hi"));

        // A second click on the selected head minimizes the arrangement and hides the hero frame.
        head.performClick();
        assertTrue(heads.chatHeadManager.getActiveArrangement() instanceof MinimizedArrangement);
        assertEquals(View.GONE, heads.chatHeadManager.getHeroFrame().getVisibility());

        // Reopening lays the list rows out again before the second message is read.
        head.performClick();
        idle();
        TextView link = list.getChildAt(1).findViewById(R.id.singleMessage);
        // The bare domain in the message becomes exactly one ClickableSpan. Clicking it starts a
        // view intent whose data has https added, and it leaves the heads minimized.
        ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(link);
        assertEquals("https://example.com", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(heads.chatHeadManager.getActiveArrangement() instanceof MinimizedArrangement);
    }

    // the reply goes out through the stored RemoteInput and reply intent and shows as an outgoing bubble
    @Test
    public void replyFiresReplyIntentAndShowsOutgoing() {
        post("org.telegram.messenger", telegram("yo"));
        // Selecting the head opens the window without a click. The reply row shows because the
        // notification carried a RemoteInput action.
        heads.chatHeadManager.selectChatHead(BOB);
        View window = heads.viewCache.get(BOB);
        assertEquals(View.VISIBLE, window.findViewById(R.id.chat_window_reply).getVisibility());

        ((EmojiEditText) window.findViewById(R.id.chat_window_input)).setText("thanks");
        window.findViewById(R.id.chat_window_send).performClick();
        idle();

        // The reply is read back from the broadcast that the stored reply PendingIntent sent: the
        // RemoteInput results hold the typed text, and the title extra holds the chat title.
        Intent sent = broadcast("REPLY");
        assertEquals("thanks", RemoteInput.getResultsFromIntent(sent).getCharSequence("reply_text").toString());
        assertEquals("Bob", sent.getCharSequenceExtra("android.title").toString());
        // left false marks the outgoing bubble, which is appended after the incoming one.
        assertFalse(last(BOB).left);
        assertEquals("thanks", last(BOB).message.toString());

        // each bubble wraps its text and time: incoming on the left, outgoing on the right
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        RecyclerView list = window.findViewById(R.id.chat_window_list);
        View in = list.getChildAt(0).findViewById(R.id.bubbleBG), out = list.getChildAt(1).findViewById(R.id.bubbleBG);
        int rowWidth = ((View) in.getParent()).getWidth();
        assertEquals(0, in.getLeft());
        assertTrue(in.getRight() < rowWidth / 2);
        assertEquals(rowWidth, out.getRight());
        assertTrue(out.getLeft() > rowWidth / 2);
        assertTrue(out.findViewById(R.id.timeStamp).getTop() >= out.findViewById(R.id.singleMessage).getBottom());
    }

    // the ticks send the read intent; the open button sends the content intent
    @Test
    public void ticksMarkReadAndOpenButtonOpensConversation() {
        // Request codes 1 and 2 keep the two PendingIntents apart. The read intent rides as a
        // wearable action titled 'Mark as read', and the open intent is the content intent.
        PendingIntent read = PendingIntent.getBroadcast(app, 1, new Intent("READ"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getBroadcast(app, 2, new Intent("OPEN"), PendingIntent.FLAG_IMMUTABLE);
        post("org.telegram.messenger", telegram("yo").setContentIntent(open)
                .extend(new NotificationCompat.WearableExtender().addAction(
                        new NotificationCompat.Action.Builder(0, "Mark as read", read).build())));
        heads.chatHeadManager.selectChatHead(BOB);
        idle();

        RecyclerView list = heads.viewCache.get(BOB).findViewById(R.id.chat_window_list);
        View ticks = list.getChildAt(0).findViewById(R.id.readTicks);
        assertEquals(View.VISIBLE, ticks.getVisibility());
        // Clicking the ticks fires the read broadcast and then hides them.
        ticks.performClick();
        assertNotNull(broadcast("READ"));
        assertEquals(View.GONE, ticks.getVisibility());

        // The open button fires the content intent and minimizes the heads.
        heads.viewCache.get(BOB).findViewById(R.id.chat_window_open).performClick();
        assertNotNull(broadcast("OPEN"));
        assertTrue(heads.chatHeadManager.getActiveArrangement() instanceof MinimizedArrangement);
    }

    // the preview times out after "previewTimeout" s; another chat's message is queued
    @Test
    public void previewShowsThenTimesOutAndQueuesAnotherChat() {
        // With a 5 s timeout, the preview still shows after 4900 ms, and the next 100 ms reach
        // 5000 ms and close it.
        prefs.edit().putInt("previewTimeout", 5).apply();
        post("com.whatsapp", whatsApp("hi"));
        MessagePreview preview = heads.preview;
        assertTrue(preview.isShowing());
        assertEquals("hi", ((TextView) preview.getView().findViewById(R.id.singleMessage)).getText().toString());

        // Another chat's message does not replace the shown preview. It sets the pending flag and
        // fills the second message row of the same preview.
        post("org.telegram.messenger", telegram("yo"));
        assertSame(preview, heads.preview);
        assertTrue(MessagePreview.pending);
        assertEquals(View.VISIBLE, preview.getView().findViewById(R.id.newMessageLayout).getVisibility());
        assertEquals("yo", ((TextView) preview.getView().findViewById(R.id.singleMessage1)).getText().toString());

        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertTrue(preview.isShowing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(preview.isShowing());
    }

    // for Pro users, a closed chat goes to the recent chats head and reopens from its row
    @Test
    public void closedChatGoesToRecentHeadAndReopens() {
        FrontPageTest.install("net.ralvivan.directchatpro", "DirectChat Pro", 0);
        // The installed Pro package together with 'recenthead' turns on the recent chats head.
        prefs.edit().putBoolean("recenthead", true).apply();
        // behind NotificationService's licence check, which Pro messages only pass with a licence
        heads.addChatHead(ANN, new SpannableString("hi"), System.currentTimeMillis(), null, false);
        idle();

        // A long click closes the head. Its key is put first in recentList and a head under
        // RECENTTAG appears.
        heads.chatHeadManager.findChatHeadByKey(ANN).performLongClick();
        idle();
        assertNull(heads.chatHeadManager.findChatHeadByKey(ANN));
        assertEquals(ANN, RecentAdapter.recentList.get(0));
        ChatHead recent = heads.chatHeadManager.findChatHeadByKey(ChatHeadService.RECENTTAG);

        // Opening the recent head shows its list, whose row shows the chat's last message.
        recent.performClick();
        idle();
        RecyclerView rows = heads.chatHeadManager.getHeroFrame().findViewById(R.id.chat_head_recent_list);
        assertEquals("hi", ((TextView) rows.getChildAt(0).findViewById(R.id.lastMsg)).getText().toString());
        // Clicking the row takes the key out of recentList and reopens the chat with its cached
        // window in the hero frame. With the list now empty, the recent head is removed.
        rows.getChildAt(0).performClick();
        idle();

        assertTrue(RecentAdapter.recentList.isEmpty());
        assertTrue(heads.isOpen(ANN));
        assertSame(heads.viewCache.get(ANN), heads.chatHeadManager.getHeroFrame().getChildAt(0));
        assertNull(heads.chatHeadManager.findChatHeadByKey(ChatHeadService.RECENTTAG));
    }

    // two chats deleted from the recent list in quick succession both go
    @Test
    public void twoRecentChatsDeletedQuicklyBothGo() {
        FrontPageTest.install("net.ralvivan.directchatpro", "DirectChat Pro", 0);
        prefs.edit().putBoolean("recenthead", true).apply();
        heads.addChatHead(ANN, new SpannableString("hi"), System.currentTimeMillis(), null, false);
        heads.addChatHead(BOB, new SpannableString("yo"), System.currentTimeMillis(), null, false);
        idle();
        // Both chats are closed into the recent list, so the opened list holds two rows.
        heads.chatHeadManager.findChatHeadByKey(ANN).performLongClick();
        heads.chatHeadManager.findChatHeadByKey(BOB).performLongClick();
        idle();
        heads.chatHeadManager.findChatHeadByKey(ChatHeadService.RECENTTAG).performClick();
        idle();

        RecyclerView rows = heads.chatHeadManager.getHeroFrame().findViewById(R.id.chat_head_recent_list);
        // Both delete icons are clicked before the looper runs. One second of idling lets any
        // delayed removal finish, and recentList must end empty, so the second delete must not be
        // lost to the first.
        rows.getChildAt(0).findViewById(R.id.deleteicon).performClick();
        rows.getChildAt(1).findViewById(R.id.deleteicon).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(RecentAdapter.recentList.isEmpty());
    }

    // the front page's buttons add the app's own chat head, remove all heads and toggle
    // their arrangement; the own chat answers through CreateSession and its open button reopens
    // the front page
    @Test
    public void frontPageButtonsReachTheHeads() {
        // Overlays are allowed so MainScreen opens without asking. Started activities are cleared
        // so that the later check sees only the open button's start.
        ShadowSettings.setCanDrawOverlays(true);
        post("com.whatsapp", whatsApp("hi"));
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.add_head).performClick();
        idle();
        // The app's own head key is 'dc#' followed by the app name, and its head gets a drawable.
        String own = "dc#" + app.getString(R.string.app_name);
        ChatHead head = heads.chatHeadManager.findChatHeadByKey(own);
        assertNotNull(head.getDrawable());
        heads.chatHeadManager.selectChatHead(own);
        View window = heads.viewCache.get(own);
        ((EmojiEditText) window.findViewById(R.id.chat_window_input)).setText("hello");
        window.findViewById(R.id.chat_window_send).performClick();
        idle();
        ChatArrayAdapter chat = heads.arrayMap.get(own);
        // Sending in the own chat adds the outgoing 'hello' and then an incoming answer that
        // contains 'not available', so the typed text is second from last.
        assertFalse(chat.getItem(chat.getCount() - 2).left);
        assertEquals("hello", chat.getItem(chat.getCount() - 2).message.toString());
        assertTrue(last(own).left);
        assertTrue(last(own).message.toString().contains("not available"));
        window.findViewById(R.id.chat_window_open).performClick();
        assertEquals(FloatingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // From the minimized state, toggle_arrangement maximizes; remove_all_heads leaves the
        // manager with no heads.
        main.findViewById(R.id.toggle_arrangement).performClick();
        assertTrue(heads.chatHeadManager.getActiveArrangement() instanceof MaximizedArrangement);
        main.findViewById(R.id.remove_all_heads).performClick();
        assertTrue(heads.chatHeadManager.getChatHeads().isEmpty());
    }

    // a removed notification clears unread ("clearunread"); "clear" cancels on opening
    @Test
    public void removedNotificationClearsUnreadAndOpeningCancels() {
        // With 'clearunread' on, removing the first chat's notification zeroes its unread count
        // while the other chat keeps its 1.
        prefs.edit().putBoolean("clearunread", true).apply();
        StatusBarNotification sbn = post("com.whatsapp", whatsApp("hi"));
        post("org.telegram.messenger", telegram("yo"));
        listener.onNotificationRemoved(sbn);
        assertEquals(0, heads.chatHeadManager.findChatHeadByKey(ANN).getUnreadCount());
        assertEquals(1, heads.chatHeadManager.findChatHeadByKey(BOB).getUnreadCount());

        // With 'clear' set, opening the second chat removes its stored notification id, which was
        // present beforehand.
        prefs.edit().putBoolean("clear", true).apply();
        assertNotNull(NotificationWear.notificationID.get(BOB));
        heads.chatHeadManager.selectChatHead(BOB);
        idle();
        assertNull(NotificationWear.notificationID.get(BOB));
    }

    /**
     * Returns the newest adapter item for the key, which assumes the key already has an adapter.
     */
    private ChatMessage last(String key) {
        ChatArrayAdapter chat = heads.arrayMap.get(key);
        return chat.getItem(chat.getCount() - 1);
    }

    /**
     * Ticker-only note under ANN's title with no reply action, so that chat shows no reply row.
     */
    private NotificationCompat.Builder whatsApp(String text) {
        return note("Ann", text).setTicker("Message from Ann");
    }

    /**
     * Note under BOB's title carrying the reply action, so that chat shows a reply row and can
     * send.
     */
    private NotificationCompat.Builder telegram(String text) {
        return note("Bob", text).addAction(reply());
    }

    private NotificationCompat.Builder note(String title, String text) {
        return new NotificationCompat.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text);
    }

    /**
     * Uses the package as both package and op package, a fresh id, a null tag and the current
     * time, delivers the notification straight to the listener, and idles so the heads have
     * handled it before returning.
     */
    private StatusBarNotification post(String pkg, NotificationCompat.Builder note) {
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id++, null, 0, 0, note.build(),
                Process.myUserHandle(), null, System.currentTimeMillis());
        listener.onNotificationPosted(sbn);
        idle();
        return sbn;
    }

    /**
     * Records a move-to-foreground event for the package at the current time in the shadow usage
     * stats, then advances the main looper 10 ms so a foreground check can read it.
     */
    private void toFront(String pkg) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the first recorded broadcast with the action, or null. Broadcasts stay recorded for
     * the whole test, so an earlier match wins over a later one.
     */
    private Intent broadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    /**
     * Runs the main-looper tasks that are due now, without moving the clock forward.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
