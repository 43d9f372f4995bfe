package net.ralvivan.directchat;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.util.HashMap;
import java.util.Map;

/**
 * What NotificationService learned from a chat's notification, keyed by the chat key
 * "package#name": how to reply (remote inputs, reply intent and the notification's extras), how to
 * mark it read, how to open it in its app and the system key of the notification.
 */
public class NotificationWear {

    public static Map<String, PendingIntent> readIntent = new HashMap<String, PendingIntent>();
    public static Map<String, RemoteInput[]> remoteMap = new HashMap<String, RemoteInput[]>();
    public static Map<String, PendingIntent> replyIntent = new HashMap<String, PendingIntent>();
    public static Map<String, Bundle> bundleMap = new HashMap<String, Bundle>();
    public static Map<String, PendingIntent> openConv = new HashMap<String, PendingIntent>();
    public static Map<String, String> notificationID = new HashMap<String, String>();

    public String packageName;
}
