package se.galvolin.quizcross.core.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * A cancelable progress dialog that tells a dismissal by the user (cancel) from one by the code
 * (dismissDialog).
 */
public class ProgressDialogManager {

	private final Activity activity;
	private ProgressDialog dialog;
	private boolean userDismissed;
	private DialogInterface.OnDismissListener onDismissedListener;

	public ProgressDialogManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the dialog with the message and clears the user-dismissed flag.
	 */
	public void showDialog(String message) {
		userDismissed = false;
		if (dialog == null) {
			dialog = new ProgressDialog(activity);
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			// The cancel runs before the dismiss, so the flag is set when the listener runs
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					userDismissed = true;
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					if (onDismissedListener != null) {
						onDismissedListener.onDismiss(d);
					}
				}
			});
		}
		dialog.setMessage(message);
		if (!dialog.isShowing() && !activity.isFinishing()) {
			dialog.show();
		}
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * true when the user cancelled the dialog since the last showDialog.
	 */
	public boolean hasUserDismissed() {
		return userDismissed;
	}

	/**
	 * Called on every dismissal; hasUserDismissed already tells who dismissed.
	 */
	public void setOnDismissedListener(DialogInterface.OnDismissListener listener) {
		this.onDismissedListener = listener;
	}
}
