/*
 * Robolectric tests that call RAMCleaner's static helpers directly: loading and saving the two
 * ignore lists, the size text, process-name trimming, and opening an app that has no launcher.
 */
package com.evdefen.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Field initializers run for every test, and Robolectric gives each test fresh prefs, so each
	 * test starts with no saved lists.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Test
	public void ignoreListsLoadAndSaveTheirFormats() {
		RAMCleaner.initiateIgnoreList(app);
		// With nothing saved, the user list holds these defaults: the phone app, the system UI and
		// the app itself.
		assertEquals(Arrays.asList("com.android.phone", "com.android.systemui", RAMCleaner.MY_PKG_NAME),
				RAMCleaner.whitelistApps);

		prefs.edit().putString(RAMCleaner.WHITE_LIST_APPS, "a.b")
				.putString(RAMCleaner.WHITE_LIST_SYSTEM_APPS, "c.d,1|e.f,0").commit();
		RAMCleaner.initiateIgnoreList(app);
		// Matching ignores case, so "A.B" finds the saved "a.b".
		assertTrue(RAMCleaner.checkInIgnoreList("A.B"));
		assertTrue(RAMCleaner.checkInIgnoreListSystem("c.d"));
		assertFalse(RAMCleaner.checkInIgnoreListSystem("e.f"));

		RAMCleaner.removeFromIgnoreList(app, "a.b");
		// Removing the only user entry leaves the app's own package in the list.
		assertEquals(RAMCleaner.MY_PKG_NAME, prefs.getString(RAMCleaner.WHITE_LIST_APPS, ""));
		RAMCleaner.removeFromIgnoreListSystem(app, "c.d");
		RAMCleaner.initiateIgnoreList(app);
		assertFalse(RAMCleaner.checkInIgnoreListSystem("c.d"));
		// The removed system entry stays with flag 0, so both pairs remain in the string.
		assertEquals(2, prefs.getString(RAMCleaner.WHITE_LIST_SYSTEM_APPS, "").split("\\|").length);
	}

	@Test
	public void anUnknownSystemPackageCountsAsIgnored() {
		RAMCleaner.initiateIgnoreList(app);
		// A system package that neither list mentions counts as ignored.
		assertTrue(RAMCleaner.checkInIgnoreListSystem("com.vendor.unknown"));
	}

	@Test
	public void sizesAreShownInBytesKilobytesOrMegabytes() {
		assertEquals("0B", RAMCleaner.sizeToStr(0));
		// The argument is in KB: 500 stays KB, 1536 / 1024 = 1.5 MB, and 0 gives "0B" with no
		// space.
		assertEquals("500 KB", RAMCleaner.sizeToStr(500));
		assertEquals("1.5 MB", RAMCleaner.sizeToStr(1536));
	}

	@Test
	public void processNamesLoseTheirSuffix() {
		assertEquals("com.example", RAMCleaner.getPackageName("com.example:remote"));
		assertEquals("com.example", RAMCleaner.getPackageName("com.example"));
	}

	@Test
	public void anAppWithoutLaunchIntentIsNotOpenable() {
		RAMCleaner.openApp(app, "com.example.missing");
		assertEquals("This app can not be opened", ShadowToast.getTextOfLatestToast());
	}
}
