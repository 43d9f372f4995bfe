/*
 * Pairs a chat's display name with an icon drawable, both public and possibly null.
 */
package net.ralvivan.directchat;

import android.graphics.drawable.Drawable;

public class RecentChatList {

    public String name = null;
    public Drawable draw = null;

    public RecentChatList(String name, Drawable draw) {
        this.name = name;
        this.draw = draw;
    }
}
