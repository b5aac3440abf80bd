package se.galvolin.quizcross.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;

/** What a user's hand does on the account screens besides the taps of every screen. */
final class Hand {

	private Hand() {
	}

	/** Opens a sub-view of the login screen and lets its slide end. */
	static void open(Activity login, int button) throws Exception {
		login.findViewById(button).performClick();
		Phone.pass(1000);
	}

	/** Answers the dialog on top with a button and follows. */
	static Activity answer(int button) throws Exception {
		((AlertDialog) Hands.dialog()).getButton(button).performClick();
		return Phone.follow();
	}

	/** Types into the dialog's own field and answers OK. */
	static Activity enter(String text) throws Exception {
		((EditText) shadowOf((AlertDialog) Hands.dialog()).getView()).setText(text);
		return answer(AlertDialog.BUTTON_POSITIVE);
	}
}
