/*
 * Binds a conversation's ChatMessage list to RecyclerView rows built from the singlemsg layout,
 * styling each bubble from preferences keyed by packageName. onCreateViewHolder inflates a row,
 * and ChatHolder looks up its views once. onBindViewHolder then sets colors, the time stamp, the
 * day header, the image, read ticks, link handling and copy gestures for one position. Link
 * previews are fetched asynchronously by TextCrawler, and their results are kept in the links map
 * by adapter position so that a later bind can redraw them. onAttachedToRecyclerView must run
 * before a preview result arrives, because the preview callback uses the stored RecyclerView to
 * find the row.
 */
package net.ralvivan.directchat.Adapters;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.flipkart.chatheads.ui.MaximizedArrangement;
import com.flipkart.chatheads.ui.MinimizedArrangement;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralvivan.directchat.ChatMessage;
import net.ralvivan.directchat.FrontPage.MainScreen;
import net.ralvivan.directchat.Helper.LinkUtils;
import net.ralvivan.directchat.NotificationService;
import net.ralvivan.directchat.NotificationWear;
import net.ralvivan.directchat.R;
import net.ralvivan.directchat.WebLinks;

public class ChatArrayAdapter extends RecyclerView.Adapter<ChatArrayAdapter.ChatHolder> {

    /**
     * Matches a URL that starts with http, https, ftp, ftps or www and sits at the start of a line
     * or after a non-word character; group 1 holds the scheme or the www prefix.
     */
    private final static Pattern urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Backing list for the rows; adapter positions index straight into it.
     */
    private List<ChatMessage> chatMessageList = new ArrayList<>();
    private TextView chatText;
    /**
     * prevMsg, bmp and currentTime are only stored by the setters and returned by the getters
     * below; binding never reads them.
     */
    public Spannable prevMsg;
    public byte[] bmp;
    Long currentTime;
    /**
     * Set in onAttachedToRecyclerView and null before that; the preview callback dereferences it
     * to look up a row by position.
     */
    RecyclerView recyclerView;


    Context context;
    String packageName, conversationKey;

    public ChatArrayAdapter(Context context, String conversationKey, String packageName) {
        this.prevMsg = new SpannableString("");
        this.bmp = null;
        this.currentTime = 0L;

        this.context = context;
        this.conversationKey = conversationKey;
        this.packageName = packageName;
    }

    /**
     * Character.toChars returns one char for a BMP code point and a surrogate pair for a
     * supplementary one. For example, 0x41 gives "A". An invalid code point throws
     * IllegalArgumentException.
     */
    public String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }
    /**
     * Replaced on every bind that has previews enabled; the single TextCrawler is shared by all
     * rows.
     */
    LinkPreviewCallback linkPreviewCallback;
    TextCrawler textCrawler = new TextCrawler();

    /**
     * Preview results by adapter position. A null value means a fetch is pending, so the empty
     * preview box still shows. A missing key means the row has no preview.
     */
    HashMap<Integer, WebLinks> links = new HashMap<>();
    /**
     * Set by a long press so that the ACTION_UP ending that press is swallowed and doesn't also
     * fire a link click.
     */
    boolean suppressTap = true;

    /**
     * Only appends; the caller must notify the adapter for the new row to appear.
     */
    public void add(ChatMessage object) {
        chatMessageList.add(object);
    }

    /**
     * Same value as getItemCount.
     */
    public int getCount() {
        return this.chatMessageList.size();
    }

    public ChatMessage getItem(int index) {
        return this.chatMessageList.get(index);
    }

    public Long getPrevTime() {
        return currentTime;
    }

    public byte[] getPrevByteArray() {

        return bmp;
    }

    public void setCurrentMsg(Spannable prevMsg) {
        this.prevMsg = prevMsg;
    }

    public void setCurrentTime(Long s) {
        this.currentTime = s;
    }

    public void setByteArray(byte[] bmp) {
        this.bmp = bmp;
    }


    public Spannable getPrevMsg() {


        return prevMsg;

    }

    /**
     * The row is inflated against parent with attachToRoot false, so it gets the parent's layout
     * params while RecyclerView still does the attaching.
     */
    @Override
    public ChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View row;

        LayoutInflater inflater = LayoutInflater.from(context);
        row = inflater.inflate(R.layout.singlemsg, parent, false);

        return new ChatHolder(row);
    }

    @Override
    public void onBindViewHolder(final ChatHolder holder, final int position) {
        ChatMessage chatMessage = getItem(position);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Falls back to the app's primary color when MainScreen.topColor has no entry for this
        // package. This color is also the default for outgoing bubbles below.
        int color = (MainScreen.topColor.containsKey(packageName)) ? MainScreen.topColor.get(packageName) : ContextCompat.getColor(context, R.color.colorPrimary);
        // A saved "top: " preference overrides that color. The result tints the preview box, the
        // read ticks and the date header.
        int top = prefs.getInt("top: " + packageName, color);
        holder.urlDetailBox.setBackgroundColor(top);
        int bubble, bubbleColor, text;
        // Automatic mark-as-read: when the "mark: " preference is on and the maximized chat head's
        // hero is this conversation, binding sends the stored read intent and hides the ticks.
        if (prefs.getBoolean("mark: " + packageName, false) && NotificationService.chatHeadService.chatHeadManager.getActiveArrangement() instanceof MaximizedArrangement) {
            try {
                if (NotificationService.chatHeadService.chatHeadManager.getChatHeads().get(NotificationService.chatHeadService.chatHeadManager.getActiveArrangement()
                        .getHeroIndex()).getKey().equals(conversationKey)) {

                    // The intent is looked up again for each use; a missing entry skips sending,
                    // but the ticks are still hidden.
                    if (NotificationWear.readIntent.get(conversationKey) != null)
                        NotificationWear.readIntent.get(conversationKey).send();
                    holder.readTicks.setVisibility(View.GONE);
                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        // Manual mark-as-read. It only sends when the maximized hero chat head belongs to this
        // conversation; otherwise the tap does nothing.
        holder.readTicks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NotificationService.chatHeadService.chatHeadManager.getActiveArrangement() instanceof MaximizedArrangement)
                    try {
                        if (NotificationService.chatHeadService.chatHeadManager.getChatHeads().get(NotificationService.chatHeadService.chatHeadManager.getActiveArrangement()
                                .getHeroIndex()).getKey().equals(conversationKey)) {
                            NotificationWear.readIntent.get(conversationKey).send();
                            holder.readTicks.setVisibility(View.GONE);
                        }
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }


            }
        });
        // Ticks appear only on the last incoming message, only when a read intent exists for the
        // conversation and only when automatic marking is off.
        if (chatMessage.left) {
            if (NotificationWear.readIntent.containsKey(conversationKey) && (position == chatMessageList.size() - 1)) {
                if (!prefs.getBoolean("mark: " + packageName, false)) {
                    holder.readTicks.setVisibility(View.VISIBLE);
                    Drawable icon = ContextCompat.getDrawable(context, R.drawable.doubleticks);
                    icon.setColorFilter(new PorterDuffColorFilter(top, PorterDuff.Mode.SRC_IN));
                    holder.readTicks.setImageDrawable(icon);
                }
            } else holder.readTicks.setVisibility(View.GONE);
            // Incoming defaults: the given text color and a white bubble, unless saved per
            // package.
            text = prefs.getInt("textin: " + packageName, -15329770);
            bubbleColor = prefs.getInt("in: " + packageName, Color.WHITE);
            // The "speech" style picks the tailed incoming drawable; any other value, including
            // the "round" default, uses the plain rounded rectangle.
            bubble = (prefs.getString("bubble: " + packageName, "round").equals("speech")) ? R.drawable.incoming : R.drawable.roundedrect;

        } else {
            holder.readTicks.setVisibility(View.GONE);
            bubbleColor = prefs.getInt("out: " + packageName, color);
            // Outgoing defaults: text color -1, with the bubble in the top color chosen above.
            text = prefs.getInt("textout: " + packageName, -1);
            bubble = (prefs.getString("bubble: " + packageName, "round").equals("speech")) ? R.drawable.outgoing : R.drawable.roundedrect;


        }

        holder.messageText.setTextColor(text);
        // The size only changes when the preference is positive. With fontsize 4 the message text
        // becomes 18 and the time 10 + 4/2 = 12. Integer division means fontsize 3 gives a time
        // size of 11.
        if (prefs.getInt("fontsize", 0) > 0) {
            holder.messageText.setTextSize(14 + prefs.getInt("fontsize", 0));
            holder.timeText.setTextSize(10 + prefs.getInt("fontsize", 0) / 2);

        }


        String space = "";
        Spannable msg;
        Matcher emailMatcher;

        // A 12-hour and a 24-hour formatter are both built; the "timeFormat" preference picks the
        // 24-hour one.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aaa");
        Date messageDate = new Date(chatMessage.time);
        SimpleDateFormat sdf24 = new SimpleDateFormat("HH:mm");

        String formattedDate = (prefs.getBoolean("timeFormat", false)) ? sdf24.format(messageDate) : sdf.format(messageDate);

        // pad the message with non-breaking spaces to leave room for the time stamp suffix
        if (formattedDate.contains(" ")) {
            // Example: "09:30 PM" gives timefmt "PM", two letters and no space, so two
            // non-breaking spaces. The extra one is added only past two characters. A 24-hour
            // "21:30" has no space, so no padding is added.
            String timefmt = formattedDate.substring(formattedDate.indexOf(" ") + 1);
            for (int i = 0; i < timefmt.length(); i++) {
                if (timefmt.charAt(i) == ' ') space = space.concat("\u00a0\u00a0\u00a0");
                else
                    space = space.concat("\u00a0");
            }
            if (timefmt.length() > 2) space = space.concat("\u00a0");
        }

        // The padding is added to the displayed text only; chatMessage.message is left as it is.
        msg = new SpannableString(TextUtils
                .concat(chatMessage.message, space));
        // Reused as a yyyyMMdd formatter, so two times on the same calendar day give the same
        // number.
        sdf = new SimpleDateFormat("yyyyMMdd");



        // The first row is compared with the current time, so it gets a header only when its
        // message isn't from today. Every other row is compared with the message above it.
        Date now = new Date(System.currentTimeMillis());
        Date old = now;
        if (position > 0)
            old = new Date(getItem(position - 1).time);
        String processDateStr = sdf.format(messageDate);
        String processDateStrPrev = sdf.format(old);

        // The whole date is compared, so a new day always gets a header.
        if (Integer.parseInt(processDateStr) != Integer.parseInt(processDateStrPrev)) {
            Drawable date = ContextCompat.getDrawable(context, R.drawable.roundedrect);
            date.setColorFilter(new PorterDuffColorFilter(top, PorterDuff.Mode.SRC_IN));
            holder.dateText.setBackground(date);
            // The header shows day and month, or the word Today when that label equals today's.
            SimpleDateFormat formatDate = new SimpleDateFormat("dd MMM");
            processDateStr = formatDate.format(messageDate);
            String todayStr = formatDate.format(System.currentTimeMillis());
            if (processDateStr.equals(todayStr)) processDateStr = "Today";

            holder.dateText.setText(processDateStr);
            holder.dateText.setVisibility(View.VISIBLE);
        } else holder.dateText.setVisibility(View.GONE);

        // Messages with an image hide the text bubble; the text is bound all the same, since the
        // link scan below reads it.
        holder.messageText.setText(msg);
        holder.timeText.setText(formattedDate);
        // The text bubble shows for plain messages and hides when an image is attached.
        if(chatMessage.bmpArray==null) {
            holder.bubbleBG.setVisibility(View.VISIBLE);

        }
        else holder.bubbleBG.setVisibility(View.GONE);
        // The image bytes are decoded on every bind. A camera-emoji caption from WhatsApp also
        // hides the text bubble, leaving only the picture.
        if (chatMessage.bmpArray != null) {
            holder.bubbleImage.setVisibility(View.VISIBLE);

            byte[] image = chatMessage.bmpArray;
            Bitmap im = BitmapFactory.decodeByteArray(image, 0, image.length);
            holder.image.setImageBitmap(im);

            if (chatMessage.message.toString().startsWith("\uD83D\uDCF7")&&packageName.equals("com.whatsapp")){
                holder.bubbleBG.setVisibility(View.GONE);
            }
        } else {
            holder.bubbleBG.setVisibility(View.VISIBLE);
            holder.bubbleImage.setVisibility(View.GONE);

        }

        // Only links that lack an http prefix and have no @ are opened here, as https URLs in a
        // new task. Every click then minimizes the chat heads.
        LinkUtils.autoLink(holder.messageText, new LinkUtils.OnClickListener() {
            @Override
            public void onLinkClicked(String url) {
                if (!url.startsWith("http") && !url.contains("@")) {
                    url = "https://" + url;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                }
                NotificationService.chatHeadService.chatHeadManager.setArrangement(MinimizedArrangement.class, null);
            }

            @Override
            public void onClicked() {
            }
        });
        // After the loop, endEmail holds the end offset of the last email match, or 0 when there
        // is none. The URL scan uses it to skip the domain part of that address.
        int endEmail = 0;

        emailMatcher = Patterns.EMAIL_ADDRESS.matcher(holder.messageText.getText());
        while (emailMatcher.find()) {
            endEmail = emailMatcher.end();

        }
        // Previews run only when the "linkPreviews" preference, which defaults to on, is set and
        // MainScreen.isPro is true. Otherwise the preview views keep whatever state they had.
        if (prefs.getBoolean("linkPreviews", true) && MainScreen.isPro(context)) {
            linkPreviewCallback = new LinkPreviewCallback() {

                @Override
                public void onPre() {

                }


                @Override
                public void onPos(final SourceContent sourceContent, boolean isNull, int pos) {
                    System.out.println("desc: " + sourceContent.getDescription() + " |Title: " + sourceContent.getTitle());
                    System.out.println("Source URL: " + sourceContent.getUrl());
                    // The callback can fire after the view has scrolled away or been recycled.
                    // findViewHolderForAdapterPosition then returns null; the result is kept in
                    // links for the row's next bind.
                    final ChatHolder currentHolder = (ChatHolder) recyclerView.findViewHolderForAdapterPosition(position);

                    // Title and description are captured for use in the catch block, where
                    // currentHolder may be null.
                    final String title = sourceContent.getTitle();
                    final String desc = sourceContent.getDescription();
                    // With no title and no description, the entry is dropped so that later binds
                    // hide the box.
                    if (sourceContent.getDescription().isEmpty() && sourceContent.getTitle().isEmpty()) {
                        links.remove(position);

                        if (currentHolder != null)
                            currentHolder.linkPreview.setVisibility(View.GONE);


                        return;
                    }

                    try {
                        currentHolder.linkPreview.setVisibility(View.VISIBLE);

                        currentHolder.description.setText(desc);
                        currentHolder.title.setText(title);
                        currentHolder.url.setText(sourceContent.getUrl());
                        // Tapping the preview hides it, forgets it and opens the page in a
                        // browser, then minimizes the chat heads.
                        currentHolder.linkPreview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                currentHolder.linkPreview.setVisibility(View.GONE);
                                links.remove(position);


                                String url = sourceContent.getUrl();
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                                NotificationService.chatHeadService.chatHeadManager.setArrangement(MinimizedArrangement.class, null);
                            }
                        });
                    } catch (NullPointerException e) {
                        System.out.println("Null Exception");
                        links.put(position, new WebLinks(sourceContent.getUrl(), desc, title, null));
                        return;
                    }//the row is off screen: its next bind shows the kept result
                    // Only the first image of the page is loaded into the preview.
                    if (!sourceContent.getImages().isEmpty()) {
                        currentHolder.postImage.setVisibility(View.VISIBLE);

                        // The bitmap is stored in links only once loading completes.
                        UrlImageViewHelper.setUrlDrawable(currentHolder.postImage,
                                sourceContent.getImages().get(0),
                                new UrlImageViewCallback() {
                                    @Override
                                    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                                        links.put(position, new WebLinks(sourceContent.getUrl(), sourceContent.getDescription(), sourceContent.getTitle(), loadedBitmap));

                                    }
                                });
                    } else {
                        links.put(position, new WebLinks(sourceContent.getUrl(), sourceContent.getDescription(), sourceContent.getTitle(), null));
                        currentHolder.postImage.setVisibility(View.GONE);
                    }


                }


            };
            int start, end;
            Matcher matcher = Patterns.WEB_URL.matcher(holder.messageText.getText());
            String url;
            // Fetching happens only for the last message, and only if it is incoming. Older rows
            // can still redraw a preview stored in links.
            if (position == getCount() - 1 && chatMessage.left) {
                while (matcher.find()) {
                    start = matcher.start(1);
                    end = matcher.end();

                    // A match that ends where the last email ends is that email's domain and is
                    // skipped. Only the first URL that qualifies is fetched, because of the break.
                    if ((start + end) > 2 && end != endEmail) {
                        url = holder.messageText.getText().toString().substring(start, end);
                        if (!url.startsWith("http")) {
                            url = "https://" + url;
                        }
                        // A null placeholder is stored so the box shows at once and a rebind
                        // before the result keeps it visible.
                        links.put(position, null);
                        holder.linkPreview.setVisibility(View.VISIBLE);
                        textCrawler.makePreviews(linkPreviewCallback, url, position);
                        break;
                    }
                }
            }
            // Redraws a stored result; a pending null entry shows the box without filling it.
            if (links.containsKey(position)) {


                holder.linkPreview.setVisibility(View.VISIBLE);
                if (links.get(position) != null) {
                    holder.url.setText(links.get(position).url);
                    holder.description.setText(links.get(position).desc);
                    holder.title.setText(links.get(position).title);
                    holder.postImage.setImageBitmap(links.get(position).bmp);

                }
            } else {


                holder.linkPreview.setVisibility(View.GONE);
            }

            // Closing hides the preview and removes its entry so that later binds keep it hidden.
            holder.close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.linkPreview.setVisibility(View.GONE);
                    links.remove(position);
                }
            });
        }


        // With a selection, only the selected range is copied. Otherwise the whole text is copied
        // with non-breaking spaces turned into spaces and trimmed, which strips the time-stamp
        // padding.
        holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (holder.messageText.getSelectionStart() != -1 && holder.messageText.getSelectionEnd() != -1) {
                    chatText = (TextView) v.findViewById(R.id.singleMessage);

                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", chatText.getText().toString().substring(holder.messageText.getSelectionStart(), holder.messageText.getSelectionEnd()));
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, "Link Copied", Toast.LENGTH_SHORT).show();
                    suppressTap = true;
                } else {
                    chatText = (TextView) v.findViewById(R.id.singleMessage);

                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", chatText.getText().toString().replace('\u00a0',' ').trim());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, "Text Copied", Toast.LENGTH_SHORT).show();
                    suppressTap = true;
                }
                return true;

            }
        });
        // A new ACTION_DOWN clears the flag, so only the release of the long press itself is
        // swallowed. Other events go to the view's own handling.
        holder.messageText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && suppressTap) {
                    suppressTap = false;
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    suppressTap = false;
                }
                return v.onTouchEvent(event);
            }

        });
        // The drawable is tinted with SRC_IN, so its shape is kept and it is filled with the
        // bubble color.
        Drawable myIcon = ContextCompat.getDrawable(context, bubble);
        myIcon.setColorFilter(new PorterDuffColorFilter(bubbleColor, PorterDuff.Mode.SRC_IN));

        holder.timeText.setTextColor(text);
        holder.bubbleBG.setBackground(myIcon);
        // Incoming rows align left and outgoing rows align right, both in the container and in its
        // parent.
        holder.singleMessageContainer.setGravity(chatMessage.left ? Gravity.LEFT : Gravity.RIGHT);
        holder.singleMessageParent.setGravity(chatMessage.left ? Gravity.LEFT : Gravity.RIGHT);

    }

    /**
     * Returns the live map, not a copy, so callers share the same preview state.
     */
    public HashMap getLinks() {
        return links;
    }

    public List<ChatMessage> getList() {
        return chatMessageList;
    }

    @Override
    public int getItemCount() {
        return chatMessageList.size();
    }

    /**
     * The RecyclerView must be stored here because preview callbacks look up their row through it.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Holds the row's views, found once when the row is inflated, so binds don't search the layout
     * again.
     */
    public static class ChatHolder extends RecyclerView.ViewHolder {
        private ImageView readTicks, image, close;
        ImageView postImage;
        private RelativeLayout bubbleImage, bubbleBG, infoWrap, titleWrap, urlDetailBox;
        TextView title, url, description;
        private LinearLayout singleMessageContainer, singleMessageParent;
        protected TextView messageText, timeText, dateText;

        RelativeLayout linkPreview;


        public ChatHolder(View itemView) {
            super(itemView);
            singleMessageContainer = (LinearLayout) itemView.findViewById(R.id.singleMessageContainer);
            singleMessageParent = (LinearLayout) itemView.findViewById(R.id.singleMessageParent);
            messageText = (TextView) itemView.findViewById(R.id.singleMessage);
            image = (ImageView) itemView.findViewById(R.id.singleImage);
            readTicks = (ImageView) itemView.findViewById(R.id.readTicks);
            bubbleBG = (RelativeLayout) itemView.findViewById(R.id.bubbleBG);
            bubbleImage = (RelativeLayout) itemView.findViewById(R.id.bubbleImage);
            // Defaults to a text row: image hidden and bubble shown; onBindViewHolder sets both
            // again for each message.
            bubbleImage.setVisibility(View.GONE);
            bubbleBG.setVisibility(View.VISIBLE);
            timeText = (TextView) itemView.findViewById(R.id.timeStamp);
            dateText = (TextView) itemView.findViewById(R.id.dateStamp);

            linkPreview = (RelativeLayout) itemView.findViewById(R.id.linkPreview);
            urlDetailBox = (RelativeLayout) itemView.findViewById(R.id.urlDetailsBox);
            postImage = (ImageView) itemView.findViewById(R.id.image_post_set);
            title = (TextView) itemView.findViewById(R.id.title);
            close = (ImageView) itemView.findViewById(R.id.close);

            url = (TextView) itemView.findViewById(R.id.url);
            description = (TextView) itemView.findViewById(R.id.description);


        }


    }
}
