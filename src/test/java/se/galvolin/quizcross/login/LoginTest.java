/*
 * Drives the login screen's three forms: password login, registration and password reset. Each
 * sub-view is opened with Hand.open, its fields are typed into and submitted, and the test checks
 * the activity reached, the stored credentials and the messages shown. Field checks that fail
 * before sending show as toasts with no dialog. Answers from the server appear as text on the
 * screen. Submitting by button tap or by the keyboard's done action is expected to act alike.
 */
package se.galvolin.quizcross.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.util.Native;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;

/** The login screen: log in with a password, register, reset the password. */
@RunWith(Phone.Runner.class)
public class LoginTest {

	/**
	 * Resource text in the app's locale, to compare with what the screen shows.
	 */
	private static String text(int id) {
		return Phone.app().getString(id);
	}

	@Test
	public void logInWithThePasswordOpensTheMainScreenAndKeepsTheAutoLogin() throws Exception {
		Phone.registerAccount("lin_anna", "secret1");
		Activity login = Phone.launch();
		// The login form is reached by tapping its button and letting its slide run.
		Hand.open(login, R.id.login_bt_login);
		Hands.type(login, R.id.login_et_username, "lin_anna");
		Hands.type(login, R.id.login_et_password, "secret1");
		Activity main = Hands.tap(login, R.id.login_bt_submit);
		assertTrue(main instanceof MainActivity);
		assertEquals("lin_anna", DaVinci.getUser().getUsername());
		// Both the name and the encoded password are kept for the next auto-login.
		assertEquals("lin_anna", DaVinci.getUsername().get());
		assertEquals(Native.encode("secret1"), DaVinci.getPassword().get());
	}

	@Test
	public void aLoginWithAnEmptyFieldIsNotSentAndAWrongOneSaysWhichAndIsCleared() throws Exception {
		Phone.registerAccount("lin_bert", "secret1");
		Activity login = Phone.launch();
		Hand.open(login, R.id.login_bt_login);
		// No error text may show before anything is sent.
		assertFalse(Phone.texts(login).contains(text(R.string.wrong_password)));
		assertFalse(Phone.texts(login).contains(text(R.string.unknown_username)));
		EditText name = (EditText) login.findViewById(R.id.login_et_username);
		EditText password = (EditText) login.findViewById(R.id.login_et_password);

		name.setText("lin_bert");
		// With the password empty nothing is sent: no dialog opens and the form stays enabled.
		Hands.tap(login, R.id.login_bt_submit);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(password.isEnabled());

		password.setText("secret2");
		// The keyboard's done key submits like the button, and the form is disabled while the
		// request runs.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(password.isEnabled());
		// Phone.follow lets the request finish; the same login screen is still on top.
		assertSame(login, Phone.follow());
		assertTrue(Phone.texts(login).contains(text(R.string.wrong_password)));
		// A wrong password clears only the password field and enables the form again.
		assertEquals("", password.getText().toString());
		assertEquals("lin_bert", name.getText().toString());
		assertTrue(password.isEnabled());

		name.setText("lin_nobody");
		password.setText("secret1");
		assertSame(login, Hands.tap(login, R.id.login_bt_submit));
		assertTrue(Phone.texts(login).contains(text(R.string.unknown_username)));
		// An unknown name clears the name field instead.
		assertEquals("", name.getText().toString());
		assertNull(DaVinci.getUser());
	}

	@Test
	public void registerOpensTheMainScreenAsTheNewUser() throws Exception {
		Activity login = Phone.launch();
		Hand.open(login, R.id.login_bt_register);
		Hands.type(login, R.id.register_username, "reg_anna");
		Hands.type(login, R.id.register_password, "secret1");
		Hands.type(login, R.id.register_email, "anna@example.org");
		Activity main = Hands.tap(login, R.id.register_regbutton);
		assertTrue(main instanceof MainActivity);
		assertEquals("reg_anna", DaVinci.getUser().getUsername());
		assertEquals(Native.encode("secret1"), DaVinci.getPassword().get());
	}

	@Test
	public void registerRefusesAnInvalidFieldOrATakenName() throws Exception {
		Phone.registerAccount("reg_taken", "secret1");
		Activity login = Phone.launch();
		Hand.open(login, R.id.login_bt_register);
		// Thirteen characters: refused with the same text as a taken name, shown as a toast.
		Hands.type(login, R.id.register_username, "thirteenchars");
		Hands.type(login, R.id.register_password, "secret1");
		Hands.type(login, R.id.register_email, "bert@example.org");
		Hands.tap(login, R.id.register_regbutton);
		assertEquals(text(R.string.user_already_exists), ShadowToast.getTextOfLatestToast());

		Hands.type(login, R.id.register_username, "reg_bert");
		// With no at sign the address is invalid.
		Hands.type(login, R.id.register_email, "bert.example.org");
		Hands.tap(login, R.id.register_regbutton);
		assertEquals(text(R.string.invalid_email), ShadowToast.getTextOfLatestToast());

		Hands.type(login, R.id.register_email, "bert@example.org");
		// Four characters, one fewer than the least the message asks for.
		Hands.type(login, R.id.register_password, "1234");
		Hands.tap(login, R.id.register_regbutton);
		assertEquals(text(R.string.password_must_contain_at_least_5_characters), ShadowToast.getTextOfLatestToast());
		// All three refusals were toasts, and no dialog has appeared.
		assertEquals(3, ShadowToast.shownToastCount());
		assertNull(ShadowDialog.getLatestDialog());

		// With every field valid, the taken name is refused only in the answer, which shows as
		// text on the screen rather than as a toast.
		Hands.type(login, R.id.register_username, "reg_taken");
		Hands.type(login, R.id.register_password, "secret1");
		assertSame(login, Hands.tap(login, R.id.register_regbutton));
		assertTrue(Phone.texts(login).contains(text(R.string.user_already_exists)));
		assertNull(DaVinci.getUser());
	}

	@Test
	public void registerWithoutAnEmailAsksFirst() throws Exception {
		Activity login = Phone.launch();
		Hand.open(login, R.id.login_bt_register);
		Hands.type(login, R.id.register_username, "reg_cid");
		Hands.type(login, R.id.register_password, "secret1");
		EditText email = (EditText) login.findViewById(R.id.register_email);
		// Submitting with the email empty asks first whether to go on without one.
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Phone.follow();
		assertTrue(Phone.texts(login).contains(text(R.string.missing_email_message)));
		// The negative answer goes back to the form and registers nobody.
		assertSame(login, Hand.answer(AlertDialog.BUTTON_NEGATIVE));
		assertNull(DaVinci.getUser());

		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Phone.follow();
		// Asked again, the positive answer registers without an email.
		assertTrue(Hand.answer(AlertDialog.BUTTON_POSITIVE) instanceof MainActivity);
		assertEquals("reg_cid", DaVinci.getUser().getUsername());
	}

	@Test
	public void resetThePasswordSendsAMailOrSaysNoUserHasThatAddress() throws Exception {
		Phone.registerAccount("rst_anna", "secret1");
		Activity login = Phone.launch();
		Hand.open(login, R.id.login_bt_login);
		// The reset form is opened from inside the login form.
		Hand.open(login, R.id.login_bt_forgot_password);
		Hands.type(login, R.id.login_reset_email, "rst_anna@example.org");
		Hands.tap(login, R.id.login_resetbutton);
		assertTrue(Phone.texts(login).contains(text(R.string.an_email_has_been_sent_to_your_email_address_with_a_link_to_your_new_password)));
		// The neutral button closes the message dialog.
		Hand.answer(AlertDialog.BUTTON_NEUTRAL);

		// This address belongs to no account, and it is submitted from the keyboard.
		Hands.type(login, R.id.login_reset_email, "nobody@example.org");
		((EditText) login.findViewById(R.id.login_reset_email)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		Phone.follow();
		assertTrue(Phone.texts(login).contains(text(R.string.no_user_found_with_this_email_address)));
		Hand.answer(AlertDialog.BUTTON_NEUTRAL);

		// Back from the reset form returns to the login form after its slide, rather than leaving
		// the screen.
		Phone.back();
		Phone.pass(1000);
		assertTrue(login.findViewById(R.id.login_layout).isShown());
		assertFalse(login.findViewById(R.id.reset_layout).isShown());
	}
}
