/*
 * Shows a floating, untitled dialog beside a chat head with an incoming message. It can also open
 * an inline reply box, and it can show a second "new message" row taken from a shared static
 * queue. getView builds the layout once, and onCreate, getLocationParams and toggleFlag set the
 * window type, the flags and a position taken from the chat head's coordinates. showPreview shows
 * the dialog and posts a timed auto-dismiss. setHoldState, pauseTimer and startTimer stop and
 * restart that timer, using shownAt and elapsedTime to carry the time already used. Static
 * state (count, pending, pendingPreviews, bottomBox) is shared by every instance, so the last
 * inflated preview owns bottomBox.
 */
package net.ralvivan.directchat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.flipkart.chatheads.ChatHeadUtils;
import com.vanniktech.emoji.EmojiEditText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.ralvivan.directchat.FrontPage.MainScreen;

public class MessagePreview extends Dialog {

    TextView senderName;
    TextView messageText;
    ChatHeadService service;
    RelativeLayout bubble;
    Context context;
    String chatKey;
    RelativeLayout singleMessageParent;
    RelativeLayout newMessageLayout;
    RelativeLayout originalMessage;
    EmojiEditText sendBox;
    SpannableString message;
    boolean autoDismissed;
    WindowManager windowManager;
    Runnable dismissTask;
    View rootView;
    /**
     * Time in ms when the auto-dismiss was last posted. Zero means no timer is running; the code
     * that cancels the dismiss task also resets it to zero.
     */
    long shownAt = 0;
    /**
     * Shared across all previews: setCounter adds 60dp to it each call, and every dismiss resets
     * it to 0.
     */
    public static int count;
    Handler handler;
    /**
     * Starts at 3000 and is treated as "not yet measured". setHoldState replaces it with the
     * elapsed display time, and startTimer subtracts it from the full timeout.
     */
    long elapsedTime = 3000;
    boolean holdState;
    Long timestamp;
    boolean useInitialPosition;


    TextView messageText1, newSenderName, newTimeStamp;
    SpannableString subtitle;

    /**
     * Shared flag: when false, getView hides the new-message row; dismiss clears it unless the
     * preview is held.
     */
    public static boolean pending = false;
    /**
     * Shared queue read only at index 0 by setNewMessage and the new-message click, so both need
     * at least one entry.
     */
    static ArrayList<MessagePreview> pendingPreviews = new ArrayList<MessagePreview>();
    View messageBorder;

    /**
     * Records the hold, and on a hold that starts while the timer runs, saves the time used so
     * far. Example: previewTimeout 5 and a hold 1200 ms after showing sets elapsedTime to
     * 1200, so startTimer later posts 5000 - 1200 = 3800 ms.
     */
    public void setHoldState(boolean state) {
        holdState = state;

        // Releasing a hold, or holding while the reply box is open, changes nothing but the flag.
        if (isReplyVisible() || !state)
            return;

        // No timer is running, so there is no elapsed time to save; elapsedTime goes back to
        // its initial 3000.
        if (shownAt == 0) {
            elapsedTime = 3000;
            return;
        }

        // Only the first hold measures elapsed time; later holds keep the value already saved.
        if (elapsedTime == 3000)
            elapsedTime = System.currentTimeMillis() - shownAt;

        if (handler != null) {
            handler.removeCallbacks(dismissTask);
        }
    }

    /**
     * Turns on the second message row and fills it from the head of pendingPreviews: its text, its
     * time (12-hour, or 24-hour when the timeFormat preference is set) and its sender.
     */
    public void setNewMessage() {
        if (newMessageLayout != null) {
            newMessageLayout.setVisibility(View.VISIBLE);
            messageBorder.setVisibility(View.VISIBLE);
            senderName.setVisibility(View.VISIBLE);
            messageText1.setText(pendingPreviews.get(0).message);

            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext());

            DateFormat shortForm = new SimpleDateFormat("hh:mm aaa");
            Date date = new Date(pendingPreviews.get(0).timestamp);
            if (shared.getBoolean("timeFormat", false)) {
                shortForm = new SimpleDateFormat("HH:mm");
            }
            String shortDate = shortForm.format(date);
            newTimeStamp.setText(shortDate);

            String pendingKey = pendingPreviews.get(0).chatKey;
            // Keeps the part of the key after the first '#'. If it is absent, indexOf gives -1 and
            // the whole key is kept.
            SpannableString name = new SpannableString(pendingKey.substring(pendingKey.indexOf('#') + 1));
            newSenderName.setText(name);

            // Widens both text views only for more than 26 trimmed characters, so a message of
            // exactly 26 keeps the current width here, though getView would already have picked
            // 215 for it.
            if (pendingPreviews.get(0).message.toString().trim().length() > 26) {
                changeLayout(215);
            }
        }
    }

    /**
     * Sets the bubble back to full width and the new-message row back to wrap-content without end
     * alignment; both views are invalidated so the change is redrawn.
     */
    public void revertOriginal() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bubble.getLayoutParams();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newMessageLayout.getLayoutParams();

        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.removeRule(RelativeLayout.ALIGN_END);
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

        newMessageLayout.setLayoutParams(params);
        newMessageLayout.invalidate();
        bubble.setLayoutParams(layoutParams);
        bubble.invalidate();
    }

    /**
     * Hides the single-message area and cancels the pending auto-dismiss; shownAt is reset so
     * setHoldState treats the timer as stopped.
     */
    public void pauseTimer() {
        if (singleMessageParent != null) {
            singleMessageParent.setVisibility(View.GONE);


            if (handler != null) {
                handler.removeCallbacks(dismissTask);
                shownAt = 0;
            }
        }

    }

    public void refreshDialog() {
    }

    /**
     * The only constructor that stores the message, key, time and service; the other two leave
     * message null, so getView builds nothing for them.
     */
    public MessagePreview(@NonNull Context context, SpannableString message, SpannableString subtitle, final String key, final Long timestamp, boolean useInitialPosition, ChatHeadService service) {
        super(context);

        this.context = context;
        this.message = message;
        this.subtitle = subtitle;
        chatKey = key;
        this.timestamp = timestamp;
        this.useInitialPosition = useInitialPosition;
        this.service = service;
    }

    public MessagePreview(@NonNull Context context, ChatHeadService service) {
        super(context);
    }

    public MessagePreview(@NonNull Context context) {
        super(context);
    }

    /**
     * Moves the preview to the keyboard-adjusted position when the chat head sits below the middle
     * of the usable height. Example: device 2000 px, title 0, nav bar 100 and message area 200
     * give (2000 - 0 - 100 - 200) / 2 = 850, so a head at Y 1000 triggers the move.
     */
    public void fitKeyboardHeight() {
        Rect r = new Rect();
        Window window = getWindow();

        View contentView = window.getDecorView();
        contentView.getWindowVisibleDisplayFrame(r);
        // The visible frame's top edge is used as the status bar height, and the content view's
        // top minus it as the title height.
        int status_bar_height = r.top;

        int content_top = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int title_height = content_top - status_bar_height;

        Resources resources = getContext().getResources();
        // Reads the platform's navigation bar height resource; if it is missing the id is 0 and
        // the height stays 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int navbar_height = 0;
        if (resourceId > 0) {
            navbar_height = resources.getDimensionPixelSize(resourceId);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getMetrics(displayMetrics);
        int deviceHeight = displayMetrics.heightPixels;

        int previewHeight = (deviceHeight - title_height - navbar_height - singleMessageParent.getHeight()) / 2;

        if (getChatY() > previewHeight) {
            getWindow().setAttributes(getLocationParams(true, true));
        }
    }


    public boolean isDisplaying() {
        return isShowing();
    }

    /**
     * Edits the window's current attributes in place and returns them; callers apply them with
     * setAttributes. Heads right of the screen centre anchor the preview to the end edge, offset
     * by the head's distance from it plus the head width and 6dp. Example: screen 1080, chat X
     * 900, head 112 and padding 12 give x = 180 + 112 + 12 = 304 from the right.
     */
    public WindowManager.LayoutParams getLocationParams(boolean useBottom, boolean adjustForKeyboard) {
        toggleFlag(useBottom);

        WindowManager.LayoutParams windowParams = getWindow().getAttributes();

        WindowManager window = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int padding = ChatHeadUtils.dpToPx(getContext(), 6);
        int previewHeight = getChatY();

        // With keyboard adjustment, the vertical position comes from service.keyboardPreviewY
        // instead of the head's Y.
        if (adjustForKeyboard) {
            previewHeight = service.keyboardPreviewY;
        }

        if (getChatX() > width / 2) {
            int startPoint = width - getChatX();
            int hiddenArea = service.chatHeadManager.getConfig().getHeadWidth();

            startPoint += hiddenArea;

            windowParams.gravity = Gravity.TOP | Gravity.END;
            windowParams.x = startPoint + padding;
            windowParams.y = previewHeight;
        } else {
            windowParams.gravity = Gravity.TOP | Gravity.START;
            windowParams.x = getChatX();
            windowParams.y = previewHeight;
        }

        return windowParams;
    }

    /**
     * Returns the X just right of the chat head: head X plus head width plus a 4dp margin.
     * Example: X 100, width 112 and margin 8 give 220. useInitialPosition swaps in the configured
     * initial position for the live head.
     */
    public int getChatX() {
        int x = (int) service.chatHeadManager.findChatHeadByKey(chatKey).getX();

        if (useInitialPosition) {
            x = service.chatHeadManager.getConfig().getInitialPosition().x;
        }

        final int margin = ChatHeadUtils.dpToPx(context, 4);

        x += service.chatHeadManager.getConfig().getHeadWidth();

        return x + margin;
    }

    /**
     * Returns the head's Y, or the configured initial Y when useInitialPosition is set, without
     * any offset.
     */
    public int getChatY() {
        int y = (int) service.chatHeadManager.findChatHeadByKey(chatKey).getY();

        if (useInitialPosition) {
            y = service.chatHeadManager.getConfig().getInitialPosition().y;
        }

        return y;
    }

    /**
     * Repositions the dialog only when it is showing, has a view, has a service and its chat head
     * still exists; otherwise getChatX would have no head to read.
     */
    public void updateView(boolean useBottom) {
        if (!isDisplaying())
            return;

        if (getView() == null)
            return;

        if (service == null)
            return;

        if (service.chatHeadManager.findChatHeadByKey(chatKey) == null)
            return;

        getWindow().setAttributes(getLocationParams(useBottom, false));
    }

    /**
     * Always clears FLAG_NOT_FOCUSABLE first. With useBottom it adds FLAG_NOT_TOUCH_MODAL and
     * requests a visible keyboard, so the reply box can take input. Without it, NOT_FOCUSABLE is
     * set again, so the window stops taking key focus. NOT_TOUCH_MODAL, once set, is not cleared
     * here.
     */
    public void toggleFlag(boolean useBottom) {
        int windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        if (useBottom) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            windowFlag = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // if flag is already applied, skip, otherwise set
        if ((getWindow().getAttributes().flags & windowFlag) == 0)
            getWindow().setFlags(windowFlag, windowFlag);
    }


    /**
     * Turns the dialog into an undimmed, transparent overlay window above other apps, then builds
     * and places its content.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext());
        // On Android O and later only the overlay window type is used; older versions pick between
        // two system window types with the lockheads preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else if (shared.getBoolean("lockheads", false)) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        } else {
            getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Needed so onTouchEvent receives ACTION_OUTSIDE for touches outside the preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // Called for its side effects (focus flags and position written into the window
        // attributes) before the content is set.
        getLocationParams(false, false);
        setContentView(getView());

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consuming every key means Dialog's default key handling, including
                // back-to-cancel, never runs.
                return true;//return is important...
            }

        });
    }

    /**
     * Static, so it points at the reply box of the most recently inflated preview and is shared by
     * all instances.
     */
    static RelativeLayout bottomBox;

    public boolean isReplyVisible() {
        if (bottomBox != null)
            return bottomBox.getVisibility() != View.GONE;
        else
            return false;
    }

    /**
     * Hides the keyboard if the reply box is up, closes the window, and cancels the auto-dismiss
     * unless the preview is held. Exceptions from closing are printed, not rethrown. The closing
     * steps run only while the view is attached and the dialog is showing.
     */
    @Override
    public void dismiss() {
        count = 0; // probably not the best place for this?
        if (rootView != null && rootView.getParent() != null && isDisplaying()) {

            // Programmatically close keyboard
            if (bottomBox.getVisibility() == View.VISIBLE) {
                if (isReplyVisible()) { // check if reply box is actually visible
                    InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(bottomBox.getWindowToken(), 0);
                }
            }

            try {
                super.dismiss();

                if (handler != null) {
                    if (!holdState) {
                        handler.removeCallbacks(dismissTask);
                        shownAt = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A held preview keeps pending set, so its new-message row survives the dismiss.
        if (!holdState)
            pending = false;
    }

    public boolean getHoldState() {
        return holdState;
    }

    /**
     * For a touch outside the window, drops focus from the reply field, makes the window
     * non-focusable again and hides the keyboard; the touch is consumed.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            sendBox.clearFocus();
            toggleFlag(false);

            if (isReplyVisible()) { // check if reply box is actually visible
                InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(sendBox.getWindowToken(), 0);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Sets both message text views to the same width in dp, e.g. 155 gives 310 px at density 2.
     */
    public void changeLayout(int width) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageText.getLayoutParams();
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) messageText1.getLayoutParams();
        params.width = ChatHeadUtils.dpToPx(getContext(), width);
        params1.width = ChatHeadUtils.dpToPx(getContext(), width);
        messageText.setLayoutParams(params);
        messageText1.setLayoutParams(params1);
        messageText.invalidate();
        messageText1.invalidate();
    }

    /**
     * Inflates and wires the layout only on the first call with a message; later calls return the
     * same view, only restoring full alpha when the reply box is visible.
     */
    public View getView() {
        if (rootView == null && message != null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.instant_reply, null, false);

            messageText = (TextView) rootView.findViewById(R.id.singleMessage);
            senderName = (TextView) rootView.findViewById(R.id.previewName);
            newSenderName = (TextView) rootView.findViewById(R.id.previewName1);

            bubble = (RelativeLayout) rootView.findViewById(R.id.bubbleBG);
            singleMessageParent = (RelativeLayout) rootView.findViewById(R.id.singleMessageParent);
            newMessageLayout = (RelativeLayout) rootView.findViewById(R.id.newMessageLayout);
            messageBorder = rootView.findViewById(R.id.messageBorder);
            originalMessage = (RelativeLayout) rootView.findViewById(R.id.originalMessage);
            bottomBox = (RelativeLayout) rootView.findViewById(R.id.bottomBox);
            sendBox = (EmojiEditText) rootView.findViewById(R.id.sendBox);
            TextView timeStamp = (TextView) rootView.findViewById(R.id.timeStamp);
            newTimeStamp = (TextView) rootView.findViewById(R.id.timeStamp1);
            messageText1 = rootView.findViewById(R.id.singleMessage1);

            // Focus is requested at inflation, but the window only takes it after
            // toggleFlag(true).
            sendBox.requestFocus();
            sendBox.setFocusableInTouchMode(true);

            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext());

            // update preview size based on message length
            if(message.toString().trim().length() < 26) {
                changeLayout(155);
            } else {
                changeLayout(215);
            }

            final ImageView sendButton = (ImageView) rootView.findViewById(R.id.sendButton);
            sendButton.setOnClickListener(new View.OnClickListener() {
                // Blank or whitespace-only text is ignored. The app's own key ("dc#" plus app
                // name) starts a CreateSession, and any other key replies through the service. The
                // sent text is then added to the chat with the current time, the field and counter
                // are cleared, and the preview closes.
                public void onClick(View v) {
                    if (!sendBox.getText().toString().trim().isEmpty()) {
                        if (!chatKey.equals("dc#" + getContext().getString(R.string.app_name))) {
                            service.replyLastNotification(sendBox.getText().toString(), chatKey, getContext());
                        } else {
                            new CreateSession(service, sendBox.getText().toString()).execute();
                        }

                        service.chatText(chatKey, new SpannableString(sendBox.getText().toString()), System.currentTimeMillis(), true, null, false);
                        sendBox.setText("");
                        service.clearCounter(chatKey);
                        dismiss();
                    }
                }
            });

            // The key must contain "#"; the split is capped at two parts, so "app.pkg#Team#Chat"
            // gives app "app.pkg" and contact "Team#Chat".
            String[] chatInputs = chatKey.split("#", 2);
            String appName = chatInputs[0];
            String contactName = chatInputs[1];

            senderName.setText(contactName);

            int colorPrimary = ContextCompat.getColor(getContext(), R.color.colorPrimary);

            // Set top color
            if (MainScreen.topColor.containsKey(appName)) {
                colorPrimary = MainScreen.topColor.get(appName);
            }
            // A per-app saved colour wins over the MainScreen default, which wins over
            // colorPrimary.
            int topColor = shared.getInt("top: " + appName, colorPrimary);
            bottomBox.setBackgroundColor(topColor);

            // Enable action button
            sendBox.setImeOptions(EditorInfo.IME_ACTION_SEND);
            sendBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        if (sendButton != null)
                            sendButton.performClick();
                    }
                    // Returning false leaves the editor action to default handling after the send
                    // click.
                    return false;
                }
            });

            sendBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendBox.requestFocus();

                    // Making the window focusable lets the keyboard type into the field, and the
                    // timer stops so the preview stays while typing.
                    toggleFlag(true);

                    // pause the dismiss timer
                    if (handler != null) {
                        handler.removeCallbacks(dismissTask);
                        shownAt = 0;
                    }
                }
            });

            bubble.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The reply box opens only for the app's own keys or keys with an entry in
                    // NotificationWear.remoteMap, and only with pro enabled and instantReply on;
                    // every other tap just dismisses.
                    if (bottomBox.getVisibility() == View.GONE && (chatKey.startsWith("dc#") || NotificationWear.remoteMap.containsKey(chatKey))) {

                        if (MainScreen.isPro(getContext()) && shared.getBoolean("instantReply", true)) {
                            bottomBox.setVisibility(View.VISIBLE);
                            // useBottom makes the window focusable so the keyboard shown next can
                            // reach sendBox.
                            updateView(true);
                            sendBox.requestFocus();

                            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            manager.showSoftInput(sendBox, InputMethodManager.SHOW_IMPLICIT);

                            if (handler != null) {
                                handler.removeCallbacks(dismissTask);
                                shownAt = 0;
                            }
                        } else {
                            dismiss();
                        }
                    } else {
                        dismiss();
                    }
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On Android N and later the subtitle is appended five spaces after the message;
                // messageText is overwritten with the bare message further down, so only
                // messageText1 keeps it.
                messageText.setText(message + "     " + subtitle);
                messageText1.setText(message + "     " + subtitle);
            }

            // With instant reply off, the bubble takes per-app colours and style read from
            // preferences keyed by the app prefix, and the message view shrinks to wrap its text.
            if (!shared.getBoolean("instantReply", true)) {
                int inColor = shared.getInt("in: " + chatKey.substring(0, chatKey.indexOf("#")), -1);
                final int textInColor = shared.getInt("textin: " + chatKey.substring(0, chatKey.indexOf("#")), -13816788);
                final String bubbleStyle = shared.getString("bubble: " + chatKey.substring(0, chatKey.indexOf("#")), "round");

                 // "speech" selects the incoming bubble drawable; any other style falls back to
                 // the rounded rectangle.
                 int bubbleLayout = bubbleStyle.equals("speech") ? R.drawable.incoming : R.drawable.roundedrect;
                Drawable myBG = ContextCompat.getDrawable(context, bubbleLayout);
                myBG.setColorFilter(new PorterDuffColorFilter(inColor, PorterDuff.Mode.SRC_IN));
                bubble.setBackground(myBG);
                messageText.setTextColor(textInColor);
                timeStamp.setTextColor(textInColor);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageText.getLayoutParams();

                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                messageText.setLayoutParams(params);
                messageText.setPadding(5, 5, 5, 5);
               }

            // Takes over the first queued preview's message, key and time, empties the whole
            // queue, closes this dialog and asks the service to show the new one. It then clicks
            // the bubble to open the reply box.
            newMessageLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    message = pendingPreviews.get(0).message;
                    chatKey = pendingPreviews.get(0).chatKey;
                    timestamp = pendingPreviews.get(0).timestamp;
                    pendingPreviews.remove(0);
                    pendingPreviews.clear();

                    dismiss();

                    service.displayPreview(message, subtitle, chatKey, timestamp, true);
                    bubble.performClick(); // open the quick reply automatically

                }
            });

            if (!pending)
                newMessageLayout.setVisibility(View.GONE);

            messageText.setText(message);
            // Time shows as 12-hour with AM/PM unless the timeFormat preference selects 24-hour.
            DateFormat shortForm = new SimpleDateFormat("hh:mm aaa");
            Date date = new Date(timestamp);
            if (shared.getBoolean("timeFormat", false)) {
                shortForm = new SimpleDateFormat("HH:mm");
            }
            String shortDate = shortForm.format(date);
            timeStamp.setText(shortDate);

            // An empty click listener makes the root view consume taps that miss its children.
            rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

        }

        if (bottomBox != null && bottomBox.getVisibility() == View.VISIBLE)
            rootView.setAlpha(1f);

        return rootView;
    }

    /**
     * Looks up the window manager once and caches it.
     */
    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * Shows the dialog (display errors are printed and ignored) and schedules the auto-dismiss
     * after previewTimeout seconds, default 3, i.e. 3000 ms. This is where handler and dismissTask
     * are first created, so it must run before startTimer.
     */
    public void showPreview() {
        try {
            show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        dismissTask = new Runnable() {
            public void run() {
                {
                    // Closes the preview only if its view is still attached.
                    if (rootView.getParent() != null) {
                        dismiss();
                        autoDismissed = false;
                    }
                }
            }
        };

        handler = new Handler();

        // display for a set amount of time
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext());
        shownAt = System.currentTimeMillis();
        handler.postDelayed(dismissTask, shared.getInt("previewTimeout", 3) * 1000);
    }

    /**
     * Shows the dialog again and, unless the reply box is open, posts the dismiss for the full
     * timeout minus elapsedTime. If elapsedTime is still 3000 with the default 3-second
     * setting, the delay is 0 and the dismiss runs at once.
     */
    public void startTimer() {

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Re-applies resize and visible-keyboard input mode each time the dialog is shown.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        });

        show();

        // display for a set amount of time
        if (!isReplyVisible()) {
            long timeout = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("previewTimeout", 3) * 1000 - elapsedTime;
            handler.postDelayed(dismissTask, timeout);
        }
    }

    /**
     * Adds 60dp in pixels to the shared count, e.g. 120 px at density 2.
     */
    public void setCounter() {
        int width = ChatHeadUtils.dpToPx(context, 60);
        count += width;
    }
}
