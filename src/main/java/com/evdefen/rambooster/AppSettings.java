/*
 * Builds the settings screen from the preference XML and wires its entries. Toggling either
 * notification checkbox shows or removes that notification at once and recomputes whether
 * startOnBoot can be edited. The remaining entries open the what's-new view, a randomly chosen
 * promoted app's market page, or the about dialog. The promoted index is picked once per onCreate
 * and shared by the title, summary and click handler.
 */
package com.evdefen.rambooster;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

@SuppressLint("NewApi") public class AppSettings extends PreferenceActivity {
	
        /**
         * Index i pairs with promotedAppsPackageName[i], so both arrays must keep equal length and
         * matching order; each name needs try_<name> and try_<name>_info string resources.
         */
        private String[] promotedAppsList = new String[] { "file_explorer", "sms_notifier", "uninstall_apps", "move_apps", "droid_info", "webrank_seo", "droid_backup" };
        private String[] promotedAppsPackageName = new String[] { "com.probcomp.filexplorer", "com.probcomp.smsnotifier", "com.evdefen.uninstallapps", "com.probcomp.moveapps", "com.evdefen.droidinfo", "com.probcomp.webrankstats", "com.evdefen.droidbackup" };
        private int currentPromotedApp = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference);		
		
		// The action bar exists only from HONEYCOMB on; the class-level lint suppression covers
		// this guarded call.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {			
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		final CheckBoxPreference notificationIcon = (CheckBoxPreference) findPreference("notificationIcon");
		final CheckBoxPreference notificationWidget = (CheckBoxPreference) findPreference("notificationWidget");
		final CheckBoxPreference startOnBoot = (CheckBoxPreference) findPreference("startOnBoot");
		final Preference whatsNew = findPreference("whatsNew");
		final Preference promoteApps = findPreference("promoteApps");
		
		// Boot start is editable only while some notification is on, since the boot receiver posts
		// nothing else.
		startOnBoot.setEnabled(notificationIcon.isChecked() || notificationWidget.isChecked());
		
		notificationIcon.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean value = (Boolean) newValue;
				MainActivity.pushNotification(value, AppSettings.this, 1);
				// The listener runs before the checkbox stores its new state, so this box uses
				// newValue while the other is read from its current state; returning true lets the
				// change persist.
				startOnBoot.setEnabled(value || notificationWidget.isChecked());
				return true;
			}			
		});
		
		notificationWidget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean value = (Boolean) newValue;
				MainActivity.pushNotification(value, AppSettings.this, 2);
				startOnBoot.setEnabled((notificationIcon.isChecked() || value));
				return true;
			}			
		});
		
		whatsNew.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			 @Override
			 public boolean onPreferenceClick(Preference preference) {
				 MainActivity.whatsNew(AppSettings.this, false);
				 return true;
			 }
		});
		
		// Pick one of the promoted apps at random and show its title and summary
		currentPromotedApp = (int)(Math.random() * this.promotedAppsList.length);
		
		// getIdentifier returns 0 when no string has that name; index 2 looks up
		// try_uninstall_apps.
		int promotedAppTitle = this.getResources().getIdentifier("try_" + promotedAppsList[currentPromotedApp], "string", this.getPackageName());
		int promotedAppSummary = this.getResources().getIdentifier("try_" + promotedAppsList[currentPromotedApp] + "_info", "string", this.getPackageName());
		
		promoteApps.setTitle(promotedAppTitle);
		promoteApps.setSummary(promotedAppSummary);
		
		promoteApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			 @Override
			 public boolean onPreferenceClick(Preference preference) {
				 MainActivity.openMarketApp(
						 AppSettings.this, 
						 promotedAppsPackageName[currentPromotedApp]);
				 return true;
			 }
		});
		
		Preference about = findPreference("about");
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			 @Override
			 public boolean onPreferenceClick(Preference preference) {
				AboutDialog aboutDialog = new AboutDialog(AppSettings.this);
				aboutDialog.show();				
				return true;
			 }
		});
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home arrow finishes this activity, returning to whatever lies beneath it on the
			// back stack.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
