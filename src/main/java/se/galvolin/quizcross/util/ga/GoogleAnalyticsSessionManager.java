package se.galvolin.quizcross.util.ga;

import android.app.Application;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Keeps one tracker session open while at least one counted activity lives: the first increment
 * starts it, the decrement back to 0 stops it.
 */
public class GoogleAnalyticsSessionManager {

	/** The tracker account of the app. */
	private static final String ACCOUNT_ID = "UA-00000000-1";

	private static GoogleAnalyticsSessionManager instance;

	private final Application application;
	private int activityCount = 0;

	private GoogleAnalyticsSessionManager(Application application) {
		this.application = application;
	}

	public static synchronized GoogleAnalyticsSessionManager getInstance(Application application) {
		if (instance == null) {
			instance = new GoogleAnalyticsSessionManager(application);
		}
		return instance;
	}

	public synchronized void incrementActivityCount() {
		if (activityCount == 0) {
			GoogleAnalyticsTracker.getInstance().startNewSession(ACCOUNT_ID, application);
		}
		activityCount++;
	}

	public synchronized void decrementActivityCount() {
		if (activityCount == 0) {
			return;
		}
		activityCount--;
		if (activityCount == 0) {
			GoogleAnalyticsTracker.getInstance().stopSession();
		}
	}
}
