package com.evdefen.rambooster;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stands in for the phone's PackageManager (registered in robolectric.properties). Robolectric's
 * own shadow answers a package's signatures whatever the flags: this one, as the phone does, gives
 * them only when GET_SIGNATURES is asked for.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowPhonePackageManager extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected PackageInfo getPackageInfo(String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		PackageInfo info = super.getPackageInfo(packageName, flags);
		if ((flags & PackageManager.GET_SIGNATURES) == 0) {
			info.signatures = null;
		}
		return info;
	}
}
