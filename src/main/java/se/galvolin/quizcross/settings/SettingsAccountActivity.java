/*
 * Android screen for editing the signed-in account: email, password, avatar (Facebook picture or a
 * picked avatar), the share-on-social-media setting, and logout. Checkbox listeners and the
 * Facebook callback change the live user and the prev/new fields as the player acts, while email
 * and password are read from their fields only when the player presses back or Save. Both of those
 * run the four check methods, which set the changed/problem flags, and then queue an error popup
 * or the confirm popup 20. onDialogResult then either calls updateUserInfo or restores the
 * previous values. pendingFbShare carries across recreation and tells the Facebook callbacks which
 * checkbox started the connect flow.
 */
package se.galvolin.quizcross.settings;

import static se.galvolin.quizcross.util.Toolkit.Logd;
import static se.galvolin.quizcross.util.Toolkit.Loge;
import static se.galvolin.quizcross.util.Toolkit.Logi;
import static se.galvolin.quizcross.util.Toolkit.Logv;
import static se.galvolin.quizcross.util.Toolkit.Logw;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.ServerException;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.requests.user.RequestUpdateUser;
import se.galvolin.davinci.util.Native;
import se.galvolin.quizcross.MagQuiz;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.popups.IPopupListener;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.social.facebook.tools.FacebookConnect;
import se.galvolin.quizcross.social.facebook.tools.FacebookHelper;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.views.AvatarView;

public class SettingsAccountActivity extends BaseFragmentActivity implements IPopupListener{
	
	private static final String tag = "SettingsAccountActivity";
	private TextView playerName;
	private RelativeLayout avatarChooser;
	private String password, repPassword, email;
	private CheckBox cbShareOnSocialMedia;
	private Button logoutBtn;
	/**
	 * user is the object returned by DaVinci.getUser(), which the checkbox listeners and the
	 * Facebook callback change at once. myUser comes from clone(), and the email/password checks
	 * compare against it; updateUserInfo edits it and sends it.
	 */
	private User user, myUser;
	private FacebookConnect connect;
	
	/**
	 * True while a Facebook connect or publish request started by the share checkbox is
	 * outstanding. Failure handlers use it to choose which checkbox to uncheck, and onCompleted
	 * uses it to decide whether the Facebook picture is switched on.
	 */
	private boolean pendingFbShare = false;
	/**
	 * Set by checkPassword and read by onBackPressed, the Save item and updateUserInfo; each check
	 * resets them before deciding.
	 */
	private boolean changedPassword = false, 
			passwordProblemWithMinChars = false,
			passwordProblemWithMatching = false;
	private boolean changedEmail = false,
			emailProblem = false;
	/**
	 * The prev/new pairs are compared by checkAvatar and checkShareOnSocialMedia to decide whether
	 * anything needs saving.
	 */
	private boolean changedAvatar = false, prevIsUsingFbImage = false, newIsUsingFbImage = false;
	private int prevAvatarId = 0, newAavatarId=0;
	private boolean changedShareOnSocialMedia = false, prevSharingOnSocial = false, newSharingOnSocial=false;
	
	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_settings_account);
		// Restores a pending share flow saved by onSaveInstanceState, so the Facebook result after
		// recreation still reverts the right checkbox.
		if(icicle!=null){
			pendingFbShare = icicle.getBoolean("pendingFbShare", false);
		}
		setupActionBarTitle();
		
		
		user = DaVinci.getUser();		
		myUser = DaVinci.getUser().clone();		
		// prevAvatarId is captured only here, so a later avatar pick is judged against the id held
		// when the screen was created.
		prevAvatarId = user.getAvatarId();
		Logw(tag, "prev AvatarId       : "+prevAvatarId);
		
		// The callback field's initializer has already run when the constructor ran, so it is not
		// null here. The setup calls that follow rely on user being assigned first.
		connect = new FacebookConnect(this, callback, false, icicle, user.getUserId());
		setupUserNamePasswordAndEmailHolder();
		setupAvatarChooserHolder();
		setupShareOnSocialMediaHolder();
		
		BaseFragmentActivity.fixBackgroundRepeat(findViewById(R.id.accountsettings_rootscroll));

		changeFonts((ViewGroup) this.findViewById(R.id.accountsettings_rootlinear).getParent());
		
	}
	@Override
	protected void myOnResume() {
		super.myOnResume();
		FlurryAgent.logEvent("View/AccountSettings");
		// Runs on every resume, including the return from the avatar picker, so the Facebook-image
		// and sharing baselines are re-read from the live user and preferences each time.
		prevIsUsingFbImage = user.isUsingFacebookImage();
		prevSharingOnSocial = SharedSettings.isSharingOnSocialMedia(getApplicationContext());
		Logw(tag, "prev IsUsingFbImage : "+prevIsUsingFbImage);
		Logw(tag, "prev SharingOnSocial: "+prevSharingOnSocial);
		
		newAavatarId = user.getAvatarId();
		newIsUsingFbImage = user.isUsingFacebookImage();
		newSharingOnSocial = SharedSettings.isSharingOnSocialMedia(getApplicationContext());
		Logw(tag, "new AvatarId       : "+newAavatarId);
		Logw(tag, "new IsUsingFbImage : "+newIsUsingFbImage);
		Logw(tag, "new SharingOnSocial: "+newSharingOnSocial);
		AvatarView userAvatar = (AvatarView)findViewById(R.id.accountsettings_myavatar);
		// Reloads the avatar so a choice made in the picker shows on return.
		userAvatar.loadUserAvatar(user,this);

		
	}

	private void setupActionBarTitle() {
		ActionBar ab = getSupportActionBar();
		
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview,null);
		customView.setText(this.getString(R.string.account_settings));
		customView.setTypeface(this.getTypeFace());
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);
	}
	
	private void setupUserNamePasswordAndEmailHolder(){
		playerName = (TextView) this.findViewById(R.id.accountsettings_playername);
		EditText password = (EditText) this.findViewById(R.id.accountsettings_newpass);
		avatarChooser = (RelativeLayout) this.findViewById(R.id.accountsettings_avatarchooser);
		
		// Snapshots the field texts here; checkEmail and checkPassword read the fields again
		// before anything is compared.
		this.password = password.getText().toString().trim();
		EditText repPassword = (EditText) this.findViewById(R.id.accountsettings_repeatpass);
		this.repPassword = repPassword.getText().toString().trim();
		EditText email = (EditText) this.findViewById(R.id.accountsettings_email);
		this.email = email.getText().toString().trim();
		
		logoutBtn = (Button) this.findViewById(R.id.accountsettings_logout);
		
		AvatarView userAvatar = (AvatarView)findViewById(R.id.accountsettings_myavatar);
		userAvatar.loadUserAvatar(user,this);
		
		playerName.setText(user.getUsername());
		email.setText(user.getEmail());
		
		// A player showing the Facebook picture cannot open the avatar picker until that checkbox
		// is cleared.
		avatarChooser.setEnabled(!user.isUsingFacebookImage());
		
		logoutBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// After DaVinci finishes logging out, the stored Facebook session for this user id
				// is cleared and a reboot is flagged before the screen closes.
				DaVinci.logoutUser(new Runnable() {
					
					@Override
					public void run() {
						FacebookHelper.clearSession(getApplicationContext(), user.getUserId());

						MagQuiz.setReboot(true);
						finish();
					}
				});
				
			}
		});
	}
	
	private void setupAvatarChooserHolder(){
		
		AvatarView fbAvatar = (AvatarView) this.findViewById(R.id.accountsettings_avatarfacebook_image);
		
		fbAvatar.loadFBAvatar(user.getFacebookId(),this);
		
		CheckBox cbUseFacebookImage = (CheckBox) this.findViewById(R.id.accountsettings_use_facebookimage_check);
		
		// The live Facebook-image listener is installed only for users with a non-empty Facebook
		// id. Otherwise setupShareOnSocialMediaHolder installs a connect-only listener on the same
		// checkbox.
		if(user.getFacebookId()!=null && !user.getFacebookId().equalsIgnoreCase("")){
			Logd(tag, "setupAvatarChooserHolder, fb is ok");

			cbUseFacebookImage.setChecked(user.isUsingFacebookImage());
			cbUseFacebookImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Logd(tag, "New state for using fbImage: "+isChecked);
					// Writes straight to the live user, so the avatar preview changes now; the
					// onDialogResult cancel path restores prevIsUsingFbImage.
					newIsUsingFbImage=isChecked;
					avatarChooser.setEnabled(!isChecked);				
					MainActivity.updateStatisticsGUI = true;
					user.setUsingFacebookImage(isChecked);
					AvatarView userAvatar = (AvatarView)findViewById(R.id.accountsettings_myavatar);
					userAvatar.loadUserAvatar(user,SettingsAccountActivity.this);
					if(isChecked){
						// setChecked(true) fires the share checkbox listener if its state changes,
						// which can start a publish-permission request or the connect inquiry.
						cbShareOnSocialMedia = (CheckBox)findViewById(R.id.accountsettings_fbenabled_check);
						cbShareOnSocialMedia.setChecked(true);	
						newSharingOnSocial=true;
					}
					else {
						newSharingOnSocial=false;
					}
					Logd(tag, "At the cbFacebookImage checked listener, newSharingOnSocial is "+newSharingOnSocial+" and newIsUsingFbImage is "+newIsUsingFbImage);
				}
			});
		}
		
		// This local variable shadows the field but looks up the same view id. The picker is
		// expected to change user's avatar id, which checkAvatar then reads.
		final RelativeLayout avatarChooser = (RelativeLayout)findViewById(R.id.accountsettings_avatarchooser);
		avatarChooser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.updateStatisticsGUI=true;
				Intent avatarPicker = new Intent(SettingsAccountActivity.this, SettingsAccountAvatarPickerActivity.class);
				startActivity(avatarPicker);
			}
		});
		
	}
	
	private void setupShareOnSocialMediaHolder(){
		
		
		Logd(tag, "Settings, prevSharingOnSocial ? "+prevSharingOnSocial);		
		
		cbShareOnSocialMedia = (CheckBox) this.findViewById(R.id.accountsettings_fbenabled_check);
		// This value only stands for users without a Facebook id; the linked branch below
		// overwrites it from the stored preference.
		cbShareOnSocialMedia.setChecked(prevSharingOnSocial);
		
		if(user.getFacebookId()!=null && !user.getFacebookId().equalsIgnoreCase("")){

			Logd(tag, "FB is OK so, I will set the shareOnSocial from the SharedPrefs ("+SharedSettings.isSharingOnSocialMedia(getApplicationContext())+")");

			cbShareOnSocialMedia.setChecked(SharedSettings.isSharingOnSocialMedia(getApplicationContext()));
			
			cbShareOnSocialMedia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					newSharingOnSocial = isChecked;
					Logd(tag, "I changed the checked status to "+isChecked+", so newSharingOnSocial is now "+newSharingOnSocial);
					if(isChecked) {
						Logd(tag, "enabling social media share");
						// Stops a second Facebook request from starting while one is already
						// outstanding.
						if(!pendingFbShare){

							Session session = Session.getActiveSession();
							// Set before the branch so that the connect-inquiry path leaves it
							// true until callback reports back. With an open session, it stays
							// true only if requestPublishPermissions returns true. A false return
							// stores sharing as enabled at once.
							pendingFbShare = true;
							if (session != null && session.isOpened()){
								pendingFbShare = connect.requestPublishPermissions(session);
								if(!pendingFbShare) {
									SharedSettings.setSharingOnSocialMedia(getApplicationContext(), true);
								}
							}
							else {
								connect.showFaceBookConnectInquiry();
							}

						}
					}
					else {
						Logd(tag, "disabling social media share");
						// Unchecking writes the preference immediately, before any save or
						// confirm.
						SharedSettings.setSharingOnSocialMedia(getApplicationContext(), false);
					}
				}
			});
			
			
			RelativeLayout facebookRow = (RelativeLayout) this.findViewById(R.id.accountsettings_facebookrow);
			facebookRow.setVisibility(View.VISIBLE);
			TextView facebookHeader = (TextView) this.findViewById(R.id.accountsettings_fbheader);
			facebookHeader.setVisibility(View.VISIBLE);
		}
		else {
			// Without a Facebook id, the live user is forced off the Facebook picture and the
			// Facebook row and header are hidden.
			user.setUsingFacebookImage(false);
			
			CheckBox cbForFbImage = (CheckBox) this.findViewById(R.id.accountsettings_use_facebookimage_check);
			cbForFbImage.setChecked(false);
			cbForFbImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking the box here only starts the connect inquiry when no session is
					// open. The picture is switched on later, in callback.onCompleted.
					Session session = Session.getActiveSession();

					if(isChecked){ 
						if(session==null || !session.isOpened()) {
							connect.showFaceBookConnectInquiry();
						}
					}
				}
			});
			
			RelativeLayout facebookRow = (RelativeLayout) this.findViewById(R.id.accountsettings_facebookrow);
			facebookRow.setVisibility(View.GONE);
			TextView facebookHeader = (TextView) this.findViewById(R.id.accountsettings_fbheader);
			facebookHeader.setVisibility(View.GONE);
			
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves both the connector state and pendingFbShare so recreation can resume the Facebook
		// flow, which myOnCreate restores.
		connect.onSaveInstanceState(outState);
		outState.putBoolean("pendingFbShare", pendingFbShare);
		super.onSaveInstanceState(outState);
	}



	
	/**
	 * Unchecking a box fires its listener if the state changes. Unchecking the share box thus also
	 * writes sharing=false through its listener.
	 */
	private void handleFbError(String msg) {

		Loge(tag, msg);
		connect.handleFbError(null);

		if(!pendingFbShare){
			CheckBox cbForFbImage = (CheckBox) this.findViewById(R.id.accountsettings_use_facebookimage_check);
			cbForFbImage.setChecked(false);
		}
		else {
			CheckBox fbEnabled = (CheckBox) this.findViewById(R.id.accountsettings_fbenabled_check);
			fbEnabled.setChecked(false);
		}
		
		pendingFbShare = false;
	}

	
	/**
	 * Receives the result of the Facebook connect flow started from either checkbox. Success
	 * pushes the Facebook id to the server; failure unchecks whichever box started it.
	 */
	private final FacebookConnect.FacebookConnectListener callback = new FacebookConnect.FacebookConnectListener(){
		
		@Override
		public void onFailed() {
			if(!pendingFbShare){
				CheckBox cbForFbImage = (CheckBox) SettingsAccountActivity.this.findViewById(R.id.accountsettings_use_facebookimage_check);
				cbForFbImage.setChecked(false);
			}
			else {
				CheckBox fbEnabled = (CheckBox) SettingsAccountActivity.this.findViewById(R.id.accountsettings_fbenabled_check);
				fbEnabled.setChecked(false);
			}
			
			pendingFbShare = false;
		}
		
		@Override
		public void onCompleted(final GraphUser fbUser, Response response) {
			
			try {
				// A null fbUser or an error response goes to handleFbError. Any exception thrown
				// in this block is caught below and goes there too.
				if(fbUser!=null && response.getError()==null) {
					
					user.setFacebookId(fbUser.getId());
					if(!pendingFbShare){
						user.setUsingFacebookImage(true);
					}
					
					
					// Sends the live user, now carrying the Facebook id, to the server. The
					// Facebook session is saved right after scheduling, without waiting for this
					// reply.
					DaVinci.getExecutor().scheduleRequest(new RequestUpdateUser(user), new RequestCallback<User>(ServerException.ServerResponse.WRONG_USER) {

						@Override
						public void received(DomainRequest<User> request, User response) {
							// Only when the share flow started this does a recorded publish cancel
							// keep sharing off in this branch. The unconditional lines below then
							// switch on both the picture and sharing.
							if(!pendingFbShare){
								user.setUsingFacebookImage(true);
							}else{
								if(!SharedSettings.isFacebookPublishCancelled(getApplicationContext())){
									SharedSettings.setSharingOnSocialMedia(getApplicationContext(), true);
								}
							}

							pendingFbShare = false;
							Logd(tag, "Succeessfully connected to FB");

							user.setUsingFacebookImage(true);
							SharedSettings.setSharingOnSocialMedia(getApplicationContext(), true);
							DaVinci.updateUser(user);
							
							// These setChecked calls fire the listeners installed at creation if
							// the box state changes. The avatar chooser is disabled to match the
							// Facebook picture.
							CheckBox cbUseFacebookImage = (CheckBox)findViewById(R.id.accountsettings_use_facebookimage_check);
							cbUseFacebookImage.setChecked(true);
							
							avatarChooser.setEnabled(false);

							
							cbShareOnSocialMedia = (CheckBox)findViewById(R.id.accountsettings_fbenabled_check);
							cbShareOnSocialMedia.setChecked(true);
							newSharingOnSocial = true;
							
						
							// The first successful connect reports playing once and sets a stored
							// flag, so later connects skip the report.
							if(!SharedSettings.getHasReportedFacebookConnected(SettingsAccountActivity.this)) {
								Logi(tag, "Flag for FB report connect was false");
								FacebookHelper.reportPlayingQuizCross(getApplicationContext(), user.getUserId());
								SharedSettings.setHasReportedFacebookConnected(SettingsAccountActivity.this, true);
								newSharingOnSocial = true;
								Logd(tag, "I set newSharingOnSocial to "+newSharingOnSocial);

							}
							
						}

						@Override
						public boolean onServerException(ServerException e) {
							return false;
						}

						@Override
						public boolean onConnectorException(ConnectorException e) {
							
							// A connection failure undoes the flow: it stops the connector,
							// unchecks the box that started it, clears pending, and closes the
							// Facebook session and clears its token.
							connect.stopConnect();
			
							if(!pendingFbShare){
								CheckBox cbForFbImage = (CheckBox) SettingsAccountActivity.this.findViewById(R.id.accountsettings_use_facebookimage_check);
								cbForFbImage.setChecked(false);
							}
							else {
								CheckBox fbEnabled = (CheckBox) SettingsAccountActivity.this.findViewById(R.id.accountsettings_fbenabled_check);
								fbEnabled.setChecked(false);
							}
							
							pendingFbShare = false;
							Session session = Session.getActiveSession();
							if(session!=null){
								session.closeAndClearTokenInformation();
							}
							
							return true;
						}
					});
					
					/* Save the Session to the local preferences */
					FacebookHelper.saveSession(getApplicationContext(), Session.getActiveSession(), user.getUserId());
				} else {
					// getErrorMessage is used only when an error object exists; otherwise null is
					// logged.
					handleFbError(response.getError()!=null ? response.getError().getErrorMessage() : null);
				}
			}
			catch(Exception e) {
				handleFbError(e.getMessage());
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		// The connector needs the activity's start/stop and result callbacks so its session sees
		// lifecycle changes and login results come back through onActivityResult.
		connect.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		connect.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		connect.onActivityResult(requestCode, resultCode, data);
	}
	
	private void checkEmail(){
		emailProblem = false;
		changedEmail = false;
		
		EditText emailEdit = (EditText) findViewById(R.id.accountsettings_email);
		String newEmail = emailEdit.getText().toString().trim();
		this.email = newEmail;
		
		if (newEmail.equals(myUser.getEmail())) {
			changedEmail = false;
		} else {                                                
			if (!Toolkit.isEmailValid(newEmail)) {
				emailProblem = true;
			} else {
				changedEmail = true;
			}
		}
	}
	
	/**
	 * Checks run in order: empty, then mismatch, then validity. So "abc" against "abd" reports a
	 * mismatch before any length rule is tried.
	 */
	private void checkPassword(){
		passwordProblemWithMatching = false;
		passwordProblemWithMinChars = false;
		changedPassword = false;
		
	    EditText passwordEdit = (EditText) findViewById(R.id.accountsettings_newpass);
	    String newPassword = passwordEdit.getText().toString().trim();
	    password = newPassword;
	    	    
	    EditText repeatPasswordEdit = (EditText) findViewById(R.id.accountsettings_repeatpass);
	    String newRepeatPassword = repeatPasswordEdit.getText().toString().trim();
	    repPassword = newRepeatPassword;
	    
	    // An empty field means keep the current password: myUser's password is copied in and no
	    // change is flagged.
	    if (password.equals("")) {
	        changedPassword = false;
	        password = myUser.getPassword();
	        repPassword = password;
	        changedPassword = false;
	    } else {
	        if (!password.equals(repPassword)) {
	            passwordProblemWithMatching = true;
	            changedPassword = false;
	        } else {
	            if (!User.validatePassword(password)) {
	                passwordProblemWithMinChars = true;
	                changedPassword = false;
	            } else {
	                changedPassword = true;
	            }
	        }
	    }
	    
	}
	
	/**
	 * A Facebook-picture difference wins. In that case newAavatarId keeps the value read at
	 * resume, and the id is refreshed only in the branch below.
	 */
	private void checkAvatar(){
		if(prevIsUsingFbImage!=newIsUsingFbImage) {
			changedAvatar = true;
			Logd(tag, "Different isUsingFbImage, prev: "+prevIsUsingFbImage+", new: "+newIsUsingFbImage);
		}
		else if(prevAvatarId != user.getAvatarId()) {
			newAavatarId = user.getAvatarId();
			changedAvatar = true;
			Logd(tag, "Different avatarId , prev:"+prevAvatarId+", new: "+newAavatarId);
		}
		else {
			changedAvatar=false;
		}
		Logv(tag,"Has the avatar changed ? "+changedAvatar);
	}
	
	/**
	 * Compares against the baseline re-read at the last resume, not at creation.
	 */
	private void checkShareOnSocialMedia(){
		

		Logd(tag, "CheckShareOnSocialMedia, prev: "+prevSharingOnSocial+", new: "+newSharingOnSocial);

		if(prevSharingOnSocial!=newSharingOnSocial) {
			changedShareOnSocialMedia=true;
		}
		else {
			changedShareOnSocialMedia=false;
		}
		Logv(tag, "Has the shareOnSocialMedia changed ? "+changedShareOnSocialMedia);
	}
		
	/**
	 * Only flagged changes are copied onto myUser, and the sharing preference is written locally.
	 * The server update is sent only when at least one flag is set.
	 */
	private void updateUserInfo(){
		if(changedEmail) {
			Logd(tag, "I changed the email !");
			myUser.setEmail(email);
		}
		if(changedPassword){
			Logd(tag, "I changed the password !");

			// The password is stored after Native.encode, not as typed.
			myUser.setPassword(Native.encode(password));
		}
		Logd(tag, "Prev avatar         was "+prevAvatarId+" and the new one is "+newAavatarId);
		Logd(tag, "Prev isUsingFbImage was "+prevIsUsingFbImage+" and the new one is "+newIsUsingFbImage);
		if(changedAvatar) {
			Logd(tag, "I changed the avatar !");

			myUser.setUsingFacebookImage(newIsUsingFbImage);
			myUser.setAvatarId(newAavatarId);
		}
		if(changedShareOnSocialMedia) {
			Logd(tag, "I changed the shareOnSocialMedia !");

			SharedSettings.setSharingOnSocialMedia(getApplicationContext(), newSharingOnSocial);	
		}
		if(!changedPassword && !changedEmail && !changedAvatar && !changedShareOnSocialMedia){
			Logd(tag, "No need to update the user");

		}
		else {
			Logd(tag, "I should update updated the user");

			DaVinci.updateUser(myUser);
		}
	}
	
	@Override
	public void onBackPressed() {
			
		// The four checks must run before the flags below are read, because each resets its own
		// flags and reads the fields again.
		checkEmail();
		checkPassword();
		checkAvatar();
		checkShareOnSocialMedia();
		
		Logw(tag, "new AvatarId       : "+newAavatarId);
		Logw(tag, "new IsUsingFbImage : "+newIsUsingFbImage);
		Logw(tag, "new SharingOnSocial: "+newSharingOnSocial);
		
		
		Logd(tag, "onBackPressed, changePassword is "+changedPassword+", changedEmail is "+changedEmail+", changeAvatar is "+changedAvatar+", changeShareOnSocialMedia is "+changedShareOnSocialMedia);
		
		PopupDialogData dialogData;
		// Only one error popup is queued: an email problem is shown before a mismatch, and a
		// mismatch before the password rule. The screen stays open.
		if (emailProblem || passwordProblemWithMatching || passwordProblemWithMinChars) {
			if (emailProblem) {
				dialogData = new PopupDialogData(23, this);
				getPopupHandler().addPopup(dialogData);
			} else if (passwordProblemWithMatching) {
		        dialogData = new PopupDialogData(22, this);
				getPopupHandler().addPopup(dialogData);
		    } else if (passwordProblemWithMinChars) {
		        dialogData = new PopupDialogData(21, this);
				getPopupHandler().addPopup(dialogData);
		    }
		} else {
		    // If anything changed, popup 20 asks for confirmation and onDialogResult finishes the
		    // screen. With no changes, back behaves normally.
		    if(changedPassword || changedEmail || changedShareOnSocialMedia || changedAvatar){
		        dialogData = new PopupDialogData(20, this);
				getPopupHandler().addPopup(dialogData);
		    }
		    else {
				Logd(tag, "Normal back");

		    	super.onBackPressed();
		    }
		}
	}
	
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {

	    SubMenu subMenu1 = menu.addSubMenu(getText(R.string.save));
	    MenuItem subMenu1Item = subMenu1.getItem();
	    // Same validation and popup choice as onBackPressed, except that with no changes nothing
	    // happens and the screen stays open.
	    subMenu1Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				checkEmail();
				checkPassword();
				checkAvatar();
				checkShareOnSocialMedia();
				
				
				Logd(tag, "onMenuItemClick, changePassword is "+changedPassword+", changedEmail is "+changedEmail+", changeAvatar is "+changedAvatar+", changeShareOnSocialMedia is "+changedShareOnSocialMedia);
				
				PopupDialogData dialogData;
				if (emailProblem || passwordProblemWithMatching || passwordProblemWithMinChars) {
					if (emailProblem) {
						dialogData = new PopupDialogData(23, SettingsAccountActivity.this);
						getPopupHandler().addPopup(dialogData);
					} else if (passwordProblemWithMatching) {
				        dialogData = new PopupDialogData(22, SettingsAccountActivity.this);
						getPopupHandler().addPopup(dialogData);
				    } else if (passwordProblemWithMinChars) {
				        dialogData = new PopupDialogData(21, SettingsAccountActivity.this);
						getPopupHandler().addPopup(dialogData);
				    }
				} else {
				    if(changedPassword || changedEmail || changedShareOnSocialMedia || changedAvatar){
					   dialogData = new PopupDialogData(20, SettingsAccountActivity.this);
					   getPopupHandler().addPopup(dialogData);
				    }
				    else {
						Logd(tag, "There were no changes at anything when I clicked on save.");
				    }
				}
				return false;
			}
	    });
	    subMenu1Item.setIcon(R.drawable.ic_save);
	    subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	  }
	@Override
	public void onDialogResult(int popupId, int resultCode, Object data) {
		
		// Popup 20 result 0 saves through updateUserInfo. Result 1 or -1 restores the live user's
		// avatar id, picture flag and sharing preference to the prev values, then sends myUser,
		// whose avatar fields updateUserInfo has not touched. Any other result leaves the screen
		// open.
		if(popupId == 20){
			if (resultCode == 0){
				Logw(tag, "new AvatarId       : "+user.getAvatarId());
				Logw(tag, "new IsUsingFbImage : "+newIsUsingFbImage);
				Logw(tag, "new SharingOnSocial: "+newSharingOnSocial);
				updateUserInfo();
				finish();
			}
			else if(resultCode == 1 || resultCode == -1){

				Logw(tag, "prev AvatarId       : "+prevAvatarId);
				Logw(tag, "prev IsUsingFbImage : "+prevIsUsingFbImage);
				Logw(tag, "prev SharingOnSocial: "+prevSharingOnSocial);
				
				Logw(tag, "new AvatarId       : "+newAavatarId);
				Logw(tag, "new IsUsingFbImage : "+newIsUsingFbImage);
				Logw(tag, "new SharingOnSocial: "+newSharingOnSocial);
				
				user.setAvatarId(prevAvatarId);
				user.setUsingFacebookImage(prevIsUsingFbImage);
				SharedSettings.setSharingOnSocialMedia(getApplicationContext(), prevSharingOnSocial);
				Logd(tag, "I reverted the user back to his previous values");
				DaVinci.updateUser(myUser);
				finish();
			}
		}
		else if(popupId == 22){

			// Popups 21, 22 and 23 only log; the player stays on the screen to correct the input.
			if(resultCode == 0){
				Logd(tag, "clicked at ok");

			}
		}
		else if(popupId == 21){
			if(resultCode == 0) {
				Logd(tag, "clicked at ok");
			}
		}
		else if(popupId == 23){
			if(resultCode == 0){
				Logd(tag, "clicked at ok");
			}
		}
		
	}

	
	@Override
	public boolean runAnimation(int popupId) {
		// Popups from this screen are shown without animation.
		return false;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Requests a garbage collection after teardown.
		System.gc();
	}
}
