/*
 * Shows one achievement, found by the "name" intent extra, as a pager of its levels with a dot
 * indicator. The Facebook and Twitter share buttons are enabled only for completed levels and are
 * re-evaluated on each page change. A Facebook share posts directly when an open session has
 * publish rights; otherwise it asks FacebookConnect to log in or to request permissions, and the
 * connect callback later posts the level on the current pager page. A static pendingShareFb flag
 * stops a second Facebook share from starting while one is running. It is cleared by the share
 * callback, by failures and by the user dismissing the progress dialog. FacebookConnect is fed the
 * activity's start, stop, result and save-state calls.
 */
package se.galvolin.quizcross.achievements;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookServiceException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.achievement.Achievement;
import se.galvolin.davinci.connector.domains.AchievementDomain;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.achievements.adapters.AchievementLevelsAdapter;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.dialogs.ProgressDialogManager;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.social.facebook.tools.FacebookConnect;
import se.galvolin.quizcross.social.facebook.tools.FacebookHelper;
import se.galvolin.quizcross.social.twitter.TwitterHelper;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.views.CirclePageIndicator;

public class NewAchievementActivity extends BaseFragmentActivity
{

	private static final String tag = "NewAchievementActivity";

	private ActionBar ab;

	private ViewPager pager;
	private CirclePageIndicator indicator;
	private AchievementLevelsAdapter afa;
	/**
	 * Static, so it survives recreation and is shared across instances. If a later intent has no
	 * extras, the previously shown achievement is reused.
	 */
	private static Achievement<?> achievementWeAreShowing;
	/**
	 * Written only in onPageSelected and read right after it there; the initial page is not stored
	 * here.
	 */
	private static int currentPage;

	private Button fbButton;
	private Button twButton;
	private TextView shareText;

	private ProgressDialogManager progressDlgMng;

	private static final String STATE_PENDING_SHARE_FB = "pendingShareFb";

	/**
	 * Static like the achievement, so a share that is under way is still seen by a recreated
	 * activity.
	 */
	private static boolean pendingShareFb = false;
	private FacebookConnect connect;

	@Override
	/*
	 * @See se.galvolin.quizcross.core.BaseFragmentActivity#myOnCreate
	 */
	protected void myOnCreate(Bundle icicle)
	{
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_new_achievement);
		setupActionBarTitle();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			String str = bundle.getString("name");
			Toolkit.Logd(tag, "Viewing achievement " + str);
			if (str != null)
			{
				achievementWeAreShowing = DaVinci.getAchievementManager().getAchievement(str);
			}
		}

		// After recreation the pending flag stays set only while the share that set it is still
		// under way, so that share is not started a second time.
		if (icicle != null)
		{
			// The &= can only clear the flag, never set it: static true with saved false gives
			// false.
			pendingShareFb &= icicle.getBoolean(STATE_PENDING_SHARE_FB);
		}

		// Views, the pager and connect are set up only when an achievement was found; otherwise
		// the activity finishes with them left null.
		if (achievementWeAreShowing == null)
		{
			// Something went wrong, lets close activity
			finish();
		}
		else
		{

			fbButton = (Button) findViewById(R.id.newachievement_fbsharebutton);
			twButton = (Button) findViewById(R.id.newachievement_twsharebutton);
			shareText = (TextView) findViewById(R.id.newachievement_fbsharetext);

			setupAchievementLevelsViewPager();
			progressDlgMng = new ProgressDialogManager(this);
			// callback is a field initializer, so it already exists when it is handed to
			// FacebookConnect here.
			connect = new FacebookConnect(this, callback, false, icicle, DaVinci.getUser().getUserId());

			LinearLayout rootLinear = (LinearLayout) findViewById(R.id.newachievement_rootlinear);
			changeFonts((ViewGroup) rootLinear.getParent());
		}
	}

	@Override
	protected void myOnResume()
	{
		super.myOnResume();
		FlurryAgent.logEvent("View/Achievement");
	}

	/**
	 * sets up the activity's actionBar adding a title to it
	 */
	private void setupActionBarTitle()
	{
		ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayHomeAsUpEnabled(true);
		TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		customView.setText(getString(R.string.app_name));
		customView.setTypeface(getTypeFace());
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Sets up and populates the achievement ViewPager
	 */
	private void setupAchievementLevelsViewPager()
	{
		Toolkit.Logd(tag, "seting up achievement level view pager");
		pager = (ViewPager) findViewById(R.id.newachievement_pager);
		indicator = (CirclePageIndicator) findViewById(R.id.newachievement_dots);
		afa = new AchievementLevelsAdapter(this, this, achievementWeAreShowing);
		pager.setAdapter(afa);

		// only show dots when there is more than one level
		if (achievementWeAreShowing.getLevels().size() > 1)
		{
			indicator.setViewPager(pager);
			indicator.setCurrentItem(0);
			// With several levels the pager starts on page 0, so the buttons follow the first
			// level's completion. A single level follows getCurrentLevel instead.
			if (achievementWeAreShowing.getLevels().get(0).getUserAchievement().isCompleted())
			{
				enableSharing();
			}
			else
			{
				disableSharing();
			}
		}

		else
		{
			indicator.setVisibility(View.GONE);
			if (achievementWeAreShowing.getCurrentLevel().getUserAchievement().isCompleted())
			{
				enableSharing();
			}
			else
			{
				disableSharing();
			}
		}
		afa.notifyDataSetChanged();
		indicator.setRadius(Toolkit.dpToPixels(5, getResources()));
		indicator.setBitmapCircles(BitmapFactory.decodeResource(getResources(), R.drawable.achievement_dot), BitmapFactory.decodeResource(getResources(), R.drawable.achievement_dot_highlighted));
		indicator.setStrokeWidth(Toolkit.dpToPixels(1, getResources()));
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
		
			}
			public void onPageSelected(int page)
			{
				currentPage=page;
				// The page index is used directly as an index into getLevels(), so the pager pages
				// must be in the same order as the levels list.
				if (achievementWeAreShowing.getLevels().get(currentPage).getUserAchievement().isCompleted())
				{
					enableSharing();
				}
				else
				{
					disableSharing();
				}
			}
			
			public void onPageScrollStateChanged(int state)
			{
		
			}
		});
		indicator.notifyDataSetChanged();
	}

	/**
	 * disables the sharing button and text for FB and Tw
	 */
	private void disableSharing()
	{

		fbButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.achieve_facebook_disabled));
		twButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.achieve_twitter_disabled));
		fbButton.setEnabled(false);
		twButton.setEnabled(false);
		shareText.setTextColor(getResources().getColor(R.color.faded_white));
	}

	/**
	 * enables the sharing button and text for FB and Tw
	 */
	private void enableSharing()
	{
		fbButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.achieve_facebook));
		twButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.achieve_twitter));
		fbButton.setEnabled(true);
		twButton.setEnabled(true);
		shareText.setTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * handles everything needed to share on Facebook its called when the share button for fb is clicked
	 */
	public void shareToFacebook(View view)
	{
		// Share to facebook only if the current achievement has been achieved
		if (afa.getIfAchievementHasBeenAchieved())
		{
			Toolkit.Logd(tag, "Sharing to facebook " + afa.getCurrentPicTitle());
		
			AchievementDomain domain = afa.getCurrenAchievementDomain();

			// A new share starts only when none is pending, or when connect reports that its last
			// connect failed, so repeated taps during a running post are ignored.
			if (domain != null && (!pendingShareFb || connect.failedLastConnect()))
			{
				// On the direct-post path the method returns with the flag still true, and
				// shareAchCallback or a user dismissal clears it. On the connect paths it is
				// cleared below, right after handing off to FacebookConnect.
				pendingShareFb = true;
				Session activeSession = Session.getActiveSession();
				if (activeSession != null && activeSession.isOpened())
				{
					// Check permissions
					if (FacebookHelper.validateSessionPublish(activeSession))
					{
						// Everything is ok so share
						FacebookHelper.shareAchievementToWall(activeSession, getApplicationContext(), domain, shareAchCallback);
						showProgressDialog();
						return;
					}
					else
					{
						connect.requestPublishPermissions(activeSession);
					}
				}
				else
				{
					connect.showFaceBookConnectInquiry();
				}
				// The sharing preference is recorded before the connect flow finishes; the connect
				// callback sets it again on success.
				SharedSettings.setSharingOnSocialMedia(getApplicationContext(), true);
				pendingShareFb = false;
			}
		}
		else
		{
			Toolkit.Loge(tag, "The achievement " + afa.getCurrentPicTitle() + " hasn't been achieved yet...");
		}
	}

	/**
	 * handles everything needed to share on Twitter its called when the share button for tw is clicked
	 */
	public void shareToTwitter(View view)
	{
		// Log whether the current achievement has been achieved
		if (afa.getIfAchievementHasBeenAchieved())
		{
			Toolkit.Logd(tag, "Sharing to twitter " + afa.getCurrentPicTitle());
		}
		else
		{
			Toolkit.Loge(tag, "The achievement " + afa.getCurrentPicTitle() + " hasn't been achieved yet...");
		}

		// Share to Twitter
		if (TwitterHelper.isTwitterInstalled(getPackageManager()))
		{
			TwitterHelper.postTwitter(this, getResources().getString(R.string.achievement_completed_twitter_text, afa.getCurrentPicTitle()));
		}

		else
		{
			// Without the Twitter app installed, opens its store page through the market: scheme
			// instead.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=com.twitter.android"));
			startActivity(i);
		}
	}

	/**
	 * Runs when FacebookConnect finishes. The result is ignored if the user already dismissed the
	 * progress dialog. On success it stores the access token and Facebook id on the user, saves
	 * the session, and posts the level on the pager's current page if the session has publish
	 * rights. Any exception is routed to handleFbError.
	 */
	private FacebookConnect.FacebookConnectListener callback = new FacebookConnect.FacebookConnectListener()
	{
		@Override
		public void onCompleted(GraphUser user, Response response)
		{
			try
			{
				if (!progressDlgMng.hasUserDismissed())
				{
					if (user == null || response.getError() != null)
					{
						handleFbError(response.getError() != null ? response.getError().getErrorMessage() : null);
					}
					else
					{
						User me = DaVinci.getUser();
						me.setFaceBookAccessToken(Session.getActiveSession().getAccessToken());
						me.setFacebookId(user.getId());

						Toolkit.Logd(tag, "Share to facebook through callback !!!");

						SharedSettings.setSharingOnSocialMedia(getApplicationContext(), true);
						FacebookHelper.saveSession(getApplicationContext(), Session.getActiveSession(), me.getUserId());

						// After connecting to facebook, share the current level
						if (achievementWeAreShowing.getLevels().size() > 0)
						{
							Session session = Session.getActiveSession();
							if (session != null && FacebookHelper.validateSessionPublish(session))
							{
								// Picks the level by pager position rather than through the
								// adapter's current domain used in shareToFacebook.
								FacebookHelper.shareAchievementToWall(session, getApplicationContext(), achievementWeAreShowing.getLevels().get(pager.getCurrentItem()), shareAchCallback);
								showProgressDialog();
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				handleFbError(e.getMessage());
			}
		}

		@Override
		public void onFailed()
		{
			progressDlgMng.dismissDialog();
			pendingShareFb = false;
		}

	};

	/**
	 * Handles the result of a wall post. A FacebookServiceException re-requests publish
	 * permissions, without checking them, when the session is open, and shows the connect inquiry
	 * when it is not. Other errors go to handleFbError. On success it logs an analytics event and
	 * the returned post id.
	 */
	private Request.Callback shareAchCallback = new Request.Callback()
	{
		@Override
		public void onCompleted(Response resp)
		{
			Toolkit.Logd(tag, "share ach callback ");
			if (resp.getError() != null)
			{
				if (resp.getError().getException() instanceof FacebookServiceException)
				{
					Session session = Session.getActiveSession();
					if (session != null && session.isOpened())
					{
						connect.requestPublishPermissionsNoCheck(Session.getActiveSession());
					}
					else
					{
						connect.showFaceBookConnectInquiry();
					}
				}
				else
				{
					handleFbError(null);
				}
			}
			else
			{
				if (resp.getGraphObject() != null)
				{
					Toolkit.Logd(tag, "shareAchcallback resp: " + resp.getGraphObject().toString());
					FlurryAgent.logEvent("Action/ShareAchievementFacebook");
					JSONObject json = resp.getGraphObject().getInnerJSONObject();
					String id = null;
					try
					{
						id = json.getString("id");
					}
					catch (JSONException e)
					{
						Toolkit.Logd(tag, "shareAchcallback resp error: " + resp.getError());
						Toolkit.Loge(tag, "JSON error " + e.getMessage());
					}

					Toolkit.Loge(tag, id);
				}
			}
			// Reached on every path, so the dialog is closed and the flag cleared even after
			// handleFbError has already done both.
			progressDlgMng.dismissDialog();
			pendingShareFb = false;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so FacebookConnect can finish a login or permission flow that returned to this
		// activity.
		connect.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	/**
	 * handles the home button presses by closing the activity
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		connect.onSaveInstanceState(outState);
		// Read back in myOnCreate to decide whether the pending flag stays set after recreation.
		outState.putBoolean(STATE_PENDING_SHARE_FB, pendingShareFb);
	}

	private void showProgressDialog()
	{
		progressDlgMng.showDialog(getString(R.string.loading));
		// Only a dismissal by the user clears the flag here; the callbacks clear it themselves
		// when they close the dialog.
		progressDlgMng.setOnDismissedListener(new DialogInterface.OnDismissListener()
		{

			public void onDismiss(DialogInterface dialog)
			{
				if (progressDlgMng.hasUserDismissed())
				{
					pendingShareFb = false;
				}
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		connect.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		connect.onStop();
	}

	private void handleFbError(String msg)
	{
		// Closes the dialog and clears the pending flag before passing the message, which may be
		// null, on to connect.
		progressDlgMng.dismissDialog();
		pendingShareFb = false;
		connect.handleFbError(msg);
	}
}
