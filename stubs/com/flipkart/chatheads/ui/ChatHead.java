/*
 * Stand-in for the chat heads library (com.flipkart.chatheads), written for this project from the
 * calls the app makes. It is not the published library.
 */
package com.flipkart.chatheads.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.flipkart.chatheads.ChatHeadUtils;

/**
 * One floating head: an ImageView that carries its conversation key and an unread count, which
 * is drawn as a small red badge on the top right corner while it is above zero.
 */
public class ChatHead extends ImageView {

    private final String key;
    private final boolean sticky;
    private int unreadCount = 0;
    private Paint badgePaint, textPaint;

    public ChatHead(Context context, String key, boolean sticky) {
        super(context);
        this.key = key;
        this.sticky = sticky;
        setScaleType(ScaleType.FIT_CENTER);
    }

    public String getKey() {
        return key;
    }

    /**
     * A sticky head is not closed by a long press; it goes only when the app removes it.
     */
    public boolean isSticky() {
        return sticky;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (unreadCount <= 0)
            return;
        if (badgePaint == null) {
            badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            badgePaint.setColor(Color.RED);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(ChatHeadUtils.dpToPx(getContext(), 11));
        }
        float radius = ChatHeadUtils.dpToPx(getContext(), 9);
        float cx = getWidth() - radius;
        canvas.drawCircle(cx, radius, radius, badgePaint);
        String count = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
        canvas.drawText(count, cx, radius - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
