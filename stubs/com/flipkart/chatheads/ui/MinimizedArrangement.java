/*
 * Stand-in for the chat heads library (com.flipkart.chatheads), written for this project from the
 * calls the app makes. It is not the published library.
 */
package com.flipkart.chatheads.ui;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.flipkart.chatheads.ui.container.DefaultChatHeadManager;

/**
 * All heads stacked at the configured initial position, the hero on top. The small window that
 * holds the stack is moved left by hidden px, so that much of the heads sits past the screen
 * edge. Tapping the stack maximizes with the tapped head as hero.
 */
public class MinimizedArrangement extends ChatHeadArrangement {

    /** Pixels of the stack hidden past the left screen edge; the app sets it from "hidden". */
    public static int hidden = 0;

    @Override
    public void layout(DefaultChatHeadManager manager, WindowManager.LayoutParams params) {
        manager.showHeroView(null);
        manager.getContainer().setBackgroundColor(Color.TRANSPARENT);
        manager.getContainer().setClickable(false);

        for (ChatHead head : manager.getChatHeads()) {
            head.setX(0);
            head.setY(0);
        }
        if (heroIndex < manager.getChatHeads().size())
            manager.getChatHeads().get(heroIndex).bringToFront();

        Point start = manager.getConfig().getInitialPosition();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = start.x - hidden;
        params.y = start.y;
        // The stack never takes key focus, so typing in the app below keeps working.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    }

    @Override
    public void onHeadClicked(DefaultChatHeadManager manager, ChatHead head) {
        Bundle extras = new Bundle();
        extras.putInt(BUNDLE_HERO_INDEX_KEY, manager.getChatHeads().indexOf(head));
        manager.setArrangement(MaximizedArrangement.class, extras);
    }
}
