/*
 * Turns status bar notifications from a fixed list of messaging packages, and from any other
 * package the user switches on, into local "Msg" broadcasts. Each broadcast carries a tag of the
 * form package#conversation, styled text, a time and an optional picture. onNotificationPosted has
 * one branch per package group: it pulls the sender and conversation from the title, ticker and
 * text extras, drops conversations that match the user's filters, and saves the app badge and a
 * round avatar. extractWearNotification records the reply, read and open intents in
 * NotificationWear's static maps under the same tag. MsgNotice hands each broadcast to the bound
 * ChatHeadService.
 */
package net.ralvivan.directchat;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralvivan.directchat.FrontPage.MainScreen;

/**
 * A notification listener: once the user grants notification access, the system binds it and
 * delivers every posted and removed notification. This class also starts ChatHeadService and binds
 * to it, and is the only route by which parsed messages reach that service.
 */
public class NotificationService extends NotificationListenerService {

    /**
     * True only between onServiceConnected and onServiceDisconnected. startAppService checks it so
     * that it does not bind again while a binding is live. onDestroy clears it after unbinding.
     */
    public boolean bound = false;

    /**
     * Set to this service in onCreate. The branches use it for LocalBroadcastManager and for the
     * error toast.
     */
    Context context;
    /**
     * Default shared preferences. They hold the per-package switches "app: <package>", the
     * startSet, endSet and containSet filters, and the color keys. They are loaded lazily in
     * onNotificationPosted and reloaded in MsgNotice and onNotificationRemoved.
     */
    SharedPreferences preferences;
    /**
     * Static so that the receivers, the front page and other classes all see the one bound
     * service. It stays null until the binding connects, so each use here except addChatHead
     * checks it first. addChatHead is only reached through MsgNotice, which checks it.
     */
    public static ChatHeadService chatHeadService;
    /**
     * Set in onCreate so that other classes can call the public helpers, such as
     * removeAllChatHeads or cancelNot, on the running listener.
     */
    public static NotificationService instance;
    /**
     * Carries a car-extender timestamp from the start of the first branch to the point where that
     * branch fills the broadcast. Zero means none is pending. The branch resets it to zero after
     * use so the next notification does not inherit it.
     */
    static Long pendingTimeStamp = 0L;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
        instance = this;
        // Both receivers are registered before the chat head service is started. Any "Msg"
        // broadcast sent once a notification arrives therefore already has MsgNotice listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(MsgNotice,
                new IntentFilter("Msg"));
        LocalBroadcastManager.getInstance(context).registerReceiver(DeleteNotice,
                new IntentFilter("delete"));
        startAppService(this);
    }

    @Override
    public void onDestroy() {
        // Undoes everything onCreate set up. The receivers are unregistered, the binding made in
        // startAppService is released, and bound is cleared so that a later instance binds again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MsgNotice);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DeleteNotice);
        getApplicationContext().unbindService(mConnection);
        bound = false;
        super.onDestroy();
    }

    /**
     * Picks a branch by package name. Each branch runs only if its "app: <package>" switch is on.
     * That switch defaults to on for the listed messaging packages and to off for the last two
     * branches. A branch normalises the title into a conversation name and rejects it through the
     * three filter sets. It then saves the avatar under package#name, registers the reply data,
     * sets the time and sends a "Msg" broadcast. Many branches send only if
     * extractWearNotification returned true.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {

        // Loaded on first use rather than in onCreate. Every branch below reads its switch and
        // filters from it.
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(this);

        final String packageName = sbn.getPackageName();

        // The first branch handles three packages of one messenger family. It is the only branch
        // that uses the ticker both to tell direct messages from summaries and to name the sender.
        if ((packageName.equals("com.whatsapp") || packageName.equals("com.wa")
                || packageName.equals("com.whatsapp.w4"))
                && preferences.getBoolean("app: "+packageName, true)) {

            // The badge is saved before any filtering. Even a dropped or summary notification
            // leaves the app's icon on disk, under the package name as its tag.
            saveBadge(packageName, packageName);

            // The literal "empty" serves as the marker for "no ticker text". The checks further
            // down compare against it rather than against null.
            String senderName = "empty";

            if (sbn.getNotification().tickerText != null)
                senderName = sbn.getNotification().tickerText.toString();

            final Bundle extras = sbn.getNotification().extras;

            // A notification without a title extra produces nothing in this branch. Only the badge
            // above has been saved.
            final CharSequence title = extras.getCharSequence("android.title");

            if (title != null) {

                String nameTag = title.toString();

                // Grouped notifications list their messages here. When present, the last line
                // replaces the text extra as the message shown.
                CharSequence[] extraTextLines = extras.getCharSequenceArray(
                        "android.textLines");

                Intent msgrcv = new Intent("Msg");
                // Each broadcast starts with no image. A later step replaces it only when the
                // notification carries a picture extra.
                msgrcv.putExtra("background", (byte[])null);

                CharSequence notificationText = extras.getCharSequence("android.text");

                Spannable messageText = new SpannableString(notificationText);

                final NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(
                        sbn.getNotification());

                // When the notification has a car-extender conversation, its latest timestamp is
                // taken now and kept in pendingTimeStamp. getTimeStamp also writes "time" and
                // "extender" into msgrcv at this point.
                if (carExtender.getUnreadConversation() != null)
                {
                    pendingTimeStamp = getTimeStamp(carExtender, msgrcv, sbn.getNotification());
                }

                if (carExtender.getUnreadConversation() != null)
                {
                    // Registers the reply data under package#participant. Chat heads keyed by the
                    // participant name can then answer, even before the title has been cleaned
                    // below.
                    extractWearNotification(sbn, sbn.getPackageName()+"#"+carExtender.getUnreadConversation().getParticipant());
                }

                if (extraTextLines != null) {

                    // Unread is set to 1 only when the notification lists text lines.
                    // Single-message notifications in this branch carry no unread extra.
                    msgrcv.putExtra("unread", 1);

                    messageText = new SpannableString(extraTextLines[extraTextLines.length - 1]);
                }

                Bitmap profilePic = getProfilePicture(sbn);

                // With no ticker and a title that is not the bare app name, the tag is built from
                // the title alone. This path registers reply data and the avatar for that tag but
                // sends nothing, unless the picture path further down applies.
                if (senderName.equals("empty") && !nameTag.equals("WhatsApp")) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Only on Android N and later, the trailing count or the part after the
                        // last colon is cut off. For example, "Family (3 messages)" has its last
                        // '(' at 7, and substring(0, 6) gives "Family". "Work: Ann" becomes
                        // "Work".
                        if (nameTag.contains("(") && !nameTag.startsWith("("))
                            nameTag = nameTag.substring(0, nameTag.lastIndexOf('(') - 1);
                        else if (nameTag.contains(":") && !nameTag.startsWith(":"))
                            nameTag = nameTag.substring(0, nameTag.lastIndexOf(':'));
                    }
                    // A "person @ group" title keeps only the group. For "Ann @ Work", the index
                    // of '@' is 4, so substring(6) gives "Work".
                    if (nameTag.contains(" @ "))
                        nameTag = nameTag.substring(nameTag.indexOf('@') + 2);
                    nameTag = packageName + "#" + nameTag;
                    extractWearNotification(sbn, nameTag);
                    if (profilePic != null) saveBitmap(nameTag, profilePic);
                }

                // With a ticker and a title that is only the app name, the sender is the text
                // before the first colon of the message. With no colon, the sender falls back to
                // the title. With any other titled ticker, the title itself becomes the sender.
                if (!senderName.equals("empty") && nameTag.equals("WhatsApp")) {

                    if (messageText.toString().contains(":"))
                        senderName = messageText.toString().substring(0, messageText.toString().indexOf(':'));
                    else
                        senderName = nameTag;
                }
                else if (!senderName.equals("empty"))
                    senderName = nameTag;

                String contactName;

                if (senderName.startsWith("")) {

                    contactName = senderName.substring(0);

                    // The bare app name and its web-session title mark summary or status
                    // notifications. They end processing here, after the badge and any reply data
                    // registered above.
                    if (contactName.equals("WhatsApp") || contactName.equals(
                            "WhatsApp Web")) return;

                    // The same "person @ group" reduction as for the title. It keeps the text two
                    // characters after the first '@'.
                    if (contactName.contains(" @ "))
                        try {
                            contactName = contactName.substring(contactName.indexOf('@') + 2);
                        } catch (StringIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                }
                else
                    contactName = nameTag;

                // Used only when no filter set has been saved for this package. It then serves as
                // the start, end and contain filter alike.
                Set<String> defaultStringSet = new HashSet<String>();
                defaultStringSet.add(" @*#@!");
                Set<String> startSet = preferences.getStringSet("startSet: "+packageName, defaultStringSet);
                Set<String> endSet = preferences.getStringSet("endSet: "+packageName, defaultStringSet);
                Set<String> containSet = preferences.getStringSet("containSet: "+packageName, defaultStringSet);
                // Only messages with a ticker whose contact name passes all three filters become a
                // normal broadcast. The filters compare case-insensitively against each trimmed
                // entry.
                if (!senderName.equals("empty") && !startsWithAny(contactName,startSet)
                        && !endsWithAny(contactName,endSet)
                        && !containsWithAny(contactName,containSet)) {
                    // This tag ties the avatar file, the NotificationWear maps and the chat head
                    // to one conversation. It must keep the form package#name, because addChatHead
                    // splits it at the first '#'.
                    final String conChatHead = packageName+"#"+contactName;
                    extractWearNotification(sbn, conChatHead);
                    if (profilePic != null)
                        saveBitmap(conChatHead, profilePic);
                    msgrcv.putExtra("nameTag", conChatHead);
                    // getKey exists from API 20 on. The stored key lets DeleteNotice cancel this
                    // exact notification later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                        NotificationWear.notificationID.put(conChatHead, sbn.getKey());

                    msgrcv.putExtra("extender", true);

                    // Zero means no car-extender time was captured above, so the time is computed
                    // now. Otherwise the captured value is reused, and it is cleared straight
                    // after so the next notification cannot see it.
                    if (pendingTimeStamp ==0)
                    {
                        getTimeStamp(carExtender, msgrcv, sbn.getNotification());
                    }
                    else
                    {
                        msgrcv.putExtra("time", pendingTimeStamp);
                    }

                    pendingTimeStamp = 0L;

                    String textValue = messageText.toString();

                    String senderNoColon = "";
                    String me = "";

                    // For a sender "Ann @ Work", senderNoColon is "Ann:", me is the whole sender
                    // and contactName becomes "Work". These three prefixes decide how the text is
                    // restyled below.
                    if (senderName.contains(" @ ")) {
                        senderNoColon = senderName.substring(0, senderName.indexOf('@') - 1)+":";
                        me = senderName.substring(0);
                        contactName = senderName.substring(senderName.indexOf('@') + 2);
                    }

                    // These colon-suffixed names are compared against the start of the message to
                    // detect a "name: text" prefix. In each case the prefix is stripped along with
                    // the character after the colon.
                    String contactNameColon = contactName+":";
                    String meColon = me+":";
                    SpannableString t;

                    // Group message with its author in front. For "Ann: hi" with senderNoColon
                    // "Ann:", the text from index 5 onward is "hi". It is rebuilt as "Ann: hi"
                    // with "Ann" in bold.
                    if (textValue.startsWith(senderNoColon) && senderName.contains(" @ "))
                    {
                        String sName = senderNoColon.substring(0, senderNoColon.length()-1);
                        t = new SpannableString(TextUtils.concat(sName, ": ",
                                messageText.subSequence(senderNoColon.length() + 1, messageText.length())));
                        t.setSpan(new StyleSpan(Typeface.BOLD), 0, sName.length(), Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    else if (textValue.startsWith(contactNameColon))
                    {
                        // A message that starts with the contact's own name drops that prefix. For
                        // "Bob: hi" the text from index 5 onward gives "hi", with no bold span.
                        SpannableString otherText = new SpannableString(
                                messageText.subSequence(contactNameColon.length() + 1, messageText.length()));
                        t = new SpannableString(TextUtils.concat(otherText));
                    }
                    else if (textValue.startsWith(meColon) && senderName.contains(" @ ")) {
                        // For this case the name is cut at the last '@' rather than the first,
                        // then rebuilt as "name: text" with the name in bold, as in the group
                        // case.
                        String sName = senderName.substring(0, senderName.lastIndexOf('@') - 1);
                        SpannableString otherText = new SpannableString(TextUtils.concat(sName, ": ",
                                messageText.subSequence(meColon.length() + 1, messageText.length())));
                        t = new SpannableString(TextUtils.concat(otherText));
                        t.setSpan(new StyleSpan(Typeface.BOLD), 0, sName.length(), Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    else
                        t = new SpannableString(TextUtils.concat(messageText));

                    msgrcv.putExtra("text", t);

                    // The picture extra is sent as PNG bytes in "background". Without one, the
                    // null set at the start remains.
                    if (extras.containsKey("android.picture"))
                    {
                        Bitmap bigBitmap = (Bitmap)extras.get("android.picture");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        msgrcv.putExtra("background", stream.toByteArray());
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
                }
                else if (extras.containsKey("android.picture")) {
                    // Reached when the ticker or filter check failed but the notification has a
                    // picture. The broadcast then carries the image, a fixed caption and the
                    // current nameTag, which is package-prefixed only if the tagging step above
                    // ran.
                    Bitmap bigBitmap = (Bitmap) extras.get("android.picture");
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    msgrcv.putExtra("background", byteArray);
                    String caption = "\uD83D\uDCF7 WhatsApp Pic";
                    msgrcv.putExtra("text", caption);
                    msgrcv.putExtra("nameTag", nameTag);
                    getTimeStamp(carExtender, msgrcv, sbn.getNotification());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
                }
            }
        }
        else if ((packageName.equals("org.telegram.messenger")
                || packageName.equals("org.telegram.plus")
                || packageName.equals("org.thunderdog.challegram"))
                && preferences.getBoolean("app: "+packageName, true)) {

            // The second branch covers three packages of another messenger. It only acts on
            // notifications without ticker text. Those with a ticker produce nothing, not even a
            // badge.
            String senderName = "empty";

            if (sbn.getNotification().tickerText != null)
                senderName = sbn.getNotification().tickerText.toString();

            final Bundle extras = sbn.getNotification().extras;

            String title = extras.getString("android.title");

            if (senderName.equals("empty")) {

                saveBadge(packageName, packageName);

                Intent msgrcv = new Intent("Msg");
                msgrcv.putExtra("background", (byte[])null);

                // Logs nothing here, because showLogs writes only when its second argument is
                // true.
                showLogs(extras, false);

                // A notification with summary text is skipped entirely. Only per-conversation
                // notifications reach the parsing below.
                if (extras.getCharSequence("android.summaryText") != null)
                    return;

                CharSequence messageText = extras.getCharSequence("android.text");

                int unread = 1;
                msgrcv.putExtra("unread", unread);

                final NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(
                        sbn.getNotification());

                Bitmap profilePic = getProfilePicture(sbn);

                // A "group: sender" title moves the sender into the message. Title "Team: Ann"
                // with text "hi" gives message "Ann: hi". The title keeps its colon part, and it
                // stays in the tag.
                if (title.contains(": "))
                    messageText = title.substring(title.indexOf(":")+1).trim() + ": " + messageText;

                // Cuts a trailing "(...)" count together with the space before it. "Team (5)"
                // becomes "Team". This check is not limited to Android N here.
                if (title.contains("(") && !title.startsWith("("))
                    title = title.substring(0, title.lastIndexOf('(') - 1);

                if (title.contains(" @ "))
                    title = title.substring(title.lastIndexOf('@') + 2);

                Set<String> defaultStringSet = new HashSet<String>();
                defaultStringSet.add(" @#^&@");
                Set<String> startSet = preferences.getStringSet("startSet: "+packageName, defaultStringSet);
                Set<String> endSet = preferences.getStringSet("endSet: "+packageName, defaultStringSet);
                Set<String> containSet = preferences.getStringSet("containSet: "+packageName, defaultStringSet);

                // A missing text extra sends nothing, even when the title passes the filters.
                if (!startsWithAny(title, startSet) && !endsWithAny(title, endSet)
                        && !containsWithAny(title, containSet) && messageText != null)
                {
                    String nameTag = packageName + "#" + title;

                    // The result decides whether the broadcast is sent. It is false only when the
                    // chat head service is not bound and no reply input was found.
                    boolean done = extractWearNotification(sbn, nameTag);

                    if (profilePic != null)
                    {
                        saveBitmap(nameTag, profilePic);
                    }

                    getTimeStamp(carExtender, msgrcv, sbn.getNotification());

                    msgrcv.putExtra("nameTag", nameTag);

                    String trimmedText = messageText.toString().trim();
                    SpannableString t = new SpannableString(trimmedText);
                    // The bold rule shared by most branches: the text must contain ": " and the
                    // part before the first ':' must be under 18 characters. For "Ann: hi" the
                    // prefix is 3 long, so "Ann" becomes bold.
                    if (trimmedText.contains(": ")
                            && trimmedText.substring(0, trimmedText.indexOf(':')).length()<18)
                        t.setSpan(new StyleSpan(Typeface.BOLD), 0, trimmedText.indexOf(':'), Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);

                    msgrcv.putExtra("text", t);

                    if (extras.containsKey("android.picture"))
                    {
                        Bitmap bigBitmap = (Bitmap)extras.get("android.picture");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        msgrcv.putExtra("background", stream.toByteArray());
                    }
                    if (done)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
                }
            }
        }
        else if ((packageName.equals("com.google.android.talk")
                || packageName.equals("com.google.android.apps.fireball")
                || packageName.equals("com.google.android.apps.googlevoice"))
                && preferences.getBoolean("app: "+packageName, true)) {

            // The third branch covers three chat and voice packages. For the first of them, titles
            // matching " new messages" are filtered by default. The others use a default entry
            // that no plain title is expected to hold.
            String senderName = "empty";
            String defaultFilter = packageName.equals("com.google.android.talk") ? " new messages" : " #%^@&";
            Set<String> defaultStringSet = new HashSet<String>();

            if (sbn.getNotification().tickerText != null)
                senderName = sbn.getNotification().tickerText.toString();

            final Bundle extras = sbn.getNotification().extras;

            String title = extras.getString("android.title");

            defaultStringSet.add(defaultFilter);
            Set<String> startSet = preferences.getStringSet("startSet: "+packageName, defaultStringSet);
            Set<String> endSet = preferences.getStringSet("endSet: "+packageName, defaultStringSet);
            Set<String> containSet = preferences.getStringSet("containSet: "+packageName, defaultStringSet);

            // As elsewhere, the badge is written before filtering, so a filtered notification
            // still leaves the icon file.
            saveBadge(packageName, packageName);

            // String.valueOf turns a missing extra into the text "null", so this value is never
            // null.
            String bigText = String.valueOf(extras.getCharSequence("android.bigText"));

            Intent msgrcv = new Intent("Msg");
            msgrcv.putExtra("background", (byte[])null);

            // Read through String.valueOf, so a missing text extra becomes the text "null" rather
            // than null.
            CharSequence messageText = String.valueOf(extras.getCharSequence("android.text"));

            if (bigText != null)
                Log.d("bigText", bigText);

            int unread = 1;
            msgrcv.putExtra("unread", unread);

            // On Android N and later a "group: sender" title is split. Title "Team: Ann" with text
            // "hi" gives message "Ann: hi" and title "Team". The +2 skips the colon and the
            // following space.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (title.contains("(") && !title.startsWith("("))
                    title = title.substring(0, title.lastIndexOf('(') - 1);

                if (title.contains(": ") && !title.startsWith(":")) {
                    messageText = title.substring(title.indexOf(":")+2) + ": "+ messageText;
                    title = title.substring(0, title.indexOf(":"));
                }
            }

            // Only titles that pass all three filters get a tag, an avatar and reply registration.
            if (!startsWithAny(title, startSet) && !endsWithAny(title, endSet)
                    && !containsWithAny(title, containSet))
            {
                String nameTag = packageName + "#" + title;

                final NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(
                        sbn.getNotification());

                Bitmap profilePic = getProfilePicture(sbn);

                if (profilePic != null)
                {
                    saveBitmap(nameTag, profilePic);
                }

                boolean done = extractWearNotification(sbn, nameTag);

                getTimeStamp(carExtender, msgrcv, sbn.getNotification());

                // These two packages get extender false after getTimeStamp has run. getTimeStamp
                // always leaves extender true, so this order is what keeps the false.
                if (sbn.getPackageName().equals("com.google.android.apps.googlevoice"))
                    msgrcv.putExtra("extender", false);

                if (sbn.getPackageName().equals("com.google.android.apps.fireball"))
                    msgrcv.putExtra("extender", false);

                msgrcv.putExtra("nameTag", nameTag);
                if (messageText == null)
                    if (senderName==null)
                        return;
                    else
                        messageText = senderName.toString();
                SpannableString t = new SpannableString(messageText);
                // Same bold-name rule as the other branches: it needs ": " and a prefix before the
                // first ':' shorter than 18 characters.
                if (messageText.toString().contains(": ")
                        && messageText.toString().substring(0, messageText.toString().indexOf(':')).length()<18)
                    t.setSpan(new StyleSpan(Typeface.BOLD), 0, messageText.toString().indexOf(':'), Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);

                msgrcv.putExtra("text", t);

                if (extras.containsKey("android.picture"))
                {
                    Bitmap bigBitmap = (Bitmap)extras.get("android.picture");
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    if (bigBitmap !=null)
                    {
                        bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        msgrcv.putExtra("background", stream.toByteArray());
                    }
                }

                // Sent only when extractWearNotification reported reply data or a bound service.
                if (done)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
            }
        }
        else if (packageName.equals("kik.android")
                && preferences.getBoolean("app: "+packageName, true)) {

            // The fourth branch handles a single messenger package. It takes the newest text line
            // when lines are listed, and it has no ticker handling.
            final Bundle extras = sbn.getNotification().extras;

            String title = extras.getString("android.title");

            saveBadge(packageName, packageName);

            CharSequence[] extraTextLines = extras.getCharSequenceArray(
                    "android.textLines");

            Intent msgrcv = new Intent("Msg");
            msgrcv.putExtra("background", (byte[])null);

            CharSequence messageText = extras.getCharSequence("android.text");

            if (extraTextLines != null) {
                messageText = extraTextLines[extraTextLines.length - 1];
            }

            int unread = 1;
            msgrcv.putExtra("unread", unread);

            // On Android N and later, "Name (3)" becomes "Name". The space before '(' is dropped
            // by the -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && title.contains("(") && !title.startsWith("("))
                title = title.substring(0, title.lastIndexOf('(') - 1);

            // Keeps only the part after the last '@' plus one space. "Ann @ Team" gives "Team".
            if (title.contains(" @ "))
                title = title.substring(title.lastIndexOf('@') + 2);

            Set<String> defaultStringSet = new HashSet<String>();
            // The default filter entry is " Chats". Trimmed and lowercased to "chats", it drops
            // titles that start with it, end with it or contain it.
            defaultStringSet.add(" Chats");
            Set<String> startSet = preferences.getStringSet("startSet: "+packageName, defaultStringSet);
            Set<String> endSet = preferences.getStringSet("endSet: "+packageName, defaultStringSet);
            Set<String> containSet = preferences.getStringSet("containSet: "+packageName, defaultStringSet);

            if (!startsWithAny(title, startSet) && !endsWithAny(title, endSet)
                    && !containsWithAny(title, containSet))
            {
                String nameTag = packageName + "#" + title;

                final NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(
                        sbn.getNotification());

                Bitmap profilePic = getProfilePicture(sbn);

                if (profilePic != null)
                {
                    saveBitmap(nameTag, profilePic);
                }

                boolean done = extractWearNotification(sbn, nameTag);

                getTimeStamp(carExtender, msgrcv, sbn.getNotification());

                msgrcv.putExtra("nameTag", nameTag);
                SpannableString t = new SpannableString(messageText);
                if (messageText.toString().contains(": ")
                        && messageText.toString().substring(0, messageText.toString().indexOf(':')).length()<18)
                    t.setSpan(new StyleSpan(Typeface.BOLD), 0, messageText.toString().indexOf(':'), Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);

                msgrcv.putExtra("text", t);

                if (extras.containsKey("android.picture"))
                {
                    Bitmap bigBitmap = (Bitmap)extras.get("android.picture");
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    msgrcv.putExtra("background", stream.toByteArray());
                }

                if (done)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
            }
        }
        else if ((packageName.equals("jp.naver.line.android")
                || packageName.equals("com.textra")
                || packageName.equals("com.skype.raider")
                || packageName.equals("ch.threema.app")
                || packageName.equals("com.disa")
                || packageName.equals("com.facebook.orca"))
                && preferences.getBoolean("app: "+packageName, true)) {

            // The fifth branch serves six messaging packages with small per-package tweaks.
            // defaultFilter picks the default filter entry, which only applies while no filter set
            // is saved.
            String senderName = "empty";
            String defaultFilter = packageName.equals("com.textra") ? " #%^@&" : "You have a new message.";
            Set<String> defaultStringSet = new HashSet<String>();

            if (sbn.getNotification().tickerText != null)
                senderName = sbn.getNotification().tickerText.toString();
            if (packageName.equals("com.skype.raider"))
                defaultFilter = " new messages";
            if (packageName.equals("ch.threema.app"))
                defaultFilter = "Threema";
            if (packageName.equals("com.disa"))
                defaultFilter = " #%^@&";
            if (packageName.equals("com.facebook.orca"))
                defaultFilter = " #%^@&";

            final Bundle extras = sbn.getNotification().extras;

            showLogs(extras, false);

            CharSequence titleText = extras.getCharSequence("android.title");
            CharSequence messageText = extras.getCharSequence("android.text");

            // Both the title and the text extras must exist. Otherwise nothing is done, not even
            // the badge.
            if (titleText != null && messageText != null) {

                String title = titleText.toString();

                saveBadge(packageName, packageName);

                CharSequence[] extraTextLines = extras.getCharSequenceArray(
                        "android.textLines");

                Intent msgrcv = new Intent("Msg");
                msgrcv.putExtra("background", (byte[])null);

                // The last listed line wins. Without listed lines, every package except one keeps
                // only the last line of a multi-line text. The split accepts \r\n, \n or \r.
                if (extraTextLines != null) {
                    messageText = extraTextLines[extraTextLines.length - 1];
                }
                else if (!packageName.equals("com.disa"))
                {
                    String[] arrSplit = messageText.toString().split("\\r\\n|\\n|\\r" );
                    messageText = arrSplit[arrSplit.length-1];
                }

                final NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(
                        sbn.getNotification());

                // A "sender - group" title is split at the last '-'. "Ann - Team" with text "hi"
                // gives message "Ann: hi" and title "Team", with the +2 skipping the dash and
                // space.
                if ("jp.naver.line.android".equals(packageName)) {
                    if (title.contains(" - ")) {
                        messageText = title.substring(0, title.lastIndexOf('-')).trim() + ": " + messageText;
                        title =title.substring(title.lastIndexOf('-') + 2);
                    }
                }

                if (packageName.equals("com.textra")) {
                    // When the text holds an H:MM or HH:MM time and starts with a digit,
                    // everything up to the first space is cut. One more word is cut when " AM" or
                    // " PM" appears. "10:30 PM Hello" cuts at 5+4=9, leaving "Hello". "10:30
                    // Hello" cuts at 6.
                    Pattern TIME_PATTERN = Pattern.compile(
                            ".*([01]?[0-9]|2[0-3]):[0-5][0-9].*");
                    Matcher matcher = TIME_PATTERN.matcher(messageText);
                    if (matcher.matches()) {
                        // strip a leading time stamp from the message
                        if (Character.isDigit(messageText.toString().charAt(0)))
                            messageText = messageText.toString().substring(
                                    messageText.toString().indexOf(' ') + ((messageText
                                    .toString()
                                    .contains(
                                            " AM") || messageText.toString().contains(" PM")) ?
                                            4 : 1));
                    }
                }

                // For this package, any notification with ticker text is dropped after the parsing
                // above.
                if (packageName.equals("com.disa"))
                    if (!senderName.equals("empty")) return;

                int unread = 1;
                msgrcv.putExtra("unread", unread);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (title.contains("(") && !title.startsWith("("))
                        title = title.substring(0, title.lastIndexOf('(') - 1);
                }

                // For this package a sub-text names the group. The old title becomes the sender
                // prefix of the message, and the sub-text becomes the title and so the chat tag.
                if (packageName.equals("jp.naver.line.android"))
                    if (extras.getCharSequence("android.subText") != null){
                        messageText = title + ": "+messageText;
                        title = String.valueOf( extras.getCharSequence("android.subText"));}

                // The per-package default filter is added only now, after the package checks above
                // have settled defaultFilter.
                defaultStringSet.add(defaultFilter);
                Set<String> startSet = preferences.getStringSet("startSet: "+packageName, defaultStringSet);
                Set<String> endSet = preferences.getStringSet("endSet: "+packageName, defaultStringSet);
                Set<String> containSet = preferences.getStringSet("containSet: "+packageName, defaultStringSet);

                if (!startsWithAny(title, startSet) && !endsWithAny(title, endSet)
                        && !containsWithAny(title, containSet))
                {
                    String nameTag = packageName + "#" + title;

                    Bitmap profilePic = getProfilePicture(sbn);

                    if (profilePic != null)
                    {
                        saveBitmap(nameTag, profilePic);
                    }

                    boolean done = extractWearNotification(sbn, nameTag);

                    getTimeStamp(carExtender, msgrcv, sbn.getNotification());

                    // These two packages send extender false. It is set after getTimeStamp, which
                    // always writes true.
                    if (sbn.getPackageName().equals("ch.threema.app")
                            || sbn.getPackageName().equals("jp.naver.line.android"))
                        msgrcv.putExtra("extender", false);

                    msgrcv.putExtra("nameTag", nameTag);
                    SpannableString t = new SpannableString(messageText);
                    if (messageText.toString().contains(": ")
                            && messageText.toString().substring(0, messageText.toString().indexOf(':')).length()<18)
                        t.setSpan(new StyleSpan(Typeface.BOLD), 0, messageText.toString().indexOf(':'), Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);

                    msgrcv.putExtra("text", t);

                    if (extras.containsKey("android.picture"))
                    {
                        Bitmap bigBitmap = (Bitmap)extras.get("android.picture");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        msgrcv.putExtra("background", stream.toByteArray());
                    }

                    if (done)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
                }
            }
        }
        else if ((packageName.equals("com.groupme.android")
                || packageName.equals("com.Slack")) && preferences.getBoolean("app: "+packageName, true)) {

            final Bundle extras = sbn.getNotification().extras;

            // The sixth branch handles two team-chat packages. The title must exist, or toString
            // throws here.
            String title = extras.getCharSequence("android.title").toString();

            String defaultFilter = "new notifications";
            if (packageName.equals("com.Slack"))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    // On Android N and later, a leading "(n)" is removed from one package's
                    // titles. "(2) general" cuts at ')'+2 and gives "general".
                    if (title.startsWith("(") && title.contains(")"))
                    {
                        title = title.substring(title.indexOf(')')+2);
                    }
                }
            }
            else
                defaultFilter = "&^%%$";

            showLogs(extras, false);

            int unread = 1;

            saveBadge(packageName, packageName);

            CharSequence[] extraTextLines = extras.getCharSequenceArray(
                    "android.textLines");

            Intent msgrcv = new Intent("Msg");
            msgrcv.putExtra("background", (byte[])null);

            CharSequence messageText = extras.getCharSequence("android.text");

            // For one of the two packages the listed lines are ignored and the text extra is kept.
            if (extraTextLines != null) {
                if (!(packageName.equals("com.groupme.android")))
                    messageText = extraTextLines[extraTextLines.length - 1];
            }

            // A missing message ends the branch after the badge. No filtering or registration
            // happens.
            if (messageText != null)
            {
                msgrcv.putExtra("unread", unread);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (title.contains("(") && !title.startsWith("("))
                        title = title.substring(0, title.lastIndexOf('(') - 1);
                }

                Set<String> defaultStringSet = new HashSet<String>();
                defaultStringSet.add(defaultFilter);
                Set<String> startSet = preferences.getStringSet("startSet: "+packageName, defaultStringSet);
                Set<String> endSet = preferences.getStringSet("endSet: "+packageName, defaultStringSet);
                Set<String> containSet = preferences.getStringSet("containSet: "+packageName, defaultStringSet);

                if (!startsWithAny(title, startSet) && !endsWithAny(title, endSet)
                        && !containsWithAny(title, containSet))
                {
                    // From here on, title holds the full package#name tag used for the avatar, the
                    // NotificationWear maps and the broadcast.
                    title = packageName + "#" + title;

                    final NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(
                            sbn.getNotification());

                    Bitmap profilePic = getProfilePicture(sbn);

                    if (profilePic != null)
                    {
                        saveBitmap(title, profilePic);
                    }

                    boolean done = extractWearNotification(sbn, title);

                    getTimeStamp(carExtender, msgrcv, sbn.getNotification());

                    if (sbn.getPackageName().equals("com.groupme.android"))
                        msgrcv.putExtra("extender", false);

                    msgrcv.putExtra("nameTag", title);
                    SpannableString s = new SpannableString(messageText);
                    if (messageText.toString().contains(": ")
                            && messageText.toString().substring(0, messageText.toString().indexOf(':')).length()<18)
                        s.setSpan(new StyleSpan(Typeface.BOLD), 0, messageText.toString().indexOf(':'), Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);

                    msgrcv.putExtra("text", s);

                    if (extras.containsKey("android.picture"))
                    {
                        Bitmap bigBitmap = (Bitmap)extras.get("android.picture");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        msgrcv.putExtra("background", stream.toByteArray());
                    }

                    if (done)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
                }
            }
        }
        else if (packageName.equals("com.viber.voip")
                && preferences.getBoolean("app: "+packageName, true)) {
            // This branch runs inside a try. Any exception, for example from a missing title,
            // shows the error in a long toast instead of reaching the listener.
            try {

                String senderName = "empty";

                // Only non-empty ticker text counts. The broadcast at the end is sent only when a
                // ticker was found.
                if (sbn.getNotification().tickerText != null && !sbn.getNotification().tickerText.toString().isEmpty())
                    senderName = sbn.getNotification().tickerText.toString();

                final Bundle extras = sbn.getNotification().extras;

                CharSequence title = extras.getCharSequence("android.title");
                String appName = title.toString();

                saveBadge(packageName, packageName);

                CharSequence[] extraTextLines = extras.getCharSequenceArray(
                        "android.textLines");

                Intent msgrcv = new Intent("Msg");
                msgrcv.putExtra("background", (byte[])null);

                CharSequence messageText = extras.getCharSequence("android.text");

                // A summary title ending in "unread messages" is replaced by the ticker. Ticker
                // "Ann: hi" gives name "Ann" and message " hi".
                if (appName.endsWith("unread messages") && senderName.contains(":"))
                {
                    appName = senderName.substring(0, senderName.indexOf(':'));
                    messageText = senderName.substring(senderName.indexOf(':')+1);
                }

                if (extraTextLines != null) {
                    messageText = extraTextLines[extraTextLines.length - 1];
                }

                final NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(
                        sbn.getNotification());

                // The newest car-extender message overrides the text. The NullPointerException
                // catch covers a conversation whose message array is null.
                try {
                    if (carExtender.getUnreadConversation() != null) {
                        messageText = carExtender.getUnreadConversation().getMessages()[carExtender.getUnreadConversation()
                                .getMessages().length-1];
                    }
                } catch (NullPointerException e) {
                }

                int unread = 1;
                msgrcv.putExtra("unread", unread);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (appName.contains("(") && !appName.startsWith("("))
                        appName = appName.substring(0, appName.lastIndexOf('(') - 1);
                }

                // Notifications for an ongoing call are ignored.
                if (!messageText.toString().contains("Call in progress ("))
                {
                    // When the ticker starts with the conversation name, the message is the ticker
                    // after its first colon. Without a colon, indexOf gives -1, so the whole
                    // ticker is used.
                    if (senderName.startsWith(appName))
                    {
                        messageText = senderName.substring(senderName.indexOf(':')+1);
                    }

                    Set<String> defaultStringSet = new HashSet<String>();
                    defaultStringSet.add("&^%%$");
                    Set<String> startSet = preferences.getStringSet("startSet: "+packageName, defaultStringSet);
                    Set<String> endSet = preferences.getStringSet("endSet: "+packageName, defaultStringSet);
                    Set<String> containSet = preferences.getStringSet("containSet: "+packageName, defaultStringSet);

                    if (!startsWithAny(appName, startSet) && !endsWithAny(appName, endSet)
                            && !containsWithAny(appName, containSet))
                    {
                        appName = packageName + "#" + appName;

                        Bitmap profilePic = getProfilePicture(sbn);

                        if (profilePic != null)
                        {
                            saveBitmap(appName, profilePic);
                        }

                        extractWearNotification(sbn, appName);

                        getTimeStamp(carExtender, msgrcv, sbn.getNotification());

                        msgrcv.putExtra("nameTag", appName);
                        SpannableString s = new SpannableString(messageText);
                        if (messageText.toString().contains(": ")
                                && messageText.toString().substring(0, messageText.toString().indexOf(':')).length()<18)
                            s.setSpan(new StyleSpan(Typeface.BOLD), 0, messageText.toString().indexOf(':'), Spannable
                                    .SPAN_EXCLUSIVE_EXCLUSIVE);

                        msgrcv.putExtra("text", s);

                        if (extras.containsKey("android.picture"))
                        {
                            Bitmap bigBitmap = (Bitmap)extras.get(Notification.EXTRA_PICTURE);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            msgrcv.putExtra("background", byteArray);
                        }

                        // Sent only when ticker text was present. The value of
                        // extractWearNotification is ignored in this branch.
                        if (!senderName.equals("empty"))
                            LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
                    }
                }

            } catch (Exception e) {
                Toast.makeText(context, "Error: " + e, Toast.LENGTH_LONG).show();
            }
        }
        else if (packageName.equals("com.google.android.apps.messaging")
                && preferences.getBoolean("app: "+packageName, true)) {

            // The seventh branch handles one SMS package. The ticker is used as the default
            // message, and it decides whether a broadcast is sent at all.
            String senderName = "empty";

            if (sbn.getNotification().tickerText != null)
                senderName = sbn.getNotification().tickerText.toString();

            CharSequence messageText = senderName;

            final Bundle extras = sbn.getNotification().extras;

            CharSequence title = extras.getCharSequence("android.title");

            String contactName;

            // The contact comes from the title. On Android N and later a "Name (2)" title is cut
            // to "Name". The ticker stands in when the title is missing.
            if (title == null)
                contactName = senderName;
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    (title.toString().contains("(") && (!title.toString().startsWith("("))
                            && title.toString().contains(")")))
                contactName = title.toString().substring(0,
                        title.toString().lastIndexOf('(')).trim();
            else
                contactName = title.toString();

            CharSequence bigText = extras.getCharSequence("android.bigText");

            saveBadge(packageName, packageName);

            CharSequence[] extraTextLines = extras.getCharSequenceArray(
                    "android.textLines");

            Intent msgrcv = new Intent("Msg");
            msgrcv.putExtra("background", (byte[])null);

            CharSequence tempText = extras.getCharSequence("android.text");

            if (extraTextLines != null) {
                // A single listed line is ignored. Only with two or more lines does the last one
                // replace the text extra.
                if (extraTextLines.length > 1)
                    tempText = extraTextLines[extraTextLines.length - 1];
            }

            // bigText falls back to the text extra. It is only used as the message when the ticker
            // gives no "name: text" preview.
            if (bigText == null) bigText = tempText;

            Bitmap bigBitmap = null;

            // A picture makes the text "Image" and sends the PNG bytes. The text may be
            // overwritten below when a message text is available.
            if (extras.containsKey("android.picture")) // Rich Notification
            {
                bigBitmap = (Bitmap) extras.get("android.picture");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (bigBitmap !=null)
                {
                    bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    msgrcv.putExtra("text", "Image");
                    msgrcv.putExtra("background", byteArray);
                }
            }

            // Only ticker previews with a colon, or picture messages, go on. Ticker "Ann: hi" with
            // title "Ann" gives contact "Ann" and message "hi". A title containing ", " is kept as
            // the contact name.
            if (senderName.contains(":") || bigBitmap != null)
            {
                if (senderName.contains(":") && !contactName.contains(", ")) // Message Preview
                {
                    contactName = senderName.substring(0, senderName.indexOf(':'));
                    messageText = senderName.substring(senderName.indexOf(':') + 1).trim();
                }
                else if (contactName.contains(":"))
                {
                    contactName = contactName.substring(0, contactName.indexOf(':'));
                }
                else
                    messageText = bigText;

                int unread = 1;
                msgrcv.putExtra("unread", unread);

                Set<String> defaultStringSet = new HashSet<String>();
                defaultStringSet.add(" #$%@#$");
                Set<String> startSet = preferences.getStringSet("startSet: "+packageName, defaultStringSet);
                Set<String> endSet = preferences.getStringSet("endSet: "+packageName, defaultStringSet);
                Set<String> containSet = preferences.getStringSet("containSet: "+packageName, defaultStringSet);

                if (!startsWithAny(contactName, startSet) && !endsWithAny(contactName, endSet)
                        && !containsWithAny(contactName, containSet))
                {
                    String nameTag = packageName + "#" + contactName;

                    final NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(
                            sbn.getNotification());

                    Bitmap profilePic = getProfilePicture(sbn);

                    if (profilePic != null)
                    {
                        saveBitmap(nameTag, profilePic);
                    }

                    extractWearNotification(sbn, nameTag);

                    getTimeStamp(carExtender, msgrcv, sbn.getNotification());

                    // Set to true after getTimeStamp, which also writes true. This branch is the
                    // exception among those that later set false.
                    msgrcv.putExtra("extender", true);

                    msgrcv.putExtra("nameTag", nameTag);

                    // Sent only when a message text exists. A picture-only message whose bigText
                    // is null is not broadcast.
                    if (messageText != null)
                    {
                        SpannableString ss = new SpannableString(messageText);
                        if (messageText.toString().contains(": ") && messageText.toString().substring(0, messageText.toString().indexOf(':')).length()<18)
                            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, messageText.toString().indexOf(':'), Spannable
                                    .SPAN_EXCLUSIVE_EXCLUSIVE);

                        msgrcv.putExtra("text", ss);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
                    }
                }
            }
        }
        else if (packageName.equals("com.instagram.android")
                && preferences.getBoolean("app: "+packageName, false)) {

            // The eighth branch handles one photo-sharing app, switched off by default.
            // Direct-message texts of the form "name: text" or "a to b: text" are reshaped into a
            // chat name and a message.
            final Bundle extras = sbn.getNotification().extras;

            String title = String.valueOf(extras.getCharSequence("android.title"));

            showLogs(extras, false);

            saveBadge(packageName, packageName);

            Intent msgrcv = new Intent("Msg");
            msgrcv.putExtra("background", (byte[])null);

            CharSequence messageText = extras.getCharSequence("android.text");

            // Registers reply data under the bare title first. The check below uses that entry to
            // see whether this notification has a reply input.
            extractWearNotification(sbn, title);

            String chatName;

            // Parsing runs only for "name: text" messages that have a reply entry. That entry is
            // removed, and the reply data is registered again under the package-prefixed tag
            // further down.
            if (messageText != null && (messageText.toString().contains(": ")
                    && NotificationWear.remoteMap.get(title) != null)) {
                NotificationWear.remoteMap.remove(title);

                chatName = messageText.toString().substring(0, messageText
                        .toString().indexOf(':'));

                // A chat name without spaces is a single sender. "ann: hi" gives chat "ann" and
                // message " hi".
                if (!chatName.contains(" "))
                    messageText = messageText.toString().substring(
                            messageText.toString().indexOf(':')+1);
                else if (messageText.toString().contains("to your group: "))
                {
                    // Group posts keep the text before "to your group", then ": " and the text
                    // after the first colon. They are all filed under one fixed group chat name.
                    messageText = messageText.toString().substring(0, messageText
                            .toString().indexOf("to your group"))
                            + ": "+messageText.toString().substring(
                            messageText.toString().indexOf(':')+1);
                    chatName = "Instagram Group";
                }
                else if (messageText.toString().contains(" to "))
                {
                    // find the sender in a "sender to recipient: text" message
                    int k = messageText.toString().indexOf("to")+3;
                    int i = 0;
                    int l = 0;
                    // Walks from three characters past the first "to" back to index 0, counting
                    // spaces and keeping the lowest one. For "ann to bob: hi", k starts at 9,
                    // finds spaces at 8 and 3, so i=2 and l=3.
                    while (k >= 0) {
                        if (messageText.charAt(k) == ' ') {
                            i++;
                            l = k;
                        }
                        k--;
                    }
                    // Exactly two spaces and " to " at l confirm the "sender to chat" shape. In
                    // the example, chat is substring(7, 10), "bob", and the message becomes "ann:
                    // hi".
                    if (i == 2 && messageText.toString().substring(l).startsWith(" to "))
                    {
                        chatName = messageText.toString().substring(l + 4, messageText.toString().indexOf(':'));
                        messageText = messageText.toString().substring(0, l) + ':'
                                + messageText.toString().substring(messageText.toString()
                                .indexOf(':')+1);
                    }
                    else
                        chatName = title;
                }
                else
                    chatName = title;
            }
            else
                chatName = title;

            int unread = 1;
            msgrcv.putExtra("unread", unread);

            Set<String> defaultStringSet = new HashSet<String>();
            defaultStringSet.add(" #$%@#$");
            Set<String> startSet = preferences.getStringSet("startSet: "+packageName, defaultStringSet);
            Set<String> endSet = preferences.getStringSet("endSet: "+packageName, defaultStringSet);
            Set<String> containSet = preferences.getStringSet("containSet: "+packageName, defaultStringSet);

            if (!startsWithAny(chatName, startSet) && !endsWithAny(chatName, endSet)
                    && !containsWithAny(chatName, containSet))
            {
                String nameTag = packageName + "#" + chatName;

                final NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(
                        sbn.getNotification());

                Bitmap profilePic = getProfilePicture(sbn);

                if (profilePic != null)
                {
                    saveBitmap(nameTag, profilePic);
                }

                extractWearNotification(sbn, nameTag);

                getTimeStamp(carExtender, msgrcv, sbn.getNotification());

                // This branch always sends extender false. It is set after getTimeStamp, which
                // writes true.
                msgrcv.putExtra("extender", false);

                msgrcv.putExtra("nameTag", nameTag);
                if (messageText != null)
                {
                    SpannableString s = new SpannableString(messageText);
                    if (messageText.toString().contains(": ")
                            && messageText.toString().substring(0, messageText.toString().indexOf(':')).length()<18)
                        s.setSpan(new StyleSpan(Typeface.BOLD), 0, messageText.toString().indexOf(':'), Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);

                    msgrcv.putExtra("text", s);

                    if (extras.containsKey("android.picture"))
                    {
                        Bitmap bigBitmap = (Bitmap)extras.get("android.picture");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if (bigBitmap !=null) {
                            bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            msgrcv.putExtra("background", stream.toByteArray());
                        }
                    }

                    LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
                }
            }
        }
        else if (preferences.getBoolean("app: "+packageName, false)) {

            // The last branch handles any other package the user has switched on. It defaults to
            // off. It uses bigText over text, the title over the ticker, and a few per-package
            // title fixes.
            String title = "empty";

            if (sbn.getNotification().tickerText != null)
                title = sbn.getNotification().tickerText.toString();

            // Keeps the low 24 bits as a six-digit hex color. A color 0xFF2196F3 formats as
            // "#2196F3". Pure black is treated as no accent color.
            String colorText = String.format("#%06X", (0xFFFFFF & sbn.getNotification().color));

            // When MainScreen.isPro returns true, the notification color is cached in
            // MainScreen.topColor. It is written to the top, out and send keys only if those keys
            // do not exist yet, so a saved choice is never overwritten.
            if (MainScreen.isPro(getApplicationContext()) && (!colorText.equals("#000000"))) {

                MainScreen.topColor.put(packageName, sbn.getNotification().color);

                SharedPreferences.Editor editor = preferences.edit();
                if (!preferences.contains("top: "+packageName))
                    editor.putInt("top: "+packageName, sbn.getNotification().color);
                if (!preferences.contains("out: "+packageName))
                    editor.putInt("out: "+packageName, sbn.getNotification().color);
                if (!preferences.contains("send: "+packageName))
                    editor.putInt("send: "+packageName, sbn.getNotification().color);

                editor.apply();
            }

            final Bundle extras = sbn.getNotification().extras;

            CharSequence extraTitle = extras.getCharSequence("android.title");

            if (extraTitle != null) {
                // A trailing "(...)" is cut at the last '(' and trimmed. "Ann (2)" becomes "Ann".
                // Unlike the other branches, this check does not depend on the Android version.
                if (extraTitle.toString().contains("(") && (!extraTitle.toString().startsWith("("))
                        && extraTitle.toString().contains(")"))
                    title = extraTitle.toString().substring(0,
                            extraTitle.toString().lastIndexOf('(')).trim();
                else
                    title = extraTitle.toString();
            }

            CharSequence messageText = extras.getCharSequence("android.bigText");

            saveBadge(packageName, packageName);

            Intent msgrcv = new Intent("Msg");
            msgrcv.putExtra("background", (byte[])null);

            CharSequence tempText = extras.getCharSequence("android.text");

            if (messageText == null) messageText = tempText;

            showLogs(extras, false);

            // The text starts empty so that the extra exists. It is replaced by styled text or
            // "Image" below.
            msgrcv.putExtra("text", "");

            int unread = 1;
            msgrcv.putExtra("unread", unread);

            // For this package a "sender: channel" title moves its last colon part into the
            // message. The conversation title, when present, replaces the title.
            if (packageName.equals("com.discord"))
            {
                if (title.contains(":"))
                    messageText = title.substring(title.lastIndexOf(":")+1)
                            .trim()
                            + ": "+ messageText;
                if (extras.getCharSequence("android.conversationTitle") != null)
                    title = String.valueOf(extras.getCharSequence("android.conversationTitle"));
            }

            // Keeps the part before " • " as the conversation name. "Ann • Team" gives "Ann".
            if (packageName.equals("com.wire"))
                if (title.contains(" • "))
                    title = title.substring(0, title.indexOf(" • ")).trim();

            Set<String> defaultStringSet = new HashSet<String>();
            defaultStringSet.add(" #$%@#$");
            Set<String> startSet = preferences.getStringSet("startSet: "+packageName, defaultStringSet);
            Set<String> endSet = preferences.getStringSet("endSet: "+packageName, defaultStringSet);
            Set<String> containSet = preferences.getStringSet("containSet: "+packageName, defaultStringSet);

            if (!startsWithAny(title, startSet) && !endsWithAny(title, endSet)
                    && !containsWithAny(title, containSet)) {

                // From here on, title is the package#name tag used for files, maps and the
                // broadcast.
                title = packageName + "#" + title;

                final NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(
                        sbn.getNotification());

                Bitmap profilePic = getProfilePicture(sbn);

                if (profilePic != null) {
                    saveBitmap(title, profilePic);
                }

                extractWearNotification(sbn, title);

                getTimeStamp(carExtender, msgrcv, sbn.getNotification());

                // Sent after getTimeStamp, so this branch's broadcast carries extender false.
                msgrcv.putExtra("extender", false);

                msgrcv.putExtra("nameTag", title);

                if (messageText == null && !String.valueOf(messageText).isEmpty())
                {
                    if (extras.containsKey("android.picture")) // Rich Notification
                    {
                        Bitmap bigBitmap = (Bitmap) extras.get("android.picture");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if (bigBitmap != null) {
                            bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            msgrcv.putExtra("background", stream.toByteArray());
                            msgrcv.putExtra("text", "Image");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
                        }
                    }
                }
                else
                {
                    // The normal path styles the message with the shared bold-name rule. It adds
                    // the picture when one exists and always sends, without checking
                    // extractWearNotification.
                    SpannableString s = new SpannableString(messageText);
                    if (messageText.toString().contains(": ")
                            && messageText.toString().substring(0, messageText.toString().indexOf(':')).length()<18)
                        s.setSpan(new StyleSpan(Typeface.BOLD), 0, messageText.toString().indexOf(':'), Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);

                    msgrcv.putExtra("text", s);

                    if (extras.containsKey("android.picture")) // Rich Notification
                    {
                        Bitmap bigBitmap = (Bitmap) extras.get("android.picture");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if (bigBitmap != null) {
                            bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            msgrcv.putExtra("background", stream.toByteArray());
                        }
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
                }
            }
        }
    }

    /**
     * Starts ChatHeadService and binds to it through the application context, unless a binding is
     * already live. bound only turns true once onServiceConnected runs.
     */
    public void startAppService(Context c)
    {
        if(!bound)
        {
            Intent i = new Intent(getApplicationContext(), ChatHeadService.class);
            startService(i);
            // The application context is used, so the binding is tied to the app rather than to
            // this service. onDestroy unbinds through the same context.
            getApplicationContext().bindService(i, mConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Restarts or rebinds the chat head service on each start command. START_STICKY asks the
     * system to recreate this service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startAppService(this);

        return START_STICKY;

    }

    /**
     * Connection used for the ChatHeadService binding. It publishes the service through the static
     * field so that every other part of this class can reach it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        //is called when this service is bound with the ChatHead service
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder comes from the in-process ChatHeadService through its
            // LocalBinder.
            ChatHeadService.LocalBinder binder = (ChatHeadService.LocalBinder) service;
            chatHeadService = binder.getService();
            bound = true;
        }
        //is called when the binding is lost
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    /**
     * Receives the "Msg" broadcasts built in onNotificationPosted and hands them to addChatHead.
     * It does this only while the chat head service is bound.
     */
    private BroadcastReceiver MsgNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {

            CharSequence text = intent.getCharSequenceExtra("text");
            String nameTag = intent.getStringExtra("nameTag");
            byte[] s = intent.getByteArrayExtra("background");
            boolean b = intent.getBooleanExtra("extender", false);
            // A broadcast without "time" is stamped with the current time on receipt.
            Long time = intent.getLongExtra("time", System.currentTimeMillis());

            SpannableString t = new SpannableString(text);

            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Nothing is shown before the binding connects. When MainScreen.isPro returns true,
            // the "license" preference must also be true. Otherwise every message is shown.
            if (chatHeadService != null)
            {
                if (MainScreen.isPro(getApplicationContext()))
                {
                    if (preferences.getBoolean("license", false))
                    addChatHead(nameTag, t, time, s, b);
                }
                else
                    addChatHead(nameTag, t, time, s, b);
            }

        }
    };

    /**
     * Passes a message to the chat head service. Packages in MainScreen.getPackages() are shown
     * only when a reply intent is stored for the tag, or when the tag has one of three package
     * prefixes. Other packages are always shown.
     */
    public void addChatHead(String nameTag, Spannable text, Long time, byte[] image, boolean extender)
    {
        // Requires a '#' in the tag. Without one, indexOf returns -1 and substring(0, -1) throws.
        String packageName = nameTag.substring(0, nameTag.indexOf("#"));

        if (MainScreen.getPackages().contains(packageName))
        {
            Map<String, PendingIntent> replyIntent = NotificationWear.replyIntent;
            // && binds tighter than ||. The check that the name is not the bare app name therefore
            // applies only to the second prefix, and the other prefixes pass on their own.
            if (replyIntent != null && replyIntent.containsKey(nameTag)
                    ||nameTag.startsWith("com.google.android.apps.messaging")
                    || nameTag.startsWith("com.whatsapp")
                    && (!((nameTag.substring(nameTag.indexOf("#")+1)).equals("WhatsApp")))
                    || nameTag.startsWith("com.instagram.android"))
            {
                chatHeadService.addChatHead(nameTag, text, time, image, extender);
            }

        }
        else
            chatHeadService.addChatHead(nameTag, text, time, image, extender);
    }

    /**
     * True if the lowercased string starts with any trimmed, lowercased entry. "Ann" matches " ann
     * ". An empty set gives false.
     */
    public boolean startsWithAny(String s, Set<String> sArray)
    {
        for (String k : sArray)
        {
            if (s.toLowerCase().startsWith(k.trim().toLowerCase()))
            return true;
        }
        return false;
    }

    /**
     * Same case-insensitive, trimmed comparison as startsWithAny, applied to the end of the
     * string.
     */
    public boolean endsWithAny(String s, Set<String> sArray)
    {
        for (String k : sArray)
        {
            if (s.toLowerCase().endsWith(k.trim().toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * Same case-insensitive, trimmed comparison, matching anywhere in the string. With one set
     * saved for all three filters, this check covers the other two.
     */
    public boolean containsWithAny(String s, Set<String> sArray)
    {
        for (String k : sArray)
        {
            if (s.toLowerCase().contains(k.trim().toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * Receives "delete" broadcasts. It cancels the system notification stored for the tag in
     * "deleteKey" and drops that mapping. A failure, for example no stored key, is only printed.
     */
    private BroadcastReceiver DeleteNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String k = intent.getStringExtra("deleteKey");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                try {
                    // The stored key comes from extractWearNotification or the first branch, both
                    // of which store sbn.getKey() under the tag.
                    cancelNotification(NotificationWear.notificationID.get(k));
                    NotificationWear.notificationID.remove(k);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void deleteNotification() {
        String s = "0|com.whatsapp|1|null|10118";
        cancelNotification(s);
    }

    /**
     * Returns a new ARGB bitmap holding the input clipped to a circle of radius width/2 centred in
     * the image. A 100x60 image gives a circle of radius 50 around (50, 30), cut off by the top
     * and bottom edges.
     */
    public Bitmap getCroppedBitmap(Bitmap bmp) {
        Bitmap output = Bitmap.createBitmap(bmp.getWidth(),
                bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The circle is painted first as a mask. Its color does not matter, only its coverage.
        canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2,
                bmp.getWidth() / 2, paint);
        // SRC_IN keeps the source bitmap only where the circle was drawn. Everything outside stays
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);
        return output;
    }

    /**
     * Records how to act on a notification under the given tag: its system key, the read intent,
     * the content intent, the reply inputs and intent, and the extras. Sources are tried in order:
     * wearable actions, the car-extender conversation, the notification's own actions, and for one
     * package its wearable actions. Returns true on finding reply data or when the chat head
     * service is bound. Returns false only when neither holds.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean extractWearNotification(StatusBarNotification sbn,
                                            String nameTag) {

        // getKey exists from API 20 on. DeleteNotice later uses the key to cancel the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            NotificationWear.notificationID.put(nameTag, sbn.getKey());

        NotificationCompat.WearableExtender hWearableExtender =
                new NotificationCompat.WearableExtender(sbn.getNotification());

        List<NotificationCompat.Action> actions =
                hWearableExtender
                        .getActions();

        NotificationCompat.CarExtender aCarExtender = new NotificationCompat.CarExtender(
                sbn.getNotification());

        // The car-extender read intent is stored only when MainScreen.isPro returns true.
        if (MainScreen.isPro(this))
        {
            if (aCarExtender.getUnreadConversation() != null) {
                NotificationWear.readIntent.put(nameTag, aCarExtender
                        .getUnreadConversation().getReadPendingIntent());
            }
        }

        // The content intent is stored for every tag, whatever else is found.
        NotificationWear.openConv.put(nameTag, sbn.getNotification().contentIntent);

        // Tags containing one package skip this first pass. Their wearable actions are only
        // checked after the car-extender and standard-action passes.
        if (!nameTag.contains("com.facebook.orca"))
        {
            for (NotificationCompat.Action action : actions)
            {
                if (action == null) continue;

                if(action.getRemoteInputs() != null) {
                    // Each wearable action with reply inputs overwrites the previous one, so the
                    // last such action wins. A "Mark as read" action gives the read intent.
                    NotificationWear.remoteMap.put(nameTag, action.getRemoteInputs());
                    NotificationWear.openConv.put(nameTag, sbn.getNotification().contentIntent);
                    NotificationWear.replyIntent.put(nameTag, action.getActionIntent());
                    NotificationWear.bundleMap.put(nameTag, sbn.getNotification().extras);
                } else if (action.getTitle().toString().equalsIgnoreCase("Mark as read")) {
                    NotificationWear.readIntent.put(nameTag, action.getActionIntent());
                }
            }

            // Returns early only when a chat head for this tag already exists with its reply field
            // hidden. The reply field is shown again, and later passes are skipped.
            if (chatHeadService != null && chatHeadService.viewCache.get(nameTag) != null
                    && !chatHeadService.isReplyVisible(nameTag))
            {
                chatHeadService.toggleReply(nameTag, true);
                return true;
            }
        }

        NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(
                sbn.getNotification());

        // A car-extender conversation supplies the reply intent and a single remote input. The
        // reply field of an existing chat head is shown, and the method returns true.
        if (carExtender.getUnreadConversation() != null) {
            NotificationWear.replyIntent.put(nameTag, carExtender.getUnreadConversation()
                    .getReplyPendingIntent());
            RemoteInput[] r = {carExtender.getUnreadConversation()
                    .getRemoteInput()};
            NotificationWear.remoteMap.put(nameTag, r);
            NotificationWear.bundleMap.put(nameTag, sbn.getNotification().extras);
            NotificationWear.openConv.put(nameTag, sbn.getNotification().contentIntent);
            if (chatHeadService != null && chatHeadService.viewCache.get(nameTag) != null
                    && !chatHeadService.isReplyVisible(nameTag))
                chatHeadService.toggleReply(nameTag, true);
            return true;
        }

        // The first standard action with reply inputs is stored and ends the search. This pass
        // does not touch the chat head's reply field.
        for (int i = 0; i < NotificationCompat
                .getActionCount(sbn.getNotification()); i++) {

            NotificationCompat.Action action =
                    NotificationCompat.getAction(sbn.getNotification(), i);

            if(action != null && action.getRemoteInputs() != null)
            {
                NotificationWear.remoteMap.put(nameTag, action.getRemoteInputs());
                NotificationWear.openConv.put(nameTag, sbn.getNotification().contentIntent);
                NotificationWear.replyIntent.put(nameTag, action.getActionIntent());
                NotificationWear.bundleMap.put(nameTag, sbn.getNotification().extras);
                return true;
            }
        }

        // The deferred wearable pass for tags containing the excluded package. The first action
        // with reply inputs is stored.
        if (nameTag.contains("com.facebook.orca"))
            for (NotificationCompat.Action action : actions) {

                if (action == null) continue;
                if(action.getRemoteInputs() != null) {
                    NotificationWear.remoteMap.put(nameTag, action.getRemoteInputs());
                    NotificationWear.openConv.put(nameTag, sbn.getNotification().contentIntent);
                    NotificationWear.replyIntent.put(nameTag, action.getActionIntent());
                    NotificationWear.bundleMap.put(nameTag, sbn.getNotification().extras);
                    if (chatHeadService != null && chatHeadService.viewCache.get(nameTag) != null
                            && !chatHeadService.isReplyVisible(nameTag))
                        chatHeadService.toggleReply(nameTag, true);
                    return true;
                }
            }

        // With a bound service the result is true even without reply data. The reply field is
        // shown only if a reply intent is already stored for the tag.
        if (chatHeadService != null) {

            if (chatHeadService.viewCache.get(nameTag) != null
                    && !chatHeadService.isReplyVisible(nameTag)
                    && NotificationWear.replyIntent.get(nameTag) != null)
                chatHeadService.toggleReply(nameTag, true);
            return true;
        }

        // Reached only when no reply data was found and the service is not bound. The extras are
        // still kept for the tag.
        NotificationWear.bundleMap.put(nameTag, sbn.getNotification().extras);

        return false;
    }

    /**
     * Removing a notification clears unread counts for its whole package, not just its tag. This
     * happens only if the "clearunread" preference is on and the service is bound.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("clearunread", false) && chatHeadService != null)
            chatHeadService.clearUnread(sbn.getPackageName());
    }

    //Code to extract and return profile picture from statusbar notification object
    private Bitmap getProfilePicture(final StatusBarNotification sbn) {

        Bitmap bitPic = null;

        NotificationCompat.CarExtender aCarExtender = new NotificationCompat.CarExtender(
                sbn.getNotification());


        // The car-extender large icon comes first. On Android M and later the notification's Icon
        // is loaded as a drawable and cast to BitmapDrawable. Any failure of that cast or load is
        // printed and leaves null.
        if (aCarExtender.getLargeIcon() != null)
            bitPic = aCarExtender.getLargeIcon();
        else
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Icon aIcon = sbn.getNotification().getLargeIcon();
                    if (aIcon != null)
                        bitPic = ((BitmapDrawable) aIcon.loadDrawable(getBaseContext())).getBitmap();
                } else
                    bitPic = sbn.getNotification().largeIcon;
            } catch (Exception e) {
                e.printStackTrace();
            }

        return bitPic;
    }

    /**
     * Writes the package's launcher icon to badges/<tag>.png in private storage, once. An existing
     * file is never replaced. An unknown package writes nothing.
     */
    private void saveBadge(final String tag, String originPack) {

        File mypath;
        FileOutputStream fos = null;
        Bitmap bitmap = null;

        Drawable icon;

        try {
            icon = getPackageManager().getApplicationIcon(originPack);

            if (icon instanceof BitmapDrawable) {
                bitmap =((BitmapDrawable)icon).getBitmap();
            } else {
                // Drawables that are not bitmaps are rendered onto a new canvas at their intrinsic
                // size.
                bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),icon.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (bitmap ==null)
            return;

        ContextWrapper cw = new ContextWrapper(getApplicationContext());

        File directory = cw.getDir("badges",
                Context.MODE_PRIVATE);
        // Create imageDir
        mypath=new File(directory,tag+".png");

        // Skipping existing files means a badge is written only the first time a package posts.
        // Later icon changes are not picked up.
        if (!mypath.exists()){

            directory.mkdirs();
            try {
                fos = new FileOutputStream(mypath);
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns whether the package manager knows the package. A NameNotFoundException is treated as
     * not installed.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The front page's buttons reach the chat heads through these; nothing happens while the chat
     * head service is not bound.
     */
    public void removeAllChatHeads()
    {
        if (chatHeadService != null)
            chatHeadService.removeAllChatHeads();
    }

    public void toggleArrangement()
    {
        if (chatHeadService != null)
            chatHeadService.toggleArrangement();
    }

    /**
     * Gives other classes a way to cancel a posted notification by its key through the running
     * instance.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void cancelNot(String k)
    {
        cancelNotification(k);
    }

    /**
     * Returns the time of the message and writes it into the intent as "time". The car-extender
     * conversation's latest timestamp is used when there is one, otherwise the notification's when
     * field. "extender" is always left true.
     */
    private long getTimeStamp(NotificationCompat.CarExtender extender, Intent msgRcv, Notification notification)
    {

        Long timeOfPost = System.currentTimeMillis();

        msgRcv.putExtra("extender", false);

        if (extender.getUnreadConversation() != null) {
            timeOfPost = extender.getUnreadConversation().getLatestTimestamp();
        }
        else
            timeOfPost = notification.when;

        // The false written above is always overwritten here. Callers that need false must set it
        // after this call.
        msgRcv.putExtra("extender", true);

        msgRcv.putExtra("time", timeOfPost);

        return timeOfPost;
    }

    /**
     * Saves a circular copy of the avatar as chatbubbles/<tag>.png at PNG quality 85. The file is
     * rewritten on every call, because bMap is not null once cropped.
     */
    private void saveBitmap(final String tag, Bitmap bMap)
    {
        File mypath;
        FileOutputStream fos = null;

        // The cropped bitmap replaces the input, so the saved file is always round.
        bMap = getCroppedBitmap(bMap);

        ContextWrapper cw = new ContextWrapper(getApplicationContext());

        File directory = cw.getDir("chatbubbles",
                Context.MODE_PRIVATE);
        // Create imageDir
        mypath=new File(directory,tag+".png");

        // The tag comes from notification text and may contain path segments. A name such as
        // "pkg#../x" whose canonical path leaves the directory is not written.
        if (!isInsideDirectory(directory, mypath))
            return;

        if (!mypath.exists() || (mypath.exists() && bMap !=null)){

            directory.mkdirs();
            try {
                fos = new FileOutputStream(mypath);
                // Use the compress method on the BitMap object to write image to the OutputStream
                bMap.compress(Bitmap.CompressFormat.PNG, 85, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, with a trailing separator on the directory. A sibling such as
     * "chatbubbles2" does not pass as inside "chatbubbles". An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file)
    {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the main notification extras to the debug log, but only when full is true.
     */
    private void showLogs(Bundle b, boolean full)
    {
        if (full) {
            Log.d("Extra Title", String.valueOf(b.getCharSequence("android.title")));
            Log.d("Conversation Title", String.valueOf(b.getCharSequence("android.conversationTitle")));
            Log.d("Title Big", String.valueOf(b.getCharSequence("android.title.big")));
            Log.d("Extra Text", String.valueOf(b.getCharSequence("android.text")));
            Log.d("Big Text", String.valueOf(b.getCharSequence("android.bigText")));
            Log.d("Summary Text", String.valueOf(b.getCharSequence("android.summaryText")));
            Log.d("Sub Text", String.valueOf(b.getCharSequence("android.subText")));
            Log.d("Display Name", String.valueOf(b.getCharSequence("android.selfDisplayName")));
        }
    }
}
