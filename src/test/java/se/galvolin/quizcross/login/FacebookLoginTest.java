/*
 * Exercises the login screen's social-network button, with the network id and any refusal set
 * through system properties. An unknown id leads to a name dialog that rejects a taken name and
 * keeps asking. A known id logs straight in and stores the session token under the user id. A
 * refused sign-in or a cancelled dialog leaves the login screen with no user.
 */
package se.galvolin.quizcross.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.requests.user.RequestLogin;
import se.galvolin.davinci.connector.requests.user.RequestRegister;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;

/** Log in or sign up with the social network through its stand-in. */
@RunWith(Phone.Runner.class)
public class FacebookLoginTest {

	/**
	 * Runs after every test, failed ones too, so a later test starts with no network id and no
	 * refusal set.
	 */
	@After
	public void tearDown() {
		System.clearProperty("facebook.id");
		System.clearProperty("facebook.decline");
	}

	@Test
	public void aNewAccountAsksForAFreeNameAndKeepsAnAutoLoginTheServerTakes() throws Exception {
		Phone.registerAccount("fbs_taken", "secret1");
		System.setProperty("facebook.id", "910001");
		Activity login = Phone.launch();
		Hands.tap(login, R.id.login_bt_fblogin);
		assertTrue(Phone.texts(login).contains(Phone.app().getString(R.string.login_user_text_register_facebook)));
		// A taken name keeps the same login screen up with the dialog, so the next enter types
		// into that same dialog.
		assertSame(login, Hand.enter("fbs_taken"));
		assertTrue(Hand.enter("fbs_anna") instanceof MainActivity);
		assertEquals("fbs_anna", DaVinci.getUser().getUsername());
		assertEquals("910001", DaVinci.getUser().getFacebookId());
		// Logs in directly at the server with the stored password to prove the kept credentials
		// are accepted; the message shows what came back if it is not a User.
		Object again = Phone.ask(new RequestLogin("fbs_anna", DaVinci.getPassword().get(), null, false));
		assertTrue(String.valueOf(again), again instanceof User);
	}

	@Test
	public void anAccountItKnowsLogsInAndKeepsTheSessionForTheUser() throws Exception {
		System.setProperty("facebook.id", "910002");
		// Registers an account with network id 910002 before launch, so pressing the button finds
		// it instead of asking for a name.
		User known = (User) Phone.ask(new RequestRegister("fbl_bert", null, "any", "token", "910002", null));
		Activity login = Phone.launch();
		assertTrue(Hands.tap(login, R.id.login_bt_fblogin) instanceof MainActivity);
		assertEquals("fbl_bert", DaVinci.getUser().getUsername());
		// The token is stored per user id, so it is read back with the id of the registered
		// account.
		assertEquals(Session.getActiveSession().getAccessToken(), SharedSettings.getFbToken(Phone.app(), known.getUserId()));
		// The network login is also expected to leave the gender set to male.
		assertEquals("male", SharedSettings.getGender(Phone.app()).name());
	}

	@Test
	public void aDeclinedSignInOrACancelledNameLeavesTheLoginScreenWithNoUser() throws Exception {
		System.setProperty("facebook.id", "910003");
		// The value login makes the network refuse the sign-in itself, before any name dialog.
		System.setProperty("facebook.decline", "login");
		Activity login = Phone.launch();
		assertSame(login, Hands.tap(login, R.id.login_bt_fblogin));
		// The latest dialog shown must be closed again after the refusal.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Second case: the sign-in succeeds, but the name dialog for a new account is cancelled
		// instead of answered.
		System.clearProperty("facebook.decline");
		Hands.tap(login, R.id.login_bt_fblogin);
		Hands.dialog().cancel();
		assertSame(login, Phone.follow());
		// Cancelling must also leave the network session closed, not only skip the account.
		assertFalse(Session.getActiveSession().isOpened());
		assertNull(DaVinci.getUser());
	}
}
