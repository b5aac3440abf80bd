// Stand-in for Facebook SDK 3.x AppEventsLogger: records app activations in this process.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	/** How many times the app was activated in this process. */
	public static volatile int activations;

	public static void activateApp(Context context, String applicationId) {
		activations++;
		Log.d("AppEventsLogger", "activateApp " + applicationId);
	}
}
