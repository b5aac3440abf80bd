// Stand-in for the Crashlytics crash reporter: records uncaught crashes of this process.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

	/** The last crash seen, or null. */
	public static volatile Throwable lastCrash;
	private static boolean started;

	private Crashlytics() {
	}

	/** The first call puts the reporter in front of the process's uncaught-exception handler. */
	public static synchronized void start(Context context) {
		if (started) {
			return;
		}
		started = true;
		final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable crash) {
				lastCrash = crash;
				Log.e("Crashlytics", "crash in " + thread.getName(), crash);
				if (next != null) {
					next.uncaughtException(thread, crash);
				}
			}
		});
		Log.d("Crashlytics", "started for " + context.getPackageName());
	}
}
