/*
 * Covers what can happen around any session: a server minimum version above the app's, a request
 * made while the server is down, and logging out from the account settings. Tests change the
 * shared Phone.server directly. tearDown puts its minimum version back to 0 so later tests are not
 * blocked, and the stopped server is restarted in a finally block for the same reason.
 */
package se.galvolin.quizcross.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.galvolin.davinci.DaVinci;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.MagQuiz;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.util.Toolkit;

/** Force upgrade, the connection error any request may meet, log out and the reboot it causes. */
@RunWith(Phone.Runner.class)
public class SessionTest {

	@After
	public void tearDown() throws Exception {
		Phone.server().minimumVersion = "0";
	}

	@Test
	public void anOutdatedAppIsToldToUpdateAndSentToTheStore() throws Exception {
		// Set above the running app's version, so the splash asks for an update.
		Phone.server().minimumVersion = "1.1";
		Activity splash = Phone.launch();
		assertTrue(Phone.texts(splash).contains(Phone.app().getString(R.string.rumble_needs_an_update)));
		// The dialog cannot be cancelled, so the update cannot be skipped with back.
		assertFalse(shadowOf(Hands.dialog()).isCancelable());
		// Accepting leaves no activity of the app to follow; the intent sent out is the store page
		// for the app's package.
		assertNull(Hand.answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals("market://details?id=se.galvolin.quizcross", Phone.outside.get(0).getDataString());
	}

	@Test
	public void aRequestThatCannotConnectIsToldInAToastAndTheFormIsFreed() throws Exception {
		Activity login = Phone.launch();
		Hand.open(login, R.id.login_bt_login);
		Hands.type(login, R.id.login_et_username, "ses_nobody");
		Hands.type(login, R.id.login_et_password, "secret1");
		Phone.server().stop();
		// Restarting in finally keeps the server up for later tests even if the tap throws.
		try {
			Hands.tap(login, R.id.login_bt_submit);
		} finally {
			Phone.server().start();
		}
		assertEquals(Phone.app().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		// The dialog shown during the request is closed, and the form fields are enabled again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(login.findViewById(R.id.login_et_username).isEnabled());
	}

	@Test
	public void logOutFromTheAccountSettingsRestartsOnTheLoginScreenWithoutOfferingTheDevicesAccount() throws Exception {
		// The account is tied to this device and an auto-login is stored, so launch goes straight
		// to the main screen.
		Phone.registerAccount("ses_anna", "secret1", Toolkit.getDeviceId(Phone.app()));
		Phone.storeAutologin("ses_anna", "secret1");
		MainActivity main = (MainActivity) Phone.launch();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Activity settings = Phone.follow();
		Activity account = Hands.tap(settings, R.id.preference_accountsettings);
		Activity login = Hands.tap(account, R.id.accountsettings_logout);
		assertTrue(login instanceof LoginActivity);
		// The main, settings and account screens are all finishing, leaving only the login screen.
		assertTrue(main.isFinishing() && settings.isFinishing() && account.isFinishing());
		// The reboot flag reads false once the login screen is up.
		assertFalse(MagQuiz.isReboot());
		assertFalse(DaVinci.isLoggedIn());
		assertNull(DaVinci.getUser());
		assertFalse(DaVinci.isLoggedInLocally());
		// No dialog offers the device's account, though the account is still tied to this device.
		assertNull(Hands.dialog());
	}
}
