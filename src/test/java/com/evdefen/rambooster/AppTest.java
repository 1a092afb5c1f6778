/*
 * Robolectric tests that boot the phone described in stubs/phone.txt before each test. They drive
 * the app through MainActivity's menu, the settings screen, boot broadcasts, widget clicks and
 * notification clicks. They then check the saved prefs, the posted notifications, the started
 * intents and the shown dialogs. startApp and open build each activity and then wait in
 * Phone.settle, so the first background scan and its posted results finish before any assertion.
 */
package com.evdefen.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannedString;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs 6 to 12: the ignore list, settings, about, boot, widget, notifications, what's new. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	Application app;
	SharedPreferences prefs;
	NotificationManager notifications;

	@Before
	public void boot() throws Exception {
		// Robolectric gives each test a fresh application and fresh prefs, so every test boots the
		// phone again before looking up its services.
		Phone.boot("stubs/phone.txt");
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	MainActivity startApp() throws Exception {
		// setup() runs create, start and resume, which starts the first scan; settle then waits
		// for the scan and runs the results it posts to the main thread.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Phone.settle();
		return activity;
	}

	<T extends android.app.Activity> T open(MainActivity from, int menuItem, Class<T> type)
			throws Exception {
		shadowOf(from).clickMenuItem(menuItem);
		// Clicking a menu item only records the started Intent. The target activity is built from
		// that Intent, so it sees the same extras, and the class assertion catches a menu item
		// wired to the wrong screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		Phone.settle();
		return activity;
	}

	@Test
	public void ignoreListShowsSortedAppsAndRemovesThem() throws Exception {
		// The user list holds an empty entry and the app's own package next to two apps; neither
		// the empty entry nor the own package may become a row.
		prefs.edit().putString(RAMCleaner.WHITE_LIST_APPS, "com.example.notes,,com.evdefen.rambooster,com.example.mail")
				.putString(RAMCleaner.WHITE_LIST_SYSTEM_APPS, "com.example.maps,1|com.example.gone,0").commit();
		// The label is a Spanned rather than a String, so the ignore list has to show and sort it
		// from its text, "Maps".
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.maps")
				.applicationInfo.nonLocalizedLabel = new SpannedString("Maps"); // a styled label
		MainActivity main = startApp();
		// Mail and Notes are hidden by the user list, and the system entry for Maps does not hide
		// it, so Maps is the only row.
		assertEquals(Arrays.asList("[x] Maps 95.7 MB"), Phone.rows(main)); // not a system app
		RAMIgnoredApps ignored = open(main, R.id.action_ignore_list, RAMIgnoredApps.class);
		ListView list = (ListView) ignored.findViewById(R.id.appList);
		String names = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			names += ((TextView) list.getChildAt(i).findViewById(R.id.appName)).getText() + ";";
		}
		assertEquals("Mail;Maps;Notes;Phone;Settings;", names); // the system apps that a scan met

		// Maps is removed first because removing Mail first would shift Maps from position 1 to 0,
		// and the second click would then hit Phone.
		list.getChildAt(1).findViewById(R.id.remove).performClick(); // Maps, a system entry
		list.getChildAt(0).findViewById(R.id.remove).performClick(); // Mail, a user entry
		assertEquals(3, list.getAdapter().getCount());
		// A removed system entry is kept with flag 0 and not deleted, while a removed user entry
		// disappears from its string.
		assertTrue(prefs.getString(RAMCleaner.WHITE_LIST_SYSTEM_APPS, "").contains("com.example.maps,0"));
		assertFalse(prefs.getString(RAMCleaner.WHITE_LIST_APPS, "").contains("com.example.mail"));

		shadowOf(ignored).clickMenuItem(android.R.id.home);
		assertTrue(ignored.isFinishing());
	}

	void click(AppSettings settings, String key) {
		android.preference.PreferenceScreen screen = settings.getPreferenceScreen();
		// The preference's order is passed as the list position, so this works only while the
		// screen's items are flat and in their declared order.
		screen.onItemClick(null, null, screen.findPreference(key).getOrder(), 0);
	}

	@Test
	public void settingsPostAndCancelNotificationsAndOpenTheirPages() throws Exception {
		AppSettings settings = open(startApp(), R.id.action_settings, AppSettings.class);
		android.preference.Preference startOnBoot = settings.findPreference("startOnBoot");
		// notificationIcon defaults to true, so startApp has already posted notification 1 before
		// any setting is clicked.
		assertNotNull(shadowOf(notifications).getNotification(1));
		assertTrue(startOnBoot.isEnabled());

		click(settings, "notificationIcon");
		assertNull(shadowOf(notifications).getNotification(1));
		// With both notifications off, startOnBoot is disabled; turning the widget notification on
		// enables it again.
		assertFalse(startOnBoot.isEnabled());
		click(settings, "notificationWidget");
		assertNotNull(shadowOf(notifications).getNotification(2));
		assertTrue(startOnBoot.isEnabled());
		click(settings, "notificationWidget");
		assertNull(shadowOf(notifications).getNotification(2));

		click(settings, "whatsNew");
		// The count is two: one dialog from the first launch in startApp and one from this click,
		// which shows the dialog regardless of the stored version.
		assertEquals(2, whatsNewShown());

		click(settings, "promoteApps");
		assertNotNull(settings.findPreference("promoteApps").getSummary());
		// The pattern accepts either publisher's package because the promoted app is not fixed.
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
				.matches("market://details\\?id=com\\.(probcomp|evdefen)\\.\\w+"));

		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndOpensMarketPages() throws Exception {
		click(open(startApp(), R.id.action_settings, AppSettings.class), "about");
		AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
		assertEquals("RAM Booster v1.0", ((TextView) about.findViewById(R.id.abtTextlow)).getText());
		about.findViewById(R.id.rateit).performClick();
		assertEquals("market://details?id=com.evdefen.rambooster",
				shadowOf(app).getNextStartedActivity().getDataString());
		about.findViewById(R.id.moreApps).performClick();
		assertEquals("market://search?q=pub:SampleDeveloper",
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void bootPostsTheNotificationsOnlyWithStartOnBoot() {
		prefs.edit().putBoolean("notificationWidget", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is only queued until the foreground scheduler is flushed, so the receiver
		// has run before the check.
		Robolectric.flushForegroundThreadScheduler();
		// The widget setting is on, yet nothing is posted, because startOnBoot is still unset.
		assertEquals(0, shadowOf(notifications).size());

		prefs.edit().putBoolean("startOnBoot", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Robolectric.flushForegroundThreadScheduler();
		// notificationIcon was never saved, so its default of true posts notification 1 next to
		// the widget's 2.
		assertNotNull(shadowOf(notifications).getNotification(1));
		assertNotNull(shadowOf(notifications).getNotification(2));
	}

	/** Clicks the widget view and starts the service that its PendingIntent names. */
	void runCleanerFrom(View widget) throws Exception {
		widget.findViewById(R.id.touchCleanerWidget).performClick();
		// The click fires the PendingIntent, but Robolectric only records the service start, so
		// the test builds and starts the service itself.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(RAMCleanerService.class.getName(), intent.getComponent().getClassName());
		RAMCleanerService service = Robolectric.buildService(RAMCleanerService.class, intent).create()
				.startCommand(0, 1).get();
		Phone.settle();
		assertEquals("RAM cleaned", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void widgetTapCleansAllButIgnoredApps() throws Exception {
		Phone.addProcess(900, RAMCleaner.MY_PKG_NAME, 20000);
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RAMWidget.class, R.layout.widget_ram);
		runCleanerFrom(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id));
		// Killed processes leave the list and the rest keep their order; the last entry is the
		// app's own process added above, which survives because the app ignores itself.
		assertEquals(Arrays.asList("com.evdefen.rambooster", "com.android.phone", "com.android.settings",
				"com.evdefen.rambooster"),
				Phone.processes());
	}

	@Test
	public void notificationsOpenTheAppOrCleanAndCancel() throws Exception {
		Phone.addProcess(900, RAMCleaner.MY_PKG_NAME, 20000);
		MainActivity main = startApp();
		Notification icon = shadowOf(notifications).getNotification(1);
		assertEquals(MainActivity.class.getName(),
				shadowOf(icon.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(shadowOf(notifications).getNotification(2));

		MainActivity.pushNotification(true, app, 2);
		Notification widget = shadowOf(notifications).getNotification(2);
		runCleanerFrom(widget.contentView.apply(app, null));
		// Four processes remain, as after the widget clean, so both entry points clean the same
		// set.
		assertEquals(4, Phone.activityManager().getRunningAppProcesses().size());
		main.findViewById(R.id.refreshRAM).performClick(); // the ignored apps stay out of the list
		Phone.settle();
		// Every process still running belongs to an ignored or own package, so the refreshed list
		// is empty.
		assertEquals(0, Phone.rows(main).size());

		MainActivity.pushNotification(false, app, 1);
		assertNull(shadowOf(notifications).getNotification(1));
		assertNotNull(shadowOf(notifications).getNotification(2));
	}

	int whatsNewShown() {
		int shown = 0;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			// getShownDialogs keeps every dialog shown in this test, dismissed or not, so counting
			// by title gives the total number of times the dialog was shown.
			if (dialog instanceof AlertDialog && "What's new".equals(shadowOf((AlertDialog) dialog).getTitle())) {
				shown++;
			}
		}
		return shown;
	}

	@Test
	public void whatsNewShowsOnceAVersion() throws Exception {
		MainActivity first = startApp();
		assertEquals(1, whatsNewShown());
		startApp();
		// The stored version survives the second start within the test, so the same version shows
		// nothing new.
		assertEquals(1, whatsNewShown());
		MainActivity.whatsNew(first, false);
		assertEquals(2, whatsNewShown());
	}
}
