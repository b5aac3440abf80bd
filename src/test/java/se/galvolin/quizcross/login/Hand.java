package se.galvolin.quizcross.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.ServerException;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.host.Phone;

/** What a user's hand does on the account screens. */
final class Hand {

	private Hand() {
	}

	/** Taps the view and follows what it set going. */
	static Activity tap(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		return Phone.follow();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Opens a sub-view of the login screen and lets its slide end. */
	static void open(Activity login, int button) throws Exception {
		login.findViewById(button).performClick();
		Phone.pass(1000);
	}

	/** The dialog on top, if it shows. */
	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Answers the dialog on top with a button and follows. */
	static Activity answer(int button) throws Exception {
		dialog().getButton(button).performClick();
		return Phone.follow();
	}

	/** Types into the dialog's own field and answers OK. */
	static Activity answer(String text) throws Exception {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		return answer(AlertDialog.BUTTON_POSITIVE);
	}

	/** Sends the request through the app's client as from another phone: the user, or the exception the server answered. */
	static Object ask(DomainRequest<User> request) throws Exception {
		final Object[] answer = new Object[1];
		DaVinci.getExecutor().scheduleRequest(request, new RequestCallback<User>() {
			@Override public void received(DomainRequest<User> r, User response) { answer[0] = response; }
			@Override public boolean onServerException(ServerException e) { answer[0] = e; return false; }
			@Override public boolean onConnectorException(ConnectorException e) { answer[0] = e; return false; }
		});
		Phone.idle();
		return answer[0];
	}
}
