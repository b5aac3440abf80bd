/*
 * Drives the app's first screen through Phone and checks where it leads. A stored auto-login that
 * still matches opens the main screen. One whose password no longer matches falls back to the
 * login screen. An account registered with this device's id is offered in a dialog that either
 * logs in or is declined. Each test sets up the server account before Phone.launch, because the
 * launch is what reads it, and checks the activity that ends up on top.
 */
package se.galvolin.quizcross.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.util.Native;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.DispatchActivity;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.Toolkit;

/** The splash after the settings: store prices, auto-login, the device's account. */
@RunWith(Phone.Runner.class)
public class DispatchTest {

	/**
	 * The four product ids checked after a plain start; an account that paid for nothing must not
	 * read as having bought any of them.
	 */
	private static final String[] SKUS = { "adfree_and_stats", "quizcross_stats", "quizcross_opponent_stats",
			"quizcross_profile_pictures_halloween" };

	@Test
	public void theStartCachesTheStorePricesAndRestoresNothingUnpaid() throws Exception {
		Phone.registerAccount("dsp_anna", "secret1");
		Phone.storeAutologin("dsp_anna", "secret1");
		// A stored auto-login that matches the registered password skips the login screen.
		assertTrue(Phone.launch() instanceof MainActivity);
		// Launching alone, with no store screen opened, is expected to leave these prices cached
		// in SharedSettings. Two of the four ids are checked for a price.
		assertEquals("$2.99", SharedSettings.getMarketPlacePrice(Phone.app(), "adfree_and_stats"));
		assertEquals("$0.99", SharedSettings.getMarketPlacePrice(Phone.app(), "quizcross_profile_pictures_halloween"));
		for (String sku : SKUS) {
			assertFalse(sku, SharedSettings.getFeatureBought(Phone.app(), sku));
		}
		// Premium stays off as well, since nothing bought was restored.
		assertFalse(Toolkit.isPremium());
	}

	@Test
	public void anAutoLoginWhosePasswordChangedIsDroppedForTheLoginScreen() throws Exception {
		Phone.registerAccount("dsp_bert", "secret1");
		// The stored password differs from the registered one, so the auto-login fails and nobody
		// is logged in locally afterwards.
		Phone.storeAutologin("dsp_bert", "secret0");
		assertTrue(Phone.launch() instanceof LoginActivity);
		assertFalse(DaVinci.isLoggedInLocally());
	}

	@Test
	public void theAccountLastUsedOnThisDeviceIsOfferedAndLogsIn() throws Exception {
		// The third argument ties the account to this device's id; with no auto-login stored, the
		// splash stays up and asks about that account.
		Phone.registerAccount("dsp_cid", "secret1", Toolkit.getDeviceId(Phone.app()));
		Activity splash = Phone.launch();
		assertTrue(splash instanceof DispatchActivity);
		assertTrue(Phone.texts(splash).contains(Phone.app().getString(
				R.string.this_device_have_previously_been_used_by_user__do_you_want_to_use_this_account, "dsp_cid")));
		// Hand.answer clicks the dialog button and returns the activity reached afterwards.
		assertTrue(Hand.answer(AlertDialog.BUTTON_POSITIVE) instanceof MainActivity);
		assertEquals("dsp_cid", DaVinci.getUser().getUsername());
		// The password is kept encoded, so it is compared with Native.encode of the plain one.
		assertEquals(Native.encode("secret1"), DaVinci.getPassword().get());
	}

	@Test
	public void theDevicesAccountDeclinedLeavesTheLoginScreen() throws Exception {
		Phone.registerAccount("dsp_dan", "secret1", Toolkit.getDeviceId(Phone.app()));
		Phone.launch();
		// Declining opens the login screen and logs nobody in.
		assertTrue(Hand.answer(AlertDialog.BUTTON_NEGATIVE) instanceof LoginActivity);
		assertFalse(DaVinci.isLoggedInLocally());
	}
}
