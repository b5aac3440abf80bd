/*
 * Runs the sign-in screen. A select panel slides to login, register and password-reset panels, and
 * a Facebook path signs in with the Graph user id and access token. Each path schedules a request
 * on the DaVinci executor with a RequestCallback, and every successful User reaches proceed.
 * proceed syncs in-app purchase prices and ownership unless the user is premium, then
 * sendToMainScreen stores autologin credentials and starts MainActivity. tempPassword carries the
 * password autologin will store, from the moment a request is sent until sendToMainScreen reads
 * it. pendingFBLogin marks a Facebook sign-in in progress, survives recreation, and steers the
 * splash screen and loginCallback.
 */
package se.galvolin.quizcross.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.ServerException;
import se.galvolin.davinci.connector.ServerException.ServerResponse;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.requests.user.RequestLogin;
import se.galvolin.davinci.connector.requests.user.RequestLoginFacebook;
import se.galvolin.davinci.connector.requests.user.RequestRegister;
import se.galvolin.davinci.connector.requests.user.RequestResetPassword;
import se.galvolin.davinci.util.Native;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.commerce.IAP;
import se.galvolin.quizcross.commerce.interfaces.IapConnectListener;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.DispatchActivity;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.dialogs.ProgressDialogManager;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.social.facebook.tools.FacebookConnect;
import se.galvolin.quizcross.social.facebook.tools.FacebookHelper;
import se.galvolin.quizcross.util.AnimationsPack;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.util.iap.IabHelper;
import se.galvolin.quizcross.util.iap.IabResult;
import se.galvolin.quizcross.util.iap.Inventory;
import se.galvolin.quizcross.util.iap.Purchase;
import se.galvolin.quizcross.util.iap.SkuDetails;

public class LoginActivity extends BaseFragmentActivity {

	private static final String tag = "LoginActivity";
	/**
	 * A single static scheduler thread shared by every instance of this activity; only
	 * hideWarningsDelayed uses it, to run the delayed hiding of the warning hints.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private EditText resetEmail;
	private EditText email;
	/**
	 * The panel now on screen. It is null only until myOnCreate sets it to selectView; the slide
	 * methods update it and onBackPressed reads it to pick the back target.
	 */
	private LinearLayout currentView = null;
	private LinearLayout selectView;
	private LinearLayout loginView;
	private LinearLayout registerView;
	private LinearLayout resetView;
	private EditText username;
	private EditText password;
	private EditText etPassword;
	private EditText etName;
	/**
	 * Set just before each request is sent. It holds Native.encode of the typed password for login
	 * and register, the password the server returned in the second Facebook step, and the PBKDF2
	 * hash for Facebook registration (encoded once that succeeds). sendToMainScreen hands it to
	 * autologin.
	 */
	private String tempPassword;
	private ProgressDialogManager progressDlgMng;
	private FacebookConnect connect;

	public LoginActivity() {
		super(false);
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		// Keeps the Facebook-in-progress flag across recreation, so a rebuilt activity shows the
		// splash instead of the forms while the Facebook round trip finishes.
		outState.putBoolean("pendingFBLogin", pendingFBLogin);
		super.onSaveInstanceState(outState);
	};

	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_login);
		if (icicle != null) {
			// showSplash also sets the flag to true, so restoring it and showing the splash agree.
			this.pendingFBLogin = icicle.getBoolean("pendingFBLogin", false);
			if (this.pendingFBLogin) {
				this.showSplash();
			}
		}
		this.progressDlgMng = new ProgressDialogManager(this);
		// callback is an instance field initializer, so it is already assigned when this runs; the
		// final true, icicle and -1 are passed through as FacebookConnect expects them.
		this.connect = new FacebookConnect(this, this.callback, true, icicle, -1);

		Button login = (Button) findViewById(R.id.login_bt_login);
		Button btLogin = (Button) findViewById(R.id.login_bt_submit);
		Button register = (Button) findViewById(R.id.login_bt_register);
		Button facebookLogin = (Button) findViewById(R.id.login_bt_fblogin);
		Button forgotPassword = (Button) findViewById(R.id.login_bt_forgot_password);

		this.username = (EditText) findViewById(R.id.register_username);
		this.password = (EditText) findViewById(R.id.register_password);

		this.setupActionBar();

		Button registerButton = (Button) findViewById(R.id.register_regbutton);
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Action/Register");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// true asks register to warn when the email field is empty before sending
				// anything.
				register(true);
			};

		});
		this.email = (EditText) findViewById(R.id.register_email);
		// The keyboard action on the email field, the last register input, submits the form the
		// same way as the register button.
		this.email.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				register(true);
				return true;
			}

		});

		Button resetButton = (Button) findViewById(R.id.login_resetbutton);
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// The button path sends whatever the reset field holds, without trimming or
				// checking it; the server reply decides what the user sees.
				resetPassword(resetEmail.getText().toString());
			}

		});
		this.resetEmail = (EditText) findViewById(R.id.login_reset_email);
		this.resetEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				FlurryAgent.logEvent("Action/ResetPassword");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				resetPassword(resetEmail.getText().toString());
				return true;
			}

		});

		this.etPassword = (EditText) findViewById(R.id.login_et_password);
		this.etName = (EditText) findViewById(R.id.login_et_username);

		// The keyboard action on the password field logs in directly; the submit button reaches
		// the same login() through onLoginListener.
		this.etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				FlurryAgent.logEvent("Action/Login");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				login();
				return true;
			}

		});

		// On a fresh instance currentView is still null, so the four panels are looked up and the
		// select panel becomes current. The else branch only runs if myOnCreate is called again on
		// the same instance.
		if (this.currentView == null) {
			this.selectView = (LinearLayout) this.findViewById(R.id.select_layout);
			this.loginView = (LinearLayout) this.findViewById(R.id.login_layout);
			this.registerView = (LinearLayout) this.findViewById(R.id.register_layout);
			this.resetView = (LinearLayout) this.findViewById(R.id.reset_layout);
			this.currentView = this.selectView;
		} else {
			this.selectView.setVisibility(View.GONE);
			this.currentView.setVisibility(View.VISIBLE);
		}

		btLogin.setOnClickListener(onLoginListener);

		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSubView(registerView);
			}
		});
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSubView(loginView);
			}
		});
		facebookLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFbClickLogin();
			}
		});
		forgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSubView(resetView);
			}
		});

		LinearLayout root = (LinearLayout) findViewById(R.id.login_views);
		ViewGroup group = (ViewGroup) root.getParent();
		// Passes the parent of login_views to changeFonts, so the whole tree of panels and buttons
		// is covered, not just the panels.
		changeFonts(group);

		ScrollView scroll = (ScrollView) findViewById(R.id.login_scrollview);
		BaseFragmentActivity.fixBackgroundRepeat(scroll);
	}

	/**
	 * Builds a custom title view with the app typeface and then hides the bar; hideSplash shows it
	 * again when the register path starts.
	 */
	private void setupActionBar() {
		ActionBar ab = getSupportActionBar();
		TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		customView.setText(this.getString(R.string.app_name));
		customView.setTypeface(getTypeFace());

		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);
		ab.hide();
	}

	@Override
	public void onStart() {
		super.onStart();
		// FacebookConnect is given the lifecycle calls here and in onStop, plus onActivityResult,
		// so it can track the session and receive the result of the Facebook login screen.
		this.connect.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		this.connect.onStop();
	}

	@Override
	protected void myOnResume() {
		super.myOnResume();
		FlurryAgent.logEvent("View/Login");
		this.hideWarnings();
	}

	/**
	 * Restarts the app through DispatchActivity, marked with causedByReboot so that activity knows
	 * why it was opened.
	 */
	@Override
	protected void onReboot() {
		final Intent intent = new Intent(this.getApplicationContext(), DispatchActivity.class);
		intent.putExtra("causedByReboot", true);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.connect.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Slides the current panel out and the given one in, then records it as current. backSubView
	 * does the same with the direction flag set to true, for moves back toward the select panel.
	 */
	private void showSubView(LinearLayout view) {
		if (this.currentView != null) {
			this.currentView.startAnimation(AnimationsPack.getSlideOutAnimation(this, false, 0, this.currentView));
		}
		view.startAnimation(AnimationsPack.getSlideInAnimation(this, false, 200, view));
		this.currentView = view;
	}

	private void backSubView(LinearLayout view) {
		if (this.currentView != null) {
			this.currentView.startAnimation(AnimationsPack.getSlideOutAnimation(this, true, 0, this.currentView));
		}
		view.startAnimation(AnimationsPack.getSlideInAnimation(this, true, 200, view));
		this.currentView = view;
	}

	@Override
	public void onBackPressed() {
		// Only the select panel, or no panel, leaves the activity. Reset was opened from the login
		// panel's forgot-password button, so it returns to login; login and register return to
		// select.
		if (this.currentView == this.selectView || this.currentView == null) {
			super.onBackPressed();
		} else {
			if (this.currentView == this.resetView) {
				this.backSubView(this.loginView);
			} else {
				this.backSubView(this.selectView);
			}
		}
	}

	public void resetPassword(String email) {
		this.showProgressDialog();
		// Any reply goes to onPasswordResetListener, which the executor invokes; the progress
		// dialog stays up until its onDone.
		DaVinci.getExecutor().scheduleRequest(new RequestResetPassword(email), this.onPasswordResetListener);
	}

	/**
	 * Built with USER_NOT_FOUND, the server response this callback is set up for. Success shows
	 * the email-sent message and any server exception shows the no-user message.
	 */
	private RequestCallback<User> onPasswordResetListener = new RequestCallback<User>(ServerResponse.USER_NOT_FOUND) {

		@Override
		public void onDone() {
			// If the user already closed the progress dialog by hand, it is left alone.
			if (!LoginActivity.this.progressDlgMng.hasUserDismissed()) {
				LoginActivity.this.progressDlgMng.dismissDialog();
			}
		}

		@Override
		public void received(DomainRequest<User> request, User response) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
			alertDialog.setMessage(LoginActivity.this.getApplicationContext().getResources()
					.getString(R.string.an_email_has_been_sent_to_your_email_address_with_a_link_to_your_new_password));
			alertDialog.setNeutralButton(LoginActivity.this.getApplicationContext().getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			// Showing a dialog on a finishing activity would fail because its window is going
			// away, so the message is dropped then.
			if (!LoginActivity.this.isFinishing()) {
				alertDialog.show();
			}
		}

		@Override
		public boolean onServerException(ServerException exception) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
			alertDialog.setMessage(LoginActivity.this.getApplicationContext().getResources()
					.getString(R.string.no_user_found_with_this_email_address));
			alertDialog.setNeutralButton(LoginActivity.this.getApplicationContext().getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			if (!LoginActivity.this.isFinishing()) {
				alertDialog.show();
			}
			return false;
		}
	};

	/**
	 * Receives the Facebook Graph result. When the user has dismissed the progress dialog the
	 * result is ignored. A user with no error stores the token and id, marks the Facebook login
	 * pending and sends RequestLoginFacebook to loginCallback. Anything else, including any
	 * exception such as one from the session lookup, resets through handleFbError.
	 */
	private FacebookConnect.FacebookConnectListener callback = new FacebookConnect.FacebookConnectListener() {

		@Override
		public void onCompleted(GraphUser fbUser, Response response) {
			try {
				if (!LoginActivity.this.progressDlgMng.hasUserDismissed()) {
					if (fbUser != null && response.getError() == null) {
						LoginActivity.this.facebookAccessToken = Session.getActiveSession().getAccessToken();
						LoginActivity.this.facebookId = fbUser.getId();
						LoginActivity.this.showProgressDialog();
						LoginActivity.this.pendingFBLogin = true;
						DaVinci.getExecutor().scheduleRequest(
								new RequestLoginFacebook(LoginActivity.this.facebookId, LoginActivity.this.facebookAccessToken,
										Toolkit.getDeviceId(LoginActivity.this)), LoginActivity.this.loginCallback);
					} else {
						LoginActivity.this
								.handleFbError(response.getError() != null ? response.getError().getErrorMessage() : null);
					}
				}
			} catch (Exception e) {
				LoginActivity.this.handleFbError(e.getMessage());
			}
		}

		@Override
		public void onFailed() {
			// Clearing the flag lets the Facebook button start a new connect, since onFbClickLogin
			// checks it.
			LoginActivity.this.pendingFBLogin = false;
		}
	};
	/**
	 * Set in callback.onCompleted and reused by promptForUsernameFB when a new account has to be
	 * registered for this Facebook user.
	 */
	private String facebookAccessToken;
	private String facebookId;
	/**
	 * True while a Facebook sign-in runs; it blocks a second startConnect and makes loginCallback
	 * treat its first reply as the Facebook step.
	 */
	private boolean pendingFBLogin = false;

	private View.OnClickListener onLoginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			login();
		}
	};

	/**
	 * Shared by password login and both Facebook steps. Its onServerException switches on the
	 * three server responses given here.
	 */
	private RequestCallback<User> loginCallback = new RequestCallback<User>(ServerResponse.UNKOWN_USERNAME,
			ServerResponse.WRONG_PASSWORD, ServerResponse.USER_ALREADY_EXIST) {

		@Override
		public void onDone() {
			// Dismisses and re-enables the fields unless this is a Facebook step that the user
			// already cancelled. For password login pendingFBLogin is false, so the dialog always
			// closes and the fields come back.
			if (!LoginActivity.this.progressDlgMng.hasUserDismissed() || !LoginActivity.this.pendingFBLogin) {
				LoginActivity.this.progressDlgMng.dismissDialog();
				LoginActivity.this.etName.setEnabled(true);
				LoginActivity.this.etPassword.setEnabled(true);
			}
		}

		@Override
		public void received(DomainRequest<User> request, User response) {
			// Two-step Facebook login. The first reply carries the account's username and
			// password, so the flag is cleared, the session is saved under the user id, and a
			// plain RequestLogin is sent to this same callback. With the flag now false, that
			// second reply goes to proceed.
			if (LoginActivity.this.pendingFBLogin) {
				LoginActivity.this.tempPassword = response.getPassword();

				LoginActivity.this.pendingFBLogin = false;
				FacebookHelper.saveSession(LoginActivity.this.getApplicationContext(), Session.getActiveSession(),
						response.getUserId());
				DaVinci.getExecutor().scheduleRequest(
						new RequestLogin(response.getUsername(), response.getPassword(), Toolkit.getDeviceId(LoginActivity.this),
								false), LoginActivity.this.loginCallback);
			} else {
				LoginActivity.this.proceed(response);
			}
		}

		@Override
		public boolean onServerException(ServerException exception) {
			switch (exception.getServerMessage()) {
			case WRONG_PASSWORD:
				// Shows the wrong-password hint, clears only the password so the name can be kept,
				// and hides the hint after two seconds.
				View view = LoginActivity.this.findViewById(R.id.login_wrong_password_info);
				view.setVisibility(View.VISIBLE);
				LoginActivity.this.etPassword.setText("");
				LoginActivity.this.etPassword.requestFocus();
				LoginActivity.this.hideWarningsDelayed();
				break;
			case UNKOWN_USERNAME:
				// During a Facebook login an unknown username means no account is linked yet, so
				// the user is asked for a name to register. For password login the hint stays
				// until the next resume.
				if (LoginActivity.this.pendingFBLogin) {
					LoginActivity.this.promptForUsernameFB();
				} else {
					view = LoginActivity.this.findViewById(R.id.login_unknown_username_info);
					view.setVisibility(View.VISIBLE);
					LoginActivity.this.etName.setText("");
					LoginActivity.this.etName.requestFocus();
				}
				break;
			case USER_ALREADY_EXIST:
				LoginActivity.this.promptForUsernameFB();
				break;
			}
			// Every case returns true, unlike the other callbacks here, which return false.
			return true;
		}
	};

	private void onFbClickLogin() {
		FlurryAgent.logEvent("Action/FacebookLogin");
		if (!this.pendingFBLogin) {
			this.connect.startConnect();
		}
	}

	/**
	 * Both fields are trimmed, so "  bob " is sent as "bob". If either is empty nothing happens
	 * and no message is shown. The request carries the plain trimmed password, while tempPassword
	 * keeps its encoded form for autologin. Both fields stay disabled until loginCallback.onDone.
	 */
	private void login() {
		String username = this.etName.getText().toString().trim();
		String pass = this.etPassword.getText().toString().trim();
		if ((!username.equals("")) && (!pass.equals(""))) {
			this.showProgressDialog();
			this.tempPassword = Native.encode(pass);
			DaVinci.getExecutor().scheduleRequest(new RequestLogin(username, pass, Toolkit.getDeviceId(this)),
					this.loginCallback);
			this.etName.setEnabled(false);
			this.etPassword.setEnabled(false);
		}
	}

	/**
	 * Asks for a username, up to 12 characters on one line, for a new account tied to the Facebook
	 * user. Registration replies go to a callback of their own, not to loginCallback.
	 */
	private void promptForUsernameFB() {
		try {
			EditText input = new EditText(LoginActivity.this);
			input.setLines(1);
			input.setMaxLines(1);
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
			final AlertDialog alertdlg = new AlertDialog.Builder(LoginActivity.this)
					.setTitle(LoginActivity.this.getString(R.string.login_user_placeholder_username))
					.setMessage(LoginActivity.this.getString(R.string.login_user_text_register_facebook)).setView(input)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						// An AlertDialog button closes the dialog on any click. Replacing its
						// listener in onShow lets an empty name leave the dialog open.
						@Override
						public void onClick(DialogInterface d, int which) {
							// empty, it will be overriden later
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog abandons the Facebook sign-in completely:
							// progress is closed, the flag is cleared and the Facebook session is
							// closed.
							LoginActivity.this.progressDlgMng.dismissDialog();
							LoginActivity.this.pendingFBLogin = false;
							Session.getActiveSession().close();
						}
					}).create();
			alertdlg.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					alertdlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							String username = input.getText().toString();
							// An empty name does nothing, so the dialog stays open until a name is
							// typed or the dialog is cancelled.
							if (username != null && username.compareTo("") != 0) {
								try {
									alertdlg.dismiss();
									LoginActivity.this.showProgressDialog();
									// The password is derived from the Facebook id, so the same id
									// always yields the same password. It is sent unencoded, with
									// a null email, together with the token and id.
									LoginActivity.this.tempPassword = LoginActivity.this
											.createFacebookHashedPass(LoginActivity.this.facebookId);
									DaVinci.getExecutor().scheduleRequest(
											new RequestRegister(username, null, LoginActivity.this.tempPassword,
													LoginActivity.this.facebookAccessToken, LoginActivity.this.facebookId,
													Toolkit.getDeviceId(LoginActivity.this)),
											new RequestCallback<User>(ServerResponse.USER_ALREADY_EXIST) {

												@Override
												public void received(DomainRequest<User> request, User response) {
													FlurryAgent.logEvent("Action/RegisterFacebookUser");
													// Auto-login keeps the password as the register sent it
													LoginActivity.this.tempPassword = Native.encode(LoginActivity.this.tempPassword);
													LoginActivity.this.proceed(response);
												}

												@Override
												public boolean onServerException(ServerException e) {
													// A failed registration, for example a name already
													// taken, opens the prompt again. The loop runs until
													// the user succeeds or cancels.
													LoginActivity.this.promptForUsernameFB();
													return false;
												}
											});
								} catch (Exception e) {
									LoginActivity.this.handleFbError(e.getMessage());
								}
							}
						}
					});
				}
			});
			alertdlg.show();
		} catch (Exception e) {
			this.handleFbError(e.getMessage());
		}
	}

	/**
	 * Every successful sign-in path ends here, after which purchase setup decides when to move on.
	 */
	private void proceed(User user) {
		setupIapAndCommerce(user);
	}

	private void sendToMainScreen(User user) {
		// showSplash also sets pendingFBLogin, so the Facebook button is inert while the screen
		// changes.
		this.showSplash();
		DaVinci.enableAutologin(user.getUsername(), this.tempPassword);
		// The User object takes the same password as autologin; loginUser is only called when the
		// server returned a session.
		user.setPassword(this.tempPassword);
		if (user.getSession() != null) {
			DaVinci.loginUser(user);
		}
		startActivity(new Intent(LoginActivity.this, MainActivity.class));
		// Finishing removes the sign-in screen from the back stack, so Back from MainActivity does
		// not return here.
		finish();
	}

	/**
	 * Handles the register-form request. Any server exception is shown as the already-exists hint
	 * on the username field, which hides itself after two seconds.
	 */
	private RequestCallback<User> onRegisterDoneListener = new RequestCallback<User>(ServerResponse.USER_ALREADY_EXIST) {

		@Override
		public void onDone() {
			if (!LoginActivity.this.progressDlgMng.hasUserDismissed()) {
				LoginActivity.this.progressDlgMng.dismissDialog();
			}
		}

		@Override
		public void received(DomainRequest<User> request, User response) {
			LoginActivity.this.proceed(response);
		}

		@Override
		public boolean onServerException(ServerException exception) {
			final View view = LoginActivity.this.findViewById(R.id.register_already_exists_info);
			view.setVisibility(View.VISIBLE);
			LoginActivity.this.username.requestFocus();
			LoginActivity.this.hideWarningsDelayed();
			return false;
		}
	};

	/**
	 * Validates in order: username, email only when one was typed, then password. The first
	 * failure shows a toast and stops. With checkemail true and an empty email, a dialog asks
	 * first, and its OK calls register(false), which sends with an empty email. hideSplash at the
	 * start also clears pendingFBLogin.
	 */
	private void register(boolean checkemail) {
		this.hideSplash();
		final String username = this.username.getText().toString().trim();
		final String password = this.password.getText().toString().trim();
		final String email = this.email.getText().toString().trim();

		if (!User.validateUsername(username)) {
			Toast.makeText(this, this.getString(R.string.user_already_exists), Toast.LENGTH_SHORT).show();
		} else if (!email.equals("") && !User.validateEmail(email)) {
			Toast.makeText(this, this.getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
		} else if (!User.validatePassword(password)) {
			Toast.makeText(this, this.getString(R.string.password_must_contain_at_least_5_characters), Toast.LENGTH_SHORT)
					.show();
		} else {
			if (checkemail && email.equals("")) {
				AlertDialog dialog = this.getAlertDialog(this.getString(R.string.missing_email),
						this.getString(R.string.missing_email_message));
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								register(false);
							}
						});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				dialog.show();
			} else {
				this.showProgressDialog();
				// Autologin later stores the encoded form, while the request itself carries the
				// trimmed plain password.
				this.tempPassword = Native.encode(password);
				DaVinci.getExecutor().scheduleRequest(
						new RequestRegister(username, email, password, Toolkit.getDeviceId(this)), this.onRegisterDoneListener);
			}
		}
	}

	private void showSplash() {
		// Showing the splash always marks a Facebook login as pending; hideSplash clears it again.
		this.pendingFBLogin = true;
		this.getSupportActionBar().hide();
		((LinearLayout) this.findViewById(R.id.login_views)).setVisibility(View.INVISIBLE);
		((ScrollView) this.findViewById(R.id.login_scrollview)).setBackgroundResource(R.drawable.splash);
	}

	private void hideSplash() {
		this.pendingFBLogin = false;
		this.getSupportActionBar().show();
		LinearLayout views = (LinearLayout) this.findViewById(R.id.login_views);
		views.setVisibility(View.VISIBLE);
		ScrollView scroll = (ScrollView) this.findViewById(R.id.login_scrollview);
		// Restores the normal background and reapplies the repeat fix that myOnCreate applied at
		// first.
		scroll.setBackgroundResource(R.drawable.background);
		BaseFragmentActivity.fixBackgroundRepeat(scroll);
	}

	/**
	 * PBKDF2-HMAC-SHA1 with 65536 iterations and a 128-bit key gives 16 bytes. BigInteger with
	 * signum 1 reads them as positive, and toString(16) drops leading zeros: a hash starting 00 1f
	 * gives a hex string starting "1f" and 30 characters long instead of 32. Checked failures are
	 * rethrown unchecked, and the caller's catch sends them to handleFbError.
	 */
	private String createFacebookHashedPass(String facebookId) throws RuntimeException {
		byte[] salt = "FACEBOOK_SALT_PLACEHOLDER".getBytes();
		KeySpec spec = new PBEKeySpec(facebookId.toCharArray(), salt, 65536, 128);
		try {
			SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] hash = f.generateSecret(spec).getEncoded();
			BigInteger bi = new BigInteger(1, hash);
			return bi.toString(16);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}
	}

	private void hideWarningsDelayed() {

		final Runnable task = new Runnable() {

			@Override
			public void run() {
				// views may only be changed on the UI thread
				LoginActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LoginActivity.this.hideWarnings();
					}
				});
			}
		};

		// Each call schedules its own task, so several warnings in a row each get a hide two
		// seconds after their own call.
		worker.schedule(task, 2, TimeUnit.SECONDS);
	}

	/**
	 * Hides all three hint views at once; runs on every resume and from the delayed task.
	 */
	private void hideWarnings() {
		View view = this.findViewById(R.id.login_wrong_password_info);
		view.setVisibility(View.GONE);
		view.postInvalidate();
		view = this.findViewById(R.id.login_unknown_username_info);
		view.setVisibility(View.GONE);
		view.postInvalidate();
		view = this.findViewById(R.id.register_already_exists_info);
		view.setVisibility(View.GONE);
		view.postInvalidate();
		this.etName.postInvalidate();
		this.etPassword.postInvalidate();
	}

	private void handleFbError(String msg) {
		// Resets the Facebook path: FacebookConnect is given null, the flag is cleared so the
		// button works again, and the progress dialog is closed.
		this.connect.handleFbError(null);
		this.pendingFBLogin = false;
		this.progressDlgMng.dismissDialog();
	}

	private void showProgressDialog() {
		this.progressDlgMng.showDialog(this.getString(R.string.loading));
		// Each call installs a fresh dismiss listener. If the user dismisses by hand, the Facebook
		// flow is dropped and an open session closed; later callbacks also check hasUserDismissed
		// and skip their work.
		this.progressDlgMng.setOnDismissedListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				if (LoginActivity.this.progressDlgMng.hasUserDismissed()) {
					LoginActivity.this.pendingFBLogin = false;
					Session session = Session.getActiveSession();
					if (session != null && session.isOpened()) {
						session.close();
					}
				}
			}
		});
	}

	/**
	 * Premium users go straight to the main screen. Others connect to in-app billing, and each
	 * outcome reaches sendToMainScreen: success after the inventory query, failure at once,
	 * already connected at once, and an IllegalStateException from starting the query at once.
	 * readCommerceDetails runs right after iapConnect is called.
	 */
	private void setupIapAndCommerce(final User user) {
		if (!Toolkit.isPremium()) {
			IAP.getInstance(this).setIapConnectListener(new IapConnectListener() {

				@Override
				public void iapConnectSucceeded() {
					try {

						Toolkit.Logd(tag, "IAP Connect success. Now, let's get the prices of the stuff and an inventory of the stuff we own");
						// The same four SKU strings are used again below for prices and ownership,
						// so a new product needs both the list and those blocks changed.
						ArrayList<String> skus = new ArrayList<String>();
						skus.add("adfree_and_stats");
						skus.add("quizcross_stats");
						skus.add("quizcross_opponent_stats");
						skus.add("quizcross_profile_pictures_halloween");

						IAP.getInstance(LoginActivity.this).getIabHelper()
								.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {

									@Override
									public void onQueryInventoryFinished(IabResult result, Inventory inv) {
										Toolkit.Logd(tag, "Finished querying the inventory");

										Toolkit.Logd(tag, "---- Products at the server ----");
										SkuDetails product = inv.getSkuDetails("adfree_and_stats");
										Toolkit.Logd(tag, "---- Product: " + product.getTitle() + " - " + product.getSku()
												+ " -  " + product.getPrice());
										// Stores each store price locally under its SKU so screens
										// can show it without asking the store again.
										SharedSettings.setMarketPlacePrice(LoginActivity.this, product.getSku(),
												product.getPrice());

										product = inv.getSkuDetails("quizcross_stats");
										Toolkit.Logd(tag, "---- Product: " + product.getTitle() + " - " + product.getSku()
												+ " -  " + product.getPrice());
										SharedSettings.setMarketPlacePrice(LoginActivity.this, product.getSku(),
												product.getPrice());

										product = inv.getSkuDetails("quizcross_opponent_stats");
										Toolkit.Logd(tag, "---- Product: " + product.getTitle() + " - " + product.getSku()
												+ " -  " + product.getPrice());
										SharedSettings.setMarketPlacePrice(LoginActivity.this, product.getSku(),
												product.getPrice());

										product = inv.getSkuDetails("quizcross_profile_pictures_halloween");
										Toolkit.Logd(tag, "---- Product: " + product.getTitle() + " - " + product.getSku()
												+ " -  " + product.getPrice());
										SharedSettings.setMarketPlacePrice(LoginActivity.this, product.getSku(),
												product.getPrice());

										Toolkit.Logd(tag, "**** Products I own ****");
										Purchase owned = inv.getPurchase("adfree_and_stats");
										if (owned != null) { // I own this
											Toolkit.Logi(tag, "**** Purchase: The server says I own PREMIUM (" + owned.getSku()
													+ ") and locally I say "
													+ SharedSettings.getFeatureBought(LoginActivity.this,
															"adfree_and_stats"));
											// Ownership is only ever set true here; a product the
											// store no longer reports keeps whatever local flag it
											// had. Only this SKU also becomes premiumSku.
											SharedSettings.setFeatureBought(LoginActivity.this,
													"adfree_and_stats", true);
											SharedSettings.premiumSku.set("adfree_and_stats");
										} else {
											Toolkit.Loge(tag, "**** Purchase: The server says I don't own PREMIUM and locally I say "
													+ SharedSettings.getFeatureBought(LoginActivity.this,
															"adfree_and_stats"));
										}

										owned = inv.getPurchase("quizcross_stats");
										if (owned != null) { // I own this
											Toolkit.Logi(tag, "**** Purchase: The server says I own STATS (" + owned.getSku()
													+ ") and locally I say "
													+ SharedSettings.getFeatureBought(LoginActivity.this,
															"quizcross_stats"));
											SharedSettings.setFeatureBought(LoginActivity.this,
													"quizcross_stats", true);
										} else {
											Toolkit.Loge(tag, "**** Purchase: The server says I don't own STATS and locally I say "
													+ SharedSettings.getFeatureBought(LoginActivity.this,
															"quizcross_stats"));
										}

										owned = inv.getPurchase("quizcross_opponent_stats");
										if (owned != null) { // I own this
											Toolkit.Logi(tag, "**** Purchase: The server says I own OPPONENT STATS ("
													+ owned.getSku() + ") and locally I say "
													+ SharedSettings.getFeatureBought(LoginActivity.this,
															"quizcross_opponent_stats"));
											SharedSettings.setFeatureBought(LoginActivity.this,
													"quizcross_opponent_stats", true);
										} else {
											Toolkit.Loge(tag, "**** Purchase: The server says I don't own OPPONENT STATS and locally I say "
													+ SharedSettings.getFeatureBought(LoginActivity.this,
															"quizcross_opponent_stats"));
										}

										owned = inv.getPurchase("quizcross_profile_pictures_halloween");
										if (owned != null) { // I own this
											Toolkit.Logi(tag, "**** Purchase: The server says I own AVATAR 1 (" + owned.getSku()
													+ ") and locally I say "
													+ SharedSettings.getFeatureBought(LoginActivity.this,
															"quizcross_profile_pictures_halloween"));
											SharedSettings.setFeatureBought(LoginActivity.this,
													"quizcross_profile_pictures_halloween", true);
										} else {
											Toolkit.Loge(tag, "**** Purchase: The server says I don't own AVATAR 1 and locally I say "
													+ SharedSettings.getFeatureBought(LoginActivity.this,
															"quizcross_profile_pictures_halloween"));
										}
										// Navigation waits until the inventory result has been
										// processed, so prices and ownership are stored before the
										// main screen opens.
										sendToMainScreen(user);
									}
								});
					} catch (IllegalStateException e) {
						sendToMainScreen(user);
					}
				}

				@Override
				public void iapConnectFailed() {
					Toolkit.Logd(tag, "IAP Connect failed");
					sendToMainScreen(user);
				}

				@Override
				public void iapAlreadyConnected() {
					Toolkit.Logd(tag, "IAP already connected");
					sendToMainScreen(user);
				}
			});
			// The listener must be set before iapConnect, since the connect result is delivered
			// through it.
			IAP.getInstance(this).iapConnect();
			CommerceHelper.readCommerceDetails();
		} else {
			sendToMainScreen(user);
		}
	}
}
