package com.evdefen.rambooster;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone's ActivityManager (registered in robolectric.properties). Robolectric's
 * own shadow keeps no per-process memory and its kill ends no process: this one answers each pid's
 * PSS as set here, and a kill takes the package's processes ("pkg" and "pkg:...") off the running
 * list, as the phone does.
 */
@Implements(ActivityManager.class)
public class ShadowPhoneActivityManager extends ShadowActivityManager {

	private static final Map<Integer, Integer> pssKbByPid = new HashMap<Integer, Integer>();

	public static void setPss(int pid, int pssKb) {
		pssKbByPid.put(pid, pssKb);
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			Integer pss = pssKbByPid.get(pids[i]);
			// Only otherPss gets a value here, the set PSS or 0 for an unknown pid; on a phone the
			// system measures every PSS field of the process.
			infos[i].otherPss = pss == null ? 0 : pss;
		}
		return infos;
	}

	@Implementation
	@Override
	protected void killBackgroundProcesses(String packageName) {
		super.killBackgroundProcesses(packageName);
		List<RunningAppProcessInfo> alive = new ArrayList<RunningAppProcessInfo>();
		for (RunningAppProcessInfo process : getRunningAppProcesses()) {
			if (!process.processName.equals(packageName)
					&& !process.processName.startsWith(packageName + ":")) {
				alive.add(process);
			}
		}
		setProcesses(alive);
	}

	@Resetter
	public static void reset() {
		ShadowActivityManager.reset();
		pssKbByPid.clear();
	}
}
