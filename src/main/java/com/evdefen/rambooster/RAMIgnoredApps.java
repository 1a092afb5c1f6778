/*
 * Shows the packages the cleaner is set to skip, read from two preference strings, and lets the
 * user take each one off. onCreate parses the preferences into the static whitelistApps list and
 * whitelistSystemApps map and binds an adapter to an empty list. Each onResume rebuilds the rows
 * on a worker thread through buildAppList and getAppInfo, sorts them by label and posts message 1
 * to messageHandler, which gives the new list to the adapter on the main thread. newInstance
 * limits the loading dialog to the first resume after creation.
 */
package com.evdefen.rambooster;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class RAMIgnoredApps extends ActionBarActivity {

	ListView appList;
	ArrayList<AppInfo> ignoredApps;
	SharedPreferences prefs;
	public static ArrayList<String> whitelistApps = new ArrayList<String>();
	public static HashMap<String, Boolean> whitelistSystemApps = new HashMap<String, Boolean>();
	public ItemsAdapter itemsAdapter;
	public static boolean newInstance = false;
	public ProgressDialog progressDialog;

	public RAMIgnoredApps() {
		ignoredApps = new ArrayList<AppInfo>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.ram_ignore_list);
		setProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.action_ignore_apps_list);

		appList = (ListView) findViewById(R.id.appList);
		appList.setEmptyView(findViewById(R.id.no_apps));

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// get whiteListSystemApps from prefs ("package,flag" entries separated by '|')
		whitelistSystemApps = new HashMap<String, Boolean>();
		// An empty stored string skips the loop, so the map stays empty and no system apps are
		// listed.
		String tempWhitelistSystemApps = prefs.getString(RAMCleaner.WHITE_LIST_SYSTEM_APPS, "");
		if (tempWhitelistSystemApps.compareTo("") != 0) {
			String[] tempWhiteListSystemAppsArray = tempWhitelistSystemApps.split("\\|");
			for (int i = 0; i < tempWhiteListSystemAppsArray.length; i++) {
				String[] temp = tempWhiteListSystemAppsArray[i].split(",");
				boolean ignored;
				// Only the flag "1" counts as ignored; for example "com.a,1|com.b,0" yields
				// com.a→true and com.b→false.
				if (temp[1].compareTo("1") == 0) {
					ignored = true;
				} else {
					ignored = false;
				}
				whitelistSystemApps.put(temp[0], ignored);
			}
		}

		// get whiteListApps from prefs
		String[] tempWhiteListAppsArray = prefs.getString(RAMCleaner.WHITE_LIST_APPS, getString(R.string.whitelist_apps)).split(",");
		// When the preference is absent, the resource default is split instead; an empty string
		// splits to a single "" entry, which getAppInfo turns into null so it never becomes a row.
		// Wrapping in a new ArrayList gives a list that can grow and shrink, unlike the fixed-size
		// Arrays.asList view.
		whitelistApps = new ArrayList<String>(Arrays.asList(tempWhiteListAppsArray));

		// The adapter starts on the still-empty list from the constructor; real rows arrive later
		// through itemsChanged in messageHandler.
		itemsAdapter = new ItemsAdapter(this, R.layout.ram_ignore_list_single, ignoredApps);
		appList.setAdapter(itemsAdapter);
		// Makes the next onResume show the loading dialog; the handler clears it after the first
		// load.
		newInstance = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Later resumes reload the list without a dialog.
		if (newInstance) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		Thread thread = new Thread(new Runnable() {
			public void run() {
				ArrayList<AppInfo> loaded = buildAppList();
				Collections.sort(loaded, new AppSortByNameAsc());
				ignoredApps = loaded;
				// The adapter is not touched from this worker thread; the message hands the update
				// to messageHandler on the main thread.
				messageHandler.sendEmptyMessage(1);
			}
		});
		thread.start();
	}

	/**
	 * Built without an explicit Looper, so it binds to the thread that creates the activity, and
	 * handleMessage runs there.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				itemsAdapter.itemsChanged(ignoredApps);
				// Errors from dismissing are swallowed, and the flag is cleared so later reloads
				// leave the dialog alone.
				if (newInstance) {
					try {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {

					}
					newInstance = false;
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Non-system entries come first, then system entries whose flag is true; entries flagged false
	 * and null lookups are dropped. A package in both stores is added twice. onResume re-sorts the
	 * result, so this order does not reach the screen.
	 */
	public ArrayList<AppInfo> buildAppList() {
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		// get whitelistApps
		for (int i = 0; i < whitelistApps.size(); i++) {
			AppInfo app = getAppInfo(whitelistApps.get(i));
			if (app != null) {
				app.isSystemApp = false;
				apps.add(app);
			}
		}
		Iterator<String> appsIterator = whitelistSystemApps.keySet().iterator();
		while (appsIterator.hasNext()) {
			String packageName = appsIterator.next();
			if (whitelistSystemApps.get(packageName)) {
				AppInfo app = getAppInfo(packageName);
				if (app != null) {
					app.isSystemApp = true;
					apps.add(app);
				}
			}
		}
		return apps;
	}

	public class AppInfo {
		public String appname = "";
		public String pname = "";
		public Drawable icon = null;
		public boolean isSystemApp = false;
	}

	/**
	 * Returns null for this app's own package or an empty name, compared case-insensitively.
	 * Otherwise it takes the label and icon from PackageManager; if a lookup throws, for example
	 * for a package that is not installed, the package name becomes the label and the icon stays
	 * null, so the row shows app_default.
	 */
	public AppInfo getAppInfo(String packageName) {
		PackageManager packageManager = this.getPackageManager();
		AppInfo app = new AppInfo();
		app.pname = packageName;

		if (app.pname.compareToIgnoreCase(RAMCleaner.MY_PKG_NAME) == 0 || app.pname.compareToIgnoreCase("") == 0) {
			app = null;
		} else {
			ApplicationInfo applicationInfo = new ApplicationInfo();
			PackageInfo packageInfo = new PackageInfo();
			try {
				applicationInfo = packageManager.getApplicationInfo(app.pname, 0);
				packageInfo = packageManager.getPackageInfo(app.pname, 0);
			} catch (Exception e) {
				app.appname = app.pname;
				return app;
			}
			if (applicationInfo == null || packageInfo == null) {
				app.appname = app.pname;
			} else {
				String title = packageManager.getApplicationLabel(applicationInfo).toString();
				if (title != null && title.compareTo("") != 0) {
					app.appname = title;
					app.icon = applicationInfo.loadIcon(packageManager);
				} else {
					app.appname = app.pname;
				}
			}
		}
		return app;
	}

	public class ItemsAdapter extends BaseAdapter {
		ArrayList<AppInfo> items;
		private LayoutInflater vi;

		public ItemsAdapter(Context context, int textViewResourceId, ArrayList<AppInfo> items) {

			this.items = items;
			vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row when the ListView supplies one and inflates only otherwise.
			if (view == null)
				view = vi.inflate(R.layout.ram_ignore_list_single, null);

			// Rows at or past the end of the list are returned without being filled.
			if (position < items.size()) {
				AppInfo item = items.get(position);

				// handle icon
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				if (item.icon != null) {
					icon.setImageDrawable(item.icon);
				} else {
					icon.setImageResource(R.drawable.app_default);
				}

				// handle appName
				TextView appName = (TextView) view.findViewById(R.id.appName);
				appName.setText(item.appname);

				// handle onClick of 'remove' button
				ImageButton remove = (ImageButton) view.findViewById(R.id.remove);
				remove.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both removal calls run whatever isSystemApp says, so the package leaves
						// whichever stored list holds it.
						RAMCleaner.removeFromIgnoreListSystem(RAMIgnoredApps.this, items.get(position).pname);
						RAMCleaner.removeFromIgnoreList(RAMIgnoredApps.this, items.get(position).pname);
						items.remove(position);
						itemsAdapter.itemsChanged(items);
					}
				});

			}

			return view;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public AppInfo getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Keeps the passed list itself rather than a copy, so later changes to that list show up
		 * on the next redraw.
		 */
		public void itemsChanged(ArrayList<AppInfo> items) {
			this.items = items;
			notifyDataSetChanged();
		}

	}

	private class AppSortByNameAsc implements Comparator<AppInfo> {
		@Override
		public int compare(AppInfo o1, AppInfo o2) {
			// Ignoring case sorts "apple" before "Banana".
			return o1.appname.compareToIgnoreCase(o2.appname);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnVal = true;
		switch (item.getItemId()) {
		// The action-bar up arrow closes this screen.
		case android.R.id.home:
			finish();
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}

}
