/*
 * Stand-in for the chat heads library (com.flipkart.chatheads), written for this project from the
 * calls the app makes. It is not the published library.
 */
package com.flipkart.chatheads.ui;

import android.view.WindowManager;

import com.flipkart.chatheads.ui.container.DefaultChatHeadManager;

/**
 * How the heads are laid out: minimized (a stack at the screen edge) or maximized (a row at the
 * top with the hero's view below). The hero is the head whose conversation is in front.
 */
public abstract class ChatHeadArrangement {

    public static final String BUNDLE_HERO_INDEX_KEY = "hero_index";

    int heroIndex = 0;

    public int getHeroIndex() {
        return heroIndex;
    }

    public void setHeroIndex(int heroIndex) {
        this.heroIndex = heroIndex;
    }

    /**
     * Places the heads inside the manager's container and writes the overlay window's size,
     * place and flags into params; the manager applies them afterwards.
     */
    public abstract void layout(DefaultChatHeadManager manager, WindowManager.LayoutParams params);

    public abstract void onHeadClicked(DefaultChatHeadManager manager, ChatHead head);
}
