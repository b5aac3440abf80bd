package se.galvolin.quizcross.social.facebook.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;

import org.json.JSONObject;

import se.galvolin.davinci.DaVinciConstants;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.dialogs.ProgressDialogManager;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.Toolkit;

/**
 * FacebookConnect is a module to be used with a facebook connected activity in
 * QuizCross.
 * 
 * To use: 
 *  - declare and instantiate in FacebookConnect activity 
 *  - call startConnect method
 * 
 * This module will ask users for login/registration if needed and then
 * request any new permissions if needed. When appropriate it will execute a 'me' request.
 * All callbacks are done through the FacebookConnectListener.
 * 
 */
public class FacebookConnect {

	private static final String tag = "FacebookConnect";

	private final static String ERR_PENDING = "Session: an attempt was made to open a session that has a pending request.";
	private final static String ERR_ABORTED = "Log in attempt aborted.";

	private Activity activity;
	private FacebookConnectListener callback;

	private ProgressDialogManager progressDlgMng;

	private long userId;
	
	/* Used to differentiate user intent of either sign up or log in. */
	private boolean login;

	private boolean pendingConnect;
	private boolean failedLastConnect;

	/**
	 * Listener interface for FacebookConnect callbacks.
	 * 
	 */
	public interface FacebookConnectListener {

		/**
		 * Called on request failure.
		 * 
		 */
		public void onFailed();

		/**
		 * Called when request is completed.
		 * 
		 * @param user
		 *            user object.
		 * @param response
		 *            response object.
		 */
		public void onCompleted(GraphUser user, Response response);
	}

	/**
	 * Facebook connect is a module which acquires a session with facebook
	 * API and also manages publish permissions.
	 * 
	 * 
	 * @param activity
	 *            activity.
	 * @param callback
	 *            callback.
	 * @param login
	 *            variable to differentiate between sign up or log in. (used
	 *            when deciding whether to request publish permissions)
	 * @param state
	 *            state of activity.
	 * @param userId
	 *            user id.
	 */
	public FacebookConnect(Activity activity, FacebookConnectListener callback, boolean login, Bundle state, long userId) {
		progressDlgMng = new ProgressDialogManager(activity);
		this.activity = activity;
		this.callback = callback;
		this.login = login;
		this.userId = userId;
		this.failedLastConnect = false;

		if (state != null) {
			// Restores the pending state saved in onSaveInstanceState so the progress dialog
			// reappears after the activity is recreated.
			pendingConnect = state.getBoolean("pendingConnect", false);
			if (pendingConnect) {
				showProgressDialog();
			}
		} else {
			pendingConnect = false;
		}

		// Restores a session only when none is active, so an existing session is kept.
		if (Session.getActiveSession() == null) {
			FacebookHelper.restoreSession(activity.getApplicationContext(), null, userId);
		}
	}

	/**
	 * called from start in activity
	 * 
	 */
	public void onStart() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// fbStatusCallback is registered only between onStart and onStop; session changes
			// outside that window do not reach it through this registration.
			session.addCallback(fbStatusCallback);
		}
	}

	/**
	 * called from stop in activity
	 * 
	 */
	public void onStop() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(fbStatusCallback);
		}
	}

	/**
	 * Callback from session in facebook.
	 */
	private Session.StatusCallback fbStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Session events are ignored once the user has dismissed the progress dialog or no
			// connect is pending; stopConnect clears pendingConnect, so events arriving after a
			// cancel or failure are dropped.
			if (progressDlgMng.hasUserDismissed() || !pendingConnect) {
				/* We don't care anymore */
				return;
			}
			if (exception != null) {
				Toolkit.Logd(tag, "Fb ex: " + exception.getMessage());
				String message = exception.getMessage();

				if (exception instanceof FacebookOperationCanceledException) {
					// A cancel on an already open session means the publish prompt was declined.
					// The flag lets a later login accept the session without publish_actions, and
					// the user is still fetched.
					if (session.isOpened()) {
						SharedSettings.setFacebookPublishCancelled(activity.getApplicationContext(), true);
						executeMeRequestAsync(session);
						SharedSettings.setSharingOnSocialMedia(activity.getApplicationContext(), false);
					} else {
						stopConnect();
					}
				} else if (exception instanceof FacebookAuthorizationException && session.isOpened()) {
					// An authorization error on an open session re-asks for publish_actions
					// without checking what is already granted.
					requestPublishPermissionsNoCheck(session);

				} else if (exception instanceof UnsupportedOperationException && message != null && message.contains(ERR_PENDING)) {
					/* Retry after closing the session */
					session.close();
					// startConnect does nothing while pendingConnect is true, so it must be
					// cleared before the retry.
					pendingConnect = false;
					startConnect();

				} else {
					if (message != null && message.contains(ERR_ABORTED)) {
						Toolkit.Logd(tag, "Do nothing");
					} else {
						handleFbError(exception.getMessage());
					}
				}
			} else if (session.isOpened()) {
				Toolkit.Logd(tag, "session is opened");
				// Proceed to the 'me' request when publishing is granted, or on login when
				// publishing was declined earlier. Otherwise ask for publish_actions, which comes
				// back through this callback.
				if (session.getPermissions().contains("publish_actions") || (login && SharedSettings.isFacebookPublishCancelled(activity.getApplicationContext()))) {
					FlurryAgent.logEvent("Action/RegisterFacebookUser");
					SharedSettings.setFacebookPublishCancelled(activity.getApplicationContext(), false);
					executeMeRequestAsync(session);
				} else {
					requestPublishPermissions(session);
				}
			}
		}
	};

	/**
	 * Callback from request in facebook. This is where we finish, store the
	 * user profile and gender, and notify the listener.
	 */
	private Request.GraphUserCallback graphUserCallback = new Request.GraphUserCallback() {
		@Override
		public void onCompleted(GraphUser fbUser, Response response) {
			// No listener call is made after the user has dismissed the dialog, not even onFailed.
			if (progressDlgMng.hasUserDismissed()) {
				return;
			}
			if (response.getError() == null) {
				pendingConnect = false;
				failedLastConnect = false;
				progressDlgMng.dismissDialog();
				// age_range is used only when it is a JSON object, and the profile is stored under
				// the user id as a string.
				if (fbUser.getProperty("age_range") != null && fbUser.getProperty("age_range") instanceof JSONObject) {
					Object ageObj = fbUser.getProperty("age_range");
					if (ageObj instanceof JSONObject) {
						SharedSettings.userProfile.set(Long.toString(userId), DaVinciConstants.calculateUserProfile((JSONObject) ageObj));
					}
				}

				try {
					// The gender string must match a Toolkit.Gender constant name exactly. A
					// mismatch or a missing property throws, is caught here, and leaves gender
					// unchanged; the listener is still notified.
					SharedSettings.setGender(activity.getApplicationContext(),Toolkit.Gender.valueOf(fbUser.getProperty("gender").toString()));
				} catch (Exception e) {
					Toolkit.Loge(tag, "Failed to set gender.");
					e.printStackTrace();
				}

				callback.onCompleted(fbUser, response);
			} else {
				handleFbError(response.getError().getErrorMessage());
			}
		}
	};

	/**
	 * Checks facebook publish permissions and requests them if needed.
	 * 
	 * @param session
	 *            session.
	 * @return false if no request is made.
	 */
	public boolean requestPublishPermissions(Session session) {
		Toolkit.Logd(tag, "Request publish permissions");

		if (session.isOpened() && !session.getPermissions().contains("publish_actions")) {
			requestPublishPermissionsNoCheck(session);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Request publish permissions.
	 * 
	 * @param session
	 *            session.
	 */
	public void requestPublishPermissionsNoCheck(Session session) {
		// Marks the connect as pending so fbStatusCallback does not drop the permission result.
		pendingConnect = true;
		failedLastConnect = false;
		showProgressDialog();

		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, Arrays.asList("publish_actions"));
		session.requestNewPublishPermissions(newPermissionsRequest.setCallback(fbStatusCallback));
	}

	/**
	 * Used for general fb errors anywhere in this class.
	 * 
	 * @param error
	 *            message.
	 */
	public void handleFbError(String error) {
		Toolkit.Loge(tag, "Error: " + error);

		stopConnect();
		if (!activity.isFinishing()) {
			Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Start progress dialog and register listener to handle if user wants to
	 * dismiss.
	 * 
	 */
	private void showProgressDialog() {
		progressDlgMng.showDialog(activity.getString(R.string.loading));
		progressDlgMng.setOnDismissedListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Only a dismissal that hasUserDismissed reports as the user's aborts the connect.
				if (progressDlgMng.hasUserDismissed()) {
					stopConnect();
				}
			}
		});
	}

	/**
	 * Used to ask users to log in or sign up with Facebook.
	 */
	public void showFaceBookConnectInquiry() {
		if (activity.isFinishing() || pendingConnect) {
			Toolkit.Loge(tag, "Activity is finishing or pendingConnect :(");
			return;
		}
		pendingConnect = true;
		failedLastConnect = false;

		final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle(activity.getString(R.string.facebook_connector_popup_connect_title));
		alertDialog.setMessage(activity.getString(R.string.facebook_connector_popup_connect_message));

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.facebook_connector_popup_connect_button_connect), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The inquiry set pendingConnect to block a second inquiry; it must be cleared
				// here or startConnect returns false without connecting.
				pendingConnect = false;
				startConnect();
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
			}

		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stopConnect();
			}
		});

		alertDialog.show();
	}

	/**
	 * Start a connect with facebook.
	 * 
	 * @return false if request could not be made.
	 */
	public boolean startConnect() {
		Toolkit.Logd(tag, "start connect");
		if (!pendingConnect) {

			failedLastConnect = false;
			pendingConnect = true;
			showProgressDialog();

			try {
				// Errors thrown here go through handleFbError, which stops the connect; true is
				// still returned.
				FacebookHelper.acquireSession(activity, fbStatusCallback);
			} catch (Exception e) {
				handleFbError(e.getMessage());
			}
			return true;
		}
		return false;
	}

	/**
	 * Called when a request to register with facebook should be cancelled or if
	 * it has failed.
	 */
	public void stopConnect() {
		// onFailed fires only if a connect was pending, so repeated calls notify the listener
		// once. The session is closed either way.
		if (pendingConnect) {
			callback.onFailed();
			failedLastConnect = true;
		}
		/* Close any open request/session */
		Session session = Session.getActiveSession();
		if (session != null) {
			if (session.isOpened()) {
				session.close();
			}
		}
		pendingConnect = false;

		progressDlgMng.dismissDialog();
	}

	/**
	 * called from onSaveInstanceState in activity
	 * 
	 * @param bundle
	 *            state bundle.
	 */
	public void onSaveInstanceState(Bundle bundle) {
		// Read back by the constructor from the saved state.
		bundle.putBoolean("pendingConnect", pendingConnect);

		Session session = Session.getActiveSession();
		if (session != null) {
			Session.saveSession(session, bundle);
		}
	}

	/**
	 * called from onActivityResult in activity.
	 * 
	 * @param requestCode
	 *            request code.
	 * @param resultCode
	 *            user result code.
	 * @param data
	 *            intent.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	/**
	 * Getter if module is currently running a facebook request.
	 * 
	 * @return true if module is running a request to register with facebook.
	 */
	public boolean isConnecting() {
		return this.pendingConnect;
	}

	/**
	 * Getter if module have failed last request.
	 * 
	 * @return true if last request failed.
	 */
	public boolean failedLastConnect() {
		return this.failedLastConnect;
	}

	/**
	 * Set the listener to a new instance. 
	 * 
	 * @param callback new callback instance.
	 */
	public void setCallback(FacebookConnectListener callback) {
		this.callback = callback;
	}

	/**
	 * Execute a 'me' request.
	 *
	 * @param session active session.
	 */
	private void executeMeRequestAsync(Session session) {
		Bundle params = new Bundle();
		// Only the fields read in graphUserCallback are requested.
		params.putString("fields", "id,gender,age_range");

		Request request = new Request(session, "me", params, HttpMethod.GET);
	    request.setCallback(new Request.Callback() {
	        @Override
	        public void onCompleted(Response response) {
	            if(graphUserCallback != null){
	                // The graph object is passed as is; graphUserCallback reads fbUser only when
	                // the response has no error.
	                graphUserCallback.onCompleted(
	                    response.getGraphObjectAs(GraphUser.class),
	                    response);
	            }
	        }
	    });
	    request.executeAsync();
	}
}
