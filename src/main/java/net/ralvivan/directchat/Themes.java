/*
 * Runs the per-app chat theme editor. It reads color and shape values from the default
 * SharedPreferences under keys of the form "<type>: <package>", paints a live preview, and sets a
 * swatch and hex label for each value. Color rows open a picker, and closing the picker triggers
 * reloadTheme; style rows choose bubble or input shapes; the profile list copies another app's
 * theme, or a saved custom one, onto the current package. reloadTheme must run before saveTheme or
 * showDialog, because the swatch tags it sets are the only in-memory copy of the colors shown.
 * Editing is gated on MainScreen.isPro, and a purchase prompt appears otherwise.
 */
package net.ralvivan.directchat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.flipkart.chatheads.ChatHeadUtils;
import com.rarepebble.colorpicker.ColorPickerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.ralvivan.directchat.FrontPage.Apps;
import net.ralvivan.directchat.FrontPage.MainScreen;

/**
 * Implements OnClickListener itself, so every clickable row registered in onCreate shares one
 * dispatcher that tells views apart by identity.
 */
public class Themes extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    /**
     * Package from the launching intent's "pkg" extra; edits, resets and picker keys always use
     * it, even while a different profile's colors are displayed.
     */
    String packageName;


    /**
     * Each swatch ImageView carries its current color as an Integer tag set by reloadTheme;
     * saveTheme unboxes that tag and showDialog seeds the picker from it, so the tag must be set
     * before either runs.
     */
    RelativeLayout bgLayout;
    TextView bgColorText;
    ImageView bgSwatch;

    RelativeLayout titleLayout;
    TextView titleColorText;
    ImageView titleSwatch;

    RelativeLayout incomingLayout;
    TextView incomingColorText;
    ImageView incomingSwatch;

    RelativeLayout outgoingLayout;
    TextView outgoingColorText;
    ImageView outgoingSwatch;

    RelativeLayout inTextLayout;
    TextView inTextColorText;
    ImageView inTextSwatch;

    RelativeLayout outTextLayout;
    TextView outTextColorText;
    ImageView outTextSwatch;

    RelativeLayout sendLayout;
    TextView sendColorText;
    ImageView sendSwatch;

    RelativeLayout inputLayout;
    TextView inputColorText;
    ImageView inputSwatch;

    RelativeLayout inputListLayout;
    RelativeLayout bubbleListLayout;
    RelativeLayout resetLayout;

    RelativeLayout inputTextLayout;
    TextView inputTextColorText;
    ImageView inputTextSwatch;

    /**
     * Tapping this row posts a sample chat head through NotificationService when that service is
     * running.
     */
    TextView testView;

    RelativeLayout profileLayout;
    TextView profileNameText;

    /**
     * Preview widgets that reloadTheme repaints so the user sees the theme as it would look in a
     * chat.
     */
    ImageView topThemeView;
    RelativeLayout incomingBubbleLayout;
    RelativeLayout outgoingBubbleLayout;
    RelativeLayout previewLayout;

    TextView incomingMessageText;
    TextView outgoingMessageText;

    TextView incomingTimeText;
    TextView outgoingTimeText;

    ImageButton sendButton;
    TextView sendBoxText;
    RelativeLayout bottomBox;

    RelativeLayout saveThemeLayout;
    /**
     * Shape choices for the loaded profile: inputStyle is "rectangle" or "round" and bubbleStyle
     * is "round" or "speech", read by reloadTheme and written by saveTheme.
     */
    String inputStyle;
    String bubbleStyle;
    /**
     * Appended to a package name to form the key of its saved custom profile, e.g.
     * "com.example.app" becomes "com.example.appcustom"; getAppName and searchCustom split it off
     * again.
     */
    String customSuffix = "custom";

    /**
     * Returns a LinkedHashMap whose iteration order follows the natural ordering of the values, so
     * display-name values come out alphabetical. Values must be non-null and mutually Comparable
     * or compare throws. Equal values keep their original relative order because Collections.sort
     * is stable.
     */
    private static HashMap sortByValues(HashMap map) {
        List list = new LinkedList<>(map.entrySet());
        // Defined Custom Comparator here
        Collections.sort(list, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) (o1)).getValue())
                        .compareTo(((Map.Entry) (o2)).getValue());
            }
        });

        // Here I am copying the sorted list in HashMap
        // using LinkedHashMap to preserve the insertion order
        HashMap sortedHashMap = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }

    /**
     * Turns a profile key into a display label. It strips the custom suffix and asks
     * PackageManager for the label, falling back to the raw package name when the package is not
     * installed. Labels over 21 characters are cut to 18 plus "..", so a 25-character label
     * becomes 20 characters; " Custom" is added after truncation.
     */
    public String getAppName(String pkg) {
        String appName;
        boolean isCustom = false;
        if (pkg.contains(customSuffix)) {
            isCustom = true;
            // Keeps only the text before the first occurrence of the suffix, so
            // "com.example.appcustom" looks up "com.example.app".
            pkg = pkg.substring(0, pkg.indexOf(customSuffix)).trim();
        }
        final PackageManager pm = getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(pkg, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        appName = ai != null ? pm.getApplicationLabel(ai).toString() : pkg;
        if (appName.length() > 21) {
            appName = appName.substring(0, 18) + "..";
        }
        if (isCustom) {
            appName += " Custom";
        }
        return appName;
    }

    /**
     * Prompt shown for any gated action when MainScreen.isPro is false; "Buy" opens the store
     * listing through a VIEW intent, and "Okay" only closes the dialog.
     */
    protected Dialog buildProDialog() {
        return new AlertDialog.Builder(this)
                .setTitle("Feature Not Supported")
                .setMessage("Themes are only available in Pro Version. To unlock all the features, please purchase Pro version and support the development.")
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("android.intent.action.VIEW",
                                Uri.parse("https://play.google.com/store/apps/details?id=net.ralvivan.directchatpro"));
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .setOnKeyListener(new Dialog.OnKeyListener() {
                    // Returning true consumes every key event, Back included, so together with
                    // setCancelable(false) only the two buttons can close the dialog.
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
                        return true;
                    }
                })
                .create();
    }

    /**
     * Dispatches by comparing the clicked view with the stored row views. Each color row passes a
     * preference type name and its swatch to showDialog; those type names must match the key
     * prefixes used in reloadTheme, saveTheme and reset.
     */
    @Override
    public void onClick(View v) {

        if (MainScreen.isPro(this)) {
            if (v == saveThemeLayout) {
                setSaveTheme();
            }
            if (v == profileLayout) {
                showProfileList();
            }
            if (v == bgLayout) {
                showDialog("bg", bgSwatch);
            }
            if (v == titleLayout) {
                showDialog("top", titleSwatch);
            }

            if (v == incomingLayout) {
                showDialog("in", incomingSwatch);
            }
            if (v == outgoingLayout) {
                showDialog("out", outgoingSwatch);
            }
            if (v == inTextLayout) {
                showDialog("textin", inTextSwatch);
            }
            if (v == outTextLayout) {
                showDialog("textout", outTextSwatch);
            }

            if (v == sendLayout) {
                showDialog("send", sendSwatch);
            }
            if (v == inputTextLayout) {
                showDialog("inputTextColor", inputTextSwatch);
            }
            if (v == inputLayout) {
                showDialog("inputColor", inputSwatch);
            }

            if (v == inputListLayout) {
                showList(false);
            }

            if (v == bubbleListLayout) {
                showList(true);
            }

            // Reset asks for confirmation first because it deletes every stored value for this
            // package.
            if (v == resetLayout) {
                new AlertDialog.Builder(this)
                        .setTitle("Are you sure you want to reset to its default theme?")
                        .setCancelable(true)
                        .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reset();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        } else {
            // Without the pro check, every tap, the test row included, shows the purchase prompt.
            buildProDialog().show();
        }

        // Sits outside the pro check, so the sample chat head is posted for all users; nothing
        // happens when the chat head service is not running.
        if (v == testView) {
            if (NotificationService.chatHeadService != null) {
                String[] messages = {"Hello! What's up?", "Have a good day!", "Hope you're having fun today!", "Heya!", "What are your plans tonight?", "We need to reach early tomorrow!"};
                Random random = new Random();
                // The head key is the package plus "#" and a sample sender, and nextInt(6) covers
                // exactly the six messages, so the bound has to follow the array length.
                NotificationService.chatHeadService.addChatHead(packageName + "#John Doe", new SpannableString(messages[random.nextInt(6)]), System.currentTimeMillis(), null, false);
            }

        }
    }

    /**
     * Binds every view and registers this activity as their click listener, then loads whichever
     * profile was last applied to this package.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_screen);
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("Themes");
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        // Every preference key on this screen is built from this extra.
        packageName = getIntent().getStringExtra("pkg");
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.arrow);
        // Tints the up arrow white to match the toolbar title.
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        bgLayout = findViewById(R.id.bgTheme);
        profileLayout = findViewById(R.id.profile);
        profileNameText = findViewById(R.id.profileName);
        // Provisional label; it is replaced once the last applied profile has been resolved at the
        // end of onCreate.
        profileNameText.setText(getIntent().getStringExtra("appName"));
        profileLayout.setOnClickListener(this);


        bgColorText = findViewById(R.id.bgColor);
        testView = findViewById(R.id.test);
        testView.setOnClickListener(this);
        bgSwatch = findViewById(R.id.bgThemeColor);
        bgLayout.setOnClickListener(this);

        titleColorText = findViewById(R.id.titleColor);
        titleLayout = findViewById(R.id.titleTheme);
        titleSwatch = findViewById(R.id.titleThemeColor);
        titleLayout.setOnClickListener(this);

        incomingColorText = findViewById(R.id.incomingColor);
        incomingLayout = findViewById(R.id.incomingTheme);
        incomingSwatch = findViewById(R.id.incomingThemeColor);
        incomingLayout.setOnClickListener(this);

        outgoingColorText = findViewById(R.id.outgoingColor);
        outgoingLayout = findViewById(R.id.outgoingTheme);
        outgoingSwatch = findViewById(R.id.outgoingThemeColor);
        outgoingLayout.setOnClickListener(this);

        inTextColorText = findViewById(R.id.inTextColor);
        inTextLayout = findViewById(R.id.inTextTheme);
        inTextSwatch = findViewById(R.id.inTextThemeColor);
        inTextLayout.setOnClickListener(this);


        outTextColorText = findViewById(R.id.outTextColor);
        outTextLayout = findViewById(R.id.outTextTheme);
        outTextSwatch = findViewById(R.id.outTextThemeColor);
        outTextLayout.setOnClickListener(this);

        sendColorText = findViewById(R.id.sendColor);
        sendLayout = findViewById(R.id.sendTheme);
        sendSwatch = findViewById(R.id.sendThemeColor);
        sendLayout.setOnClickListener(this);

        inputColorText = findViewById(R.id.inputColor);
        inputLayout = findViewById(R.id.inputTheme);
        inputSwatch = findViewById(R.id.inputThemeColor);
        inputLayout.setOnClickListener(this);


        inputTextColorText = findViewById(R.id.inputTextColor);
        inputTextLayout = findViewById(R.id.inputTextTheme);
        inputTextSwatch = findViewById(R.id.inputTextThemeColor);
        inputTextLayout.setOnClickListener(this);

        inputListLayout = findViewById(R.id.inputList);
        inputListLayout.setOnClickListener(this);

        bubbleListLayout = findViewById(R.id.bubbleList);
        bubbleListLayout.setOnClickListener(this);

        resetLayout = findViewById(R.id.resetTheme);
        resetLayout.setOnClickListener(this);


        topThemeView = findViewById(R.id.topTheme);
        incomingBubbleLayout = findViewById(R.id.bubbleTheme);
        outgoingBubbleLayout = findViewById(R.id.bubbleTheme2);
        previewLayout = findViewById(R.id.previewTheme);

        incomingTimeText = findViewById(R.id.msgTime);
        outgoingTimeText = findViewById(R.id.msgTime2);

        incomingMessageText = findViewById(R.id.msgTheme);
        outgoingMessageText = findViewById(R.id.msgTheme2);
        sendButton = findViewById(R.id.sendButton);
        bottomBox = findViewById(R.id.bottomBox);
        sendBoxText = findViewById(R.id.sendBox);

        saveThemeLayout = findViewById(R.id.saveTheme);
        saveThemeLayout.setOnClickListener(this);


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "defaultTheme: <package>" remembers the last profile loaded for this app, which may be
        // the app itself, another app or a custom key; with no entry, the app's own theme is
        // shown.
        String pkg = preferences.getString("defaultTheme: " + packageName, packageName);
        profileNameText.setText(getAppName(pkg));
        // Must run after all findViewById calls, since it writes into nearly every bound view and
        // sets the swatch tags.
        reloadTheme(pkg);
    }

    /**
     * The toolbar up arrow behaves like the system back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Reads each themed value for pkg with a fallback default, paints the preview, tints each
     * swatch, stores the color in the swatch tag and shows it as hex. pkg can differ from
     * packageName when a profile is loaded; at the end the chosen pkg is recorded as the launching
     * package's defaultTheme.
     */
    public void reloadTheme(String pkg) {


        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        int colorPrimaryApp;
        int colorDefaultBg;


        // Per-app defaults come from MainScreen's maps when they hold the package, and from app
        // resources otherwise; colorPrimaryApp also serves as the default for the toolbar, the
        // outgoing bubble and the send button.
        if (MainScreen.topColor.containsKey(pkg)) {
            colorPrimaryApp = MainScreen.topColor.get(pkg);
        } else {
            colorPrimaryApp = ContextCompat.getColor(this, R.color.colorPrimary);
        }
        if (MainScreen.chatbgColor.containsKey(pkg)) {
            colorDefaultBg = MainScreen.chatbgColor.get(pkg);
        } else {
            colorDefaultBg = ContextCompat.getColor(this, R.color.defaultBg);
        }

        previewLayout.setBackgroundColor(pref.getInt("bg: " + pkg, colorDefaultBg));
        bgSwatch.setColorFilter(pref.getInt("bg: " + pkg, colorDefaultBg));
        bgSwatch.setTag(pref.getInt("bg: " + pkg, colorDefaultBg));
        // Masking with 0xFFFFFF drops alpha, so 0xFF3F51B5 shows as "#3F51B5"; %06X zero-pads, so
        // 0xFF0000FF shows as "#0000FF".
        String bgTextColor = String.format("#%06X", 0xFFFFFF & (int) bgSwatch.getTag());
        bgColorText.setText(bgTextColor);


        toolbar.setBackgroundColor(pref.getInt("top: " + pkg, colorPrimaryApp));
        // setStatusBarColor exists only from Lollipop on, so older devices keep their status bar
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(pref.getInt("top: " + pkg, colorPrimaryApp));
        }
        titleSwatch.setColorFilter(pref.getInt("top: " + pkg, colorPrimaryApp));
        titleSwatch.setTag(pref.getInt("top: " + pkg, colorPrimaryApp));
        String titleColor = String.format("#%06X", 0xFFFFFF & (int) titleSwatch.getTag());
        titleColorText.setText(titleColor);


        // The incoming bubble color falls back to R.color.incoming, while the outgoing one below
        // falls back to the app's primary color.
        incomingSwatch.setColorFilter(pref.getInt("in: " + pkg, ContextCompat.getColor(Themes.this, R.color.incoming)));
        incomingSwatch.setTag(pref.getInt("in: " + pkg, ContextCompat.getColor(Themes.this, R.color.incoming)));
        String incomingColor = String.format("#%06X", 0xFFFFFF & (int) incomingSwatch.getTag());
        incomingColorText.setText(incomingColor);


        outgoingSwatch.setColorFilter(pref.getInt("out: " + pkg, colorPrimaryApp));
        outgoingSwatch.setTag(pref.getInt("out: " + pkg, colorPrimaryApp));
        String outgoingColor = String.format("#%06X", 0xFFFFFF & (int) outgoingSwatch.getTag());
        outgoingColorText.setText(outgoingColor);


        // The incoming text color also tints the incoming timestamp; the outgoing pair below falls
        // back to white.
        incomingMessageText.setTextColor(pref.getInt("textin: " + pkg, ContextCompat.getColor(Themes.this, R.color.textin)));
        incomingTimeText.setTextColor(pref.getInt("textin: " + pkg, ContextCompat.getColor(Themes.this, R.color.textin)));
        inTextSwatch.setColorFilter(pref.getInt("textin: " + pkg, ContextCompat.getColor(Themes.this, R.color.textin)));
        inTextSwatch.setTag(pref.getInt("textin: " + pkg, ContextCompat.getColor(Themes.this, R.color.textin)));
        String inTextColor = String.format("#%06X", 0xFFFFFF & (int) inTextSwatch.getTag());
        inTextColorText.setText(inTextColor);

        outgoingMessageText.setTextColor(pref.getInt("textout: " + pkg, Color.WHITE));
        outgoingTimeText.setTextColor(pref.getInt("textout: " + pkg, Color.WHITE));
        outTextSwatch.setColorFilter(pref.getInt("textout: " + pkg, Color.WHITE));
        outTextSwatch.setTag(pref.getInt("textout: " + pkg, Color.WHITE));
        String outTextColor = String.format("#%06X", 0xFFFFFF & (int) outTextSwatch.getTag());
        outTextColorText.setText(outTextColor);

        sendSwatch.setColorFilter(pref.getInt("send: " + pkg, colorPrimaryApp));
        sendSwatch.setTag(pref.getInt("send: " + pkg, colorPrimaryApp));
        String sendBoxTextColor = String.format("#%06X", 0xFFFFFF & (int) sendSwatch.getTag());
        sendColorText.setText(sendBoxTextColor);


        inputTextSwatch.setColorFilter(pref.getInt("inputTextColor: " + pkg, Color.BLACK));
        inputTextSwatch.setTag(pref.getInt("inputTextColor: " + pkg, Color.BLACK));
        String inputColor = String.format("#%06X", 0xFFFFFF & (int) inputTextSwatch.getTag());
        inputTextColorText.setText(inputColor);

        inputSwatch.setColorFilter(pref.getInt("inputColor: " + pkg, Color.WHITE));
        inputSwatch.setTag(pref.getInt("inputColor: " + pkg, Color.WHITE));
        String sendBoxColor = String.format("#%06X", 0xFFFFFF & (int) inputSwatch.getTag());
        inputColorText.setText(sendBoxColor);


        // Unset styles default to a rectangular input bar and rounded bubbles.
        inputStyle = pref.getString("input: " + pkg, "rectangle");
        bubbleStyle = pref.getString("bubble: " + pkg, "round");
        Drawable roundDrawable1 = ContextCompat.getDrawable(this, R.drawable.roundedrect);
        // Speech-style bubbles use separate incoming and outgoing shapes, while the round style
        // reuses one rounded rectangle for both; SRC_IN keeps each shape's outline and replaces
        // its color.
        if (bubbleStyle.equals("speech")) {
            roundDrawable1 = ContextCompat.getDrawable(this, R.drawable.incoming);
        }
        roundDrawable1.setColorFilter(new PorterDuffColorFilter(pref.getInt("in: " + pkg, ContextCompat.getColor(Themes.this, R.color.incoming)), PorterDuff.Mode.SRC_IN));
        incomingBubbleLayout.setBackground(roundDrawable1);

        Drawable roundDrawable2 = ContextCompat.getDrawable(this, R.drawable.roundedrect);
        if (bubbleStyle.equals("speech")) {
            roundDrawable2 = ContextCompat.getDrawable(this, R.drawable.outgoing);
        }
        roundDrawable2.setColorFilter(new PorterDuffColorFilter(pref.getInt("out: " + pkg, colorPrimaryApp), PorterDuff.Mode.SRC_IN));
        outgoingBubbleLayout.setBackground(roundDrawable2);

        RelativeLayout bottomContainer = findViewById(R.id.bottomContainer);

        // Rectangle input gives a flat full-width bar colored with inputColor and no outer margin,
        // with a send icon tinted in the send color on a transparent background.
        if (inputStyle.equals("rectangle")) {
            bottomBox.setBackground(ContextCompat.getDrawable(this, R.drawable.trans));
            sendButton.setBackground(ContextCompat.getDrawable(this, R.drawable.trans));
            bottomContainer.setBackgroundColor(pref.getInt("inputColor: " + pkg, Color.WHITE));
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            bottomContainer.setLayoutParams(layoutParams);
            sendButton.setPadding(0, 0, 0, 0);
            Drawable tempDrawable = ContextCompat.getDrawable(this, R.drawable.sendicon);
            tempDrawable.setColorFilter(new PorterDuffColorFilter(pref.getInt("send: " + pkg, colorPrimaryApp), PorterDuff.Mode.SRC_IN));
            sendButton.setImageDrawable(tempDrawable);

        } else {
            // Rounded input makes the outer bar transparent with a 5dp bottom margin and gives the
            // text box a rounded tinted shape. The send button becomes a circle filled with the
            // send color, with a white icon and 3dp padding.
            bottomContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.trans));
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, ChatHeadUtils.dpToPx(this, 5));
            bottomContainer.setLayoutParams(layoutParams);
            sendButton.setPadding(ChatHeadUtils.dpToPx(this, 3), ChatHeadUtils.dpToPx(this, 3), ChatHeadUtils.dpToPx(this, 3), ChatHeadUtils.dpToPx(this, 3));
            Drawable tempDrawable = ContextCompat.getDrawable(this, R.drawable.roundedinput);
            tempDrawable.setColorFilter(new PorterDuffColorFilter(pref.getInt("inputColor: " + pkg, Color.WHITE), PorterDuff.Mode.SRC_IN));
            bottomBox.setBackground(tempDrawable);
            // setColor needs a GradientDrawable, so circlebg has to stay a shape drawable for this
            // cast to hold.
            GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(
                    this, R.drawable.circlebg);
            drawable.setColor(pref.getInt("send: " + pkg, colorPrimaryApp));
            sendButton.setBackground(drawable);
            sendButton.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        }

        sendBoxText.setTextColor(pref.getInt("inputTextColor: " + pkg, Color.BLACK));

        sendSwatch.setColorFilter(pref.getInt("send: " + pkg, colorPrimaryApp));

        // Records pkg as the applied profile so the next onCreate reopens it; this runs on every
        // reload, including after color edits and resets.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("defaultTheme: " + getIntent().getStringExtra("pkg"), pkg);
        editor.apply();
    }

    /**
     * Deletes every stored theme value for packageName so reloadTheme falls back to defaults;
     * saved custom profiles under the suffixed key are left alone. The pro check gates only the
     * removal, and the reload runs either way.
     */
    public void reset() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();

        if (MainScreen.isPro(this)) {

            edit.remove("top: " + packageName);
            edit.remove("bg: " + packageName);
            edit.remove("inputColor: " + packageName);
            edit.remove("inputTextColor: " + packageName);


            edit.remove("send: " + packageName);
            edit.remove("out: " + packageName);
            edit.remove("in: " + packageName);
            edit.remove("textin: " + packageName);
            edit.remove("bubble: " + packageName);
            edit.remove("input: " + packageName);
            edit.remove("textout: " + packageName);

            // apply() updates the in-memory preferences at once, so the reload below already sees
            // the removed keys.
            edit.apply();

            MainScreen.saveDefaultValues(this);
            MainScreen.setValuesForBoth(this);
        }

        reloadTheme(packageName);
    }


    /**
     * Copies the colors and shapes currently shown into the keys for pkg. Colors are read from the
     * swatch tags, not from preferences, so whatever reloadTheme last loaded, possibly another
     * profile, becomes pkg's theme; a tag that was never set would fail on unboxing.
     */
    public void saveTheme(String pkg) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("top: " + pkg, (Integer) titleSwatch.getTag());
        edit.putInt("bg: " + pkg, (Integer) bgSwatch.getTag());


        edit.putInt("inputColor: " + pkg, (Integer) inputSwatch.getTag());
        edit.putInt("inputTextColor: " + pkg, (Integer) inputTextSwatch.getTag());


        edit.putInt("send: " + pkg, (Integer) sendSwatch.getTag());
        edit.putInt("out: " + pkg, (Integer) outgoingSwatch.getTag());
        edit.putInt("in: " + pkg, (Integer) incomingSwatch.getTag());
        edit.putInt("textin: " + pkg, (Integer) inTextSwatch.getTag());
        edit.putString("bubble: " + pkg, bubbleStyle);
        edit.putString("input: " + pkg, inputStyle);
        edit.putInt("textout: " + pkg, (Integer) outTextSwatch.getTag());

        edit.apply();


    }


    /**
     * Finds saved custom profiles by scanning all preference keys that end with suffix; "top:
     * com.example.appcustom" yields key "com.example.appcustom", labeled with the app name plus "
     * Custom". One profile stores about eleven such keys, so the same entry is written repeatedly
     * and the map keeps one; with no custom profiles the map is empty.
     */
    public HashMap searchCustom(String suffix) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        HashMap<String, String> appsWithKey = new HashMap<String, String>();
        appsWithKey.clear();
        Map preferenceMap = pref.getAll();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) preferenceMap).entrySet()) {
            if (entry.getKey().endsWith(suffix)) {
                // The text after the first colon is the profile key, and trimming removes the
                // space from the "<type>: " prefix.
                String profileKey = entry.getKey().substring(entry.getKey().indexOf(":") + 1).trim();
                appsWithKey.put(profileKey, getAppName(profileKey.substring(0, profileKey.indexOf(suffix))) + " Custom");
            }

        }

        System.out.println("Return: " + appsWithKey.size());
        return appsWithKey;
    }


    /**
     * Snapshots the current editor state into this package's custom profile and switches to it,
     * which also makes the custom profile the remembered defaultTheme.
     */
    public void setSaveTheme() {
        saveTheme(packageName + customSuffix);
        reloadTheme(packageName + customSuffix);
        profileNameText.setText(getAppName(packageName + customSuffix));
    }

    /**
     * type plus ": " plus packageName forms the same key that reloadTheme reads; ColorDialog
     * receives that key along with a picker preset to the swatch's current color.
     */
    public void showDialog(String type, ImageView view) {

        String id = type + ": " + packageName;

        ColorPickerView colorPickerView = new ColorPickerView(this);
        colorPickerView.setColor((Integer) view.getTag());

        Dialog dialog = new ColorDialog(this, colorPickerView, id).show();

        // Reloading on dismiss refreshes the swatch, hex text and preview from preferences.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reloadTheme(packageName);
            }
        });
        dialog.show();
    }

    /**
     * Offers the input-box or bubble shape choices for packageName, stores the pick immediately,
     * then repaints.
     */
    public void showList(final boolean bubble) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.inputStyle_title));

        String[] items = getResources().getStringArray(R.array.InputStyle);

        if (bubble) {
            items = getResources().getStringArray(R.array.BubbleStyle);
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String currentInputStyle = pref.getString("input: " + packageName, "rectangle");
        String currentBubbleStyle = pref.getString("bubble: " + packageName, "round");
        String currentStyle = currentInputStyle;

        if (bubble) {
            currentStyle = currentBubbleStyle;
        }


        // A stored "round" checks item 1 and any other value checks item 0, which relies on the
        // rounded option being second in both arrays.
        int checkedItem = 0;
        if (currentStyle.equals("round")) {
            checkedItem = 1;
        }

        final String[] items1 = items;

        alertDialogBuilder
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edit = pref.edit();
                        // The choice is decided by whether the label contains "Rounded", not by
                        // its position: rounded maps to "round", and the other option maps to
                        // "speech" for bubbles or "rectangle" for the input bar.
                        if (items1[which].contains("Rounded")) {

                            if (bubble) {
                                edit.putString("bubble: " + packageName, "round");
                            } else
                                edit.putString("input: " + packageName, "round");
                        } else {
                            if (bubble) {
                                edit.putString("bubble: " + packageName, "speech");
                            } else
                                edit.putString("input: " + packageName, "rectangle");
                        }
                        edit.apply();
                        reloadTheme(packageName);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.show();
    }


    /**
     * Lists all compatible apps and saved custom profiles, sorted by display name, and applies the
     * picked one to the launching package.
     */
    public void showProfileList() {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final HashMap<String, String> mapForList = new HashMap<String, String>();
        // keys runs parallel to the adapter rows, so a clicked index maps back to its profile key.
        final ArrayList<String> keys = new ArrayList<>();
        alertDialogBuilder.setTitle("Load Profile");

        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.select_dialog_singlechoice);

        ArrayList<String> rules = new ArrayList<>();
        rules.addAll(Apps.getCompatibleApps());
        try {
            //Make Ready The List
            rules.remove("#add");
            for (String pkg : rules) {
                mapForList.put(pkg, getAppName(pkg));
            }

            // Custom entries are merged after the apps; their keys carry the suffix, so they never
            // overwrite an app entry.
            mapForList.putAll(searchCustom("custom"));
            adapter.clear();


            for (Map.Entry<String, String> e : ((HashMap<String, String>) sortByValues(mapForList)).entrySet()) {
                adapter.add(e.getValue());
                keys.add(e.getKey());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Couldn't load list", Toast.LENGTH_SHORT).show();
        }
        alertDialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("Which: " + keys.get(which));

                profileNameText.setText(adapter.getItem(which));


                // Choosing the launching app itself first clears its stored values, so its default
                // colors load instead of its earlier edits.
                if (keys.get(which).equals(getIntent().getStringExtra("pkg"))) {
                    reset();
                }

                // Loads the picked profile into the swatches, then saveTheme copies it onto the
                // launching package; the order matters because saveTheme reads the tags that
                // reloadTheme just set.
                reloadTheme(keys.get(which));

                saveTheme(getIntent().getStringExtra("pkg"));
            }
        });

        alertDialogBuilder.show();
    }


}
