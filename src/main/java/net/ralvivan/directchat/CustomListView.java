/*
 * Extends RecyclerView so that its touch reporting depends on ChatHeadService.isActive and the
 * "slideUp" entry in the default shared preferences. When both are true, every event still goes to
 * RecyclerView, but only ACTION_UP passes on its handled result; all other events report false.
 */
package net.ralvivan.directchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomListView extends RecyclerView
{
    /**
     * Read on each touch event, so a change to "slideUp" applies without recreating the view.
     */
    SharedPreferences prefs;

    public CustomListView(Context context)
    {
        super(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public CustomListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Stays false for non-up events while both conditions hold.
        boolean returnValue = false;

        if (ChatHeadService.isActive && prefs.getBoolean("slideUp", false))
        {
            if ( ev.getAction()==MotionEvent.ACTION_UP)
            {
                // Only the up event reports whether it was handled
                returnValue = super.onTouchEvent(ev);
            }
            else
                super.onTouchEvent(ev);
        }
        else
            returnValue = super.onTouchEvent(ev);

        return returnValue;
    }
}
