/*
 * Wraps the Facebook Android SDK session so that a user's login can be opened, cached, restored
 * and cleared, and posts game events to that user's Graph API timeline. Session state lives in two
 * places: the SDK's static active session, and a per-user token and expiry in SharedSettings.
 * saveSession writes those stored values, restoreSession reads them back to reopen a session, and
 * clearSession wipes both places. The four report methods first check the social-sharing setting
 * and fall back to restoreSession when no session is active. They then need an opened session that
 * holds every permission in REQUIRED_PERMISSIONS, and send an asynchronous POST whose callback
 * only logs the returned id or error. shareAchievementToWall skips those checks and posts with the
 * session and callback that the caller passes in.
 */
package se.galvolin.quizcross.social.facebook.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.Callback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import se.galvolin.davinci.DaVinciConstants;
import se.galvolin.davinci.connector.domains.AchievementDomain;
import se.galvolin.davinci.util.Util;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.Toolkit;

public class FacebookHelper {
	
	private final static String tag = "FacebookHelper";
	/**
	 * The achievement name built in reportAchievementUnlocked is appended directly after the
	 * trailing "name=".
	 */
	private final static String unlockAchievementURL = "http://social.example/facebook/timeline/quizcross/achievement.jsp?name=";
	public final static int REAUTH_ACTIVITY_CODE = 100;
	public final static int FACEBOOK_CONNECT = 777;
	
	/**
	 * isSubsetOf checks a session against this list before anything is published. restoreSession
	 * declares it on a restored token unless publishing was cancelled in settings.
	 */
	public final static List<String> REQUIRED_PERMISSIONS = Arrays.asList("publish_actions");
	

	/** Returns the active session, or creates a new one if none is usable. */
	private static Session createSession (Activity activity) {
		// The current session is reused unless it is missing, closed or still OPENING; in those
		// cases a fresh one replaces it.
		Session session = Session.getActiveSession();
		
		if( session == null || session.isClosed() == true || session.getState() == SessionState.OPENING == true ) {
			session = new Session(activity);
			
			// A newly built session can come up as CREATED_TOKEN_LOADED when a cached token
			// exists. That token is cleared and a blank session is built, so login starts over.
			if( session.getState() == SessionState.CREATED_TOKEN_LOADED ) {
				
				session.closeAndClearTokenInformation();
				session = new Session(activity);
			}
			
			// Registering the session makes later Session.getActiveSession calls in this class
			// return it.
			Session.setActiveSession(session);
		}
		
		return session;
	}
	
	/** Re-Acquires a session or creates a new and opens it. */
	public static Session acquireSession(Activity activity, StatusCallback sessionCallback) {
		
		Session session = createSession(activity);
		
		// A session that is neither opened nor closed is still in its created state, so it is
		// opened for read here with the caller's callback. Any other state goes through
		// openActiveSession with the login UI allowed.
		if( !session.isOpened() && !session.isClosed() ) {
			
			Session.OpenRequest openRequest = new Session.OpenRequest(activity).setCallback(sessionCallback);
			session.openForRead(openRequest);
			
		} else {			
			
			Session.openActiveSession(activity, true, sessionCallback);
		}
		
		return session;
	}
	
	/**
	 * Rebuilds a session from the token and expiry that saveSession stored for this user. It
	 * returns null when no token is stored or when any step throws; every caller in this class
	 * passes a null callback.
	 */
	public static Session restoreSession(Context context, StatusCallback sessionCallback, long userId){
		
		Session session = null;
		try {
			String token = SharedSettings.getFbToken(context, userId);
			Date expires = new Date(SharedSettings.getFbExpires(context, userId));
			if (token != null && expires != null) {
				
				// REQUIRED_PERMISSIONS is attached only when publishing has not been cancelled.
				// The report methods later compare the session's permissions against that same
				// list.
				AccessToken acc = AccessToken.createFromExistingAccessToken(token, expires, null, 
						null, SharedSettings.isFacebookPublishCancelled(context)?null:REQUIRED_PERMISSIONS);
				Session.openActiveSessionWithAccessToken(context, acc, sessionCallback);
				// The result of openActiveSessionWithAccessToken is not kept, so the session is
				// read back from the active slot.
				session = Session.getActiveSession();
				
			}
		} catch (Exception e) {
			Toolkit.Logd(tag, "Failed to restore cached facebook session.");
		}
		
		return session;
	}
	
	/**
	 * Stores the token and the expiry in milliseconds under userId, which is what restoreSession
	 * reads. If either value is null nothing is written, and the earlier stored values stay.
	 */
	public static void saveSession(Context context, Session session, long userId){
		String token = session.getAccessToken();
		Date expires = session.getExpirationDate();
	
		if (token != null && expires != null) {
			SharedSettings.setFbToken(context, token, userId);
			SharedSettings.setFbExpires(context, expires.getTime(), userId);
		}
	}
	
	public static void clearSession(Context context, long userId){
		Session session = Session.getActiveSession();
		// Only an OPENED session is closed. The stored token and expiry are reset even when no
		// session is active, with -1 marking that no expiry is stored.
		if (session != null && session.getState() == SessionState.OPENED) {
			session.closeAndClearTokenInformation();
		}
		SharedSettings.setFbToken(context, null, userId);
		SharedSettings.setFbExpires(context, -1, userId);
	}

	/**
	 * Fetches only the age_range field of "me" and stores the profile that
	 * DaVinciConstants.calculateUserProfile derives from it. It is stored in
	 * SharedSettings.userProfile, keyed by the user id as a string.
	 */
	public static void updateAgeRangeAsync(final Context context, final long userId){
		if(SharedSettings.isSharingOnSocialMedia(context)){

			Session session = Session.getActiveSession();
			if (session == null) {
				session = restoreSession(context, null, userId); //Try to recover an earlier session
			}
			if (session != null && session.isOpened()) {
				
				final Bundle parameters = new Bundle();
				parameters.putString("fields","age_range");

				Request request = new Request (
						session,
						"me", 
						parameters, 
						HttpMethod.GET, 
						new Request.Callback() {
							
							@Override
							public void onCompleted(Response response) {
								// A missing graph object or property throws here; the exception is
								// printed and the stored profile stays unchanged.
								try {
									Object o = response
											.getGraphObject()
											.getProperty("age_range");
									// Only a JSONObject value is used; any other type of age_range
									// value is ignored.
									if(o instanceof JSONObject){
										SharedSettings.userProfile.set(
												Long.toString(userId),
												DaVinciConstants
												.calculateUserProfile((JSONObject)o));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

				request.executeAsync();
			}
		}
	}
	
	/**
	 * Posts to me/mag-ttq:complete, with the achievement identified by the URL above plus its
	 * name.
	 */
	public static void reportAchievementUnlocked (final Context appcontext, AchievementDomain ad, final long userId){
		
		Toolkit.Logd(tag, "Will report Achievement Unlocked -> " +SharedSettings.isSharingOnSocialMedia(appcontext));
		if( SharedSettings.isSharingOnSocialMedia(appcontext) ) {
			
			Session session = Session.getActiveSession();
			if (session == null) {
				session = restoreSession(appcontext, null, userId); //Try to recover an earlier session
			}
			if( session != null && session.isOpened() ) {
				
				List<String> perm = session.getPermissions();
				if( isSubsetOf(REQUIRED_PERMISSIONS, perm) ) {
					
					Bundle params = new Bundle();
					String achName = ad.getName();
					// Levels above 1 are added as a suffix: a name N at level 3 becomes "N.3",
					// while level 1 or lower stays "N".
					if (ad.getLevel() > 1) {
						achName += "."+ad.getLevel();
					}
					params.putString("game_achievement", unlockAchievementURL + achName);
					// The access token is sent as an explicit parameter as well as through the
					// session passed to Request.
					params.putString("access_token", session.getAccessToken());

					Callback postCallback = new Request.Callback() {
						
						@Override
						public void onCompleted(Response response) {
							// A response without a graph object is dropped silently in this
							// method, whereas the other report methods log it.
							if (response.getGraphObject()!=null ) {
								
								com.facebook.model.GraphObject graphO = response.getGraphObject();
								JSONObject jO = graphO.getInnerJSONObject();
								
								String postId = null;

								try {
									// If the response has no "id", the JSON error is logged and
									// postId stays null; the error check below still runs.
									postId = jO.getString("id");
								}catch(JSONException e) {
									Toolkit.Loge(tag, "JSON error " + e.getMessage());
								}

								FacebookRequestError error = response.getError();
								if (error != null) {
									Toolkit.Loge(tag, error.getErrorMessage());
								} 
								else {
									Toolkit.Logd(tag, "postid: "+postId);
								}
							}
						}
					};
					
					Request request = new Request(session, "me/mag-ttq:complete", params, HttpMethod.POST, postCallback);
					// RequestAsyncTask runs the request in the background and calls postCallback
					// when it completes.
					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
					
				}
			}
		}
	}

	/**
	 * Same flow as reportAchievementUnlocked, but it posts the play action to me/mag-ttq:play with
	 * a fixed game object URL.
	 */
	public static void reportPlayingQuizCross (final Context appcontext, final long userId){
		Toolkit.Logd(tag, "Will report playing quizcross -> "+SharedSettings.isSharingOnSocialMedia(appcontext));
		if( SharedSettings.isSharingOnSocialMedia(appcontext) ) {

			Session session = Session.getActiveSession(); 
			if( session == null)
				session = restoreSession(appcontext, null, userId); //Try to recover an earlier session

			if( session != null && session.isOpened() ) {

				List<String> perm = session.getPermissions();
				if( isSubsetOf(REQUIRED_PERMISSIONS, perm) ) {

					Bundle params = new Bundle();
					params.putString("game", "http://social.example/facebook/timeline/quizcross/game.jsp?a=asd");
					params.putString("access_token", session.getAccessToken());

					Callback postCallback = new Request.Callback() {

						@Override
						public void onCompleted(Response response) {
							if (response.getGraphObject()!=null ) {

								com.facebook.model.GraphObject graphO = response.getGraphObject();
								JSONObject jO = graphO.getInnerJSONObject();

								String postId = null;
								
								try {
									postId = jO.getString("id");
								} catch (JSONException e) {
									e.printStackTrace();
									Toolkit.Logd(tag, "JSON error " + e.getMessage());
								}

								FacebookRequestError error = response.getError();
								if (error != null) {
									Toolkit.Logd(tag, error.getErrorMessage());
								} 
								else {
									Toolkit.Logd(tag, "postid: "+postId);
								}
							}
							else {
								Toolkit.Loge(tag, "Response object was null !");
							}
						}
					};


					Request request = new Request(session, "me/mag-ttq:play", params,
							HttpMethod.POST, postCallback);

					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
				}
			}
			else {
				// Only an unusable session is logged. A session that lacks the publish permission
				// returns without any log.
				Toolkit.Loge(tag, "Session is NOT valid" );
			}
		}
	}

	
	/**
	 * Posts the beat action to me/mag-ttq:beat, passing facebookID as the "profile" object. It
	 * captures that ID so the callback can log it.
	 */
	public static void reportQuizWin (final Context appcontext, final String facebookID, final long userId){
		Toolkit.Logd(tag, "Will report a win -> "+SharedSettings.isSharingOnSocialMedia(appcontext));
		if( SharedSettings.isSharingOnSocialMedia(appcontext) ) {

			Session session = Session.getActiveSession();
			if (session == null) {
				session = restoreSession(appcontext, null, userId); //Try to recover an earlier session
			}
			if( session != null && session.isOpened() ) {

				List<String> perm = session.getPermissions();
				if( isSubsetOf(REQUIRED_PERMISSIONS, perm) ) {

					Bundle params = new Bundle();
					params.putString("profile", facebookID);
					params.putString("access_token", session.getAccessToken());

					Callback postCallback = new Request.Callback() {
						
						@Override
						public void onCompleted(Response response) {
							Toolkit.Logd(tag, "Completed report of win over "+facebookID);
							if (response.getGraphObject()!=null ) {

								
								com.facebook.model.GraphObject graphO = response.getGraphObject();
								JSONObject jO = graphO.getInnerJSONObject();

								String postId = null;
								try {
									postId = jO.getString("id");
								} catch (JSONException e) {
									e.printStackTrace();
									Toolkit.Logd(tag, "JSON error " + e.getMessage());
								}

								FacebookRequestError error = response.getError();
								if (error != null) {
									Toolkit.Logd(tag, error.getErrorMessage());
								} 
								else {
									Toolkit.Logd(tag, "postid: "+postId);
								}
							}
							else {
								Toolkit.Loge(tag, "Response object was null !");
								Toolkit.Loge(tag, "response: "+response.toString()+" r:"+response.getError().getErrorMessage());
							}
						}
					};


					Request request = new Request(session, "me/mag-ttq:beat", params,
							HttpMethod.POST, postCallback);

					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
				}
			}
			else {
				Toolkit.Loge(tag, "Session is NOT valid" );
			}
		}
	}

	
	/**
	 * Posts the invite action to me/mag-ttq:invite. It has the same session, permission and
	 * logging steps as reportQuizWin, with facebookID as the "profile" object.
	 */
	public static void reportInvite (final Context appcontext, final String facebookID, final long userId){
		Toolkit.Logd(tag, "Will report an invite -> "+SharedSettings.isSharingOnSocialMedia(appcontext));
		if( SharedSettings.isSharingOnSocialMedia(appcontext) ) {

			Session session = Session.getActiveSession(); 
			if( session == null)
				session = restoreSession(appcontext, null, userId); //Try to recover an earlier session

			if( session != null && session.isOpened() ) {

				List<String> perm = session.getPermissions();
				if( isSubsetOf(REQUIRED_PERMISSIONS, perm) ) {

					Bundle params = new Bundle();
					params.putString("profile", facebookID);
					params.putString("access_token", session.getAccessToken());

					Callback postCallback = new Request.Callback() {
						
						@Override
						public void onCompleted(Response response) {
							Toolkit.Logd(tag, "Completed report of invite");
							if (response.getGraphObject()!=null ) {

								
								com.facebook.model.GraphObject graphO = response.getGraphObject();
								JSONObject jO = graphO.getInnerJSONObject();

								String postId = null;
								try {
									postId = jO.getString("id");
								} catch (JSONException e) {
									e.printStackTrace();
									Toolkit.Logd(tag, "JSON error " + e.getMessage());
								}

								FacebookRequestError error = response.getError();
								if (error != null) {
									Toolkit.Logd(tag, error.getErrorMessage());
								} 
								else {
									Toolkit.Logd(tag, "postid: "+postId);
								}
							}
							else {
								Toolkit.Loge(tag, "Response object was null !");
							}
						}
					};


					Request request = new Request(session, "me/mag-ttq:invite", params,
							HttpMethod.POST, postCallback);

					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
				}
			}
			else {
				Toolkit.Loge(tag, "Session is NOT valid" );
			}
		}
	}
	
	/**
	 * Both lowercase calls pass Locale.ENGLISH explicitly, so the names built here do not depend
	 * on the device locale.
	 */
	@SuppressLint("DefaultLocale")
	public static void shareAchievementToWall (Session session, Context appcontext, AchievementDomain adomain, Callback callback ){
		
		// The sharing setting is only logged here, not enforced. No permission check is made
		// either, so the caller's session and callback are used as given.
		Toolkit.Logd(tag, "Will share an achievement to wall -> "+SharedSettings.isSharingOnSocialMedia(appcontext));
		
		long stepsGoal = adomain.getSteps();
		// The number shown in the description depends on the achievement. DABOMB uses level times
		// 1000, so level 2 gives 2000. SPELLBOUND divides the steps by 3600 with integer division,
		// so 7200 gives 2 and 5000 gives 1.
		if(adomain.getName().equals("DABOMB")) {
			stepsGoal = adomain.getLevel()*1000;
		}
		else if("SPELLBOUND".equals(adomain.getName())){
			stepsGoal =	stepsGoal / 3600;
		}
		Bundle params = new Bundle();
		
		// The resource key is lowercased with Locale.ENGLISH, as the picture URL below is.
		String a = "achievement_"+adomain.getName().toLowerCase(Locale.ENGLISH);
		// The resource name is built at run time, so a name N gives "achievement_n_name". If no
		// such string resource exists, getIdentifier returns 0 and getString throws
		// Resources.NotFoundException.
		String aName = appcontext.getString(appcontext.getResources().getIdentifier(a+"_name", "string",  appcontext.getPackageName() ) );
		// The level is appended in the form returned by Util.intToRoman.
		aName += Util.intToRoman(adomain.getLevel());
		// The description resource is a format string, and stepsGoal is its only argument.
		String aDesc = appcontext.getString(appcontext.getResources().getIdentifier(a+"_description", "string",  appcontext.getPackageName() )
				,stepsGoal);
		params.putString("description",  aDesc);
		// The post title reads as the completed text, then " - ", then the name with its level,
		// then "!".
		params.putString("name", appcontext.getResources().getString(R.string.achievement_completed_text)+" - "+aName+"!");

		params.putString("link", "http://www.game.example/");
		// The picture file name is the lowercase name, a dot, and the level. Unlike the unlock
		// name, the level is always present here, so level 1 gives ".1.png".
		params.putString("picture","http://social.example/facebook/img/achievements/quizcross/achievement_icon_"+adomain.getName().toLowerCase(Locale.ENGLISH)+"."+adomain.getLevel()+".png");
		
		Toolkit.Logd(tag, "image: http://social.example/facebook/img/achievements/quizcross/achievement_icon_"+adomain.getName().toLowerCase(Locale.ENGLISH)+"."+adomain.getLevel()+".png");
		
		// The post goes to me/feed and the outcome is delivered to the caller's callback.
		Request request = new Request(session, "me/feed", params,
				HttpMethod.POST, callback);

		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	
	/**
	 * Both conditions must hold: every required permission is present and the session is opened.
	 * The session must not be null.
	 */
	public static boolean validateSessionPublish(Session session){
		List<String> perm = session.getPermissions();
		return (isSubsetOf(REQUIRED_PERMISSIONS, perm) && session.isOpened());

	}
	
	/**
	 * Checks each element of subset with contains on superset and stops at the first one missing.
	 * An empty subset returns true, and superset must be non-null.
	 */
	private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
}
