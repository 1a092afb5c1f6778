package com.evdefen.rambooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Stands in for the phone: boots a described phone (stubs/phone.txt) on Robolectric, with apps
 * installed, processes running and the memory set. Its start() is the app's start command: it
 * launches MainActivity and prints what the main screen shows once the first scan is done.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	/** As on a phone, "android" and the com.android.* packages are signed with the platform key. */
	public static void boot(String file) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		PackageInfo platform = new PackageInfo();
		platform.packageName = "android";
		platform.signatures = new Signature[] { new Signature("0a0b0c0d") };
		packages.installPackage(platform);
		for (String line : Files.readAllLines(Paths.get(file))) {
			String[] fields = line.split("\\s*\\|\\s*");
			if (line.startsWith("#") || fields.length < 3) {
				continue;
			}
			if (fields[0].equals("memory")) {
				ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
				memory.totalMem = Long.parseLong(fields[1]) * 1048576L;
				memory.availMem = Long.parseLong(fields[2]) * 1048576L;
				shadowOf(activityManager()).setMemoryInfo(memory);
				continue;
			}
			PackageInfo info = new PackageInfo();
			info.packageName = fields[0];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = fields[0];
			info.applicationInfo.nonLocalizedLabel = fields[1];
			if (info.packageName.startsWith("com.android.")) {
				info.signatures = platform.signatures;
			}
			packages.installPackage(info);
			ComponentName launcher = new ComponentName(fields[0], fields[0] + ".Main");
			packages.addActivityIfNotPresent(launcher);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			packages.addIntentFilterForActivity(launcher, filter);
			for (int i = 2; i < fields.length; i++) {
				String[] process = fields[i].split("\\s+");
				addProcess(Integer.parseInt(process[0]), process[1], Integer.parseInt(process[2]));
			}
		}
	}

	public static void addProcess(int pid, String name, int pssKb) {
		List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>(
				activityManager().getRunningAppProcesses());
		processes.add(new RunningAppProcessInfo(name, pid, new String[] { name.split(":")[0] }));
		shadowOf(activityManager()).setProcesses(processes);
		ShadowPhoneActivityManager.setPss(pid, pssKb);
	}

	/** The names of the processes that run now. */
	public static List<String> processes() {
		List<String> names = new ArrayList<String>();
		for (RunningAppProcessInfo process : activityManager().getRunningAppProcesses()) {
			names.add(process.processName);
		}
		return names;
	}

	public static ActivityManager activityManager() {
		return (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.ACTIVITY_SERVICE);
	}

	/** Runs the main looper until no app thread or AsyncTask has been busy for a while. */
	public static void settle() throws InterruptedException {
		awaitWorkers(true);
	}

	/**
	 * Waits until no app thread or AsyncTask has been busy for a while; with idleMainLooper, runs
	 * what they post to the main thread meanwhile, else leaves it queued.
	 */
	public static void awaitWorkers(boolean idleMainLooper) throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, i = 0; quiet < 5 && i < 1000; i++) {
			if (idleMainLooper) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					busy |= frame.getClassName().startsWith("com.evdefen.rambooster.RAM")
							|| frame.getClassName().startsWith("com.evdefen.rambooster.Touch");
				}
			}
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(10);
		}
	}

	/** The main screen's rows as "label size" with [x] or [ ] for the checkbox. */
	public static List<String> rows(Activity activity) {
		List<String> rows = new ArrayList<String>();
		ListView list = (ListView) activity.findViewById(R.id.appList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add((((CheckBox) row.findViewById(R.id.multipleOption)).isChecked() ? "[x] " : "[ ] ")
					+ ((TextView) row.findViewById(R.id.appName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.ram)).getText());
		}
		return rows;
	}

	@Test
	public void start() throws Exception {
		boot("stubs/phone.txt");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		System.out.println(((TextView) activity.findViewById(R.id.free_ram)).getText() + "    "
				+ ((TextView) activity.findViewById(R.id.total_ram)).getText());
		for (String row : rows(activity)) {
			System.out.println(row);
		}
	}
}
