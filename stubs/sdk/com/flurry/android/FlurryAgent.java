// Stand-in for Flurry's FlurryAgent: keeps the events and sessions of this process.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {

	/** The last events logged, oldest first (at most 100). */
	public static final List<String> events = new ArrayList<String>();
	/** Sessions started and not yet ended. */
	public static volatile int openSessions;

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		openSessions++;
		Log.d("FlurryAgent", "session start " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		openSessions--;
		Log.d("FlurryAgent", "session end " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId) {
		synchronized (events) {
			if (events.size() == 100) {
				events.remove(0);
			}
			events.add(eventId);
		}
		Log.d("FlurryAgent", "event " + eventId);
	}
}
