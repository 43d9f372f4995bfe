package net.ralvivan.directchat;

import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/*****
 *****  Class For Displaying Application About Info
 *****/
public class About extends AppCompatActivity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since it supplies the toolbar that findViewById looks up
        // below.
        setContentView(R.layout.aboutlayout);

        // Setup the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("About");
        toolbar.setTitleTextColor(Color.WHITE);
        // The title and color are set before the toolbar becomes the action bar.
        setSupportActionBar(toolbar);
    }
}
