package net.ralvivan.directchat;

import android.text.Spannable;

/**
 * One message of a chat: left is true for an incoming message, time is in ms, bmpArray holds a
 * PNG picture or null.
 */
public class ChatMessage {

    public boolean left;
    public Spannable message;
    public long time;
    public byte[] bmpArray;

    public ChatMessage(boolean left, Spannable message, long time, byte[] bmpArray) {
        this.left = left;
        this.message = message;
        this.time = time;
        this.bmpArray = bmpArray;
    }
}
