/*
 * Stand-in for the chat heads library (com.flipkart.chatheads), written for this project from the
 * calls the app makes. It is not the published library.
 */
package com.flipkart.chatheads.ui;

import android.graphics.Point;

/**
 * Sizes and the starting place of the heads, in pixels. The initial position is where the
 * minimized stack sits, measured from the top left corner of the screen.
 */
public class ChatHeadConfig {

    private int headWidth;
    private int headHeight;
    private Point initialPosition = new Point(0, 0);

    public int getHeadWidth() {
        return headWidth;
    }

    public void setHeadWidth(int headWidth) {
        this.headWidth = headWidth;
    }

    public int getHeadHeight() {
        return headHeight;
    }

    public void setHeadHeight(int headHeight) {
        this.headHeight = headHeight;
    }

    public Point getInitialPosition() {
        return initialPosition;
    }

    public void setInitialPosition(Point initialPosition) {
        this.initialPosition = initialPosition;
    }
}
