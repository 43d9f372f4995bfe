/*
 * Stand-in for the chat heads library (com.flipkart.chatheads), written for this project from the
 * calls the app makes. It is not the published library.
 */
package com.flipkart.chatheads.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the view shown below the row of heads for the hero. It is asked each time a head
 * becomes the hero of the maximized arrangement; the returned view is moved into parent.
 */
public interface ChatHeadViewAdapter {
    View attachView(String key, ChatHead chatHead, ViewGroup parent);
}
