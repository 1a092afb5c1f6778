/*
 * On each broadcast it receives, reposts the notifications the user turned on, but only if
 * startOnBoot is set; icon and widget are checked separately, so both, one or neither may be
 * posted.
 */
package com.evdefen.rambooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppOnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("startOnBoot", false)) {
    		if(prefs.getBoolean("notificationIcon", true))
    			MainActivity.pushNotification(true, context, 1);
    		if(prefs.getBoolean("notificationWidget", false))
    			MainActivity.pushNotification(true, context, 2);
		}
	}
}
