package net.ralvivan.directchat.Helper;

import android.content.Context;
import android.graphics.Point;

import com.flipkart.chatheads.ChatHeadUtils;
import com.flipkart.chatheads.ui.ChatHeadConfig;

/**
 * The app's chat head sizes: round heads of diameter dp, the minimized stack starting at the
 * given pixel position.
 */
public class CustomChatHeadConfig extends ChatHeadConfig {

    /**
     * Head diameter in dp. ChatHeadService sets it from the "bubblesize" preference when it
     * starts; SettingsActivity reads it to turn the "hidden" percentage into pixels.
     */
    public static int diameter = 56;

    public CustomChatHeadConfig(Context context, int xPosition, int yPosition) {
        int size = ChatHeadUtils.dpToPx(context, diameter);
        setHeadWidth(size);
        setHeadHeight(size);
        setInitialPosition(new Point(xPosition, yPosition));
    }
}
