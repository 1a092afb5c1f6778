/*
 * Robolectric tests of the main screen on the phone booted from stubs/phone.txt, with two extra
 * processes added: the app's own and a daemon that has no launcher. Each test starts from the
 * first scan already shown, then clicks rows, buttons and the context menu and checks the rows
 * through Phone.rows and the running processes through Phone.processes. ShadowHeldScan can block
 * one scan on a latch, so the tests can order a refresh against a scan that is still running.
 */
package com.evdefen.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Debug;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 1 to 5: the main screen on the stand-in phone of stubs/phone.txt. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	ListView list;

	@Before
	public void start() throws Exception {
		Phone.boot("stubs/phone.txt");
		Phone.addProcess(900, RAMCleaner.MY_PKG_NAME, 20000);
		// boot only adds launchers for the packages in the phone file, so this process has no
		// launch intent and must never become a row.
		Phone.addProcess(1500, "com.example.daemon", 7000); // no launch intent
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Phone.settle();
		list = (ListView) activity.findViewById(R.id.appList);
	}

	@Test
	public void listsRunningAppsLargestFirstWithTheMemoryBar() {
		boolean loadingShown = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			loadingShown |= dialog instanceof ProgressDialog;
		}
		assertTrue(loadingShown);
		// The loading dialog has been shown at least once, but by the time the scan's result is on
		// screen it has been dismissed.
		assertFalse(RAMCleaner.progressDialog.isShowing());
		assertEquals(Arrays.asList("[x] Maps 95.7 MB", "[x] Mail 63 MB", "[x] Notes 1.5 MB"),
				Phone.rows(activity));
		assertEquals("Free: 512 MB", ((TextView) activity.findViewById(R.id.free_ram)).getText());
		assertEquals("Total: 2048 MB", ((TextView) activity.findViewById(R.id.total_ram)).getText());
		LinearLayout.LayoutParams bar = (LinearLayout.LayoutParams) activity.findViewById(
				R.id.ram_bar_green).getLayoutParams();
		// The green bar's weight is the free share of memory: 512 / 2048 = 0.25.
		assertEquals(0.25f, bar.weight, 0.001f);
	}

	@Test
	public void tapsFlipARowAndTheButtonFlipsAll() {
		// Position 1 is Mail; a tap unchecks it and greys its name, and a second tap restores both
		// the checkbox and the colour.
		shadowOf(list).performItemClick(1);
		View row = list.getChildAt(1);
		assertFalse(((CheckBox) row.findViewById(R.id.multipleOption)).isChecked());
		assertEquals(activity.getResources().getColor(R.color.ram_disabled),
				((TextView) row.findViewById(R.id.appName)).getCurrentTextColor());
		shadowOf(list).performItemClick(1);
		assertTrue(((CheckBox) row.findViewById(R.id.multipleOption)).isChecked());
		assertEquals(activity.getResources().getColor(R.color.ram_appName),
				((TextView) row.findViewById(R.id.appName)).getCurrentTextColor());

		ImageButton all = (ImageButton) activity.findViewById(R.id.select_deselect_All);
		// The first press unchecks every row and switches the icon to select_all, the action that
		// the next press will do.
		all.performClick();
		assertEquals(Arrays.asList("[ ] Maps 95.7 MB", "[ ] Mail 63 MB", "[ ] Notes 1.5 MB"),
				Phone.rows(activity));
		assertEquals(R.drawable.select_all, shadowOf(all.getDrawable()).getCreatedFromResId());
		all.performClick();
		assertEquals(Arrays.asList("[x] Maps 95.7 MB", "[x] Mail 63 MB", "[x] Notes 1.5 MB"),
				Phone.rows(activity));
		assertEquals(R.drawable.deselect_all, shadowOf(all.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void cleanKillsOnlySelectedAppsAndReloads() throws Exception {
		activity.findViewById(R.id.refreshRAM).performClick();
		Phone.settle();
		shadowOf(list).performItemClick(2);
		// The row is tapped after a rescan, so the selection must work on the newly built rows.
		assertEquals("[ ] Notes 1.5 MB", Phone.rows(activity).get(2)); // drawn again, after a rescan
		activity.findViewById(R.id.cleanRAM).performClick();
		Phone.settle();
		// Killing by package also ends the suffixed process mail:sync; the unchecked Notes, the
		// unlisted daemon, the own app and the phone app keep running.
		assertFalse(Phone.processes().contains("com.example.maps"));
		assertFalse(Phone.processes().contains("com.example.mail:sync"));
		assertTrue(Phone.processes().containsAll(Arrays.asList(RAMCleaner.MY_PKG_NAME, "com.example.daemon",
				"com.example.notes", "com.android.phone")));
		// The reload after the clean keeps Notes unchecked, so a selection survives a rescan for a
		// package that is still listed.
		assertEquals(Arrays.asList("[ ] Notes 1.5 MB"), Phone.rows(activity));
	}

	@Test
	public void refreshScansAgainButNotTwiceAtOnce() throws Exception {
		View refresh = activity.findViewById(R.id.refreshRAM);
		refresh.performLongClick();
		assertEquals("Refresh the list", ShadowToast.getTextOfLatestToast());

		refresh.performClick();
		// false lets the first scan finish its background work but leaves its result queued on the
		// main looper, so the next click lands while that scan is still unshown.
		Phone.awaitWorkers(false);
		Phone.activityManager().killBackgroundProcesses("com.example.maps");
		refresh.performClick(); // while the first scan is not yet shown
		Phone.settle();
		// Maps was killed, yet there are still 3 rows: the second click started no scan of its
		// own, and the first scan's result is the one shown.
		assertEquals(3, Phone.rows(activity).size());

		refresh.performClick();
		Phone.settle();
		assertEquals(Arrays.asList("[x] Mail 63 MB", "[x] Notes 1.5 MB"), Phone.rows(activity));
	}

	/** Holds the first scan that reads Maps' memory until the test lets it go on. */
	@Implements(ActivityManager.class)
	public static class ShadowHeldScan extends ShadowPhoneActivityManager {
		/**
		 * Zero-count latches make the hook do nothing by default; a test sets fresh ones before
		 * the scan that it wants to hold.
		 */
		static CountDownLatch held = new CountDownLatch(0), release = new CountDownLatch(0);

		@Implementation
		@Override
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			// held is counted down to 0 here, so only the first matching call blocks and later
			// scans pass straight through.
			if (pids[0] == 1305 && held.getCount() > 0) {
				held.countDown();
				try {
					// The wait is bounded, so a test that never releases the scan fails instead of
					// hanging.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			return super.getProcessMemoryInfo(pids);
		}
	}

	@Test
	@Config(shadows = ShadowHeldScan.class)
	public void refreshDuringALifecycleScanListsEveryApp() throws Exception {
		ShadowHeldScan.held = new CountDownLatch(1);
		ShadowHeldScan.release = new CountDownLatch(1);
		// Pausing and resuming starts a lifecycle scan, which blocks in the shadow until release.
		controller.pause().resume();
		ShadowHeldScan.held.await(10, TimeUnit.SECONDS);
		RAMCleaner cleaner = (RAMCleaner) activity.getSupportFragmentManager().findFragmentById(
				android.R.id.content);
		activity.findViewById(R.id.refreshRAM).performClick();
		// The loop idles the main looper until the refresh's own scan is on screen, up to 1000
		// rounds of 10 ms, while the lifecycle scan is still held.
		for (int i = 0; cleaner.refreshing && i < 1000; i++) { // until the refresh's scan is shown
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		ShadowHeldScan.release.countDown();
		Phone.settle();
		// After the held lifecycle scan finishes late, the list must still show all three apps.
		assertEquals(Arrays.asList("[x] Maps 95.7 MB", "[x] Mail 63 MB", "[x] Notes 1.5 MB"),
				Phone.rows(activity));
	}

	Intent contextAction(int row, int item) throws Exception {
		list.showContextMenuForChild(list.getChildAt(row));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The menu has six actions, indexed by the tests below: 0 kill, 1 open, 2 details, 3
		// ignore, 4 uninstall, 5 market.
		assertEquals(6, menu.getListView().getCount());
		shadowOf(menu.getListView()).performItemClick(item);
		Phone.settle();
		// This returns null when the action starts no activity, as kill and ignore do.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void contextMenuActsOnTheRow() throws Exception {
		Intent details = contextAction(0, 2);
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.maps", details.getDataString());
		Intent uninstall = contextAction(0, 4);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.maps", uninstall.getDataString());
		assertEquals("market://details?id=com.example.maps", contextAction(0, 5).getDataString());
		assertEquals("com.example.mail", contextAction(1, 1).getComponent().getPackageName()); // open

		assertEquals(null, contextAction(0, 0)); // kill
		assertFalse(Phone.processes().contains("com.example.maps"));
		assertEquals(Arrays.asList("[x] Mail 63 MB", "[x] Notes 1.5 MB"), Phone.rows(activity));

		// After the kill, row 0 is Mail, so this ignores Mail, not Maps.
		contextAction(0, 3); // ignore
		assertEquals(Arrays.asList("[x] Notes 1.5 MB"), Phone.rows(activity));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(RAMCleaner.WHITE_LIST_APPS, "").contains("com.example.mail"));
	}
}
