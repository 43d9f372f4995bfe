/*
 * Robolectric tests for link previews in the chat list. serve starts a local HttpServer that
 * returns one fixed HTML page, a ChatArrayAdapter gets a message whose text holds that page's URL,
 * and layout makes a RecyclerView bind its rows. The first test idles the main looper until the
 * row's title has text, then checks the title, the description and the preview's visibility. The
 * second scrolls the linked row away before a page with no title or description answers, then
 * waits for that row's entry to leave getLinks(). Each test stops its server in finally, so the
 * port is released even when an assertion fails.
 */
package net.ralvivan.directchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.ralvivan.directchat.Adapters.ChatArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LinkPreviewTest {

    @Test
    public void proChatShowsAPreviewOfALinkedPage() throws Exception {
        // The page carries both a title and a meta description, which are the two strings the row
        // is later expected to show.
        HttpServer server = serve("<html><head><title>Holiday plans</title>"
                + "<meta name=\"description\" content=\"Where we go this summer\"></head>"
                + "<body>hi</body></html>");
        try {
            // The Pro package is put in place before the adapter is built, as the Pro case of this
            // test needs.
            FrontPageTest.install("net.ralvivan.directchatpro", "DirectChat Pro", 0);
            Context context = RuntimeEnvironment.getApplication();
            // serve binds port 0, so the OS picks a free port; reading it back here makes the URL
            // point at this server's only context, /page.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            ChatArrayAdapter adapter = new ChatArrayAdapter(context, "com.whatsapp#Ann", "com.whatsapp");
            // The URL sits after other words, so the adapter has to pick the link out of the
            // message text rather than take the whole text.
            adapter.add(new ChatMessage(true, new SpannableString("look at " + url), System.currentTimeMillis(), null));

            RecyclerView list = new RecyclerView(context);
            list.setLayoutManager(new LinearLayoutManager(context));
            list.setAdapter(adapter);
            new FrameLayout(context).addView(list);
            // Without a measure and layout pass the adapter binds no rows, and getChildAt(0) would
            // return null.
            layout(list);

            View row = list.getChildAt(0);
            TextView title = row.findViewById(R.id.title);
            // The page arrives asynchronously and its result is posted to the paused main looper,
            // so each round sleeps 50 ms and then idles the looper. There are at most 100 rounds,
            // about 5 seconds, and the loop stops as soon as the title is filled.
            for (int i = 0; i < 100 && title.getText().length() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("Holiday plans", title.getText().toString());
            assertEquals("Where we go this summer", ((TextView) row.findViewById(R.id.description)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.linkPreview).getVisibility());
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    // a page with nothing to show, whose answer comes after its row has scrolled away
    @Test
    public void anEmptyPreviewOfARowScrolledAwayIsDropped() throws Exception {
        // A page with no title and no meta description leaves the preview nothing to show.
        HttpServer server = serve("<html><body>hi</body></html>");
        try {
            FrontPageTest.install("net.ralvivan.directchatpro", "DirectChat Pro", 0);
            Context context = RuntimeEnvironment.getApplication();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            ChatArrayAdapter adapter = new ChatArrayAdapter(context, "com.whatsapp#Ann", "com.whatsapp");
            // Forty filler messages put the link at position 40. The test relies on that row
            // leaving the 800 px window when the list goes back to position 0.
            for (int i = 0; i < 40; i++)
                adapter.add(new ChatMessage(true, new SpannableString("message " + i), System.currentTimeMillis(), null));
            adapter.add(new ChatMessage(true, new SpannableString("look at " + url), System.currentTimeMillis(), null));

            RecyclerView list = new RecyclerView(context);
            list.setLayoutManager(new LinearLayoutManager(context));
            list.setAdapter(adapter);
            new FrameLayout(context).addView(list);
            list.scrollToPosition(40);
            layout(list);
            // Binding row 40 records its link in getLinks(), keyed by adapter position.
            assertTrue(adapter.getLinks().containsKey(40));
            // Scrolling back to the top and laying out again leaves row 40 off screen before the
            // fetch for it has answered.
            list.scrollToPosition(0);
            layout(list);

            for (int i = 0; i < 100 && adapter.getLinks().containsKey(40); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // If entry 40 is still there after the 100 polling rounds, the empty preview of the
            // off-screen row was kept.
            assertFalse(adapter.getLinks().containsKey(40));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Encoding the body once as UTF-8 means the length sent is a byte count, not a character
     * count. Requests to paths other than /page get the server's default 404.
     */
    static HttpServer serve(String html) throws IOException {
        final byte[] body = html.getBytes(StandardCharsets.UTF_8);
        // Port 0 asks the OS for a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                // The exact byte length is sent with status 200; in this API a length of 0 would
                // switch to chunked encoding instead.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                // Closing the body stream completes the exchange.
                out.close();
            }
        });
        // With no executor set, requests are handled on the server's own thread, so the test
        // thread stays free to sleep and poll.
        server.start();
        return server;
    }

    /**
     * Exact 480 x 800 specs give the list a fixed size, so the same rows bind in every run.
     */
    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }
}
