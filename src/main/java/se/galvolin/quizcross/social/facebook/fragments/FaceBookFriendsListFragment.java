/*
 * Shows the signed-in user's Facebook friends in two sections: friends the game server reports as
 * having the app, then all others. Loading starts once the fragment is visible and its view
 * exists. If a Facebook session is open, the friend list is fetched through the Graph API and the
 * ids are sent to the game server to split the friends. Otherwise FacebookConnect shows its
 * connect prompt, and the callback stores the token on the user before fetching.
 * friendsRequestsSent holds opponent ids from pending request games and disables their play
 * buttons. Tapping a non-playing friend opens a feed dialog once publish permission is present,
 * and a completed post registers an invite event.
 */
package se.galvolin.quizcross.social.facebook.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.cache.events.GameListRefreshEvent;
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.ServerException;
import se.galvolin.davinci.connector.domains.FacebookFriendList;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.GameList;
import se.galvolin.davinci.connector.domains.RegisterEvent;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.Wallet;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.requests.RequestFacebookUsersById;
import se.galvolin.davinci.connector.requests.RequestRegisterEvent;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.user.RequestUpdateUser;
import se.galvolin.davinci.event.EventListener;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.achievements.items.FriendlyAchievement;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.core.BaseFragment;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.SeparatedListAdapter;
import se.galvolin.quizcross.core.adapters.TiledListAdapter;
import se.galvolin.quizcross.core.dialogs.ProgressDialogManager;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.friends.FriendViewActivity;
import se.galvolin.quizcross.game.tools.GameHelper;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.social.facebook.tools.FacebookConnect;
import se.galvolin.quizcross.social.facebook.tools.FacebookHelper;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.views.AvatarView;

public class FaceBookFriendsListFragment extends BaseFragment
{

	/**
	 * Simple class name, used as the log tag by the adapter click handlers.
	 */
	protected final String tag = this.getClass().getSimpleName();
	/**
	 * Rows for friends matched to a server user that has the app; filled by populateList.
	 */
	private FBFriendAdapter quizCrossFriends;
	/**
	 * Rows for every remaining friend, each with a null server user.
	 */
	private FBFriendAdapter otherFriends;
	/**
	 * The view inflated by this instance.
	 */
	private View rootView = null;
	private FacebookConnect connect;
	private ProgressDialogManager progressDlgMng;
	private User me;
	private ListView listview;
	private SeparatedListAdapter adapter;
	/**
	 * Bundle key under which pendingDisplayFbFriends survives recreation.
	 */
	protected final static String STATE_PENDING_DISPLAY_FB_FRIENDS = "pendingDisplayFbFriends";
	private final String QUIZCROSS_DOWNLOAD_LINK = "http://app-download.example/download";
	/**
	 * User ids whose play button must be disabled: opponents of request games plus friends
	 * challenged from this list; populateView scans it linearly, so duplicates do no harm.
	 */
	private List<Long> friendsRequestsSent;
	/**
	 * True from loadFacebook until a fetch finishes, fails, or the user dismisses the progress
	 * dialog; the user-update error handler reads it to decide whether to ignore a wrong-user
	 * error.
	 */
	private boolean pendingDisplayFbFriends = false;
	/**
	 * Set when the fragment became visible before myOnCreateView ran, so the load runs at the end
	 * of view creation.
	 */
	private boolean loadOnCreate = false;
	/**
	 * Passed to RequestCreateGame; it is -1 when the argument is missing and stays 0 when there
	 * are no arguments at all.
	 */
	private int gameMode;

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.activity_facebook_friends, container, false);
		me = DaVinci.getUser();

		progressDlgMng = new ProgressDialogManager(getActivity());
		// The callback field is initialised with the instance, so it is non-null here and receives
		// connection results.
		connect = new FacebookConnect(getActivity(), callback, false, savedInstanceState, me.getUserId());

		if (savedInstanceState != null)
		{
			pendingDisplayFbFriends = savedInstanceState.getBoolean(STATE_PENDING_DISPLAY_FB_FRIENDS);
		}

		Bundle args = getArguments();
		if (args != null)
		{
			// A default of -1 marks a missing argument; it is logged but creation continues.
			gameMode = args.getInt(Statics.BUNDLE_GAME_MODE, -1);
			if (gameMode == -1)
			{
				Toolkit.Loge(TAG, "No Game Mode was set! The Game Mode argument passed to the fragment is missing.");
			}
		}

		Toolkit.Logd(TAG, "Game mode is " + gameMode);

		listview = (ListView) rootView.findViewById(R.id.fbfriends_listview);
		BaseFragmentActivity.fixBackgroundRepeat(listview);
		// Both adapters start with a null list; setItems fills them later.
		quizCrossFriends = new FBFriendAdapter(true, null, (BaseFragmentActivity) getActivity(), R.layout.list_item_facebook_friends);
		otherFriends = new FBFriendAdapter(true, null, (BaseFragmentActivity) getActivity(), R.layout.list_item_facebook_friends);

		adapter = new SeparatedListAdapter((BaseFragmentActivity) getActivity());
		// Sections appear in the order added, so friends who have the app are listed first.
		adapter.addSection(R.string.list_friends_friends_installed_title, false, false, quizCrossFriends);
		adapter.addSection(R.string.list_friends_friends_not_installed_title, false, false, otherFriends);
		listview.setAdapter(adapter);

		// The list must exist before updateRequestsGames appends to it; a null cached list adds
		// nothing.
		friendsRequestsSent = new ArrayList<Long>();
		updateRequestsGames(DaVinci.getRefreshCacheHandler().getCachedGameList(GameListType.REQUESTS));
		// Runs the load deferred by setUserVisibleHint, clearing the flag first so it runs once.
		if (loadOnCreate)
		{
			loadOnCreate = false;
			loadFacebook();
		}
		return rootView;
	}

	/**
	 * Loads the Facebook friends when the fragment becomes visible.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisible)
	{
		// Example: visible with connect still null gives loadOnCreate true and the load waits;
		// visible with connect set loads now; not visible clears the flag.
		loadOnCreate = isVisible && connect == null;
		if (isVisible && !loadOnCreate)
		{
			// This can run before myOnCreateView has set connect and progressDlgMng. The load is
			// then deferred until the view is created.
			try
			{
				loadFacebook();
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void loadFacebook()
	{
		// Set before either branch so the connection callback and the fetch both see friends as
		// awaited.
		pendingDisplayFbFriends = true;
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			Toolkit.Logd(TAG, "Will fetch friends");
			fetchFacebookFriends();
		}
		else
		{
			Toolkit.Logd(TAG, "Will show fbc inquiry");
			connect.showFaceBookConnectInquiry();
		}
	}

	private void fetchFacebookFriends()
	{
		// The dialog is shown before the async request; callbacks check whether the user dismissed
		// it.
		showProgressDialog();
		Request.executeMyFriendsRequestAsync(Session.getActiveSession(), new Request.GraphUserListCallback()
		{
			@Override
			public void onCompleted(List<GraphUser> users, Response response)
			{
				// If the user dismissed the progress dialog, the result is dropped and the list
				// stays as it was.
				if (!progressDlgMng.hasUserDismissed())
				{
					pendingDisplayFbFriends = false;
					// A Facebook service error shows the connect prompt again instead of an error.
					if (response.getError() != null && response.getError().getException() instanceof FacebookServiceException)
					{
						connect.showFaceBookConnectInquiry();
					}
					else if (users != null && response.getError() == null)
					{
						Toolkit.Logd(TAG, "Populate list of friends");
						populateList(users);
					}
					else
					{
						Toolkit.Loge(TAG, "Error");
						// Passes null, so nothing extra is logged; the dialog is dismissed and
						// FacebookConnect handles the error.
						handleFbError(null);
					}

				}
			}

		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// FacebookConnect stores its own state in the same bundle it reads back in its
		// constructor.
		connect.onSaveInstanceState(outState);
		outState.putBoolean(STATE_PENDING_DISPLAY_FB_FRIENDS, pendingDisplayFbFriends);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Forwarded so FacebookConnect follows the fragment's start and stop.
		connect.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		connect.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so FacebookConnect receives the result of the Facebook login activity.
		connect.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Callback on facebook connection result
	 */
	private FacebookConnect.FacebookConnectListener callback = new FacebookConnect.FacebookConnectListener()
	{
		// On success this stores the access token and Facebook id on the shared user, turns on
		// social sharing, sends the updated user to the server and fetches friends without waiting
		// for that reply, then saves the session under the user's id. Error responses and any
		// thrown exception go to handleFbError.
		@Override
		public void onCompleted(final GraphUser fbUser, final Response response)
		{
			try
			{
				if (!progressDlgMng.hasUserDismissed())
				{
					if (fbUser != null && response.getError() == null)
					{
						me.setFaceBookAccessToken(Session.getActiveSession().getAccessToken());
						me.setFacebookId(fbUser.getId());

						SharedSettings.setSharingOnSocialMedia(getActivity(), true);

						DaVinci.getExecutor().scheduleRequest(new RequestUpdateUser(me), new RequestCallback<User>()
						{

							@Override
							public void received(DomainRequest<User> request, User response)
							{
							}

							@Override
							public boolean onServerException(ServerException e)
							{
								onException(e);
								return true;
							}

							@Override
							public boolean onConnectorException(ConnectorException e)
							{
								onException(null);
								return true;
							}

							private void onException(ServerException e)
							{
								// A wrong-user error while friends are pending is ignored
								if (!(e == null || !pendingDisplayFbFriends || e.getServerMessage() != ServerException.ServerResponse.WRONG_USER))
								{
									// Returns only when there is a server error, friends are
									// pending and the message is WRONG_USER; a connector failure
									// passes null and always falls through to the toast.
									return;
								}

								// Any other failure clears the pending flag, shows a connection
								// error and stops the connection flow.
								pendingDisplayFbFriends = false;
								Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
								connect.stopConnect();
							}
						});

						fetchFacebookFriends();
						FacebookHelper.saveSession(getActivity(), Session.getActiveSession(), me.getUserId());
					}
					else
					{
						handleFbError(response.getError() != null ? response.getError().getErrorMessage() : null);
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
			// A failed connection only clears the pending flag.
			pendingDisplayFbFriends = false;
		}

	};

	@EventListener
	public void onGameListRefreshEvent(GameListRefreshEvent event)
	{
		if (event.getGameList().getType() == GameListType.REQUESTS)
		{
			Toolkit.Logd(TAG, "onGameListRefreshEvent");
			GameList gameRequests = event.getGameList();

			friendsRequestsSent.clear();
			List<? extends Game> games = gameRequests.getGames();
			for (int i = 0; i < games.size(); i++)
			{
				// Games without an opponent add nothing.
				if (GameHelper.getOpponent(games.get(i)) != null)
					friendsRequestsSent.add(Long.valueOf(GameHelper.getOpponent(games.get(i)).getUserId()));
			}
			quizCrossFriends.notifyDataSetChanged();
		}
	}

	@SuppressWarnings("unchecked")
	private void updateRequestsGames(GameList gameList)
	{
		if (gameList != null)
		{
			List<QuizGame> games = (List<QuizGame>) gameList.getGames();

			for (QuizGame game : games)
			{
				User user = GameHelper.getOpponent(game);
				if (user != null)
				{
					friendsRequestsSent.add(Long.valueOf(user.getUserId()));
				}
			}
		}
	}

	private void populateList(final List<GraphUser> friends)
	{
		// With no friends the dialog is dismissed and both sections stay unchanged.
		if (friends != null && friends.size() > 0)
		{
			List<String> facebookIds = new ArrayList<String>();
			final Map<String, GraphUser> mappedUsers = new HashMap<String, GraphUser>();

			for (GraphUser fbUser : friends)
			{
				facebookIds.add(fbUser.getId());
				// The map lets server users be paired with their Graph entry by Facebook id.
				mappedUsers.put(fbUser.getId(), fbUser);
			}

			DaVinci.getExecutor().scheduleRequest(new RequestFacebookUsersById(facebookIds), new RequestCallback<FacebookFriendList>()
			{

				@Override
				public void received(DomainRequest<FacebookFriendList> request, FacebookFriendList response)
				{
					List<FacebookUser> quizUsers = new ArrayList<FacebookUser>();
					for (User user : response.getUsers())
					{
						// Users returned without the app are not added here, so they remain in the
						// map and land in the second section.
						if (user.haveApplication(Application.QUIZCROSS))
						{
							quizUsers.add(new FacebookUser(user, mappedUsers.get(user.getFacebookId())));
						}
					}

					for (FacebookUser fbUser : quizUsers)
					{
						// Removing matched ids leaves only friends without the app in the map.
						mappedUsers.remove(fbUser.getGraphUser().getId());
					}

					List<FacebookUser> nonquizUsers = new ArrayList<FacebookUser>();
					for (GraphUser user : mappedUsers.values())
					{
						nonquizUsers.add(new FacebookUser(null, user));
					}

					// Both sections sort by Facebook display name through FacebookUser.compareTo.
					Collections.sort(quizUsers);
					Collections.sort(nonquizUsers);
					// Populate the two lists with their items.
					quizCrossFriends.setItems(quizUsers);
					otherFriends.setItems(nonquizUsers);
					progressDlgMng.dismissDialog();
				}

				@Override
				public boolean onServerException(ServerException e)
				{
					// Server errors dismiss the dialog and show a connection error.
					progressDlgMng.dismissDialog();
					Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
					return true;
				}

				@Override
				public boolean onConnectorException(ConnectorException e)
				{
					// The executor's fallback shows the connection error.
					progressDlgMng.dismissDialog();
					return true;
				}
			});
		}
		else
		{
			progressDlgMng.dismissDialog();
			Toolkit.Logd(TAG, "Not populating the list since we have no friends");
		}

	}

	private void showProgressDialog()
	{
		// The dismiss listener clears the pending flag only when the user closed the dialog, not
		// when code dismissed it.
		progressDlgMng.showDialog(getString(R.string.loading));
		progressDlgMng.setOnDismissedListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface arg0)
			{
				if (progressDlgMng.hasUserDismissed())
				{
					pendingDisplayFbFriends = false;
				}
			}
		});
	}

	private void handleFbError(String msg)
	{
		if (msg != null)
		{
			Toolkit.Logd(TAG, msg);
		}

		pendingDisplayFbFriends = false;
		progressDlgMng.dismissDialog();
		connect.handleFbError(null);
	}

	private void facebookFriendPicked(final String id, final View v)
	{
		Toolkit.Logd(TAG, "FacebookFriend: " + id);

		Resources res = getResources();
		// We pick out the locale strings for this user. The strings are
		// basically instructions for the Facebook dialog that will be opened when trying to
		// post on one of the user's friend's walls.
		try
		{
			String[] downloadQuizCross = {
					id,
					QUIZCROSS_DOWNLOAD_LINK,
					res.getString(R.string.facebook_connector_action_link_title),
					res.getString(R.string.facebook_connector_invite_description, DaVinci.getUser().getUsername()),
					res.getString(R.string.facebook_connector_invite_caption),
					res.getString(R.string.facebook_connector_invite_name) };

			// Create the actions object, used to add content to the news feeds of your friends.
			String download = (String) res.getText(R.string.facebook_connector_action_link_title);
			// Produces one JSON object with a name and a link, passed to the dialog as its
			// actions.
			JSONStringer actions = new JSONStringer().object().key("name").value(download).key("link").value(QUIZCROSS_DOWNLOAD_LINK).endObject();
			postOnWall(downloadQuizCross, actions, v);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	private void postOnWall(final String[] msg, final JSONStringer actions, final View v)
	{
		try
		{
			// We check if the Session has publish permissions.
			// If not we ask for them and retry once they are granted.
			Session session = Session.getActiveSession();
			if (!FacebookHelper.validateSessionPublish(session))
			{
				// The retry listener restores the fragment's callback and posts only if the session
				// now has publish rights; otherwise the progress indicator is turned off.
				connect.setCallback(new FacebookConnect.FacebookConnectListener()
				{

					@Override
					public void onCompleted(GraphUser fbUser, Response response)
					{
						// The fragment callback is restored first so later connection results go
						// back to the normal flow.
						connect.setCallback(FaceBookFriendsListFragment.this.callback);
						Session session = Session.getActiveSession();
						if (FacebookHelper.validateSessionPublish(session))
						{
							// Retries once; with the permission granted, the second call goes
							// straight to the dialog.
							postOnWall(msg, actions, v);
						}
						else
						{
							getActivity().setProgressBarIndeterminateVisibility(false);
						}
					}

					@Override
					public void onFailed()
					{
						connect.setCallback(FaceBookFriendsListFragment.this.callback);
						getActivity().setProgressBarIndeterminateVisibility(false);
					}
				});
				connect.requestPublishPermissions(session);
				// The progress indicator turned on by the invite tap stays on until the retry
				// posts or the permission request ends without publish rights.
				return;
			}
			else
			{
				// We open the feed dialog and attach the strings. The icon for
				// this dialog is loaded from a remote URL.
				Bundle params = new Bundle();
				// The indexes follow the order built in facebookFriendPicked.
				params.putString("to", msg[0]);
				params.putString("message", msg[2]);
				params.putString("caption", msg[4]);
				params.putString("description", msg[3]);
				params.putString("name", msg[5]);
				params.putString("picture", "http://share-images.example/facebook/img/fb_share_icon.png");
				params.putString("actions", actions.toString());
				params.putString("link", msg[1]);
				// Create the Dialog and have a listener be called
				// when it is finished.
				WebDialog feedDialog = new WebDialog.FeedDialogBuilder(getActivity(), Session.getActiveSession(), params).setOnCompleteListener(

				new WebDialog.OnCompleteListener()
				{

					@Override
					public void onComplete(Bundle values, FacebookException error)
					{
						// We check the error we get back and print out a log message depending on
						// the situation.
						if (error != null && !(error instanceof FacebookOperationCanceledException))
						{
							// A cancellation is not logged as an error and falls through to the
							// result check.
							Toolkit.Logd(TAG, "Error posting story");
						}
						else if (values != null)
						{
							// A post id in the result means the story was posted; a closed dialog
							// without a post gives no reward.
							String postId = values.getString("post_id");
							if (postId != null)
							{
								// we successfully posted the dialog to the facebook friends wall.
								FlurryAgent.logEvent("Action/InviteFacebookFriendNotPlaying");
								Toolkit.Logd("Commerce", "Recruited through facebook");
								// The server records the invite; stars are added only when it
								// answers with status "ok".
								DaVinci.getExecutor().scheduleRequest(new RequestRegisterEvent("facebook.invite"), new RequestCallback<RegisterEvent>()
								{

									@Override
									public void received(DomainRequest<RegisterEvent> request, RegisterEvent response)
									{
										Toolkit.Logd("Commerce", "Recruit from Facebook got response: " + response.getStatus());
										if (response.getStatus().equals("ok"))
										{
											CommerceHelper.addStars(CommerceHelper.getAwardAmount(Wallet.Currency.STARS, "facebook.invite"));
										}
									}
								});

							}
						}
						// Every completion path turns off the progress indicator turned on by the
						// invite tap.
						getActivity().setProgressBarIndeterminateVisibility(false);
					}
				}).build();

				feedDialog.show();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure while building or showing the dialog also turns off the indicator.
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}

	private class FacebookUser implements Comparable<FacebookUser>
	{
		private User user;
		private GraphUser graphUser;

		public FacebookUser(User user, GraphUser graphUser)
		{
			this.user = user;
			this.graphUser = graphUser;
		}

		public User getUser()
		{
			return user;
		}

		public GraphUser getGraphUser()
		{
			return graphUser;
		}

		@Override
		public int compareTo(FacebookUser another)
		{
			// Orders by Facebook name with String.compareTo, which is case-sensitive, so uppercase
			// names sort before lowercase ones.
			return graphUser.getName().compareTo(another.getGraphUser().getName());
		}
	}

	/**
	 * Customized adapter for the Facebook friends display, subclasses
	 * TiledListAdapter
	 */
	private class FBFriendAdapter extends TiledListAdapter<FacebookUser>
	{

		public FBFriendAdapter(boolean bHead, List<FacebookUser> userlist, BaseFragmentActivity fragmentActivity, int layoutId)
		{
			super(bHead, userlist, fragmentActivity, layoutId);
		}

		@Override
		public Object getViewHolder(View view)
		{
			ViewHolder holder = new ViewHolder();
			holder.twLargeName = (TextView) view.findViewById(R.id.tw_facebookfriendlist_item_name);
			holder.twSmallName = (TextView) view.findViewById(R.id.tw_facebookfriendlist_item_bottom);
			holder.avatar = (AvatarView) view.findViewById(R.id.iw_facebookfriendlist_item_avatar);
			holder.btnStartGame = (Button) view.findViewById(R.id.bt_facebookfriendlist_item_play);
			return holder;
		}

		private class ViewHolder
		{
			TextView twLargeName;
			TextView twSmallName;
			AvatarView avatar;
			Button btnStartGame;
		}

		@Override
		public void populateView(View view, View clickView, int position, final FacebookUser item)
		{
			final ViewHolder holder = ((ViewHolder) view.getTag());

			// A server user marks a friend with the app: username on top, Facebook name below, and
			// a play button.
			if (item.getUser() != null)
			{
				final User user = item.getUser();
				holder.twLargeName.setText(item.getUser().getUsername());
				holder.twLargeName.setTypeface(activity.getTypeFace());
				holder.twSmallName.setVisibility(View.VISIBLE);
				holder.twSmallName.setText(item.getGraphUser().getName());
				holder.twSmallName.setTypeface(activity.getTypeFace());
				holder.btnStartGame.setTypeface(activity.getTypeFace());
				// Rows are reused, so the button is re-enabled first and disabled only when the
				// user id is in friendsRequestsSent.
				holder.btnStartGame.setEnabled(true);
				for (Long userId : friendsRequestsSent)
				{
					if (user.getUserId() == userId)
					{
						holder.btnStartGame.setEnabled(false);
						break;
					}

				}

				clickView.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Tapping your own entry opens nothing.
						if (user.getUserId() != DaVinci.getUser().getUserId())
						{
							Intent intent = new Intent(activity, FriendViewActivity.class);
							intent.putExtra("user", user);
							activity.startActivity(intent);
						}
					}
				});
				holder.btnStartGame.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Send facebook invite
						Toolkit.Logd(tag, "I clicked on the button for fb invite");
						FlurryAgent.logEvent("Action/InviteFacebookFriend");
						Toolkit.Logd(tag, "Clicked at the StartGame button");
						// Reports the invite, disables the button, records the id so reused rows
						// stay disabled, creates a game in gameMode and unlocks the achievement.
						FacebookHelper.reportInvite(FaceBookFriendsListFragment.this.getActivity(), user.getFacebookId(), DaVinci.getUser().getUserId());

						((Button) v).setEnabled(false);
						friendsRequestsSent.add(Long.valueOf(user.getUserId()));

						DaVinci.getExecutor().scheduleRequest(new RequestCreateGame(user.getUserId(), gameMode), null);
						Toolkit.Logd(tag, "I Will report an achievement for Friendly");
						DaVinci.getAchievementManager().unlockSingleAchievement(FriendlyAchievement.class);
					}
				});
			}
			else
			{

				holder.twLargeName.setText(item.getGraphUser().getName());
				holder.twLargeName.setTypeface(activity.getTypeFace());
				// INVISIBLE keeps the second line's space, so both row kinds keep the same layout.
				holder.twSmallName.setVisibility(View.INVISIBLE);
				holder.btnStartGame.setTypeface(activity.getTypeFace());
				holder.btnStartGame.setEnabled(true);
				// Clears any row listener left from a reused row that showed a friend with the
				// app.
				clickView.setOnClickListener(null);

				final String fbId = item.getGraphUser().getId();
				// Setting it onClick in the view holder so we dont need to check it every time
				holder.btnStartGame.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Toolkit.Logd(fbId, "I clicked on the invite of a fb friend");
						// Turns on the indicator that the postOnWall paths turn off.
						activity.setProgressBarIndeterminateVisibility(true);
						facebookFriendPicked(fbId, v);
					}
				});
			}

			// Both row kinds load the avatar by Facebook id.
			holder.avatar.loadFBAvatar(item.getGraphUser().getId(), activity);
		}
	}

}
