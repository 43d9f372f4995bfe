/*
 * Holds a link preview's URL, description, title and image as public fields.
 */
package net.ralvivan.directchat;

import android.graphics.Bitmap;

public class WebLinks {
    public String url;
    public String desc;
    public String title;
    public Bitmap bmp;

    public WebLinks(String url, String desc, String title, Bitmap bmp) {
        this.url = url;
        this.desc = desc;
        this.title = title;
        this.bmp = bmp;
    }
}
