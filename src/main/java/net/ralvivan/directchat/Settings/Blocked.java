/*
 * Builds the mute list screen from two sources: the chat keys the running chat head service holds,
 * and every chat that has a "Mute: " preference key. It drops repeats, sorts the keys and hands
 * them to BlockedAdapter.
 */
package net.ralvivan.directchat.Settings;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ralvivan.directchat.Adapters.BlockedAdapter;
import net.ralvivan.directchat.NotificationService;
import net.ralvivan.directchat.R;

/*****
 *****  Mute list: the chats the chat heads know and those already muted
 *****/
public class Blocked extends AppCompatActivity {
    BlockedAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customlist);

        // Setup the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("Mute Chats");
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        ListView listApp = (ListView) findViewById(R.id.listApplication);

        // Entries have the form "<package>#<name>"
        List<String> entries = new ArrayList<>();
        // chatHeadService is null while the service is not running; then only chats with a stored
        // "Mute: " key appear.
        if (NotificationService.chatHeadService != null)
            entries.addAll(NotificationService.chatHeadService.arrayMap.keySet());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        for (String key : prefs.getAll().keySet()) {
            // Strips the prefix, so "Mute: com.whatsapp#group" adds "com.whatsapp#group" unless
            // the service already listed it. Any key with the prefix counts, whatever its stored
            // value.
            if (key.startsWith("Mute: ") && !entries.contains(key.substring("Mute: ".length())))
                entries.add(key.substring("Mute: ".length()));
        }
        // Plain string order groups entries by package first, with upper case before lower case.
        Collections.sort(entries);

        adapter = new BlockedAdapter(this, R.layout.listholder, entries);
        listApp.setAdapter(adapter);
    }
}
