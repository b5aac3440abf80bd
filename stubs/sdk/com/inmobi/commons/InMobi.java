// Stand-in for the InMobi 4.x SDK's InMobi setup class; the stand-in needs no app id or log level.
package com.inmobi.commons;

import android.app.Activity;

public class InMobi {

	public static void initialize(Activity activity, String appId) {
	}

	public static void setLogLevel(LOG_LEVEL level) {
	}

	public enum LOG_LEVEL {
		VERBOSE
	}
}
