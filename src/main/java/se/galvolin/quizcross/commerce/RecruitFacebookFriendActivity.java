/*
 * Lists the user's Facebook friends who do not have this game and lets the user invite each of
 * them with a post on their wall. Creating the activity either fetches the friend list straight
 * away when a Facebook session is open, or asks the user to connect first, in which case the
 * connect callback saves the Facebook id and token to the user and then fetches. The fetched
 * friends are checked against the game server, and only those without the QUIZCROSS application
 * are sorted by name and shown. The pendingDisplayFbFriends flag survives a restart through the
 * saved state and is cleared on each failure, on cancel and when a fetch completes. Pressing a
 * friend's button opens a feed dialog, asking for publish permission first when it is needed, and
 * a post that is made is reported to the server so stars can be awarded.
 */
package se.galvolin.quizcross.commerce;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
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
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.ServerException;
import se.galvolin.davinci.connector.domains.FacebookFriendList;
import se.galvolin.davinci.connector.domains.RegisterEvent;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.Wallet;
import se.galvolin.davinci.connector.requests.RequestFacebookUsersById;
import se.galvolin.davinci.connector.requests.RequestRegisterEvent;
import se.galvolin.davinci.connector.requests.user.RequestUpdateUser;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.achievements.items.FriendlyAchievement;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.SeparatedListAdapter;
import se.galvolin.quizcross.core.adapters.TiledListAdapter;
import se.galvolin.quizcross.core.dialogs.ProgressDialogManager;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.social.facebook.tools.FacebookConnect;
import se.galvolin.quizcross.social.facebook.tools.FacebookHelper;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.views.AvatarView;

public class RecruitFacebookFriendActivity extends BaseFragmentActivity {

    /**
     * Pairs a friend's Facebook profile with the matching game user; user is null for friends who
     * do not have the game.
     */
    private class FacebookUser implements Comparable<FacebookUser> {
        private User user;
        private GraphUser graphUser;

        public FacebookUser(User user, GraphUser graphUser) {
            this.user = user;
            this.graphUser = graphUser;
        }

        public User getUser() {
            return user;
        }

        public GraphUser getGraphUser() {
            return graphUser;
        }

        /**
         * Orders friends by Facebook display name, so Collections.sort shows "Anna" before "Bert";
         * it needs a non-null graphUser on both sides.
         */
        @Override
        public int compareTo(FacebookUser another) {
            return graphUser.getName().compareTo(another.getGraphUser().getName());
        }
    }

    private SeparatedListAdapter adapter;
    private ListView listview;
    private FBFriendAdapter otherFriends;
    private FacebookConnect connect;

    private ProgressDialogManager progressDlgMng;

    /**
     * Set to true by unshown code, cleared on each failure, on cancel and when a fetch completes,
     * and kept across recreation through onSaveInstanceState and myOnCreate. While it is true, a
     * WRONG_USER server error in the user update is not shown as a connection error.
     */
    private boolean pendingDisplayFbFriends = false;

    protected final String tag = this.getClass().getSimpleName();

    protected static final String STATE_PENDING_DISPLAY_FB_FRIENDS = "pendingDisplayFbFriends";

    private User me;

    private final String QUIZCROSS_DOWNLOAD_LINK = "http://quizgame.example/download";

    @Override
    protected void myOnCreate(Bundle savedInstanceState) {
        // me has to be loaded before FacebookConnect is built, because the connector is given the
        // user's id.
        super.myOnCreate(savedInstanceState);

        setContentView(R.layout.activity_facebook_friends);

        me = DaVinci.getUser();

        progressDlgMng = new ProgressDialogManager(this);

        connect = new FacebookConnect(this, callback, false, savedInstanceState, me.getUserId());

        if (savedInstanceState != null) {
            pendingDisplayFbFriends = savedInstanceState.getBoolean(STATE_PENDING_DISPLAY_FB_FRIENDS);
        }

        // Set OUR adapter
        listview = (ListView) findViewById(R.id.fbfriends_listview);

        fixBackgroundRepeat(listview);

        otherFriends = new FBFriendAdapter(true, null, this,
                R.layout.list_item_facebook_friends);

        // The list has a single section, the friends who do not have the game, filled later by
        // populateList through otherFriends.
        adapter = new SeparatedListAdapter(this);
        adapter.addSection(R.string.list_friends_friends_not_installed_title, false, false, otherFriends);

        listview.setAdapter(adapter);

        // Runs last so that the adapter exists before any friend-fetch callback can fill it.
        loadFacebook();
    }

    /**
     * With an open session the friends are fetched at once; otherwise the connect inquiry is shown
     * and the fetch waits until callback.onCompleted runs.
     */
    private void loadFacebook() {
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened())) {
            Toolkit.Logd(tag, "Will fetch friends");
            // make request to the /me API
            fetchFacebookFriends();
        } else {
            Toolkit.Logd(tag, "Will show fbc inquiry");
            connect.showFaceBookConnectInquiry();
        }
    }

    /**
     * Callback for our connect once we have completed facebook callbacks
     */
    private FacebookConnect.FacebookConnectListener callback = new FacebookConnect.FacebookConnectListener() {

        @Override
        public void onFailed() {
            pendingDisplayFbFriends = false;
        }

        @Override
        public void onCompleted(final GraphUser fbUser, Response response) {
            try {
                if (progressDlgMng.hasUserDismissed()) {
                    // User cancelled
                    return;
                }

                if (fbUser != null && response.getError() == null) {
                    // Right now we update the user every time
                    me.setFaceBookAccessToken(Session.getActiveSession()
                            .getAccessToken());
                    me.setFacebookId(fbUser.getId());
                    SharedSettings.setSharingOnSocialMedia(RecruitFacebookFriendActivity.this, true);

                    DaVinci.getExecutor().scheduleRequest(
                            new RequestUpdateUser(me),
                            new RequestCallback<User>() {

                                @Override
                                public void received(DomainRequest<User> request,
                                                     User response) {
                                    // We don't have to do anything
                                }

                                @Override
                                public boolean onServerException(ServerException e) {
                                    onException(e);
                                    return true;
                                }

                                @Override
                                public boolean onConnectorException(ConnectorException e) {
                                    onException(null);
                                    return true;
                                }

                                // e is null for connector errors. The error is therefore silenced
                                // only when it is a server error with WRONG_USER while
                                // pendingDisplayFbFriends is true; every other case clears the
                                // flag, shows a connection-error toast and stops the connector.
                                private void onException(ServerException e) {
                                    if (e == null
                                            || !pendingDisplayFbFriends
                                            || e.getServerMessage() != ServerException.ServerResponse.WRONG_USER) {
                                        pendingDisplayFbFriends = false;
                                        Toast.makeText(RecruitFacebookFriendActivity.this,
                                                R.string.connection_error,
                                                Toast.LENGTH_SHORT).show();
                                        connect.stopConnect();
                                    }
                                }
                            });

                    fetchFacebookFriends();

                    // Save last session created
                    FacebookHelper.saveSession(RecruitFacebookFriendActivity.this,
                            Session.getActiveSession(), me.getUserId());
                } else {
                    handleFbError(response.getError() != null ? response.getError().getErrorMessage() : null);
                }
            } catch (Exception e) {
                handleFbError(e.getMessage());
            }
        }

    };

    /**
     * Shows the progress dialog before the request; the dialog is dismissed later by populateList
     * or handleFbError, and a result that arrives after the user dismissed it is dropped.
     */
    private void fetchFacebookFriends() {
        showProgressDialog();
        Request.executeMyFriendsRequestAsync(Session.getActiveSession(),
                new Request.GraphUserListCallback() {

                    @Override
                    public void onCompleted(List<GraphUser> users,
                                            Response response) {

                        if (progressDlgMng.hasUserDismissed()) {
                            // User cancelled
                            return;
                        }

                        pendingDisplayFbFriends = false;

                        // A Facebook service error sends the user back to the connect inquiry
                        // instead of the generic error path, so they can connect again.
                        if (response.getError() != null && response.getError().getException() instanceof FacebookServiceException) {

                            connect.showFaceBookConnectInquiry();

                        } else if (users != null && response.getError() == null) {

                            Toolkit.Logd(tag, "Populate list of friends");

                            populateList(users);

                        } else {
                            Toolkit.Loge(tag, "Error");
                            handleFbError(null);
                        }
                    }
                });
    }

    /**
     * The connector state and the pending flag are saved here so that myOnCreate can restore both
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        connect.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PENDING_DISPLAY_FB_FRIENDS, pendingDisplayFbFriends);
    }

    @Override
    public void onStart() {
        super.onStart();
        connect.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        connect.onStop();
    }

    /**
     * Forwarding lets the connector receive the result of the Facebook login and permission
     * screens it starts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        connect.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps each Facebook id to its profile and asks the server which of those ids belong to game
     * users. For example, with friends A, B and C, where the server returns B with the QUIZCROSS
     * application, B is removed from the map and the list shows A and C sorted by name. The dialog
     * is dismissed only in received, or at once when there are no friends.
     */
    private void populateList(List<GraphUser> friends) {

        if (friends != null && friends.size() > 0) {

            Toolkit.Logd(tag, "I have " + friends.size() + " friends");

            List<String> facebookIds = new ArrayList<String>();
            final Map<String, GraphUser> mappedUsers = new HashMap<String, GraphUser>();
            for (GraphUser fbUser : friends) {
                facebookIds.add(fbUser.getId());
                mappedUsers.put(fbUser.getId(), fbUser);
            }

            DaVinci.getExecutor().scheduleRequest(new RequestFacebookUsersById(facebookIds), new RequestCallback<FacebookFriendList>() {

                @Override
                public void received(DomainRequest<FacebookFriendList> request, FacebookFriendList response) {

                    Toolkit.Logd(tag, "Received");

                    List<FacebookUser> quizUsers = new ArrayList<FacebookUser>();
                    for (User user : response.getUsers()) {
                        Toolkit.Logd(tag, "Friend: " + user.getUsername() + ", " + user.getFacebookId());
                        if (user.haveApplication(Application.QUIZCROSS)) {
                            // mappedUsers is keyed by the ids sent in the request, so the server's
                            // getFacebookId is used to find the matching profile.
                            quizUsers.add(new FacebookUser(user, mappedUsers.get(user.getFacebookId())));
                        }
                    }

                    // Clean out the quiz users
                    for (FacebookUser fbUser : quizUsers) {
                        mappedUsers.remove(fbUser.getGraphUser().getId());
                    }

                    // Populate our non quiz users
                    List<FacebookUser> nonquizUsers = new ArrayList<FacebookUser>();
                    // What is left in the map are the friends not playing, including those the
                    // server did not return at all.
                    for (GraphUser user : mappedUsers.values()) {
                        nonquizUsers.add(new FacebookUser(null, user));
                    }
                    Collections.sort(nonquizUsers);

                    otherFriends.setItems(nonquizUsers);

                    // Dismiss dialog
                    progressDlgMng.dismissDialog();
                }
            });

        } else {
            // Dismiss dialog
            progressDlgMng.dismissDialog();
            Toolkit.Logd(tag, "Not populating the list since we have no friends");
        }
    }

    /**
     * The dismiss listener clears the pending flag only when the user closed the dialog, not when
     * the code dismissed it.
     */
    private void showProgressDialog() {
        progressDlgMng.showDialog(getString(R.string.loading));
        progressDlgMng.setOnDismissedListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (progressDlgMng.hasUserDismissed()) {
                    pendingDisplayFbFriends = false;
                }
            }
        });
    }

    /**
     * Every Facebook failure path comes here to clear the pending flag and close the dialog; the
     * message is only logged, and the connector is given null.
     */
    private void handleFbError(String msg) {

        if (msg != null) {
            Toolkit.Logd(tag, msg);
        }
        pendingDisplayFbFriends = false;
        progressDlgMng.dismissDialog();

        connect.handleFbError(null);
    }

    /**
     * Builds the feed fields in the order that postOnWall reads them by index, plus an actions
     * JSON object with the action name and the download link. The achievement is unlocked right
     * after postOnWall returns, so it does not wait for the dialog or a finished post.
     */
    private void facebookFriendPicked(String id, View v) {
        Toolkit.Logd(tag, "FacebookFriend: " + id);

        final Resources res = getResources();

        try {

            // {0} facebookID, {1} link, {2} link name, {3} description, {4} caption, {5} Facebook name
            String[] downloadQuizCross = new String[]{id, QUIZCROSS_DOWNLOAD_LINK,
                    res.getString(R.string.facebook_connector_action_link_title),
                    res.getString(R.string.facebook_connector_invite_description, DaVinci.getUser().getUsername()),
                    res.getString(R.string.facebook_connector_invite_caption),
                    res.getString(R.string.facebook_connector_invite_name)};

            String download = (String) res.getText(R.string.facebook_connector_action_link_title);

            JSONStringer actions = new JSONStringer().object().key("name").value(download)
                    .key("link").value(QUIZCROSS_DOWNLOAD_LINK)
                    .endObject();
            postOnWall(downloadQuizCross, actions, v);

            DaVinci.getAchievementManager().unlockSingleAchievement(FriendlyAchievement.class);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without publish permission, the connector's listener is replaced by one that calls this
     * method again with the same arguments once permission is granted, and the permission request
     * is started. Because the check comes first, a retry only opens the dialog if the permission
     * is now valid, so it cannot loop.
     */
    private void postOnWall(final String[] msg, final JSONStringer actions, final View v) {

        try {
            Session session = Session.getActiveSession();
            if (!FacebookHelper.validateSessionPublish(session)) {
                connect.setCallback(new FacebookConnect.FacebookConnectListener() {
                    @Override
                    public void onCompleted(final GraphUser fbUser, Response response) {
                        Session session = Session.getActiveSession();
                        if (FacebookHelper.validateSessionPublish(session)) {
                            postOnWall(msg, actions, v);
                        }
                    }

                    @Override
                    public void onFailed() {
                        // Do nothing
                    }
                });

                connect.requestPublishPermissions(session);

            } else {

                Bundle params = new Bundle();
                // msg[0] is the friend's Facebook id, so the post goes to that friend.
                params.putString("to", msg[0]);

                // Common message
                params.putString("message", msg[2]);
                params.putString("caption", msg[4]);
                params.putString("description", msg[3]);
                params.putString("name", msg[5]);

                params.putString("picture", "http://share.example/facebook/img/fb_share_icon.png");
                params.putString("actions", actions.toString());

                params.putString("link", msg[1]);

                WebDialog feedDialog = (
                        new WebDialog.FeedDialogBuilder(this,
                                Session.getActiveSession(),
                                params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values,
                                                   FacebookException error) {
                                // A cancelled dialog is handled like success, but the event is
                                // only registered when a post_id comes back. Stars are added only
                                // when the server's event status is "ok".
                                if (error == null || error instanceof FacebookOperationCanceledException) {
                                    // When the story is posted, register the invite event.

                                    if (values != null) {
                                        final String postId = values.getString("post_id");
                                        if (postId != null) {
                                            final String action = "Action/InviteFacebookFriendNotPlaying";

                                            FlurryAgent.logEvent(action);

                                            Toolkit.Logd("Commerce", "Recruited through facebook");

                                            DaVinci.getExecutor().scheduleRequest(
                                                    new RequestRegisterEvent("facebook.invite"),
                                                    new RequestCallback<RegisterEvent>() {

                                                        @Override
                                                        public void received(
                                                                DomainRequest<RegisterEvent> request,
                                                                RegisterEvent response) {
                                                            Toolkit.Logd("Commerce", "Recruit from Facebook got response: " + response.getStatus());
                                                            if (response.getStatus().equals("ok")) {
                                                                CommerceHelper.addStars(CommerceHelper.getAwardAmount(Wallet.Currency.STARS, "facebook.invite"));
                                                            }
                                                        }
                                                    });
                                        }
                                    } else {
                                        Toolkit.Loge(tag, "Values was null");

                                    }
                                } else {
                                    Toolkit.Logd(tag, "Error posting story");
                                }
                                // Runs on every outcome to hide the spinner that the friend button
                                // switched on.
                                setProgressBarIndeterminateVisibility(false);
                            }

                        }).build();
                feedDialog.show();
            }

        } catch (Exception e) {
            // Any exception while building or showing the dialog hides the spinner here, because
            // onComplete will not run.
            e.printStackTrace();
            setProgressBarIndeterminateVisibility(false);
        }
    }

    private class FBFriendAdapter extends TiledListAdapter<FacebookUser> {

        public FBFriendAdapter(boolean hasHeader, List<FacebookUser> list,
                               BaseFragmentActivity activity, int layoutResourceId) {
            super(hasHeader, list, activity, layoutResourceId);
        }

        /**
         * Looks up the row's child views once, so that populateView can reuse them through the
         * view's tag.
         */
        @Override
        public Object getViewHolder(View v) {
            ViewHolder holder = new ViewHolder();
            holder.twLargeName = (TextView) v.findViewById(R.id.tw_facebookfriendlist_item_name);
            holder.twSmallName = (TextView) v.findViewById(R.id.tw_facebookfriendlist_item_bottom);
            holder.avatar = (AvatarView) v.findViewById(R.id.iw_facebookfriendlist_item_avatar);
            holder.btnStartGame = (Button) v.findViewById(R.id.bt_facebookfriendlist_item_play);
            return holder;
        }

        @Override
        public void populateView(View v, View clickView, int position, final FacebookUser item) {
            ViewHolder holder = (ViewHolder) v.getTag();

            if (item.getUser() == null) {
                // We are NOT playing
                holder.twLargeName.setText(item.getGraphUser().getName());
                holder.twLargeName.setTypeface(activity.getTypeFace());
                holder.twSmallName.setVisibility(View.INVISIBLE);

                holder.btnStartGame.setTypeface(activity.getTypeFace());
                holder.btnStartGame.setEnabled(true);
                clickView.setOnClickListener(null);
                final String fbId = item.getGraphUser().getId();
                holder.btnStartGame.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The spinner is hidden again by postOnWall's completion or exception
                        // path.
                        activity.setProgressBarIndeterminateVisibility(true);
                        facebookFriendPicked(fbId, v);
                    }

                });

            }
            holder.avatar.loadFBAvatar(item.getGraphUser().getId(), activity);

        }

        private class ViewHolder {
            TextView twLargeName;
            TextView twSmallName;
            Button btnStartGame;
            AvatarView avatar;
        }

    }

}
