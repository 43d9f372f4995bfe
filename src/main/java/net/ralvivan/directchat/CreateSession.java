/*
 * Stand-in for the app's own chat ("dc#" + app name). In the published app this task sent the
 * text to its maker's chat server; that server is not part of this project and is not rebuilt, so
 * this version sends nothing anywhere and only answers in the chat that the service is not
 * available here.
 */
package net.ralvivan.directchat;

import android.os.AsyncTask;
import android.text.SpannableString;

public class CreateSession extends AsyncTask<Void, Void, SpannableString> {

    ChatHeadService service;
    String text;

    public CreateSession(ChatHeadService service, String text) {
        this.service = service;
        this.text = text;
    }

    @Override
    protected SpannableString doInBackground(Void... params) {
        return new SpannableString(service.getString(R.string.app_name)
                + ": the chat service is not available in this version, so your message was not sent.");
    }

    @Override
    protected void onPostExecute(SpannableString answer) {
        service.chatText("dc#" + service.getString(R.string.app_name), answer,
                System.currentTimeMillis(), false, null, false);
    }
}
