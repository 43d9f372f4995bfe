/*
 * Stand-in for the link preview library (com.leocardz.link.preview), which no open registry
 * serves: written for this project, it fetches the page and hands the parsing to jsoup.
 */
package com.leocardz.link.preview.library;

public interface LinkPreviewCallback {

    void onPre();

    void onPos(SourceContent sourceContent, boolean isNull, int pos);
}
