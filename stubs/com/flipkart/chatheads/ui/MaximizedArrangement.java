/*
 * Stand-in for the chat heads library (com.flipkart.chatheads), written for this project from the
 * calls the app makes. It is not the published library.
 */
package com.flipkart.chatheads.ui;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.flipkart.chatheads.ChatHeadUtils;
import com.flipkart.chatheads.ui.container.DefaultChatHeadManager;

/**
 * The heads in a row along the top of a full screen window, the hero's view (from the manager's
 * view adapter) filling the space below. Tapping another head makes it the hero; tapping the hero,
 * the dimmed background or Back minimizes.
 */
public class MaximizedArrangement extends ChatHeadArrangement {

    @Override
    public void layout(DefaultChatHeadManager manager, WindowManager.LayoutParams params) {
        int spacing = ChatHeadUtils.dpToPx(manager.getContext(), 8);
        int width = manager.getConfig().getHeadWidth();
        int height = manager.getConfig().getHeadHeight();

        manager.getContainer().setBackgroundColor(0x99000000);
        manager.getContainer().setClickable(true);

        for (int i = 0; i < manager.getChatHeads().size(); i++) {
            ChatHead head = manager.getChatHeads().get(i);
            head.setX(spacing + i * (width + spacing));
            head.setY(spacing);
        }

        FrameLayout.LayoutParams heroParams = (FrameLayout.LayoutParams) manager.getHeroFrame().getLayoutParams();
        heroParams.topMargin = height + 2 * spacing;
        manager.getHeroFrame().setLayoutParams(heroParams);
        if (heroIndex < manager.getChatHeads().size())
            manager.showHeroView(manager.getChatHeads().get(heroIndex));

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        // Focusable, so the reply box in the hero's view can take the keyboard.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    }

    @Override
    public void onHeadClicked(DefaultChatHeadManager manager, ChatHead head) {
        int index = manager.getChatHeads().indexOf(head);
        if (index == heroIndex) {
            manager.setArrangement(MinimizedArrangement.class, null);
        } else {
            manager.selectChatHead(head.getKey());
        }
    }
}
