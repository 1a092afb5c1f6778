/*
 * Starts the app's main screen and keeps its ongoing notifications in step with the saved
 * settings. onCreate adds the RAMCleaner fragment on a first creation, posts each notification
 * that a setting turns on and shows the what's-new dialog once per version. The static helpers
 * need only a Context, so they can run with no activity on screen. pushNotification uses the type
 * as the notification id, so the two notifications are posted and cancelled independently.
 */
package com.evdefen.rambooster;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.RemoteViews;

/**
 * The launcher: hosts the RAMCleaner fragment, and holds the helpers that the settings and the
 * boot receiver call for notifications, the what's-new dialog and market pages.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Key in the default SharedPreferences that holds the versionCode whose dialog was last shown;
	 * whatsNew reads -1 when it has never been stored.
	 */
	public static final String WHATS_NEW_VERSION = "WHATS_NEW_VERSION";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// RAMCleaner shows its reloads with the title-bar spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// On recreation the fragment manager restores the existing RAMCleaner; replacing it here
		// would throw away the restored fragment and its state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new RAMCleaner()).commit();
		}

		// Unsaved values default as in AppOnBootReceiver: the icon on and the widget off.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Posting again with an id already in use updates that notification instead of adding a
		// second one, so running this on every onCreate is harmless.
		if (prefs.getBoolean("notificationIcon", true))
			pushNotification(true, this, 1);
		if (prefs.getBoolean("notificationWidget", false))
			pushNotification(true, this, 2);

		// True means a relaunch of the same version shows nothing; only the first launch after an
		// install or update shows the dialog.
		whatsNew(this, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, AppSettings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Type 1 is the icon notification, which opens this activity. Type 2 is the widget
	 * notification, whose widget_ram view starts RAMCleanerService as RAMWidget does. The type is
	 * also the notification id, so show false cancels that type alone.
	 */
	public static void pushNotification(boolean show, Context context, int type) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancel(type) removes only this type's notification; cancelling one that was never posted
		// does nothing.
		if (!show) {
			notificationManager.cancel(type);
			return;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification).setOngoing(true)
				.setContentTitle(context.getString(R.string.app_name));
		if (type == 1) {
			Intent intent = new Intent(context, MainActivity.class);
			builder.setContentText(context.getString(R.string.notification_text))
					.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
		} else {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_ram);
			Intent intent = new Intent(context, RAMCleanerService.class);
			remoteViews.setOnClickPendingIntent(R.id.touchCleanerWidget, PendingIntent.getService(
					context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			builder.setContent(remoteViews);
		}
		notificationManager.notify(type, builder.build());
	}

	/**
	 * With onlyOnceAVersion, the dialog shows only when this version has not shown it yet.
	 */
	public static void whatsNew(Context context, boolean onlyOnceAVersion) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// If the package lookup fails, versionCode stays 0 and is stored as 0, so the dialog still
		// shows once rather than on every launch.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Example: stored 3 and installed 3 returns here; after an update to 4 the values differ,
		// so the dialog shows and 4 is stored. With false, the dialog always shows.
		if (onlyOnceAVersion && prefs.getInt(WHATS_NEW_VERSION, -1) == versionCode) {
			return;
		}
		// The version is stored before the dialog shows, so a recreation while the dialog is still
		// open does not show it a second time.
		prefs.edit().putInt(WHATS_NEW_VERSION, versionCode).commit();

		new AlertDialog.Builder(context).setTitle(R.string.whats_new)
				.setMessage(R.string.whats_new_text)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void openMarketApp(Context context, String packageName) {
		RAMCleaner.openMarket(context, packageName);
	}
}
