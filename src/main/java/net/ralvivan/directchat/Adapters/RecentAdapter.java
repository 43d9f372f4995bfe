/*
 * Shows recent chats from a static list of notification keys. Each row shows the text after the
 * key's '#', the last message from NotificationService.chatHeadService.arrayMap with its time, and
 * a picture loaded by setDrawable. Tapping a row takes its key out of the list and reopens it as a
 * selected chat head. The delete icon slides the row out, then removes the key from the list, the
 * chat heads, the notification maps, the view cache and, when the chatHistory preference is on,
 * the message history. After either action, the chat head keyed RECENTTAG has its picture
 * reloaded.
 */
package net.ralvivan.directchat.Adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.flipkart.chatheads.ChatHeadUtils;
import com.flipkart.chatheads.ui.container.DefaultChatHeadManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ralvivan.directchat.ChatMessage;
import net.ralvivan.directchat.NotificationService;
import net.ralvivan.directchat.NotificationWear;
import net.ralvivan.directchat.R;

public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentHolder>{

    private Context context;
    /**
     * Static, so every adapter instance shares and changes the same list of keys.
     */
    public static List<String> recentList = new ArrayList<>();
    private Drawable picture;
    private TextView userName;
    RelativeLayout rootLayout;
    RecyclerView recyclerView;

    /**
     * Manager given at construction, used to look up chat heads such as RECENTTAG.
     */
    private DefaultChatHeadManager chatHeadManager;
    /**
     * Key of the chat head whose picture is reloaded after each change to the list.
     */
    private static final String RECENTTAG = "chat#recenttag";

    public static class RecentHolder extends RecyclerView.ViewHolder{


        protected TextView recentName,recentMessageView, lastMessage, lastMessageTime;
        protected ImageView recentPicture, deleteIcon;
        protected RelativeLayout recentHolderView;

        public RecentHolder(View itemView) {
            super(itemView);
            recentName = (TextView) itemView.findViewById(R.id.recentName);
            lastMessage = (TextView) itemView.findViewById(R.id.lastMsg);
            lastMessageTime = (TextView) itemView.findViewById(R.id.lastMsgTime);
            recentPicture = (ImageView) itemView.findViewById(R.id.recentDP);
            deleteIcon = (ImageView) itemView.findViewById(R.id.deleteicon);
            recentMessageView = (TextView) itemView.findViewById(R.id.recentMessage);
            recentHolderView = (RelativeLayout) itemView.findViewById(R.id.recentHolder);
        }
    }

    public RecentAdapter(Context context, DefaultChatHeadManager mChatHeadManager, RelativeLayout rootLayout) {
        this.context = context;
        chatHeadManager = mChatHeadManager;
        this.rootLayout = rootLayout;
    }

    /**
     * For the key "dc#" plus the app name, returns a mutable ARGB_8888 copy of the bundled
     * picture. Otherwise it decodes chatbubbles/<key>.png from the app's private storage, or
     * returns null when that file doesn't exist.
     */
    private Bitmap readOrCreateBitmap(String notificationKey) {

        if(notificationKey.equals("dc#" + context.getResources().getString(R.string.app_name)))
        {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.model).copy(Bitmap.Config.ARGB_8888, true);
        }
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("chatbubbles", Context.MODE_PRIVATE);
        if (new File(directory, notificationKey + ".png").exists()) {
            return BitmapFactory.decodeFile(directory + "/" + notificationKey + ".png",
                    bitmapOptions);
        }
        return null;
    }

    /**
     * A key already present is ignored, so each chat appears once, in the order it was first
     * added.
     */
    public void add(String notificationKey) {

        if (!recentList.contains(notificationKey)) {
            recentList.add(notificationKey);
        }

    }

    /**
     * Returns the same value as getItemCount.
     */
    public int getCount() {
        return recentList.size();
    }

    public String getItem(int position) {
        return recentList.get(position);
    }


    @Override
    public int getItemCount() {
        return recentList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(final RecentHolder holder, final int position) {


        final String key = getItem(position);

        // "wa#Team chat" gives "Team chat". A key with no '#' gives indexOf -1, so substring(0)
        // keeps the whole key.
        String name = key.substring(key.indexOf('#')+1);

        // A 30-character name becomes its first 28 characters followed by "..".
        if(name.length() > 28)
        {
            name = name.substring(0,28);
            name = name + "..";
        }
        holder.recentName.setText(name);

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Takes the last message stored for this key, so every key in the list needs an entry in
        // arrayMap with at least one message.
        ChatMessage cm = NotificationService.chatHeadService.arrayMap
                .get(key).getItem(
                        NotificationService.chatHeadService.arrayMap.get(key)
                                .getCount() - 1);
        Spannable message = cm.message;
        Boolean left = cm.left;

        // Defaults to 12-hour time, such as "09:05 PM". The timeFormat preference switches to
        // 24-hour time, such as "21:05".
        SimpleDateFormat format = new SimpleDateFormat("hh:mm aaa");
        Date resultdate = new Date(cm.time);

        boolean use24Hour = sharedPrefs.getBoolean("timeFormat", false);
        if (use24Hour) {
            format = new SimpleDateFormat("HH:mm");
        }

        String dateClock = format.format(resultdate);

        // Messages with left set to false are prefixed with "You: ".
        if (left) {
            holder.lastMessage.setText(message);
        } else {
            holder.lastMessage.setText("You: " + message);
        }

        holder.lastMessageTime.setText(dateClock);

        // The picture loads off the main thread. Rows pass "%" as the first argument, while chat
        // heads below pass "".
        new setDrawable(holder.recentPicture).execute(
                new String[]{"%", key});

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Animation animationSlide = AnimationUtils.loadAnimation(context,
                        R.anim.slideright);

                holder.recentHolderView.startAnimation(animationSlide);

                // Removal waits for the slide-out animation to end. The captured position can be
                // stale after earlier removals, so the chat is removed by its key.
                animationSlide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            // Removal goes by key, not by position, so earlier removals can't
                            // shift it onto the wrong chat.
                            recentList.remove(key);
                            notifyDataSetChanged();

                            // Chat head changes are posted to the main looper and run after the
                            // list update.
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    NotificationService.chatHeadService.chatHeadManager.removeChatHead(key, true);
                                    if (chatHeadManager
                                            .findChatHeadByKey(RECENTTAG) != null) {
                                        new setDrawable(
                                                chatHeadManager
                                                        .findChatHeadByKey(RECENTTAG))
                                                .execute(new String[]{"",
                                                        RECENTTAG});
                                    }
                                }
                            });

                            SharedPreferences sharedPrefs = PreferenceManager
                                    .getDefaultSharedPreferences(context);

                            // The message history for this key is dropped only when chatHistory is
                            // true; otherwise it stays in arrayMap.
                            if (sharedPrefs.getBoolean("chatHistory", false))
                                NotificationService.chatHeadService.arrayMap
                                        .remove(key);

                            // Clears this chat's entries from the notification maps and the cached
                            // view. An ArrayIndexOutOfBoundsException anywhere in this block is
                            // swallowed, and the remaining steps are skipped.
                            NotificationWear.remoteMap.remove(key);
                            NotificationWear.replyIntent
                                    .remove(key);
                            NotificationWear.bundleMap
                                    .remove(key);
                            NotificationWear.openConv
                                    .remove(key);
                            NotificationService.chatHeadService.viewCache
                                    .remove(key);

                        } catch (ArrayIndexOutOfBoundsException e) {

                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }


                });
            }
        });

        holder.recentHolderView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg1) {
                // Stops any running animation on the root layout before the list changes.
                rootLayout.clearAnimation();

                // The chat leaves the recent list because it becomes an open chat head below.
                recentList.remove(key);
                notifyDataSetChanged();

                NotificationService.chatHeadService.chatHeadManager.addChatHead(key, false, true);

                new setDrawable(chatHeadManager.findChatHeadByKey(key))
                        .execute(new String[]{"", key});
                // Applies 2dp padding on every side and the profile background to the head just
                // added; the lookup depends on addChatHead having created it.
                NotificationService.chatHeadService.chatHeadManager.findChatHeadByKey(key).setPadding(ChatHeadUtils.dpToPx(context,2),
                        ChatHeadUtils.dpToPx(context,2),ChatHeadUtils.dpToPx(context,2),ChatHeadUtils.dpToPx(context,2));
                NotificationService.chatHeadService.chatHeadManager.findChatHeadByKey(key).setBackground(ContextCompat.getDrawable(context, R.drawable.profile_decorator));

                // Selecting the head opens that chat.
                NotificationService.chatHeadService.chatHeadManager.selectChatHead(key);


                // Reloads the RECENTTAG head's picture now that the list has changed.
                if (chatHeadManager.findChatHeadByKey(RECENTTAG) != null) {
                    new setDrawable(chatHeadManager.findChatHeadByKey(RECENTTAG))
                            .execute(new String[]{"", RECENTTAG});
                }
            }
        });
    }

    /**
     * Inflates recent_holder using the parent for layout params, without attaching it; the
     * RecyclerView attaches it.
     */
    @Override
    public RecentHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater mInflater = LayoutInflater.from(context);

        View mainGroup = mInflater.inflate(
                R.layout.recent_holder, parent, false);
        RecentHolder listHolder = new RecentHolder(mainGroup);

        return listHolder;
    }
}
