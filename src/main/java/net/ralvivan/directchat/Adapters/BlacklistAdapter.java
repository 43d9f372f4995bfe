/*
 * Shows apps from a list of ApplicationInfo as rows with a label, an icon and a switch. Each
 * switch is stored in default SharedPreferences under the bare package name, and reads as false
 * when unset. Toggling a switch, or calling setChecked or toggle, goes through savePrefs.
 * savePrefs writes the preference and also records the state in checkedStates by position.
 * isChecked prefers that record, so it reflects a change before the background write finishes.
 */
package net.ralvivan.directchat.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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

public class BlacklistAdapter extends ArrayAdapter<ApplicationInfo> implements CompoundButton.OnCheckedChangeListener {

    Context context;
    int layoutResId;
    List<ApplicationInfo> apps = null;
    /**
     * States changed through this adapter, keyed by list position, so they match the right app
     * only while apps keeps its order.
     */
    SparseBooleanArray checkedStates;
    public BlacklistAdapter(Context context, int resource, List<ApplicationInfo> objects) {
        super(context, resource, objects);
        layoutResId = resource;
        this.context = context;
        this.apps = objects;
        // The size is only an initial capacity; the array starts empty.
        checkedStates = new SparseBooleanArray(apps.size());
    }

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

        ApplicationInfo info = apps.get(position);
        final PackageManager pm = getContext().getPackageManager();
        String appName = (info != null) ? pm.getApplicationLabel(info).toString() : info.packageName;
        holder.name.setText(appName);
        holder.icon.setImageDrawable(info.loadIcon(pm));
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The position tag tells onCheckedChanged which app to save. It is set before setChecked,
        // so a listener left on a recycled switch saves to this row.
        holder.checkBox.setTag(position);
        // The key is the package name alone, with no prefix.
        holder.checkBox.setChecked(sharedPrefs.getBoolean(info.packageName, false));
        holder.checkBox.setOnCheckedChangeListener(this);

        return row;
    }
    /**
     * A state changed through this adapter since it was built, else the stored preference.
     */
    public boolean isChecked(int position) {
        return checkedStates.get(position, PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(apps.get(position).packageName, false));
    }
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int key = (Integer) buttonView.getTag();
        savePrefs(key, isChecked);
    }

    public void savePrefs(int key, boolean value) {
        // Recorded first so isChecked sees the change at once.
        checkedStates.put(key, value);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(apps.get(key).packageName, value);
        editor.apply();
    }
    public void setChecked(int position, boolean isChecked) {
        savePrefs(position, isChecked);
    }
    /**
     * Example: position 3 has no record and its stored value is false, so isChecked returns false
     * and savePrefs(3, true) records and stores true.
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
