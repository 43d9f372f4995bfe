package net.ralvivan.directchat.Helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the web addresses and email addresses in a TextView clickable.
 */
public class LinkUtils {

    public interface OnClickListener {
        void onLinkClicked(String url);

        void onClicked();
    }

    /**
     * Links every email address, then every web address that does not overlap one (WEB_URL also
     * matches the domain of an email). A tapped link with a scheme ("http...") opens in the
     * browser and an email address in the mail app; then onLinkClicked gets the matched text. A
     * tap on the text outside any link calls onClicked.
     */
    public static void autoLink(final TextView view, final OnClickListener listener) {
        SpannableString text = new SpannableString(view.getText());
        addLinks(view.getContext(), text, Patterns.EMAIL_ADDRESS, listener);
        addLinks(view.getContext(), text, Patterns.WEB_URL, listener);
        view.setText(text);
        view.setMovementMethod(new TapMovementMethod(listener));
    }

    private static void addLinks(final Context context, Spannable text, Pattern pattern,
                                 final OnClickListener listener) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            if (text.getSpans(matcher.start(), matcher.end(), ClickableSpan.class).length > 0)
                continue;
            final String url = matcher.group();
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = null;
                    if (url.startsWith("http"))
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    else if (url.contains("@"))
                        intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + url));
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onLinkClicked(url);
                }
            }, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * LinkMovementMethod that also reports a tap which lands on no link.
     */
    private static class TapMovementMethod extends LinkMovementMethod {

        OnClickListener listener;

        TapMovementMethod(OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            Layout layout = widget.getLayout();
            if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                if (buffer.getSpans(offset, offset, ClickableSpan.class).length == 0)
                    listener.onClicked();
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
