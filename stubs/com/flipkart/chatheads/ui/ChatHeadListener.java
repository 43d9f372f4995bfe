/*
 * Stand-in for the chat heads library (com.flipkart.chatheads), written for this project from the
 * calls the app makes. It is not the published library.
 */
package com.flipkart.chatheads.ui;

/**
 * Told when a head goes away (userTriggered: the user closed it, not the app) and when the heads
 * switch between minimized and maximized.
 */
public interface ChatHeadListener {
    void onChatHeadRemoved(String key, boolean userTriggered);

    void onChatHeadArrangementChanged(ChatHeadArrangement oldArrangement, ChatHeadArrangement newArrangement);
}
