/*
 * Opens the MainScreen launcher and prints each screen as text, then builds the Apps activity from
 * the intent the launcher started and prints each row of its list. The overlay permission is
 * reported as granted first. There are no assertions, so the test fails only if a step throws.
 * print walks a view tree depth first and prints the text of visible views.
 */
package net.ralvivan.directchat;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.ralvivan.directchat.FrontPage.Apps;
import net.ralvivan.directchat.FrontPage.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -B test -Dtest=Start): opens the launcher and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Reports drawing over other apps as allowed, so the launcher runs as on a device that
        // grants it.
        ShadowSettings.setCanDrawOverlays(true);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        System.out.println("== " + main.getSupportActionBar().getTitle());
        print(main.getWindow().getDecorView());

        // The intent the launcher started during setup becomes the input for the Apps screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        AppCompatActivity apps = Robolectric.buildActivity(Apps.class, next).setup().get();
        System.out.println("== " + apps.getSupportActionBar().getTitle());
        ListView list = apps.findViewById(R.id.listApplication);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            print(list.getAdapter().getView(i, null, list));
    }

    /**
     * Button is tested before TextView because Button extends TextView; otherwise buttons would
     * print without brackets.
     */
    private static void print(View view) {
        // An invisible or gone view returns before its children, so a hidden group hides its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Button)
            System.out.println("[" + ((Button) view).getText() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
