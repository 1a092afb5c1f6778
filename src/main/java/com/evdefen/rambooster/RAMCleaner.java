/*
 * Shows running launchable apps with their memory use, lets the user kill the checked ones or act
 * on a single app, and keeps two persisted ignore lists that hide packages from the list. onResume
 * starts a background thread that lists running processes, keeps those whose package has a launch
 * intent, reads each process's PSS, merges processes of one package and sorts by size. It then
 * sends message 1 to messageHandler, which hands the new list to the adapter. The static apps,
 * lastApps, whitelistApps and whitelistSystemApps are shared by the scan thread, the adapter, the
 * click handlers and the static helpers, and the lists must be loaded by initiateIgnoreList before
 * any scan. cleanRAMCompletely repeats the same filtering without a fragment and kills each
 * package it finds.
 */
package com.evdefen.rambooster;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class RAMCleaner extends Fragment {

	/**
	 * Preference keys; user entries are stored comma-separated, system entries as "pkg,1" or
	 * "pkg,0" joined by '|'.
	 */
	public static final String WHITE_LIST_APPS = "WHITE_LIST_APPS";
	public static final String WHITE_LIST_SYSTEM_APPS = "WHITE_LIST_SYSTEM_APPS";
	public static final String MY_PKG_NAME = "com.evdefen.rambooster";
	/**
	 * Current scan result, sorted by RAM descending; replaced wholesale by each scan and read by
	 * the adapter, the context menu and the kill task by position.
	 */
	public static ArrayList<RAMInfo> apps = new ArrayList<RAMInfo>();
	/**
	 * Rows from the previous scan, used by getView to carry over each package's checked state;
	 * emptied when select or deselect all is pressed.
	 */
	public static ArrayList<RAMInfo> lastApps = new ArrayList<RAMInfo>();
	public static ItemsAdapter itemsAdapter;
	/**
	 * Lower-cased package names hidden from the list; this package is always present after
	 * initiateIgnoreList.
	 */
	public static ArrayList<String> whitelistApps = new ArrayList<String>();
	/**
	 * System packages by lower-cased name: true hides the package, false shows it, and a package
	 * absent from the map is treated as hidden by checkInIgnoreListSystem.
	 */
	public static HashMap<String, Boolean> whitelistSystemApps = new HashMap<String, Boolean>();
	public static ListView appList;
	/**
	 * True from onCreateView until the first scan result arrives; chooses the blocking progress
	 * dialog over the title-bar spinner.
	 */
	public boolean newInstance = false;
	/**
	 * Set by the refresh button and cleared when a non-first scan finishes, so repeated taps do
	 * not start overlapping scans.
	 */
	public boolean refreshing = false;

	String[] contextMenuItems = null;
	/**
	 * Total RAM in MB, read once by updateMemoryBar; 0 means not read yet.
	 */
	long totalRAM = 0;
	/**
	 * Largest icon size in pixels for the context menu header, set from screen density by
	 * SetIconSizeBasedOnDPI.
	 */
	public static float iconMaxWidth;
	public static float iconMaxHeight;

	public static ProgressDialog progressDialog;

	SharedPreferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.ram_cleaner, null);
		contextMenuItems = getResources().getStringArray(
				R.array.ram_context_menu_items);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		appList = (ListView) view.findViewById(R.id.appList);
		appList.setEmptyView(view.findViewById(R.id.no_apps));

		// Tapping a row flips its selection and recolors it at once, without waiting for the
		// adapter to redraw.
		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.multipleOption);
				TextView appName = (TextView) view.findViewById(R.id.appName);
				TextView ram = (TextView) view.findViewById(R.id.ram);
				TextView memorylabel = (TextView) view
						.findViewById(R.id.memorylabel);
				ImageView icon = (ImageView) view.findViewById(R.id.icon);

				// The row's new state is the opposite of the checkbox as shown, so model and
				// checkbox stay in step.
				apps.get(position).selected = !cb.isChecked();
				cb.setChecked(!cb.isChecked());

				if (apps.get(position).selected) {
					appName.setTextColor(getResources().getColor(
							R.color.ram_appName));
					ram.setTextColor(getResources()
							.getColor(R.color.ram_size));
					memorylabel.setTextColor(getResources().getColor(
							R.color.ram_size));

					// Saturation 1 keeps the icon in full color; 0 in the other branch turns it
					// gray to mark an unselected row.
					icon.setColorFilter(convertToGrayscale(1));
				} else {
					appName.setTextColor(getResources().getColor(
							R.color.ram_disabled));
					ram.setTextColor(getResources().getColor(
							R.color.ram_disabled));
					memorylabel.setTextColor(getResources().getColor(
							R.color.ram_disabled));
					icon.setColorFilter(convertToGrayscale(0));
				}
			}
		});

		// A fresh list object for this view; the adapter keeps this reference until itemsChanged
		// hands it a scan result.
		apps = new ArrayList<RAMInfo>();
		itemsAdapter = new ItemsAdapter(getActivity(),
				R.layout.ram_list_single, apps);
		appList.setAdapter(itemsAdapter);
		// The ignore lists must be loaded before the first scan, which onResume starts right after
		// this method returns.
		initiateIgnoreList(getActivity());

		final ImageButton refreshButton = (ImageButton) view
				.findViewById(R.id.refreshRAM);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignores taps while a refresh is running; the handler clears the flag when the
				// scan result is shown.
				if (!refreshing) {
					refreshing = true;
					onResume();
				}
			}
		});
		refreshButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(getActivity(), R.string.refresh,
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		final ImageButton selectDeselectAll = (ImageButton) view
				.findViewById(R.id.select_deselect_All);
		selectDeselectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The button's current image tells which action to take: the select-all image
				// selects every row and then switches to the deselect-all image, and the other way
				// round.
				if (selectDeselectAll
						.getDrawable()
						.getConstantState()
						.equals(getResources().getDrawable(R.drawable.select_all)
								.getConstantState())) {
					for (int i = 0; i < apps.size(); i++) {
						apps.get(i).selected = true;
					}
					// Clears the previous scan's states so getView does not overwrite the new bulk
					// choice with old per-row ones.
					lastApps = new ArrayList<RAMInfo>();
					itemsAdapter.itemsChanged(apps);
					selectDeselectAll.setImageResource(R.drawable.deselect_all);
				} else {
					for (int i = 0; i < apps.size(); i++) {
						apps.get(i).selected = false;
					}
					lastApps = new ArrayList<RAMInfo>();
					itemsAdapter.itemsChanged(apps);
					selectDeselectAll.setImageResource(R.drawable.select_all);
				}
			}
		});
		selectDeselectAll.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(getActivity(), R.string.select_or_deselect_all,
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		final Button cleanRAM = (Button) view.findViewById(R.id.cleanRAM);
		cleanRAM.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
				// lets the kill task run beside the memory bar task.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new killSelectedAppsTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					new killSelectedAppsTask().execute("");
				}
			}
		});

		// Marks the coming first onResume so it shows the progress dialog instead of the title-bar
		// spinner.
		newInstance = true;
		registerForContextMenu(appList);
		setHasOptionsMenu(true);
		iconMaxWidth = 72;
		iconMaxHeight = 72;

		// Replaces the 72-pixel defaults set just above with a size that matches the screen
		// density.
		SetIconSizeBasedOnDPI(getActivity());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first scan after the view is created blocks with a non-cancelable dialog; later
		// scans only show the title-bar spinner.
		if (newInstance) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		} else {
			getActivity().setProgressBarIndeterminateVisibility(true);
		}

		if (getActivity() != null && !getActivity().isFinishing()) {

			// update memory bar
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The memory bar task runs apart from the list scan below, so the bar and the list
				// may update in either order.
				new updateMemoryBarTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, "");
			} else {
				new updateMemoryBarTask().execute("");
			}

			// update RAM list items
			final Context myActivity = getActivity();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						// Local to this scan, so a scan started meanwhile keeps its own lists.
						ArrayList<RAMInfo> tempApps = new ArrayList<RAMInfo>();
						ArrayList<String> tempAppsPkgList = new ArrayList<String>();
						ActivityManager activityManager = (ActivityManager) myActivity
								.getSystemService(Context.ACTIVITY_SERVICE);
						List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager
								.getRunningAppProcesses();
						Map<Integer, String> pidMap = new TreeMap<Integer, String>();
						Map<Integer, Integer> pidImpCode = new TreeMap<Integer, Integer>();

						// Keeps only processes whose package, with any ":suffix" removed, has a
						// launch intent, so services without a launcher entry are skipped.
						for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
							Intent launch = getActivity()
									.getPackageManager()
									.getLaunchIntentForPackage(
											getPackageName(runningAppProcessInfo.processName));

							if (launch != null) {
								pidMap.put(runningAppProcessInfo.pid,
										runningAppProcessInfo.processName);
								pidImpCode.put(runningAppProcessInfo.pid,
										runningAppProcessInfo.importance);
							}
						}

						Collection<Integer> keys = pidMap.keySet();

						// pidMap is a TreeMap, so processes are visited in ascending pid order and
						// the first process of a package is the one with the lowest pid.
						for (int key : keys) {
							int pids[] = new int[1];
							pids[0] = key;
							// Memory is read one pid at a time; the loop below uses pids[0] to
							// find the matching name and importance.
							Debug.MemoryInfo[] memoryInfoArray = activityManager
									.getProcessMemoryInfo(pids);
							for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
								String packageName = getPackageName(pidMap
										.get(pids[0]));
								PackageManager packageManager = myActivity
										.getPackageManager();

								ApplicationInfo applicationInfo = new ApplicationInfo();
								PackageInfo packageInfo = new PackageInfo();
								try {
									applicationInfo = packageManager
											.getApplicationInfo(packageName, 0);
									packageInfo = packageManager.getPackageInfo(
											packageName, PackageManager.GET_SIGNATURES);
								} catch (final Exception e) {
								}
								// If either lookup failed, the objects created above stay
								// non-null, so a package that cannot be resolved still reaches the
								// filters.
								if (applicationInfo != null
										&& packageInfo != null) {
									boolean isSystemPackage = isThisASystemPackage(
											getActivity(), packageInfo);
									boolean addToTempList = true;
									// A package on the user list is always hidden; a system
									// package not on it is hidden unless the system map holds
									// false for it.
									if (!checkInIgnoreList(packageName)) {
										if (isSystemPackage) {
											if (checkInIgnoreListSystem(packageName)) {
												addToTempList = false;
											}
										}
									} else {
										addToTempList = false;
									}

									if (addToTempList) {
										String title = packageManager
												.getApplicationLabel(applicationInfo).toString();
										if (title != null) {
											final RAMInfo app = new RAMInfo();
											app.pname = packageName;
											app.appname = title;
											app.pid = pids[0];
											app.icon = applicationInfo
													.loadIcon(packageManager);
											app.importance = pidImpCode.get(pids[0]);
											app.ram = pidMemoryInfo
													.getTotalPss();
											app.isSystemApp = isSystemPackage;
											// Processes reporting zero PSS are left out.
											if (app.ram != 0) {
												// Several processes of one package become one row:
												// for example PSS values of 30000 KB for "com.foo"
												// and 12000 KB for "com.foo:remote" give one row of
												// 42000 KB that keeps the first pid.
												if (tempAppsPkgList
														.contains(packageName)) {
													for (int j = 0; j < tempApps
															.size(); j++) {
														if (tempApps.get(j).pname.compareTo(packageName) == 0) {
															tempApps.get(j).ram += app.ram;
															break;
														}
													}
												} else {
													tempApps.add(app);
													tempAppsPkgList
															.add(packageName);
												}
											}
										}
									} else {
										// A hidden system package is written to the system map as
										// hidden, so it becomes a known entry that the ignore list
										// screen can switch to shown.
										if (isSystemPackage) {
											addToIgnoreListSystem(packageName);
										}
									}
								}
							}
						}

						// Saving the old list before replacing it lets getView restore each row's
						// checked state from the last scan.
						lastApps = new ArrayList<RAMInfo>(apps);
						apps = new ArrayList<RAMInfo>(tempApps);

						Collections.sort(apps, new AppSortBySizeDesc());

						// Handing the result to the handler makes the adapter update run on the
						// handler's thread instead of this scan thread.
						messageHandler.sendEmptyMessage(1);
					} catch (final Exception ex) {
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Sort the items by size desc
	 */
	static class AppSortBySizeDesc implements Comparator<RAMInfo> {
		/**
		 * Larger RAM sorts first; for example rows of 50000 KB and 20000 KB give 20000 - 50000 =
		 * -30000, so the 50000 KB row comes before.
		 */
		public int compare(RAMInfo o1, RAMInfo o2) {
			return (int)(o2.ram - o1.ram);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.appList) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The long-pressed row is looked up by its position in the current apps list.
			RAMInfo p = apps.get(info.position);

			menu.setHeaderTitle(p.appname);

			// The header icon is scaled to the density limit; if scaling throws, the unscaled icon
			// is used instead.
			Drawable contextIcon = p.icon;
			try {
				contextIcon = Bitmap2Drawable(getActivity(),
						iconResize(contextIcon));
			} catch (Exception e) {
				contextIcon = p.icon;
			}
			menu.setHeaderIcon(contextIcon);

			// Each item's id is its index in the string array, and onContextItemSelected relies on
			// that order.
			for (int i = 0; i < contextMenuItems.length; i++) {
				menu.add(Menu.NONE, i, i, contextMenuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int menuItemIndex = item.getItemId();

		RAMInfo app = apps.get(info.position);
		// Ids 0 to 5 are kill, open, details, ignore, uninstall and market, in that order.
		switch (menuItemIndex) {
		case 0:
			killApp(getActivity().getApplicationContext(), app.pname);
			// Rescans right away so the killed app drops out of the list if its process has ended.
			onResume();
			break;
		case 1:
			openApp(getActivity(), app.pname);
			break;
		case 2:
			// details
			openDetails(getActivity(), app.pname);
			break;
		case 3:
			// add to ignore list
			if (app.isSystemApp) {
				addToIgnoreListSystem(app.pname);
			} else {
				addToIgnoreList(app.pname);
			}
			// The row is removed locally at once; the next scan would filter it anyway through the
			// ignore list.
			apps.remove(info.position);
			itemsAdapter.itemsChanged(apps);
			break;
		case 4:
			// Uninstall
			uninstallApp(getActivity(), app.pname);
			break;
		case 5:
			openMarket(getActivity(), app.pname);
			break;
		}
		return true;
	}

	/**
	 * Returns null when the bitmap is null, so a failed iconResize gives a null header icon.
	 */
	public static Drawable Bitmap2Drawable(Context context, Bitmap bitmap) {
		return bitmap == null ? null : new BitmapDrawable(
				context.getResources(), bitmap);
	}

	/**
	 * Icons within the limits are returned as they are; larger ones are scaled on each axis on its
	 * own to exactly iconMaxWidth by iconMaxHeight, and a drawable that cannot be turned into a
	 * bitmap gives null.
	 */
	public static Bitmap iconResize(Drawable dImage) {
		Bitmap bitmapOrig = drawableToBitmap(dImage);
		if (bitmapOrig != null) {
			if (bitmapOrig.getHeight() <= iconMaxHeight
					&& bitmapOrig.getWidth() <= iconMaxWidth) {
			} else {
				int width = bitmapOrig.getWidth();
				int height = bitmapOrig.getHeight();
				// For example a 192x192 icon with a 72-pixel limit gives 72/192 = 0.375 on both
				// axes, so the result is 72x72.
				float scaleWidth = iconMaxWidth / width;
				float scaleHeight = iconMaxHeight / height;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrig, 0, 0,
						bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrix,
						true);

				return resizedBitmap;
			}
		} else {
			bitmapOrig = null;
		}
		return bitmapOrig;
	}

	/**
	 * A BitmapDrawable gives its own bitmap; any other drawable is drawn onto a new ARGB_8888
	 * bitmap of its intrinsic size. Any exception, such as one from a drawable with no intrinsic
	 * size, makes the result null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		try {
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
				return bitmap;
			} else {
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);

				return bitmap;
			}
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Each known density maps to an icon limit: 36 for ldpi, 48 for mdpi, 72 for hdpi, 96 for
	 * xhdpi and 144 for xxhdpi; any other density falls back to 72.
	 */
	public static void SetIconSizeBasedOnDPI(Context context) {

		int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		int sdk_int = Build.VERSION.SDK_INT;

		if (densityDpi == DisplayMetrics.DENSITY_LOW) {
			// low - ldpi
			iconMaxWidth = 36;
			iconMaxHeight = 36;
		} else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			// medium - mdpi
			iconMaxWidth = 48;
			iconMaxHeight = 48;
		} else if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
			// high - hdpi
			iconMaxWidth = 72;
			iconMaxHeight = 72;
		} else if (sdk_int >= Build.VERSION_CODES.GINGERBREAD && densityDpi == DisplayMetrics.DENSITY_XHIGH) { // extra high - xhdpi
			iconMaxWidth = 96;
			iconMaxHeight = 96;
		} else if (sdk_int >= Build.VERSION_CODES.JELLY_BEAN && densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
			// extra-extra high - xxhdpi
			iconMaxWidth = 144;
			iconMaxHeight = 144;
		} else {
			iconMaxWidth = 72;
			iconMaxHeight = 72;
		}
	}

	/**
	 * Takes a size in KB, as PSS is reported, converts it to bytes and formats it with at most one
	 * decimal; for example 1536 KB gives 1572864 bytes and "1.5 MB", and 500 KB gives "500 KB".
	 */
	public static String sizeToStr(long size) {
		String ret = "";

		size = size * 1024;

		DecimalFormat df = new DecimalFormat("#.#");

		if (size < 1024) {
			ret = size + "B";
		} else if (size < 1024 * 1024) {
			ret = df.format(size / (double) 1024) + " KB";
		} else {
			ret = df.format(size / (double) (1024 * 1024)) + " MB";
		}

		return ret;
	}

	/**
	 * A package counts as system if it has a home-category activity or if its first signature
	 * equals the first signature of the "android" package; a lookup failure counts as not system.
	 */
	private static boolean isThisASystemPackage(Context context,
			final PackageInfo packageInfo) {
		try {
			final PackageManager packageManager = context.getPackageManager();
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setPackage(packageInfo.packageName);
			final List<ResolveInfo> homes = packageManager.queryIntentActivities(intent,
					0);
			if (homes != null && homes.size() > 0) {
				// The app is a SYSTEM package!
				return true;
			} else {
				// Check if the package is signed with the platform key
				final PackageInfo sys = packageManager.getPackageInfo("android",
						PackageManager.GET_SIGNATURES);
				// The null checks keep a package without signatures from being compared.
				if (packageInfo != null && packageInfo.signatures != null
						&& sys.signatures[0].equals(packageInfo.signatures[0])) {
					return true;
				}
			}
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * One row of the list: a package, its label and icon, the summed PSS in KB, the first
	 * process's pid and importance, and whether it is checked for killing.
	 */
	public class RAMInfo {
		public Drawable icon = null;
		public String appname = "";
		public String pname = "";
		public boolean selected = true;
		/**
		 * Summed PSS in KB of all scanned processes of the package.
		 */
		public long ram = 0;
		public int importance = 0;
		public int pid = -1;
		public boolean isSystemApp = false;
	}

	/**
	 * Returns free RAM in MB and on its first call also stores total RAM in MB in totalRAM; any
	 * exception gives 0 free and leaves totalRAM unchanged.
	 */
	@SuppressLint("NewApi")
	private long updateMemoryBar() {
		long result = 0;
		try {
			ActivityManager activityManager = (ActivityManager) getActivity()
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);

			long availRAM = memoryInfo.availMem;

			// Total RAM comes from MemoryInfo from Jelly Bean on, and from /proc/meminfo before
			// that.
			if (totalRAM == 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					totalRAM = memoryInfo.totalMem;
				} else {
					totalRAM = getTotalMemory();
				}
				// Bytes to MB; for example 3221225472 bytes gives 3072 MB.
				totalRAM = totalRAM / 1048576L;
			}

			result = availRAM / 1048576L;

		} catch (final Exception ex) {
		}
		return result;
	}

	/**
	 * Returns total RAM in bytes from the first line of /proc/meminfo, or -1 on an IOException.
	 */
	public long getTotalMemory() {
		String memInfoPath = "/proc/meminfo";
		String firstLine;
		String[] fields;
		long totalMemory = -1;
		try {
			FileReader fileReader = new FileReader(memInfoPath);
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			firstLine = reader.readLine();
			// A first line such as "MemTotal:  2048000 kB" splits on whitespace into three fields,
			// and field 1 holds the number, here 2048000 kB, which is 2097152000 bytes.
			fields = firstLine.split("\\s+");

			// MemTotal is given in kB
			totalMemory = Integer.parseInt(fields[1]) * 1024L;
			reader.close();

			return totalMemory;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Opens the system uninstall screen for the package; the user confirms there.
	 */
	public static void uninstallApp(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:" + packageName));
		context.startActivity(intent);
	}

	/**
	 * Asks the system to kill the package's background processes; any exception is swallowed, so a
	 * failed kill is silent.
	 */
	public static void killApp(Context context, String packageName) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			activityManager.killBackgroundProcesses(packageName);
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the lower-cased name only once and saves the whole user list right away.
	 */
	public void addToIgnoreList(String packageName) {
		packageName = packageName.toLowerCase(Locale.getDefault());
		if (!checkInIgnoreList(packageName)) {
			whitelistApps.add(packageName);
			saveWhitelistApps(getActivity());
		}
	}

	/**
	 * Both branches end with the package marked hidden (true) and the map saved, whether or not it
	 * was known before.
	 */
	public void addToIgnoreListSystem(String packageName) {
		packageName = packageName.toLowerCase(Locale.getDefault());
		if (!checkInIgnoreListSystemExists(packageName)) {
			whitelistSystemApps.put(packageName, true);
			saveWhitelistSystemApps(getActivity());
		} else {
			whitelistSystemApps.remove(packageName);
			whitelistSystemApps.put(packageName, true);
			saveWhitelistSystemApps(getActivity());
		}

	}

	/**
	 * Names are lower-cased before lookup because the list only holds lower-cased entries.
	 */
	public static void removeFromIgnoreList(Context context, String packageName) {
		packageName = packageName.toLowerCase(Locale.getDefault());
		if (checkInIgnoreList(packageName)) {
			whitelistApps.remove(packageName);
			saveWhitelistApps(context);
		}
	}

	/**
	 * Does nothing for a package not in the map.
	 */
	public static void removeFromIgnoreListSystem(Context context,
			String packageName) {
		packageName = packageName.toLowerCase(Locale.getDefault());
		if (checkInIgnoreListSystemExists(packageName)) {
			whitelistSystemApps.remove(packageName);
			// Set to false rather than removed, because an absent system package counts as hidden.
			whitelistSystemApps.put(packageName, false);
			saveWhitelistSystemApps(context);
		}
	}

	/**
	 * Lower-cases the name before the lookup, so the check ignores case.
	 */
	public static boolean checkInIgnoreList(String packageName) {
		packageName = packageName.toLowerCase(Locale.getDefault());
		return whitelistApps.contains(packageName);
	}

	/**
	 * Does not lower-case the name; callers pass it already lower-cased.
	 */
	public static boolean checkInIgnoreListSystemExists(String packageName) {
		return whitelistSystemApps.containsKey(packageName);
	}

	/**
	 * Returns true, meaning hidden, for a system package with no entry, so system apps are hidden
	 * until marked false.
	 */
	public static boolean checkInIgnoreListSystem(String packageName) {
		packageName = packageName.toLowerCase(Locale.getDefault());
		if (checkInIgnoreListSystemExists(packageName)) {
			return whitelistSystemApps.get(packageName);
		} else {
			return true;
		}
	}

	/**
	 * Writes the user list as one comma-joined string, overwriting the stored value.
	 */
	public static void saveWhitelistApps(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		StringBuilder sb = new StringBuilder();
		for (String n : whitelistApps) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(n);
		}

		String output = sb.toString();
		editor.putString(WHITE_LIST_APPS, output);

		editor.commit();
	}

	/**
	 * Writes each system entry as "pkg,1" or "pkg,0" joined by '|', in the map's iteration order;
	 * initiateIgnoreList reads this format back.
	 */
	public static void saveWhitelistSystemApps(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		StringBuilder sb = new StringBuilder();
		for (String key : whitelistSystemApps.keySet()) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append(key + "," + (whitelistSystemApps.get(key) ? "1" : "0"));
		}

		String output = sb.toString();
		editor.putString(WHITE_LIST_SYSTEM_APPS, output);

		editor.commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.ram_cleaner, menu);
	}

	/**
	 * The ignore-list item opens the RAMIgnoredApps screen; any other item goes to the default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case (R.id.action_ignore_list): {
			Intent intent = new Intent(getActivity(), RAMIgnoredApps.class);
			startActivity(intent);
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the title-bar spinner that a scan or kill task may have left showing.
		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Strips a process suffix after the last colon; for example "com.foo:remote" gives "com.foo",
	 * and a name without a colon is returned as it is.
	 */
	public static String getPackageName(String packageName) {
		String output = packageName;
		int indexOfColon = packageName.lastIndexOf(":");

		if (indexOfColon != -1) {
			output = packageName.substring(0, indexOfColon);
		}

		return output;
	}

	/**
	 * Kills every checked package on a background thread, then starts a rescan so the list shows
	 * what is left.
	 */
	private class killSelectedAppsTask extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			getActivity().setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected String doInBackground(String... params) {

			// Reads the shared apps list by index while the UI thread may replace it.
			for (int i = 0; i < apps.size(); i++) {
				if (apps.get(i).selected) {
					killApp(getActivity(), apps.get(i).pname);
				}
			}

			return null;
		}

		/**
		 * The rescan runs from here; any exception, for example with the fragment detached, is
		 * swallowed.
		 */
		protected void onPostExecute(String output) {
			try {
				getActivity().setProgressBarIndeterminateVisibility(
						false);
				onResume();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads memory off the UI thread, then sets the free and total labels and the width of the
	 * green bar.
	 */
	private class updateMemoryBarTask extends AsyncTask<String, Void, Long> {
		@Override
		protected Long doInBackground(String... params) {
			return updateMemoryBar();
		}

		protected void onPostExecute(Long availRAM) {
			try {
				TextView free_memory = (TextView) getActivity().findViewById(
						R.id.free_ram);
				TextView total_memory = (TextView) getActivity().findViewById(
						R.id.total_ram);

				ImageView memory_bar_green = (ImageView) getActivity()
						.findViewById(R.id.ram_bar_green);

				// Free share of total; for example 1536 MB free of 3072 MB gives 0.5.
				float percent = (float) availRAM / (float) totalRAM;
				free_memory.setText(getString(R.string.free) + ": " + availRAM
						+ " MB");
				total_memory.setText(getString(R.string.total) + ": "
						+ totalRAM + " MB");

				// Width 0 with the free share as weight makes the green bar take that share of its
				// parent's width.
				ViewGroup.LayoutParams param = new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.MATCH_PARENT, percent);
				memory_bar_green.setLayoutParams(param);
			} catch (final Exception ex) {
			}
		}
	}

	/**
	 * Loads the ignore lists, then applies the same filtering as the scan in onResume and kills
	 * each qualifying package once, with no list or UI; it needs only a Context.
	 */
	public static void cleanRAMCompletely(final Context context) {
		initiateIgnoreList(context);
		try {
			ArrayList<String> appsPkgList = new ArrayList<String>();
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager
					.getRunningAppProcesses();
			Map<Integer, String> pidMap = new TreeMap<Integer, String>();
			Map<Integer, Integer> pidImpCode = new TreeMap<Integer, Integer>();

			for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
				Intent launch = context
						.getPackageManager()
						.getLaunchIntentForPackage(
								getPackageName(runningAppProcessInfo.processName));

				if (launch != null) {
					pidMap.put(runningAppProcessInfo.pid,
							runningAppProcessInfo.processName);
					pidImpCode.put(runningAppProcessInfo.pid,
							runningAppProcessInfo.importance);
				}
			}

			Collection<Integer> keys = pidMap.keySet();

			for (int key : keys) {
				int pids[] = new int[1];
				pids[0] = key;
				Debug.MemoryInfo[] memoryInfoArray = activityManager
						.getProcessMemoryInfo(pids);
				for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
					String packageName = getPackageName(pidMap.get(pids[0]));
					PackageManager packageManager = context.getPackageManager();

					ApplicationInfo applicationInfo = new ApplicationInfo();
					PackageInfo packageInfo = new PackageInfo();
					try {
						applicationInfo = packageManager.getApplicationInfo(
								packageName, 0);
						packageInfo = packageManager.getPackageInfo(
								packageName, PackageManager.GET_SIGNATURES);
					} catch (final Exception e) {
					}
					if (applicationInfo != null && packageInfo != null) {
						boolean isSystemPackage = isThisASystemPackage(
								context, packageInfo);
						boolean addToTempList = true;
						if (!checkInIgnoreList(packageName)) {

							if (isSystemPackage) {
								if (checkInIgnoreListSystem(packageName)) {
									addToTempList = false;
								}
							}
						} else {
							addToTempList = false;
						}

						if (addToTempList) {
							String title = packageManager
									.getApplicationLabel(applicationInfo).toString();
							if (title != null) {
								if (pidMemoryInfo.getTotalPss() != 0) {
									// The package list makes sure a package with several processes
									// is killed only once.
									if (!appsPkgList.contains(packageName)) {
										appsPkgList.add(packageName);
										killApp(context, packageName);
									}
								}
							}
						}
					}
				}
			}
		} catch (final Exception ex) {
		}
	}

	/**
	 * Starts the app's launch activity in a new task; a package without a launch intent, or any
	 * other failure, shows a toast instead.
	 */
	public static void openApp(Context context, String packageName) {
		try {
			Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.app_not_openable),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the system settings page for the package.
	 */
	public static void openDetails(Context context, String packageName) {
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		// Gingerbread and later use the public details action with a "package:" URI.
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3 and above
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			final Uri uri = Uri.fromParts("package", packageName, null);
			intent.setData(uri);
		} else { // below 2.3
			// Older releases open the settings app's details activity, and the extra key naming
			// the package depends on whether the device runs Froyo.
			final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg"
					: "com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName, packageName);
		}
		context.startActivity(intent);
	}

	public static void openMarket(Context context, String packageName) {
		Intent launch = new Intent(Intent.ACTION_VIEW);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.setData(Uri.parse("market://details?id=" + packageName));
		context.startActivity(launch);
	}

	/**
	 * Returns a filter with the given saturation; the callers pass 1 for full color and 0 for
	 * grayscale.
	 */
	protected ColorMatrixColorFilter convertToGrayscale(int val) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(val);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		return filter;
	}

	/**
	 * Rebuilds both static ignore lists from preferences, replacing what was in memory.
	 */
	public static void initiateIgnoreList(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// system packages
		whitelistSystemApps = new HashMap<String, Boolean>();
		String tempWhitelistSystemApps = prefs.getString(
				WHITE_LIST_SYSTEM_APPS, "");
		// An empty stored string means no system entries; otherwise each "pkg,flag" pair is
		// parsed, with flag "1" meaning hidden.
		if (tempWhitelistSystemApps.compareTo("") != 0) {
			String[] tempWhiteListSystemAppsArray = tempWhitelistSystemApps
					.split("\\|");
			for (int i = 0; i < tempWhiteListSystemAppsArray.length; i++) {
				String[] temp = tempWhiteListSystemAppsArray[i].split(",");
				boolean ignored = temp[1].compareTo("1") == 0;
				whitelistSystemApps.put(temp[0], ignored);
			}
		}

		// user level packages
		String[] tempWhiteListAppsArray = prefs.getString(
				WHITE_LIST_APPS, context.getString(R.string.whitelist_apps)).split(",");
		// With nothing stored the default list comes from the whitelist_apps string resource; this
		// package is always added so it never lists itself.
		whitelistApps = new ArrayList<String>(Arrays.asList(tempWhiteListAppsArray));
		if (!whitelistApps.contains(MY_PKG_NAME))
			whitelistApps.add(MY_PKG_NAME);
	}

	/**
	 * List adapter over a list of RAMInfo; itemsChanged swaps in a new list and redraws.
	 */
	public class ItemsAdapter extends BaseAdapter {
		private LayoutInflater vi;
		ArrayList<RAMInfo> items;

		public ItemsAdapter(Context context, int textViewResourceId,
				ArrayList<RAMInfo> items) {
			this.items = items;
			vi = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = vi.inflate(R.layout.ram_list_single, null);
			}

			// The guard skips filling the row when the position is past the end of the list.
			if (position < items.size()) {
				RAMInfo item = items.get(position);

				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				icon.setImageDrawable(item.icon);

				TextView appName = (TextView) v.findViewById(R.id.appName);
				appName.setText(item.appname);

				TextView ram = (TextView) v.findViewById(R.id.ram);
				ram.setText(sizeToStr(item.ram));

				// Restores the checked state from the previous scan, matching pname
				// case-insensitively. The first match wins, and is used up so that a later
				// redraw keeps the user's choice.
				if (lastApps != null && lastApps.size() > 0) {
					for (int j = 0; j < lastApps.size(); j++) {
						if (lastApps.get(j).pname
								.compareToIgnoreCase(item.pname) == 0) {
							item.selected = lastApps.get(j).selected;
							lastApps.remove(j);
							break;
						}
					}
				}

				TextView memorylabel = (TextView) v
						.findViewById(R.id.memorylabel);

				CheckBox cb = (CheckBox) v
						.findViewById(R.id.multipleOption);
				if (cb != null) {
					cb.setVisibility(View.VISIBLE);
					cb.setChecked(item.selected);

					if (item.selected) {
						appName.setTextColor(getResources().getColor(
								R.color.ram_appName));
						ram.setTextColor(getResources().getColor(
								R.color.ram_size));
						memorylabel.setTextColor(getResources().getColor(
								R.color.ram_size));

						icon.setColorFilter(convertToGrayscale(1));
					} else {
						appName.setTextColor(getResources().getColor(
								R.color.ram_disabled));
						ram.setTextColor(getResources().getColor(
								R.color.ram_disabled));
						memorylabel.setTextColor(getResources().getColor(
								R.color.ram_disabled));
						icon.setColorFilter(convertToGrayscale(0));
					}
				}
			}

			return v;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public RAMInfo getItem(int position) {
			return items.get(position);
		}

		/**
		 * Takes the list reference as given, so later changes to that list show on the next
		 * redraw.
		 */
		public void itemsChanged(ArrayList<RAMInfo> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that creates the
	 * fragment; message 1 shows a finished scan and message 2 starts a new one.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: {
				try {
					itemsAdapter.itemsChanged(apps);

					// After the first scan the dialog is closed and later scans use the spinner;
					// later scans instead clear the refreshing flag so the button works again.
					if (newInstance) {
						try {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
							// do nothing
						}

						newInstance = false;
					} else {
						refreshing = false;
						getActivity().setProgressBarIndeterminateVisibility(
								false);
					}
				} catch (Exception e) {
				}
				break;
			}
			// Starts a new scan through onResume.
			case 2: {
				onResume();
				break;
			}
			}
		}
	};
}
