package net.ralvivan.directchat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.ralvivan.directchat.Settings.SettingsActivity;

public class FloatingActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 273;

    private Button addHeadButton;
    private Button removeHeadButton;
    private Button removeAllHeadsButton;
    private Button toggleArrangementButton;
    private Button notifyWindowButton;

    private BroadcastReceiver receiver = null;
    static int pendingRequestId = -1;

    String pendingText = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        checkOverlayPermission();

        initButtons();
    }

    private void initButtons() {
        addHeadButton = (Button) findViewById(R.id.add_head);
        removeHeadButton = (Button) findViewById(R.id.remove_head);
        removeAllHeadsButton = (Button) findViewById(R.id.remove_all_heads);
        toggleArrangementButton = (Button) findViewById(R.id.toggle_arrangement);
        notifyWindowButton = (Button) findViewById(R.id.notifywindow);
        notifyWindowButton.setOnClickListener(this);
        addHeadButton.setOnClickListener(this);
        removeHeadButton.setOnClickListener(this);
        removeAllHeadsButton.setOnClickListener(this);
        toggleArrangementButton.setOnClickListener(this);
    }

    /**
     * For devices with Android 6 and above we need to request new permission for the app to be able draw. Draw Over other App is a
     * special permission that we have to request it separately
     */
    public void checkOverlayPermission() {
        /** check if we already  have permission to draw over other apps */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the overlay permission the settings screen is opened, and onOverlayReady
            // runs once the permission is there when it comes back to onActivityResult.
            if (!Settings.canDrawOverlays(FloatingActivity.this)) {
                /** if not construct intent to request permission */
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
                        .parse("package:" + getPackageName()));
                /** request permission via start activity for result */
                startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
            } else {
                /** permission already granted, run */
                onOverlayReady();


            }
        } else {
            /** permission already granted, run */
            onOverlayReady();
        }
    }

    /**
     * Override this method to perform any operation when the drew over other apps permission granted. This is called whenever
     * permission is checked and already granted {@link #checkOverlayPermission() checkOverlayPermission}, or once it has been
     * granted from the settings screen
     */
    public void onOverlayReady() {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen answers RESULT_CANCELED whatever the user chose, so the permission
        // itself is checked; other request codes leave onOverlayReady uncalled.
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            if (Settings.canDrawOverlays(this)) {
                onOverlayReady();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == addHeadButton) {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aaa");
            Date resultdate = new Date();

            String title = getResources().getString(R.string.app_name);
            Intent intent = new Intent(this, FloatingActivity.class);
            // The pending intent that reopens this activity is stored under the app name, so each
            // tap replaces the previous entry for that title.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
            PendingIntentCache.pendingIntents.put(title, pi);
            String time = "%" + sdf.format(resultdate);
            NotificationService.instance.addChatHead("dc#" + title, new SpannableString(pendingText + time), resultdate.getTime(), null, false);
        } else if (v == removeHeadButton) {

            startActivity(new Intent(this, SettingsActivity.class));
        } else if (v == removeAllHeadsButton) {
            // This goes through the static service instance, so it needs NotificationService to be
            // running; otherwise the field may be null.
            NotificationService.instance.removeAllChatHeads();
        } else if (v == toggleArrangementButton) {
            NotificationService.instance.toggleArrangement();
        }


        // This check sits apart from the chain above, yet only one button can match a given view,
        // so at most one action runs per click.
        if (v == notifyWindowButton) {
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("text");
            String ticker = intent.getStringExtra("ticker");
            int randomNum = intent.getIntExtra("randomNum", -1);
            // Only a broadcast whose "randomNum" equals the pending id is handled, and the id is
            // reset to -1 so a repeated broadcast with the same number is ignored; a missing extra
            // also reads as -1, which never matches once reset.
            if (pendingRequestId == randomNum) {
                pendingRequestId = -1;
                try {
                    String senderPrefix = "";
                    String openfire_id = "";
                    String tickerId = "";
                    // Any ticker not starting with this prefix is ignored; a null ticker throws
                    // here and is caught below.
                    if (ticker.startsWith("Message from")) {
                        // the sender follows the 13-character "Message from " prefix
                        openfire_id = ticker.substring(13);
                        if (ticker.contains("@")) {
                            // The name runs from after the prefix to one character before the last
                            // '@', dropping the separator before it; the colon is appended so it
                            // can be matched against the start of the message text.
                            senderPrefix = ticker.substring(13, ticker.lastIndexOf('@') - 1) + ":";
                            // The id starts two characters past the last '@', skipping the '@' and
                            // the character after it.
                            openfire_id = ticker.substring(ticker.lastIndexOf('@') + 2);
                            tickerId = ticker.substring(13);
                        }
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aaa");
                        Date resultdate = new Date();
                        // The leading '%' joins the formatted time to the message, e.g. "%09:41
                        // PM" for a message at 21:41.
                        String time = "%" + sdf.format(resultdate);

                        String tickerIdVal = openfire_id + ":";
                        String tickerIdPrefix = tickerId + ":";

                        SpannableString fromString = new SpannableString(text);
                        // senderPrefix is empty when the ticker has no '@', and every text starts
                        // with an empty string, so the '@' check is what keeps this branch from
                        // always running.
                        if (text.startsWith(senderPrefix) && ticker.contains("@")) {
                            String name = senderPrefix.substring(0, senderPrefix.length() - 1);
                            // The original "name:" plus one more character is cut from the text,
                            // so the shown form is "name: body" followed by the time; the bold
                            // span covers just the name.
                            fromString = new SpannableString(name + ": " + text.substring(senderPrefix.length() + 1) + time);
                            fromString.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (text.startsWith(tickerIdVal)) {
                            // Text that begins with "id:" drops that prefix and the character
                            // after it, leaving only the body without a sender name.
                            String body = text.substring(tickerIdVal.length() + 1);
                            fromString = new SpannableString(body + time);
                        } else if (text.startsWith(tickerIdPrefix)) {
                            // Like the first branch, the name comes from between the prefix and
                            // the last '@', but here the message text begins with the full ticker
                            // id instead of the name.
                            String name = ticker.substring(13, ticker.lastIndexOf('@') - 1);
                            String body = name + ": " + text.substring(tickerIdPrefix.length() + 1);
                            fromString = new SpannableString(body + time);
                            fromString.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            fromString = new SpannableString(text + time);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    };
}
