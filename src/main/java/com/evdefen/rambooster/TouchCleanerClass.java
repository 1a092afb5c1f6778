/*
 * Runs RAMCleaner.cleanRAMCompletely off the main thread, then shows a success toast and calls the
 * caller's callback. cleanRAM sets the static count to 1 and starts one task; onPostExecute lowers
 * it and reports only when it reaches zero. The three-argument constructor must be used, since the
 * empty one leaves mContext and onFinishFunc null.
 */
package com.evdefen.rambooster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.util.concurrent.Callable;

public class TouchCleanerClass {

	private static int count = 0;
	Context mContext = null;
	Callable<Integer> onFinishFunc;

	public TouchCleanerClass() {
	}

	public TouchCleanerClass(Context context, Callable<Integer> onFinishFunc, boolean isShowProgress) {
		mContext = context;
		this.onFinishFunc = onFinishFunc;
	}

	@SuppressLint("NewApi")
	public void cleanRAM() {
		count = 1;
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is
		// chosen to let this task run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new performTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "clean_ram");
		} else {
			new performTask().execute("clean_ram");
		}

	}

	private class performTask extends AsyncTask<String, Integer, Integer> {
		String actionType = "";

		@Override
		protected Integer doInBackground(String... params) {
			actionType = params[0];
			if (actionType.equals("clean_ram")) {
				RAMCleaner.cleanRAMCompletely(mContext);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			count--;
			if (count <= 0) {
				Toast.makeText(mContext, mContext.getString(R.string.success), Toast.LENGTH_SHORT).show();
				try {
					// The callback's return value is ignored and any exception it throws is
					// swallowed.
					onFinishFunc.call();
				} catch (Exception e) {
				}

			}
		}
	}

}
