package net.ralvivan.directchat;

import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipkart.chatheads.ChatHeadUtils;
import com.flipkart.chatheads.ui.ChatHead;
import com.flipkart.chatheads.ui.ChatHeadArrangement;
import com.flipkart.chatheads.ui.ChatHeadListener;
import com.flipkart.chatheads.ui.ChatHeadViewAdapter;
import com.flipkart.chatheads.ui.MaximizedArrangement;
import com.flipkart.chatheads.ui.MinimizedArrangement;
import com.flipkart.chatheads.ui.container.DefaultChatHeadManager;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralvivan.directchat.Adapters.ChatArrayAdapter;
import net.ralvivan.directchat.Adapters.RecentAdapter;
import net.ralvivan.directchat.Adapters.setDrawable;
import net.ralvivan.directchat.FrontPage.MainScreen;
import net.ralvivan.directchat.Helper.CustomChatHeadConfig;
import net.ralvivan.directchat.Settings.SettingsActivity;

/**
 * Shows the chat heads over other apps. NotificationService binds it and hands it each message
 * (addChatHead); every conversation, keyed "package#name", keeps its messages in a
 * ChatArrayAdapter (arrayMap) and its chat window in viewCache. Tapping a head opens that window
 * below the row of heads, where the user reads and answers.
 */
public class ChatHeadService extends Service {

    /** True from onCreate to onDestroy. */
    public static boolean isActive = false;
    /**
     * When the "pause" setting was last changed. While "pause" is on, no heads come up for
     * "pauseValue" minutes after this time.
     */
    public static long onPauseTime = 0;

    static final String RECENTTAG = "chat#recenttag";

    public DefaultChatHeadManager chatHeadManager;
    public Map<String, ChatArrayAdapter> arrayMap = new HashMap<String, ChatArrayAdapter>();
    public Map<String, View> viewCache = new HashMap<String, View>();
    /** The Y a message preview moves to while the keyboard is up: a quarter of the screen height. */
    public int keyboardPreviewY;

    SharedPreferences prefs;
    Context themed;
    Handler handler;
    MessagePreview preview;
    View recentView;
    RecentAdapter recentAdapter;
    String foregroundApp;
    long foregroundCheckedAt = 0;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public ChatHeadService getService() {
            return ChatHeadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Sizes come from "bubblesize" (head diameter in dp, default 56, at least 24) and "hidden"
     * (percent of the head hidden past the edge when minimized, default 0, at most 86). The window
     * type is the overlay type on O and later; before O it is TYPE_SYSTEM_ERROR with "lockheads"
     * (heads over the lock screen) and TYPE_PHONE otherwise.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        isActive = true;
        // EmojiEditText needs a provider before it is inflated.
        EmojiManager.install(new GoogleEmojiProvider());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        themed = new ContextThemeWrapper(this, R.style.AppTheme);
        handler = new Handler(Looper.getMainLooper());

        applySizes();
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        keyboardPreviewY = screenHeight / 4;

        int windowType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if (prefs.getBoolean("lockheads", false))
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        else
            windowType = WindowManager.LayoutParams.TYPE_PHONE;

        chatHeadManager = new DefaultChatHeadManager(this, windowType);
        chatHeadManager.setConfig(new CustomChatHeadConfig(this, 0, screenHeight / 5));
        chatHeadManager.setViewAdapter(new ChatHeadViewAdapter() {
            @Override
            public View attachView(String key, ChatHead chatHead, ViewGroup parent) {
                return key.equals(RECENTTAG) ? openRecent() : openChat(key);
            }
        });
        chatHeadManager.setListener(new ChatHeadListener() {
            @Override
            public void onChatHeadRemoved(String key, boolean userTriggered) {
                chatClosed(key, userTriggered);
            }

            @Override
            public void onChatHeadArrangementChanged(ChatHeadArrangement oldArrangement, ChatHeadArrangement newArrangement) {
                boolean maximized = newArrangement instanceof MaximizedArrangement;
                updateAlpha(maximized);
                if (maximized && preview != null)
                    preview.dismiss();
            }
        });
        prefs.registerOnSharedPreferenceChangeListener(sizeListener);
    }

    private void applySizes() {
        CustomChatHeadConfig.diameter = Math.max(24, intPref("bubblesize", 56));
        MinimizedArrangement.hidden = (int) (Math.min(intPref("hidden", 0) / 100.0, 0.86)
                * ChatHeadUtils.dpToPx(this, CustomChatHeadConfig.diameter));
    }

    /**
     * A new "bubblesize" reaches the running heads: their size, their pictures and the part of
     * them hidden at the edge. Kept in a field, as preferences hold their listeners weakly.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener sizeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (!"bubblesize".equals(key))
                return;
            applySizes();
            Point start = chatHeadManager.getConfig().getInitialPosition();
            chatHeadManager.setConfig(new CustomChatHeadConfig(ChatHeadService.this, start.x, start.y));
            for (ChatHead head : chatHeadManager.getChatHeads())
                new setDrawable(head).execute(new String[]{"", head.getKey()});
        }
    };

    @Override
    public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(sizeListener);
        handler.removeCallbacks(closeHeadsCheck);
        removeAllChatHeads();
        isActive = false;
        super.onDestroy();
    }

    /**
     * Shows an incoming message. Nothing shows for a muted chat ("Mute: " + key), while heads are
     * paused, or while a blacklisted app (preference named by its package) is in front. A repeat of
     * the chat's last message is skipped: the same text and picture, and with extender (the time is
     * the message's own) also the same time. Otherwise the message joins the chat, its head comes
     * up (or gains an unread count) and a preview shows beside it unless the chat is open.
     */
    public void addChatHead(String key, Spannable text, Long time, byte[] image, boolean extender) {
        if (prefs.getBoolean("Mute: " + key, false) || isPaused())
            return;
        String app = foregroundApp();
        if (app != null && prefs.getBoolean(app, false))
            return;

        ChatArrayAdapter adapter = getAdapter(key);
        if (adapter.getCount() > 0 && adapter.getPrevMsg().toString().equals(text.toString())
                && Arrays.equals(adapter.getPrevByteArray(), image)
                && (!extender || adapter.getPrevTime().equals(time)))
            return;
        adapter.setCurrentMsg(text);
        adapter.setCurrentTime(time);
        adapter.setByteArray(image);

        ChatHead head = chatHeadManager.findChatHeadByKey(key);
        if (head == null) {
            head = chatHeadManager.addChatHead(key, false, true);
            int padding = ChatHeadUtils.dpToPx(this, 2);
            head.setPadding(padding, padding, padding, padding);
            head.setBackground(ContextCompat.getDrawable(this, R.drawable.profile_decorator));
            new setDrawable(head).execute(new String[]{"", key});
            updateAlpha(isMaximized());
        }

        SpannableString message = new SpannableString(text);
        chatText(key, message, time, false, image, true);
        if (!isOpen(key))
            displayPreview(message, new SpannableString(""), key, time, !isMaximized());

        if (RecentAdapter.recentList.remove(key))
            postRefreshRecent();

        handler.removeCallbacks(closeHeadsCheck);
        handler.postDelayed(closeHeadsCheck, 2000);
    }

    /**
     * Adds a message to the chat's list: outgoing ones on the right, incoming ones on the left.
     * With unread, an incoming message adds one to its head's unread count unless the chat is open.
     */
    public void chatText(String key, SpannableString text, long time, boolean outgoing, byte[] image, boolean unread) {
        ChatArrayAdapter adapter = getAdapter(key);
        adapter.add(new ChatMessage(!outgoing, text, time, image));
        adapter.notifyItemInserted(adapter.getCount() - 1);
        // The row before loses its read ticks, which only the newest message shows.
        if (adapter.getCount() > 1)
            adapter.notifyItemChanged(adapter.getCount() - 2);

        View window = viewCache.get(key);
        if (window != null)
            ((RecyclerView) window.findViewById(R.id.chat_window_list)).scrollToPosition(adapter.getCount() - 1);

        ChatHead head = chatHeadManager.findChatHeadByKey(key);
        if (unread && head != null && !isOpen(key))
            head.setUnreadCount(head.getUnreadCount() + 1);
    }

    /**
     * Answers the chat through its notification: the text goes into the results of the stored
     * remote inputs, together with the notification's text extras, and the stored reply intent is
     * sent with it. Without a reply route the user is told so.
     */
    public void replyLastNotification(String text, String key, Context context) {
        RemoteInput[] stored = NotificationWear.remoteMap.get(key);
        PendingIntent reply = NotificationWear.replyIntent.get(key);
        List<RemoteInput> inputs = new ArrayList<RemoteInput>();
        if (stored != null)
            for (RemoteInput input : stored)
                if (input != null)
                    inputs.add(input);
        if (inputs.isEmpty() || reply == null) {
            Toast.makeText(context, R.string.chat_window_no_reply, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();
        Bundle extras = NotificationWear.bundleMap.get(key);
        if (extras != null) {
            for (String name : extras.keySet()) {
                Object value = extras.get(name);
                if (value instanceof CharSequence)
                    intent.putExtra(name, (CharSequence) value);
            }
        }
        Bundle results = new Bundle();
        for (RemoteInput input : inputs)
            results.putCharSequence(input.getResultKey(), text);
        RemoteInput.addResultsToIntent(inputs.toArray(new RemoteInput[0]), intent, results);
        try {
            reply.send(context, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.chat_window_no_reply, Toast.LENGTH_SHORT).show();
        }
    }

    public void clearCounter(String key) {
        ChatHead head = chatHeadManager.findChatHeadByKey(key);
        if (head != null)
            head.setUnreadCount(0);
    }

    /**
     * Clears the unread counts of every head of the package.
     */
    public void clearUnread(String packageName) {
        for (ChatHead head : chatHeadManager.getChatHeads()) {
            if (head.getKey().startsWith(packageName + "#"))
                head.setUnreadCount(0);
        }
    }

    /**
     * Shows a message preview beside the head of key. While another chat's preview shows, or the
     * user is typing in one, the message waits in that preview's "new message" row instead.
     */
    public void displayPreview(SpannableString message, SpannableString subtitle, String key, Long time, boolean useInitialPosition) {
        if (preview != null && preview.isDisplaying()
                && (!key.equals(preview.chatKey) || preview.isReplyVisible())) {
            MessagePreview.pendingPreviews.clear();
            MessagePreview.pendingPreviews.add(new MessagePreview(this, message, subtitle, key, time, useInitialPosition, this));
            MessagePreview.pending = true;
            preview.setNewMessage();
            return;
        }
        if (preview != null)
            preview.dismiss();
        preview = new MessagePreview(this, message, subtitle, key, time, useInitialPosition, this);
        preview.getView();
        preview.showPreview();
    }

    public boolean isReplyVisible(String key) {
        View window = viewCache.get(key);
        return window != null && window.findViewById(R.id.chat_window_reply).getVisibility() == View.VISIBLE;
    }

    public void toggleReply(String key, boolean show) {
        View window = viewCache.get(key);
        if (window != null)
            window.findViewById(R.id.chat_window_reply).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a head's picture (runs off the main thread through setDrawable). It is the profile
     * picture NotificationService saved for the chat, else the app's icon, cut to a circle. Flag
     * "%" asks for the plain picture of a recent chats row. A head also gets a border of
     * "chatborder" dp (white, or the app's top colour with "borderColor") and, with "badgeicon",
     * the app's badge on its lower right. The recent chats head shows how many chats it holds.
     */
    public Drawable setChatHeadDrawable(String flag, String key) {
        int size = ChatHeadUtils.dpToPx(this, CustomChatHeadConfig.diameter);
        if (key.equals(RECENTTAG))
            return new BitmapDrawable(getResources(), recentPicture(size));

        String pkg = packageOf(key);
        Bitmap picture = null;
        if (key.equals(ownChatKey())) {
            picture = BitmapFactory.decodeResource(getResources(), R.drawable.model);
        } else {
            File saved = new File(getDir("chatbubbles", Context.MODE_PRIVATE), key + ".png");
            if (saved.exists())
                picture = BitmapFactory.decodeFile(saved.getPath());
        }
        if (picture == null)
            picture = appIcon(pkg, size);

        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(picture, null, new Rect(0, 0, size, size), paint);
        if (flag.equals("%"))
            return new BitmapDrawable(getResources(), out);

        int border = ChatHeadUtils.dpToPx(this, intPref("chatborder", 0));
        if (border > 0) {
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(border);
            stroke.setColor(prefs.getBoolean("borderColor", false) ? topColor(pkg) : Color.WHITE);
            canvas.drawCircle(size / 2f, size / 2f, (size - border) / 2f, stroke);
        }
        if (prefs.getBoolean("badgeicon", false)) {
            File badge = new File(getDir("badges", Context.MODE_PRIVATE), pkg + ".png");
            Bitmap badgeBitmap = badge.exists() ? BitmapFactory.decodeFile(badge.getPath()) : null;
            if (badgeBitmap != null)
                canvas.drawBitmap(badgeBitmap, null, new Rect(size * 2 / 3, size * 2 / 3, size, size), null);
        }
        return new BitmapDrawable(getResources(), out);
    }

    /**
     * Sets the heads' alpha: opaque while maximized, else "bubblealpha" percent (default 100).
     */
    public void updateAlpha(boolean maximized) {
        float alpha = maximized ? 1f : intPref("bubblealpha", 100) / 100f;
        for (ChatHead head : chatHeadManager.getChatHeads())
            head.setAlpha(alpha);
    }

    /**
     * Sets the alpha of every chat window to value percent ("chatalpha", default 100).
     */
    public void updateChatWindowAlpha(Context context, int value) {
        for (View window : viewCache.values())
            window.setAlpha(value / 100f);
        if (recentView != null)
            recentView.setAlpha(value / 100f);
    }

    public void removeAllChatHeads() {
        chatHeadManager.removeAllChatHeads(false);
        if (preview != null)
            preview.dismiss();
    }

    public void toggleArrangement() {
        if (isMaximized())
            chatHeadManager.setArrangement(MinimizedArrangement.class, null);
        else
            chatHeadManager.setArrangement(MaximizedArrangement.class, null);
    }

    /**
     * The chat window of key, built on first use and restyled each time it opens. Opening reads
     * the chat: its unread count and preview go, and with "clear" its notification is cancelled.
     */
    View openChat(String key) {
        View window = viewCache.get(key);
        if (window == null) {
            window = buildChatWindow(key);
            viewCache.put(key, window);
        }
        styleChatWindow(window, packageOf(key));
        toggleReply(key, key.equals(ownChatKey()) || NotificationWear.remoteMap.containsKey(key));

        RecyclerView list = (RecyclerView) window.findViewById(R.id.chat_window_list);
        ChatArrayAdapter adapter = getAdapter(key);
        if (list.getAdapter() != adapter)
            list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        list.scrollToPosition(adapter.getCount() - 1);
        window.setAlpha(intPref("chatalpha", 100) / 100f);

        clearCounter(key);
        if (preview != null && key.equals(preview.chatKey))
            preview.dismiss();
        if (prefs.getBoolean("clear", false))
            deleteNotification(key);
        RecentAdapter.recentList.remove(key);
        postRefreshRecent();
        return window;
    }

    private View buildChatWindow(final String key) {
        View window = LayoutInflater.from(themed).inflate(R.layout.chat_window, null, false);
        ((TextView) window.findViewById(R.id.chat_window_title)).setText(key.substring(key.indexOf('#') + 1));

        RecyclerView list = (RecyclerView) window.findViewById(R.id.chat_window_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(themed);
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);

        final EmojiEditText input = (EmojiEditText) window.findViewById(R.id.chat_window_input);
        window.findViewById(R.id.chat_window_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(key, input);
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEND)
                    return false;
                send(key, input);
                return true;
            }
        });
        window.findViewById(R.id.chat_window_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConversation(key);
            }
        });
        window.findViewById(R.id.chat_window_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatHeadManager.removeChatHead(key, true);
            }
        });
        return window;
    }

    /**
     * Colours of the app's theme (Themes): "bg: ", "top: ", "inputColor: ", "inputTextColor: ",
     * "send: " and the "input: " style, "rectangle" (a flat bar) or any other (a rounded box).
     */
    private void styleChatWindow(View window, String pkg) {
        int top = topColor(pkg);
        int defaultBg = MainScreen.chatbgColor.containsKey(pkg) ? MainScreen.chatbgColor.get(pkg)
                : ContextCompat.getColor(this, R.color.defaultBg);
        int inputColor = prefs.getInt("inputColor: " + pkg, Color.WHITE);

        window.setBackgroundColor(prefs.getInt("bg: " + pkg, defaultBg));
        window.findViewById(R.id.chat_window_top).setBackgroundColor(top);
        EmojiEditText input = (EmojiEditText) window.findViewById(R.id.chat_window_input);
        input.setTextColor(prefs.getInt("inputTextColor: " + pkg, Color.BLACK));
        ((ImageView) window.findViewById(R.id.chat_window_send))
                .setColorFilter(prefs.getInt("send: " + pkg, top), PorterDuff.Mode.SRC_IN);

        View replyBar = window.findViewById(R.id.chat_window_reply);
        if (prefs.getString("input: " + pkg, "rectangle").equals("rectangle")) {
            replyBar.setBackgroundColor(inputColor);
            input.setBackground(null);
        } else {
            replyBar.setBackgroundColor(Color.TRANSPARENT);
            GradientDrawable box = new GradientDrawable();
            box.setColor(inputColor);
            box.setCornerRadius(ChatHeadUtils.dpToPx(this, 20));
            input.setBackground(box);
        }
    }

    /**
     * Sends the typed text (the app's own chat answers through CreateSession) and shows it as an
     * outgoing message. Blank text is ignored.
     */
    private void send(String key, EmojiEditText input) {
        String text = input.getText().toString();
        if (text.trim().isEmpty())
            return;
        if (key.equals(ownChatKey()))
            new CreateSession(this, text).execute();
        else
            replyLastNotification(text, key, this);
        chatText(key, new SpannableString(text), System.currentTimeMillis(), true, null, false);
        input.setText("");
    }

    /**
     * Opens the conversation in its app through the notification's content intent, or the intent
     * cached under the chat's name (the app's own chat reopens the front page), or the app's
     * launcher screen when there is neither, and minimizes the heads.
     */
    private void openConversation(String key) {
        PendingIntent open = NotificationWear.openConv.get(key);
        if (open == null)
            open = PendingIntentCache.pendingIntents.get(key.substring(key.indexOf("#") + 1));
        try {
            if (open != null) {
                open.send();
            } else {
                Intent launch = getPackageManager().getLaunchIntentForPackage(packageOf(key));
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launch);
                }
            }
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        chatHeadManager.setArrangement(MinimizedArrangement.class, null);
    }

    /**
     * The view of the recent chats head: the closed chats, reopened by a tap, removed by the bin.
     */
    View openRecent() {
        if (recentView == null) {
            recentView = LayoutInflater.from(themed).inflate(R.layout.chat_head_recent, null, false);
            recentView.findViewById(R.id.chat_head_recent_title)
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            RecyclerView list = (RecyclerView) recentView.findViewById(R.id.chat_head_recent_list);
            list.setLayoutManager(new LinearLayoutManager(themed));
            recentAdapter = new RecentAdapter(themed, chatHeadManager, (RelativeLayout) recentView);
            list.setAdapter(recentAdapter);
        }
        recentAdapter.notifyDataSetChanged();
        recentView.setAlpha(intPref("chatalpha", 100) / 100f);
        return recentView;
    }

    /**
     * A head went away. When the user closed it: with "closeclear" its notification is cancelled;
     * with "recenthead" (Pro) the chat joins the recent chats head, else with "chatHistory" its
     * messages are dropped.
     */
    void chatClosed(String key, boolean userTriggered) {
        if (key.equals(RECENTTAG))
            return;
        if (preview != null && key.equals(preview.chatKey))
            preview.dismiss();
        if (!userTriggered)
            return;
        if (prefs.getBoolean("closeclear", false))
            deleteNotification(key);
        if (prefs.getBoolean("recenthead", false) && MainScreen.isPro(this)) {
            if (!RecentAdapter.recentList.contains(key))
                RecentAdapter.recentList.add(key);
            ChatHead recent = chatHeadManager.addChatHead(RECENTTAG, true, true);
            new setDrawable(recent).execute(new String[]{"", RECENTTAG});
            updateAlpha(isMaximized());
            postRefreshRecent();
        } else if (prefs.getBoolean("chatHistory", false)) {
            arrayMap.remove(key);
            viewCache.remove(key);
        }
    }

    /**
     * Brings the recent chats head up to date after its list changed, or removes it once the list
     * is empty. Posted, because the list changes while the heads are being laid out.
     */
    private void postRefreshRecent() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ChatHead recent = chatHeadManager.findChatHeadByKey(RECENTTAG);
                if (recent == null)
                    return;
                if (RecentAdapter.recentList.isEmpty()) {
                    chatHeadManager.removeChatHead(RECENTTAG, false);
                    return;
                }
                new setDrawable(recent).execute(new String[]{"", RECENTTAG});
                if (recentAdapter != null)
                    recentAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * With "closeheads", every 2 s while heads show: the heads of the app in front close.
     */
    private final Runnable closeHeadsCheck = new Runnable() {
        @Override
        public void run() {
            if (!prefs.getBoolean("closeheads", false) || chatHeadManager.getChatHeads().isEmpty())
                return;
            String app = foregroundApp();
            if (app != null) {
                for (ChatHead head : new ArrayList<ChatHead>(chatHeadManager.getChatHeads())) {
                    if (head.getKey().startsWith(app + "#"))
                        chatHeadManager.removeChatHead(head.getKey(), false);
                }
            }
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * The package of the app last moved to the front, from usage events, or null without usage
     * access. Each call reads only the events since the last call (the first, the last hour).
     */
    String foregroundApp() {
        if (SettingsActivity.SettingsFragment.needPermissionForBlocking(this))
            return null;
        UsageStatsManager usage = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        long from = foregroundCheckedAt > 0 ? foregroundCheckedAt : now - 60 * 60 * 1000L;
        UsageEvents events = usage.queryEvents(from, now);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                foregroundApp = event.getPackageName();
        }
        foregroundCheckedAt = now;
        return foregroundApp;
    }

    /**
     * "pause" is on and fewer than "pauseValue" minutes (default 30) have passed since it was set.
     */
    boolean isPaused() {
        return prefs.getBoolean("pause", false)
                && System.currentTimeMillis() - onPauseTime < intPref("pauseValue", 30) * 60 * 1000L;
    }

    boolean isMaximized() {
        return chatHeadManager.getActiveArrangement() instanceof MaximizedArrangement;
    }

    /**
     * The chat is on screen: heads maximized with its head as hero.
     */
    boolean isOpen(String key) {
        if (!isMaximized() || chatHeadManager.getChatHeads().isEmpty())
            return false;
        int hero = chatHeadManager.getActiveArrangement().getHeroIndex();
        return chatHeadManager.getChatHeads().get(hero).getKey().equals(key);
    }

    private ChatArrayAdapter getAdapter(String key) {
        ChatArrayAdapter adapter = arrayMap.get(key);
        if (adapter == null) {
            adapter = new ChatArrayAdapter(themed, key, packageOf(key));
            arrayMap.put(key, adapter);
        }
        return adapter;
    }

    private void deleteNotification(String key) {
        Intent delete = new Intent("delete");
        delete.putExtra("deleteKey", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(delete);
    }

    private int topColor(String pkg) {
        int color = MainScreen.topColor.containsKey(pkg) ? MainScreen.topColor.get(pkg)
                : ContextCompat.getColor(this, R.color.colorPrimary);
        return prefs.getInt("top: " + pkg, color);
    }

    private Bitmap appIcon(String pkg, int size) {
        Drawable icon;
        try {
            icon = getPackageManager().getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            icon = getPackageManager().getDefaultActivityIcon();
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, size, size);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    private Bitmap recentPicture(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 2.5f);
        canvas.drawText(String.valueOf(RecentAdapter.recentList.size()), size / 2f,
                size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    private String ownChatKey() {
        return "dc#" + getString(R.string.app_name);
    }

    private static String packageOf(String key) {
        return key.contains("#") ? key.substring(0, key.indexOf('#')) : key;
    }

    /**
     * Reads an int setting that may also be stored as text (a list preference).
     */
    int intPref(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            try {
                return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue)));
            } catch (NumberFormatException n) {
                return defaultValue;
            }
        }
    }
}
