/*
 * Stand-in for the chat heads library (com.flipkart.chatheads), written for this project from the
 * calls the app makes. It is not the published library.
 */
package com.flipkart.chatheads.ui.container;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.flipkart.chatheads.ui.ChatHead;
import com.flipkart.chatheads.ui.ChatHeadArrangement;
import com.flipkart.chatheads.ui.ChatHeadConfig;
import com.flipkart.chatheads.ui.ChatHeadListener;
import com.flipkart.chatheads.ui.ChatHeadViewAdapter;
import com.flipkart.chatheads.ui.MaximizedArrangement;
import com.flipkart.chatheads.ui.MinimizedArrangement;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the heads, keyed by String, as views in one overlay window of the given type. The window
 * is added with the first head and removed with the last. A tap on a head goes to the active
 * arrangement; a long press closes a head that is not sticky.
 */
public class DefaultChatHeadManager {

    private final Context context;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams windowParams;
    private final FrameLayout container;
    private final FrameLayout heroFrame;
    private final List<ChatHead> chatHeads = new ArrayList<ChatHead>();
    private final MinimizedArrangement minimizedArrangement = new MinimizedArrangement();
    private final MaximizedArrangement maximizedArrangement = new MaximizedArrangement();
    private ChatHeadArrangement activeArrangement = minimizedArrangement;
    private ChatHeadConfig config = new ChatHeadConfig();
    private ChatHeadViewAdapter viewAdapter;
    private ChatHeadListener listener;
    private String heroViewKey;
    private boolean windowShown = false;

    public DefaultChatHeadManager(Context context, int windowType) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowParams = new WindowManager.LayoutParams(windowType);
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        // Back and a tap on the dimmed background minimize the maximized heads.
        container = new FrameLayout(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && activeArrangement instanceof MaximizedArrangement) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        setArrangement(MinimizedArrangement.class, null);
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setArrangement(MinimizedArrangement.class, null);
            }
        });
        container.setClickable(false);

        heroFrame = new FrameLayout(context);
        heroFrame.setClickable(true);
        heroFrame.setVisibility(View.GONE);
        container.addView(heroFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Context getContext() {
        return context;
    }

    public ChatHeadConfig getConfig() {
        return config;
    }

    public void setConfig(ChatHeadConfig config) {
        this.config = config;
        for (ChatHead head : chatHeads)
            head.setLayoutParams(new FrameLayout.LayoutParams(config.getHeadWidth(), config.getHeadHeight()));
        refresh();
    }

    public void setViewAdapter(ChatHeadViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
    }

    public void setListener(ChatHeadListener listener) {
        this.listener = listener;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public FrameLayout getHeroFrame() {
        return heroFrame;
    }

    public List<ChatHead> getChatHeads() {
        return chatHeads;
    }

    public ChatHeadArrangement getActiveArrangement() {
        return activeArrangement;
    }

    public ChatHead findChatHeadByKey(String key) {
        for (ChatHead head : chatHeads) {
            if (head.getKey().equals(key))
                return head;
        }
        return null;
    }

    /**
     * Returns the head for key, adding it first when there is none. A new head tops the minimized
     * stack. Heads appear at once; animated is accepted for the callers and not used.
     */
    public ChatHead addChatHead(String key, boolean isSticky, boolean animated) {
        ChatHead head = findChatHeadByKey(key);
        if (head != null)
            return head;

        head = new ChatHead(context, key, isSticky);
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeArrangement.onHeadClicked(DefaultChatHeadManager.this, (ChatHead) v);
            }
        });
        head.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ChatHead pressed = (ChatHead) v;
                if (pressed.isSticky())
                    return false;
                removeChatHead(pressed.getKey(), true);
                return true;
            }
        });
        chatHeads.add(head);
        container.addView(head, new FrameLayout.LayoutParams(config.getHeadWidth(), config.getHeadHeight()));
        if (activeArrangement instanceof MinimizedArrangement)
            activeArrangement.setHeroIndex(chatHeads.size() - 1);
        refresh();
        return head;
    }

    /**
     * Takes the head off the screen. The hero index follows the remaining heads, and the heads
     * minimize when the hero itself goes. Returns false for an unknown key.
     */
    public boolean removeChatHead(String key, boolean userTriggered) {
        ChatHead head = findChatHeadByKey(key);
        if (head == null)
            return false;

        int index = chatHeads.indexOf(head);
        int hero = activeArrangement.getHeroIndex();
        chatHeads.remove(index);
        container.removeView(head);

        if (index < hero)
            activeArrangement.setHeroIndex(hero - 1);
        else if (index == hero)
            activeArrangement.setHeroIndex(Math.max(0, chatHeads.size() - 1));
        if (index == hero && activeArrangement instanceof MaximizedArrangement)
            setArrangement(MinimizedArrangement.class, null);
        else
            refresh();

        if (listener != null)
            listener.onChatHeadRemoved(key, userTriggered);
        return true;
    }

    public void removeAllChatHeads(boolean userTriggered) {
        List<ChatHead> all = new ArrayList<ChatHead>(chatHeads);
        for (ChatHead head : all) {
            removeChatHead(head.getKey(), userTriggered);
        }
    }

    /**
     * Maximizes with the head for key as hero, showing its view.
     */
    public void selectChatHead(String key) {
        ChatHead head = findChatHeadByKey(key);
        if (head == null)
            return;
        Bundle extras = new Bundle();
        extras.putInt(ChatHeadArrangement.BUNDLE_HERO_INDEX_KEY, chatHeads.indexOf(head));
        setArrangement(MaximizedArrangement.class, extras);
    }

    /**
     * Switches to the given arrangement (MinimizedArrangement or MaximizedArrangement), keeping the
     * hero unless extras name another by BUNDLE_HERO_INDEX_KEY. With no heads nothing maximizes.
     */
    public void setArrangement(Class<? extends ChatHeadArrangement> arrangement, Bundle extras) {
        ChatHeadArrangement next = (arrangement == MaximizedArrangement.class)
                ? maximizedArrangement : minimizedArrangement;
        if (chatHeads.isEmpty())
            next = minimizedArrangement;

        int hero = activeArrangement.getHeroIndex();
        if (extras != null)
            hero = extras.getInt(ChatHeadArrangement.BUNDLE_HERO_INDEX_KEY, hero);
        next.setHeroIndex(Math.max(0, Math.min(hero, chatHeads.size() - 1)));

        ChatHeadArrangement old = activeArrangement;
        activeArrangement = next;
        refresh();
        if (old != next && listener != null)
            listener.onChatHeadArrangementChanged(old, next);
    }

    /**
     * Puts the adapter's view for head below the row of heads, or hides the hero area for null.
     * The adapter is asked again whenever another head becomes the hero.
     */
    public void showHeroView(ChatHead head) {
        if (head != null && head.getKey().equals(heroViewKey)) {
            heroFrame.setVisibility(View.VISIBLE);
            return;
        }
        heroFrame.removeAllViews();
        heroViewKey = null;
        if (head == null || viewAdapter == null) {
            heroFrame.setVisibility(View.GONE);
            return;
        }
        View view = viewAdapter.attachView(head.getKey(), head, heroFrame);
        if (view != null) {
            if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
            heroFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            heroViewKey = head.getKey();
        }
        heroFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Lays the heads out again and adds, updates or removes the overlay window to match. A window
     * the system refuses (no overlay permission) is logged and tried again on the next change.
     */
    private void refresh() {
        if (chatHeads.isEmpty()) {
            showHeroView(null);
            if (windowShown) {
                windowManager.removeView(container);
                windowShown = false;
            }
            return;
        }
        activeArrangement.layout(this, windowParams);
        try {
            if (windowShown) {
                windowManager.updateViewLayout(container, windowParams);
            } else {
                windowManager.addView(container, windowParams);
                windowShown = true;
            }
        } catch (RuntimeException e) {
            Log.e("ChatHeads", "Overlay window refused", e);
        }
    }
}
