/*
 * Stand-in for the link preview library (com.leocardz.link.preview), which no open registry
 * serves: written for this project, it fetches the page and hands the parsing to jsoup.
 */
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;

public class TextCrawler {

    /**
     * Fetches url off the main thread and reports its title, description and images to the
     * callback on the main thread; isNull is true when the page could not be read.
     */
    public void makePreviews(final LinkPreviewCallback callback, final String url, final int pos) {
        callback.onPre();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SourceContent content = new SourceContent();
                content.url = url;
                boolean isNull = true;
                try {
                    Document doc = Jsoup.connect(url).followRedirects(true).timeout(10000).get();
                    content.url = doc.location();
                    content.title = meta(doc, "og:title", doc.title());
                    content.description = meta(doc, "og:description", meta(doc, "description", ""));
                    Element image = doc.selectFirst("meta[property=og:image]");
                    if (image != null && !image.absUrl("content").isEmpty())
                        content.images.add(image.absUrl("content"));
                    for (Element img : doc.select("img[src]")) {
                        if (!content.images.contains(img.absUrl("src")))
                            content.images.add(img.absUrl("src"));
                    }
                    isNull = false;
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                final boolean nothing = isNull;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPos(content, nothing, pos);
                    }
                });
            }
        }).start();
    }

    /** The content of the meta tag with that property or name, else the fallback. */
    private static String meta(Document doc, String name, String fallback) {
        Element tag = doc.selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
        if (tag == null || tag.attr("content").trim().isEmpty())
            return fallback;
        return tag.attr("content").trim();
    }
}
