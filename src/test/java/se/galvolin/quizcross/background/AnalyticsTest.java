/*
 * Launches the app once for a fresh player and checks the calls recorded by the analytics, event
 * and crash libraries.
 */
package se.galvolin.quizcross.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.host.Phone;

/** The start's analytics and crash-reporter calls reach their stand-ins. */
@RunWith(Phone.Runner.class)
public class AnalyticsTest {

	@Test
	public void theStartReportsToTheAnalyticsAndStartsTheCrashReporter() throws Exception {
		// Clearing first keeps the page-view check to this launch.
		GoogleAnalyticsTracker.getInstance().pageViews.clear();
		Peer.player("ana").open();
		// The package of the default uncaught-exception handler shows that the crash reporter was
		// installed during the start.
		assertEquals("com.crashlytics.android", Thread.getDefaultUncaughtExceptionHandler().getClass().getPackage().getName());
		assertTrue(GoogleAnalyticsTracker.getInstance().pageViews.containsAll(java.util.Arrays.asList("/", "/android")));
		assertTrue(!FlurryAgent.events.isEmpty());
		assertEquals(1, FlurryAgent.openSessions);
		assertTrue(AppEventsLogger.activations >= 2);
	}
}
