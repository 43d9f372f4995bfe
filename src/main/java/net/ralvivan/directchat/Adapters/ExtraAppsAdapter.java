/*
 * Lists installed apps as rows with an icon, a label and a switch, and saves each switch as
 * preference flags keyed by package name. getView binds a row from the shared list and shows that
 * app's saved flag. Flipping a switch reaches onCheckedChanged, which saves through savePrefs
 * first. Unless MainScreen.isPro is true, it then counts the enabled flags and turns back a switch
 * that pushes the count over two. The switch's tag holds the row position, which is the only link
 * between a view and the list entry that savePrefs writes.
 */
package net.ralvivan.directchat.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.ralvivan.directchat.FrontPage.MainScreen;
import net.ralvivan.directchat.R;

public class ExtraAppsAdapter extends ArrayAdapter<ApplicationInfo> implements  CompoundButton.OnCheckedChangeListener{

	/**
	 * Layout inflated for a row only when no recycled view is passed in.
	 */
	int layoutResId;
	List<ApplicationInfo> apps = null;

	Context context;
	/**
	 * Holds the last saved switch state for each list position; savePrefs writes it.
	 */
	SparseBooleanArray checkedStates;
    // Constructor of the class.
    public ExtraAppsAdapter(Context context, int resource, List<ApplicationInfo> packages) {
        super(context, resource, packages);
        layoutResId = resource;
		this.context = context;
        apps =packages;
        checkedStates = new SparseBooleanArray(packages.size());
    }

    // Nested class to maintain views.
    static class AppInfoHolder {
        ImageView appIcon;
        TextView appName;
        Switch appCheckBox;
    }


    /**
     * Builds the dialog shown when the free limit is exceeded. setCancelable(false) and a key
     * listener that consumes every key stop back or outside taps from closing it, so only the two
     * buttons do.
     */
    protected Dialog createUpgradeDialog()
    {
        return new AlertDialog.Builder(context).setTitle("Feature Not Supported")
                .setMessage("You can only add upto 2 custom apps in free version. You can disable previous custom apps to add more. To unlock all, please purchase " +
                        "Pro version.")
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Buy opens the store page of the paid package through ACTION_VIEW, so
                        // context must be able to start an activity.
                        final String appName = "net.ralvivan.directchatpro";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+appName));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return true;
                    }
                }).create();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        AppInfoHolder holder = null;

        holder = new AppInfoHolder();

        // A new row is inflated and its child views are cached in a holder set as its tag. A
        // recycled row reuses its tagged holder, so the fresh holder made above is dropped.
        if (convertView == null) {
            // The cast requires the adapter's context to be an Activity and throws otherwise.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();

            convertView = inflater.inflate(layoutResId, parent, false);

            holder.appIcon = (ImageView)convertView.findViewById(R.id.appicon);
            holder.appName = (TextView)convertView.findViewById(R.id.appname);
            holder.appCheckBox = (Switch) convertView.findViewById(R.id.appcheckbox);


            convertView.setTag(holder);
        }
        else {
            holder = (AppInfoHolder) convertView.getTag();
        }

        ApplicationInfo app = apps.get(position);

        PackageManager pm = getContext().getPackageManager();

        Drawable icon = app.loadIcon(pm);
        String name = (app != null ? pm.getApplicationLabel(app).toString() : app.packageName);

        holder.appName.setText(name);
        holder.appIcon.setImageDrawable(icon);


        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getContext());

        // The tag is set before setChecked. On a recycled row whose listener is still this
        // adapter, any callback fired by setChecked then targets this row's position and not the
        // previous one.
        holder.appCheckBox.setTag(position);
        // Apps never toggled read as off.
        boolean key = pref.getBoolean("custom: " + app.packageName, false);
        holder.appCheckBox.setChecked(key);

        holder.appCheckBox.setOnCheckedChangeListener(this);


        return convertView;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The new state is saved before counting, so the count below already includes this app.
        savePrefs((Integer) buttonView.getTag(), isChecked);

        if(isChecked== true && !MainScreen.isPro(context)) {
            SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(context);

            int i = 0;

            Map<String, ?> keys = pref.getAll();

            // Counts every key with the "custom: " prefix that is true, whether or not that app is
            // in this list.
            for (Map.Entry<String, ?> entry : keys.entrySet()) {

                if (entry.getKey().startsWith("custom: ") ) {
                    boolean key = pref.getBoolean(entry.getKey(), false);
                    if(key)
                    {
                        i++;
                    }
                }

            }

            // With two apps already on, enabling a third gives i = 3. The dialog shows and the
            // switch is turned back. setChecked(false) fires this listener again with isChecked
            // false, and that call only saves false.
            if(i>2)
            {
                createUpgradeDialog().show();

                buttonView.setChecked(false);
                savePrefs((Integer) buttonView.getTag(), false);

            }
            else
            {
                // Within the limit, the value already saved above is written again.
                savePrefs((Integer) buttonView.getTag(), isChecked);
            }
        }

    }

    /**
     * key is a list position. Both the "custom: " and "app: " flags of that package get the same
     * value. apply updates the in-memory preferences at once and writes to disk later, so the
     * count in onCheckedChanged already sees the new value.
     */
    public void savePrefs(int key, boolean value) {

		checkedStates.put(key,value);

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getContext());

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("custom: " + apps.get(key).packageName, value);

        editor.putBoolean("app: " + apps.get(key).packageName, value);


        editor.apply();

    }
}
