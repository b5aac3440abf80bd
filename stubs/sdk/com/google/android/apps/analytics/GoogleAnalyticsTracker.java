// Stand-in for Google Analytics v1 GoogleAnalyticsTracker: keeps the page views of this process.
package com.google.android.apps.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	/** The last pages viewed, oldest first (at most 100). */
	public final List<String> pageViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void trackPageView(String pageUrl) {
		synchronized (pageViews) {
			if (pageViews.size() == 100) {
				pageViews.remove(0);
			}
			pageViews.add(pageUrl);
		}
		Log.d("GoogleAnalyticsTracker", "page " + pageUrl);
	}
}
