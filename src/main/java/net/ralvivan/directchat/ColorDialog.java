/*
 * Builds and shows an alert dialog around the supplied ColorPickerView. OK writes the picker's
 * current colour as an int into the default shared preferences, under the key given to the
 * constructor. Cancel closes the dialog without writing anything.
 */
package net.ralvivan.directchat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.rarepebble.colorpicker.ColorPickerView;

/**
 * Shows a colour picker; OK stores the picked colour under the given preference key.
 */
public class ColorDialog {

    Context context;
    ColorPickerView colorPickerView;
    String key;

    public ColorDialog(Context context, ColorPickerView colorPickerView, String key) {
        this.context = context;
        this.colorPickerView = colorPickerView;
        this.key = key;
    }

    public Dialog show() {
        return new AlertDialog.Builder(context)
                .setView(colorPickerView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putInt(key, colorPickerView.getColor());
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so readers see the new colour immediately but no write
                        // failure is reported.
                        editor.apply();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
