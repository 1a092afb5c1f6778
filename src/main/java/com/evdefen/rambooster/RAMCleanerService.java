/*
 * Runs one TouchCleanerClass clean for each start command and stops the service only when the
 * cleaner calls back the Callable; START_NOT_STICKY keeps the system from restarting the service
 * if it is killed mid-clean.
 */
package com.evdefen.rambooster;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Callable;

/**
 * Started by the widget and the widget notification: cleans RAM as the Clean button would for
 * every app that is not ignored, then stops.
 */
public class RAMCleanerService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new TouchCleanerClass(this, new Callable<Integer>() {
			@Override
			public Integer call() {
				stopSelf();
				return 0;
			}
		}, false).cleanRAM();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
