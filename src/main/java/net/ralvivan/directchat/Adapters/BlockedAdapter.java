/*
 * Lists stored entries, each a package and a name joined by '#'. Each row shows the name, the
 * package's icon and a mute switch. The switch is stored in default SharedPreferences under "Mute:
 * " plus the whole entry, and reads as false when unset. Changes from the switch, setChecked or
 * toggle go through savePrefs. savePrefs writes the preference and keeps the state in
 * checkedStates by position, which isChecked consults first.
 */
package net.ralvivan.directchat.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import net.ralvivan.directchat.R;

public class BlockedAdapter extends ArrayAdapter<String> implements CompoundButton.OnCheckedChangeListener {

    Context context;
    int layoutResId;
    List<String> entries = null;
    /**
     * Mute states changed through this adapter, keyed by list position rather than by entry.
     */
    SparseBooleanArray checkedStates;
    public BlockedAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        layoutResId = resource;
        this.context = context;
        this.entries = objects;
        checkedStates = new SparseBooleanArray(entries.size());
    }

    // Entries have the form "<package>#<name>"
    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        AppInfoHolder holder = null;
        // A new row stores its looked-up views in its tag, and a recycled row reads them back.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new AppInfoHolder();
            holder.icon = row.findViewById(R.id.appicon);
            holder.name = row.findViewById(R.id.appname);
            holder.checkBox = row.findViewById(R.id.appcheckbox);

            row.setTag(holder);
        }
        else {
            holder = (AppInfoHolder) row.getTag();
        }

        String entry = entries.get(position);
        // Takes the text after the first '#'. For example, "com.example.app#Alice" shows "Alice";
        // with no '#', indexOf gives -1, so the whole entry is shown.
        String num = entry.substring(entry.indexOf('#') + 1);
        holder.name.setText(num);
        // A recycled row may carry an icon hidden by an earlier failed lookup.
        holder.icon.setVisibility(View.VISIBLE);

        // With no '#' in the entry, the whole entry is looked up as the package.
        String pkg = entry.split("#")[0];
        try {
            // getApplicationIcon throws when the package is not installed, and the icon is then
            // hidden, leaving only the name.
            holder.icon.setImageDrawable(context.getPackageManager().getApplicationIcon(pkg));
        } catch (Exception e) {
            holder.icon.setVisibility(View.GONE);
            e.printStackTrace();
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The position tag tells onCheckedChanged which entry to save, and is set before
        // setChecked so a reused listener saves to this row.
        holder.checkBox.setTag(position);
        // The key uses the whole entry, so the same name under two packages is muted separately.
        holder.checkBox.setChecked(sharedPrefs.getBoolean("Mute: "+entry, false));
        holder.checkBox.setOnCheckedChangeListener(this);

        return row;
    }
    /**
     * A state changed through this adapter, else the stored "Mute: " value.
     */
    public boolean isChecked(int position) {
        return checkedStates.get(position, PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("Mute: " + entries.get(position), false));
    }
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int key = (Integer) buttonView.getTag();
        savePrefs(key, isChecked);
    }

    public void savePrefs(int key, boolean value) {
        // Recorded first so isChecked sees the change before the background write finishes.
        checkedStates.put(key, value);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("Mute: "+entries.get(key), value);
        editor.apply();
    }
    public void setChecked(int position, boolean isChecked) {
        savePrefs(position, isChecked);
    }
    /**
     * Example: with no record and no stored "Mute: " value, isChecked is false, so toggle records
     * and stores true.
     */
    public void toggle(int position) {
        setChecked(position, !isChecked(position));
    }
    /**
     * Views looked up once per inflated row and kept in the row's tag.
     */
    static class AppInfoHolder {
        ImageView icon;
        TextView name;
        Switch checkBox;
        
    }
}
