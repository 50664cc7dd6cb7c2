/*
 * Lists installed home and launcher apps with a checkbox each so the user can choose packages to
 * hide, and saves the choice as a ';'-terminated package list in Settings2. onCreate loads
 * settings, builds the views and then runs loadApps, which fills appList and the parallel
 * hiddenFlags array from the stored list and binds an adapter whose checkboxes write back into
 * hiddenFlags. The save button turns the flags into the list string, stores it, drops the list
 * references and finishes with RESULT_OK; leaving any other way keeps the RESULT_CANCELED set at
 * start.
 */
package info.selmevia.permissionmonitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

public class SelectAppActivity extends AppCompatActivity {

	public ArrayList<ResolveInfo> homeActivities = null;
	public ArrayList<ResolveInfo> launcherActivities = null;

	private ArrayList<ResolveInfo> appList = null;
	private ListView listView;
	private FloatingActionButton saveFab;
	private TextView emptyView;
	/**
	 * One flag per appList entry, at the same index; true means the package is saved as hidden.
	 * Being static, it is shared by every instance of this activity.
	 */
	private static boolean[] hiddenFlags;

	private ArrayAdapter<ResolveInfo> adapter = null;
	public android.support.v4.util.LruCache<String, Drawable> iconCache;
	/**
	 * LruCache without a sizeOf override counts each entry as 1, so this value caps the number of
	 * cached icons.
	 */
	private int cacheSize = 4 * 1024 * 1024; // 4MiB

	private Context context = this;
	/**
	 * Raised while getView restores a recycled checkbox so its listener leaves hiddenFlags alone.
	 */
	private boolean ignoreCheckEvents = false;

	private String hiddenList = "";//; separated
	/**
	 * Package names already in appList; keeps one row per package even when it has both a home and
	 * a launcher activity.
	 */
	private Hashtable<String, Boolean> seenPackages = new Hashtable<String, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		iconCache = new android.support.v4.util.LruCache<String, Drawable>(cacheSize);
		// Reported to the caller unless the save button replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		
		PermissionUtils.loadSettings(this, this);

		// Must run before loadApps, which calls setAdapter on the listView found here.
		setupViews();
		
		loadApps();

	}

	private void loadApps() {
		final PackageManager packageManager = getPackageManager();

		// initialize the lists

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
		homeIntent.addCategory(Intent.CATEGORY_HOME);

		homeActivities = (ArrayList<ResolveInfo>) packageManager
				.queryIntentActivities(homeIntent, 0);

		launcherActivities = (ArrayList<ResolveInfo>) packageManager
				.queryIntentActivities(mainIntent, 0);

		appList = new ArrayList<ResolveInfo>();

		// gather apps
		for (ResolveInfo r : homeActivities) {
			// Home apps are added before launcher apps, so a package found by both keeps its home
			// entry and sits earlier in the list; package names containing the given text are left
			// out.
			String pkgName = r.activityInfo.applicationInfo.packageName;
			if (!seenPackages.containsKey(pkgName)) {
				if (!pkgName.contains("info.selmevia.usageanalyzer")) {
					appList.add(r);
					seenPackages.put(pkgName, true);
				}
			}
		}

		// gather apps
		for (ResolveInfo r : launcherActivities) {
			String pkgName = r.activityInfo.applicationInfo.packageName;
			if (!seenPackages.containsKey(pkgName)) {
				if (!pkgName.contains("info.selmevia.permissionmonitor")) {
					appList.add(r);
					seenPackages.put(pkgName, true);
				}
			}
		}

		// A ResolveInfo with no activityInfo stands for the system UI package; every reader of
		// appList checks activityInfo for null and substitutes "com.android.systemui". It is added
		// only when no earlier entry had that package.
		if (seenPackages.containsKey("com.android.systemui") == false) {
			ResolveInfo systemUiInfo = new ResolveInfo();
			appList.add(systemUiInfo);
			seenPackages.put("com.android.systemui", true);
		}

		if (seenPackages.containsKey("com.android.launcher") == false) {
		}

		// see if we need to load defaults
		if (Settings2.hidelist == null) {
			Settings2.getInstance(context).setHidelist("");
		}

		// populate flags array
		hiddenFlags = new boolean[appList.size()];

		for (int i = 0; i != hiddenFlags.length; i++) {

			String pkgName = "";

			if (appList.get(i).activityInfo != null)
				pkgName = appList.get(i).activityInfo.applicationInfo.packageName;
			else
				pkgName = "com.android.systemui";

			// Prefixing ';' gives every entry a delimiter on both sides, so only whole names
			// match: with hidelist "a.b;c.d;", package "c.d" finds ";c.d;" but "d" does not find
			// ";d;".
			if ((";" + Settings2.hidelist).contains(";" + pkgName + ";")) {
				hiddenFlags[i] = true;
			} else {
				hiddenFlags[i] = false;
			}
		}

		adapter = new ArrayAdapter<ResolveInfo>(this,
				R.layout.select_app_list_item, appList) {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {

				View v = convertView;

				if (v == null) {
					LayoutInflater inflater = LayoutInflater.from(parent
							.getContext());

					v = inflater.inflate(R.layout.select_app_list_item, parent,
							false);
				}

				try {

					// Null activityInfo marks the system UI placeholder, shown with its package
					// name and the generic icon.
					if (appList.get(position).activityInfo == null) {
						((TextView) v.findViewById(R.id.text))
								.setText("com.android.systemui");
						((ImageView) v.findViewById(R.id.image))
								.setImageResource(R.drawable.ic_other_apps_large);

					} else {

						String appName = appList.get(position).activityInfo.applicationInfo
								.loadLabel(packageManager).toString();

						String packageName = appList.get(position).activityInfo.applicationInfo.packageName;

						((TextView) v.findViewById(R.id.text)).setText(appName);

						Drawable icon;
						// Icons are cached by package name; a null icon is not cached and falls
						// back to the generic drawable below.
						if (iconCache.get(packageName) != null) {
							icon = iconCache.get(packageName);

						} else {
							icon = appList.get(position).activityInfo.applicationInfo
									.loadIcon(packageManager);

							if (icon != null)
								iconCache.put(packageName, icon);

						}

						if (icon != null)
							((ImageView) v.findViewById(R.id.image))
									.setImageDrawable(icon);
						else
							((ImageView) v.findViewById(R.id.image))
									.setImageResource(R.drawable.ic_other_apps_large);

					}

					// ignore listener callbacks while the recycled box is set up
					final CheckBox checkBox = ((CheckBox) v
							.findViewById(R.id.cbHide));

					// The recycled view still holds the listener of the row it last showed, which
					// captured that row's position; without the flag, setChecked would overwrite
					// that other row's entry in hiddenFlags.
					ignoreCheckEvents = true;
					checkBox.setChecked(hiddenFlags[position]);
					ignoreCheckEvents = false;

					// A fresh listener is attached on every bind so its captured position matches
					// the row now shown.
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton changedBox, boolean checked) {

							if (ignoreCheckEvents == false) {
								Log.d("permission", "CHECKED: " + position);
								hiddenFlags[position] = checked;
							}

						}

					});

				} catch (Exception e) {
					// On any failure the row is returned as filled so far.
					return v;
				}

				return v;
			}
		};

		listView.setAdapter(adapter);

	}

	private void setupViews() {

		setContentView(R.layout.activity_select_app);
		setTitle(getString(R.string.exclusion_list));
		listView = findViewById(R.id.lvMain);
		emptyView = findViewById(R.id.emptyView);
		listView.setEmptyView(emptyView);
		View padding = LayoutInflater.from(context).inflate(
				R.layout.dummy_footer_medium, null);
		// Empty padding after the last row; false makes it unselectable.
		listView.addFooterView(padding, null, false);

		saveFab = findViewById(R.id.fabSave);

		// Order matters: saveSelection reads appList, which releaseResources sets to null, so
		// swapping the two calls would save nothing.
		saveFab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// save the selections
				saveSelection();

				// drop references to the lists and views
				releaseResources();

				setResult(RESULT_OK);
				finish();

			}

		});

	}

	/**
	 * Rebuilds the list from hiddenFlags, each checked package followed by ';', and stores it;
	 * with appList null nothing is written. Example: flags true, false, true over packages a, b
	 * and the system UI placeholder give "a;com.android.systemui;". With no box checked the stored
	 * list becomes "".
	 */
	protected void saveSelection() {

		StringBuffer selection = new StringBuffer();

		if (appList != null) {
			for (int i = 0; i != hiddenFlags.length; i++) {

				if (hiddenFlags[i] == true) {

					String pkgName = "";

					if (appList.get(i).activityInfo != null)
						pkgName = appList.get(i).activityInfo.applicationInfo.packageName;
					else
						pkgName = "com.android.systemui";

					selection.append(pkgName + ";");
				}

			}

			hiddenList = selection.toString();

			persistSelection();
		}

	}

	/**
	 * Writes hiddenList through Settings2, turning null into an empty list first.
	 */
	private void persistSelection() {

		if (hiddenList == null) {
			hiddenList = "";
		}

		Settings2.getInstance(context).setHidelist(hiddenList);

	}

	/**
	 * Nulls the list and view references; afterwards saveSelection does nothing because appList is
	 * null.
	 */
	public void releaseResources() {

		if (appList != null) {

			appList = null;

		}

		if (homeActivities != null) {

			homeActivities = null;

		}

		if (launcherActivities != null) {

			launcherActivities = null;

		}

		adapter = null;
		listView = null;

		System.gc();

	}

	@Override
	protected void onPause() {

		super.onPause();
		System.gc();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
