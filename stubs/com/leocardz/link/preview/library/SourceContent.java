/*
 * Stand-in for the link preview library (com.leocardz.link.preview), which no open registry
 * serves: written for this project, it fetches the page and hands the parsing to jsoup.
 */
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

/** What a page says of itself: its address, title, description and images. */
public class SourceContent {

    String url = "";
    String title = "";
    String description = "";
    List<String> images = new ArrayList<>();

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getImages() {
        return images;
    }
}
