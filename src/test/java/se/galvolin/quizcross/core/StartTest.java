/*
 * Tests what a fresh launch ends on. Without an account the splash reads the server's main refresh
 * time, 42 seconds here, into a 42000 ms refresh interval and lands on the login screen. With a
 * stored auto-login it lands on the main screen's first page. Starting the main screen directly
 * with no user finishes it and reboots to the login screen without a dialog offering the account
 * tied to the device.
 */
package se.galvolin.quizcross.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import se.galvolin.davinci.DaVinci;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.MagQuiz;
import se.galvolin.quizcross.login.LoginActivity;
import se.galvolin.quizcross.util.Toolkit;

/** The start of a new process from the launcher and the reboot and no-user guard. */
@RunWith(Phone.Runner.class)
public class StartTest {

	@After
	public void tearDown() {
		// Restores the value the first test changes, so tests that follow see a 60-second refresh
		// time again.
		Phone.server().mainRefreshTime = 60;
	}

	@Test
	public void withoutAnAccountTheSplashReadsTheServerSettingsAndEndsOnTheLoginScreen() throws Exception {
		Phone.server().mainRefreshTime = 42;
		Activity screen = Phone.launch();
		assertFalse(MagQuiz.getProblemOccuredWhileLoadingLibraries());
		// The server's value is in seconds and the handler's interval in milliseconds: 42 becomes
		// 42000.
		assertEquals(42000, DaVinci.getRefreshCacheHandler().getInterval());
		assertTrue(screen instanceof LoginActivity);
		assertTrue(Phone.texts(screen).containsAll(Arrays.asList("Log in", "Register")));
	}

	@Test
	public void withStoredAutoLoginTheStartEndsOnTheMainScreen() throws Exception {
		Phone.registerAccount("anna", "secret1");
		Phone.storeAutologin("anna", "secret1");
		MainActivity screen = (MainActivity) Phone.launch();
		assertEquals("anna", DaVinci.getUser().getUsername());
		assertTrue(MainActivity.isVisible);
		assertEquals(0, screen.getMainViewPager().getCurrentItem());
	}

	@Test
	public void aScreenThatNeedsAUserRebootsThroughTheSplashToTheLoginWithoutOfferingTheDevicesAccount() throws Exception {
		// The account is bound to the phone's device id, which is what the final check makes sure
		// the login does not offer.
		Phone.registerAccount("bert", "secret2", Toolkit.getDeviceId(Phone.app()));
		Activity main = Phone.start(new Intent(Phone.app(), MainActivity.class));
		Activity screen = Phone.follow();
		assertTrue(main.isFinishing());
		// The reboot flag is clear again once the reboot has reached the login screen.
		assertFalse(MagQuiz.isReboot());
		assertTrue(screen instanceof LoginActivity);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
