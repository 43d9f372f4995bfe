/*
 * Robolectric tests for the Themes screen of one app package. open builds the activity with pkg
 * and appName both set to the package, latest returns the newest dialog, find searches a view tree
 * for a type, and choose clicks a list entry in a dialog by label. The free test expects an
 * upgrade dialog for each edit. The Pro test stores a colour and two styles under "bg: ", "bubble:
 * " and "input: " plus the package, saves them as a profile, loads that profile onto a second
 * package, and resets the first back to its defaults.
 */
package net.ralvivan.directchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.rarepebble.colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static Themes open(String pkg) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Themes.class);
        intent.putExtra("pkg", pkg);
        intent.putExtra("appName", pkg);
        return Robolectric.buildActivity(Themes.class, intent).setup().get();
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first, pre-order search: the view itself is tested before its children, the first
     * match wins, and null means no view of that type.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Matches the first entry whose toString contains the label, so a label that is part of
     * several entries picks the earliest; performItemClick gets a null view and uses the position
     * as the id.
     */
    static void choose(AlertDialog dialog, String label) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().contains(label)) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no " + label);
    }

    @Test
    public void freeUsersGetTheUpgradeDialogForEveryEdit() {
        Themes themes = open("com.whatsapp");
        assertEquals("Themes", themes.getSupportActionBar().getTitle());
        themes.findViewById(R.id.bgTheme).performClick();
        AlertDialog dialog = latest();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Pro Version"));
        // A free user's dialog holds no colour picker, only the message.
        assertFalse(find(dialog.getWindow().getDecorView(), ColorPickerView.class) != null);
        themes.findViewById(R.id.resetTheme).performClick();
        assertTrue(((TextView) latest().findViewById(android.R.id.message)).getText().toString().contains("Pro Version"));
    }

    @Test
    public void proEditsColoursStylesResetAndProfiles() {
        FrontPageTest.install("net.ralvivan.directchatpro", "DirectChat Pro", 0);
        Themes themes = open("com.whatsapp");

        // a colour picked in the dialog is stored and shown
        themes.findViewById(R.id.bgTheme).performClick();
        AlertDialog dialog = latest();
        // 0xFF123456 is the opaque form of #123456.
        find(dialog.getWindow().getDecorView(), ColorPickerView.class).setColor(0xFF123456);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work posted by the button handler before the stored value is read.
        ShadowLooper.idleMainLooper();
        // The shown text drops the alpha byte and keeps six hex digits.
        assertEquals(0xFF123456, prefs.getInt("bg: com.whatsapp", 0));
        assertEquals("#123456", ((TextView) themes.findViewById(R.id.bgColor)).getText().toString());

        // bubble and input styles change the preview
        Object before = themes.findViewById(R.id.bubbleTheme).getBackground().getConstantState();
        // Comparing ConstantState before and after detects that the preview's background drawable
        // changed.
        themes.findViewById(R.id.bubbleList).performClick();
        choose(latest(), "Speech");
        // The chosen labels are stored in lower-case short form: Speech as "speech", Rounded as
        // "round".
        assertEquals("speech", prefs.getString("bubble: com.whatsapp", ""));
        assertNotEquals(before, themes.findViewById(R.id.bubbleTheme).getBackground().getConstantState());
        themes.findViewById(R.id.inputList).performClick();
        choose(latest(), "Rounded");
        assertEquals("round", prefs.getString("input: com.whatsapp", ""));
        // The rounded input style gives bottomContainer a positive bottom margin.
        assertTrue(((ViewGroup.MarginLayoutParams) themes.findViewById(R.id.bottomContainer).getLayoutParams()).bottomMargin > 0);

        // a saved profile loads onto another app
        themes.findViewById(R.id.saveTheme).performClick();
        // The saved profile is stored under the package name with "custom" appended, here "bg:
        // com.whatsappcustom".
        assertEquals(0xFF123456, prefs.getInt("bg: com.whatsappcustom", 0));
        Themes other = open("org.telegram.messenger");
        // The second package loads that profile by choosing the entry containing "Custom", which
        // copies both its colour and its bubble style.
        other.findViewById(R.id.profile).performClick();
        choose(latest(), "Custom");
        assertEquals(0xFF123456, prefs.getInt("bg: org.telegram.messenger", 0));
        assertEquals("speech", prefs.getString("bubble: org.telegram.messenger", ""));

        // reset restores the defaults
        themes.findViewById(R.id.resetTheme).performClick();
        // Reset asks for confirmation first; the positive button applies it.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.contains("bg: com.whatsapp"));
        // #ECE5DD parses to 0xFFECE5DD; masking with 0xFFFFFF gives 0xECE5DD, and "#%06X" formats
        // it as "#ECE5DD".
        assertEquals(String.format("#%06X", 0xFFFFFF & Color.parseColor("#ECE5DD")),
                ((TextView) themes.findViewById(R.id.bgColor)).getText().toString());
    }
}
