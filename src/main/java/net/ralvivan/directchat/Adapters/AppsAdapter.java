/*
 * Binds each package name in the list to a card row showing the app's label, its icon on a per-app
 * colour, and an on/off switch. The switch state is kept in default SharedPreferences under "app:
 * " plus the package. A "#add" entry becomes a row that opens ExtraApps for a result. Tapping any
 * other row opens StyleActivity with a bundle of that app's saved or default colours, read from
 * keys such as "top: " and "bg: ", with MainScreen.topColor and chatbgColor as fallbacks. Rows are
 * recycled through an AppInfoHolder kept in the row's tag, so each bind must reset every view an
 * earlier bind may have changed.
 */
package net.ralvivan.directchat.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.List;

import net.ralvivan.directchat.FrontPage.ExtraApps;
import net.ralvivan.directchat.FrontPage.MainScreen;
import net.ralvivan.directchat.R;
import net.ralvivan.directchat.Settings.StyleActivity;

/**
 * The context must be an Activity, because rows are inflated through it and the add row starts an
 * activity for a result from it.
 */
public class AppsAdapter extends ArrayAdapter<String> implements CompoundButton.OnCheckedChangeListener {

	Context context;
	int layoutResId;
	List<String> packageList = null;

	public AppsAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
		layoutResId = resource;
		this.context = context;
		this.packageList = objects;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		AppInfoHolder holder = null;
		// Final copy of the holder so the anonymous ad listeners can reach it after getView
		// returns.
		final AppInfoHolder holderRef;
		// A new row has its child views looked up once and stored in its tag, and a recycled row
		// reuses them.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResId, parent, false);

			holder = new AppInfoHolder();
			holder.icon = row.findViewById(R.id.appicon);
			holder.name = row.findViewById(R.id.appname);
			holder.checkBox = row.findViewById(R.id.appcheckbox);
			holder.card = row.findViewById(R.id.card_view);
			holder.nativeAdView = row.findViewById(R.id.nativeAd);
			row.setTag(holder);
		}
		else {
			holder = (AppInfoHolder) row.getTag();
		}

		// Free users get a native ad in the third row
		if (position == 2 && !MainScreen.isPro(context)) {
			holder.nativeAdView.setVisibility(View.VISIBLE);
			holderRef = holder;
			// Each bind of the third row starts a fresh ad request, and the result lands in the
			// holder captured when that request began.
			new AdLoader.Builder(context, context.getString(R.string.native_ads))
					.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
						@Override
						public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
							holderRef.nativeAdView.setVisibility(View.VISIBLE);
							holderRef.nativeAdView.setNativeAd(unifiedNativeAd);
						}
					})
					.withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int errorCode) {
							// On failure the ad slot collapses, so the row shows only the app.
							holderRef.nativeAdView.setVisibility(View.GONE);
						}
					})
					.build().loadAd(new AdRequest.Builder().build());

		}
		// A recycled row may still show the ad of the third row.
		else holder.nativeAdView.setVisibility(View.GONE);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		final String pkg = packageList.get(position);
		String appName = "";
		// A recycled row may come from the add row, which hides the switch, so the switch is shown
		// again here.
		holder.checkBox.setVisibility(View.VISIBLE);


		// The "#add" entry is a marker rather than a package: the row gets a plus icon on the
		// primary colour and no switch.
		if(pkg.equals("#add")){
			holder.name.setText("Add More!");
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
			holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circleplus));
			holder.checkBox.setVisibility(View.GONE);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Started for a result with request code 7, which is why the context must be
					// an Activity.
					Intent i = new Intent(context, ExtraApps.class);
					((Activity) context).startActivityForResult( i, 7);
				}
			});
			// Returns before the switch tag and listener are set, so the hidden switch is left
			// alone.
			return row;
		}
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			// A missing package leaves applicationInfo null, and the label then becomes
			// "(unknown)".
			applicationInfo = pm.getApplicationInfo(pkg, 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		appName = (applicationInfo != null) ? pm.getApplicationLabel(applicationInfo).toString() : "(unknown)";
		// Long labels are cut. For example, a 25-character label keeps its first 18 characters
		// plus "..", which makes 20, while a 21-character label is kept whole.
		if(appName.length() > 21){
			appName = appName.substring(0, 18) + "..";
		}
		holder.name.setText(appName);
		holder.icon.setVisibility(View.VISIBLE);
		try {
			// getApplicationIcon throws for an unknown package, and the catch then gives the icon
			// a white background.
			holder.icon.setImageDrawable(context.getPackageManager().getApplicationIcon(pkg));
			int defaultTop  = ContextCompat.getColor(context, R.color.colorPrimary);
			// A saved "top: " colour wins over MainScreen.topColor, because the lookup below uses
			// defaultTop only as its default.
			if(MainScreen.topColor.containsKey(pkg)){
				defaultTop = MainScreen.topColor.get(pkg);
			}
			else {
				defaultTop = sharedPrefs.getInt("top: " + pkg, ContextCompat.getColor(context, R.color.colorPrimary));
			}
			int bg = sharedPrefs.getInt("top: "+pkg,defaultTop);
			holder.icon.setBackgroundColor(bg);
		} catch (Exception e) {
			holder.icon.setBackgroundColor(Color.WHITE);
			e.printStackTrace();
		}
		// The tag is set before setChecked, so if a listener left on a recycled switch fires, it
		// saves the value just read under the current package.
		holder.checkBox.setTag(pkg);
		// Apps with no stored value count as enabled.
		holder.checkBox.setChecked(sharedPrefs.getBoolean("app: " + pkg, true));
		holder.checkBox.setOnCheckedChangeListener(this);

		final String name = appName;
		// Tapping the row gathers seven colours for this package, each a saved value or a default,
		// and opens StyleActivity with them.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(context, StyleActivity.class);
				Bundle sendBundle = new Bundle();
				int defaultTop = ContextCompat.getColor(context, R.color.colorPrimary);

				if(MainScreen.topColor.containsKey(pkg)){
					defaultTop = MainScreen.topColor.get(pkg);
				}
				int defaultBg = ContextCompat.getColor(context, R.color.defaultBg);

				if(MainScreen.chatbgColor.containsKey(pkg)){
					defaultBg = MainScreen.chatbgColor.get(pkg);
				}
				// A saved "top: " colour wins, and defaultTop only covers apps with none saved;
				// defaultTop also seeds the outgoing bubble colour.
				sendBundle.putInt("topColor", sharedPrefs.getInt("top: "+pkg, defaultTop));
				sendBundle.putInt("bgColor", sharedPrefs.getInt("bg: "+pkg, defaultBg));
				sendBundle.putInt("inColor", sharedPrefs.getInt("in: "+pkg, ContextCompat.getColor(context, R.color.incoming)));
				sendBundle.putInt("outColor", sharedPrefs.getInt("out: "+pkg, defaultTop));
				sendBundle.putInt("textinColor", sharedPrefs.getInt("textin: "+pkg, ContextCompat.getColor(context, R.color.textin)));
				sendBundle.putInt("textoutColor", sharedPrefs.getInt("textout: "+pkg, Color.WHITE));

				// The send colour defaults to the top colour when MainScreen.isPro is true, and to
				// a fixed colour otherwise.
				int defaultSend = defaultTop;
				if (!MainScreen.isPro(context)) {
					defaultSend = 0xff008c77;
				}

				sendBundle.putInt("sendColor", sharedPrefs.getInt("send: "+pkg,defaultSend));
				sendBundle.putString("pkg", pkg);
				sendBundle.putString("name", name);
				// All values travel in one bundle under the "colors" extra, together with the
				// package and the shortened name.
				i.putExtra("colors", sendBundle);
				context.startActivity(i);
			}
		});
		return row;
	}
	/**
	 * The switch tag holds the package name set in getView.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String key = (String) buttonView.getTag();
		savePrefs(key, isChecked);
	}
	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background.
	 */
	public void savePrefs(String key, boolean value) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("app: " + key, value);
		editor.apply();
	}

	/**
	 * Views looked up once per inflated row and kept in the row's tag.
	 */
	static class AppInfoHolder {
		ImageView icon;
		TextView name;
		Switch checkBox;
		CardView card;
		TemplateView nativeAdView;
		
	}
}
