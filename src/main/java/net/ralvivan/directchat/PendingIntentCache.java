package net.ralvivan.directchat;

import android.app.PendingIntent;

import java.util.HashMap;
import java.util.Map;

/**
 * PendingIntents kept by title, e.g. the one that reopens the front page.
 */
public class PendingIntentCache {

    public static Map<String, PendingIntent> pendingIntents = new HashMap<String, PendingIntent>();
}
