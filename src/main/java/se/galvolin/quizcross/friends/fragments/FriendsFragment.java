/*
 * Shows the signed-in user's friends in two list sections, one for friends who have the QUIZCROSS
 * application and one for those who don't. A search header looks up users by name. Checking a
 * row's toggle puts that friend into a pending invite selection, and an invite bar slides in while
 * that selection is non-empty. myOnCreate builds both adapters and schedules the friend list
 * request. The request's callback stores the list and calls updateGui, which refills the adapters,
 * rebinds the search result and drops stale selections. Event listeners change the shared id lists
 * (sent requests, blocked users, pending invites) and then call updateGui, so each change goes
 * through the same redraw path. myOnCreate must run before myOnCreateView, because the view code
 * and updateGui use the adapters it creates.
 */
package se.galvolin.quizcross.friends.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.cache.events.GameListRefreshEvent;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.ServerException;
import se.galvolin.davinci.connector.domains.FriendList;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.GameList;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.game.RequestDeclineGame;
import se.galvolin.davinci.connector.requests.user.RequestAddFriend;
import se.galvolin.davinci.connector.requests.user.RequestBlockUser;
import se.galvolin.davinci.connector.requests.user.RequestFindFriend;
import se.galvolin.davinci.connector.requests.user.RequestFriendList;
import se.galvolin.davinci.connector.requests.user.RequestRemoveFriend;
import se.galvolin.davinci.connector.requests.user.RequestUnblockUser;
import se.galvolin.davinci.event.EventListener;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragment;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.SeparatedListAdapter;
import se.galvolin.quizcross.core.adapters.TiledListAdapter;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.friends.FriendViewActivity;
import se.galvolin.quizcross.game.tools.GameHelper;
import se.galvolin.quizcross.util.AnimationsPack;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.views.AvatarView;

/**
 * Screen showing friends list
 */
public class FriendsFragment extends BaseFragment {

    /**
     * Section adapter for friends who have the QUIZCROSS application; updateGui fills it with
     * list.getWithApplication, and it alone shows the loading state.
     */
    private FriendAdapter quizCrossFriends;
    /**
     * Section adapter for friends without the application, filled from list.getWithoutApplication.
     */
    private FriendAdapter otherFriends;
    private BaseFragmentActivity mBase;
    /**
     * Root layout inflated in myOnCreateView. setInviteBarState returns early while it is null,
     * and updateInviteBar looks up its buttons in it.
     */
    private View view;
    
    /**
     * True when the fragment arguments say a game mode was picked. It selects the single-button
     * invite bar over the casual/blitz bar, and it is the only case in which
     * addUserToFriendRequestSent records anything.
     */
    private boolean gameModeChosen;
    /**
     * Mode sent by the single invite button; forced to -1 in myOnCreate when no mode was chosen.
     */
    private int gameMode;
    /**
     * Lowercased title of the chosen mode, put into the single invite button's label; stays empty
     * for a mode other than blitz or casual.
     */
    private String gameModeText = "";
    
    /**
     * User ids whose toggles are checked. A change from empty to non-empty or back is what shows
     * or hides the invite bar.
     */
    private List<Long> invitingFriends;
    /**
     * User ids whose play toggles are disabled because a game request to them already exists or
     * was just sent.
     */
    private List<Long> friendsRequestsSent;
    /**
     * Ids of blocked users; setupPlayButton disables their toggles.
     */
    private List<Long> blockedUsers;
    
    
    /**
     * Friends with the application from the last list, kept so setupAddButton can tell a searched
     * user's relation to the player.
     */
    private List<User> quizFriendList;
    /**
     * Friends without the application from the last list; also read by setupAddButton.
     */
    private List<User> otherFriendList;

    /**
     * Two-section adapter created in myOnCreateView; while it is null, updateGui stores the split
     * lists but does not push them into the section adapters.
     */
    private SeparatedListAdapter adapter;

    /**
     * Friendlist api object
     */
    private FriendList list;
    /**
     * Callback that receives the friend list result
     */
    private RequestCallback<FriendList> onFetchedFriendsList = new RequestCallback<FriendList>() {

        // Stores the fetched list and redraws; this is how a list that was not ready at scheduling
        // time reaches the screen.
        @Override
        public void received(DomainRequest<FriendList> request, FriendList response) {
            // Replaces whatever scheduleCachedRequest returned earlier, so later redraws work on
            // the fresh list.
            list = response;
            updateGui();
        }

    };
    /**
     * True while a slide animation of the invite bar runs; setInviteBarState ignores calls then,
     * and the animation end listeners reconcile with invitingFriends afterwards.
     */
    private boolean animatingInviteBar;
    /**
     * Last search result other than the player; null hides the result row in refreshSearchView.
     */
    private User searchedUser;
    /**
     * Header view built by setupSearchView; refreshSearchView does nothing while it is null.
     */
    private View searchView;

    /**
     * Sets up non-view state: empty adapters, the friend list request, blocked ids, mode arguments
     * and the ids that already have pending requests.
     */
    @Override
    public void myOnCreate(Bundle icicle) {
        super.myOnCreate(icicle);
        Toolkit.Logd(TAG,"myOnCreate");

        mBase = (BaseFragmentActivity) getActivity();

        quizCrossFriends = new FriendAdapter(true, null, mBase,
                R.layout.list_item_friend, FriendAdapterType.QUIZCROSS);
        otherFriends = new FriendAdapter(true, null, mBase,
                R.layout.list_item_friend, FriendAdapterType.OTHER);
        // The returned value may be null; updateGui then shows loading until onFetchedFriendsList
        // delivers the list.
        list = DaVinci.getExecutor().scheduleCachedRequest(
                new RequestFriendList(), onFetchedFriendsList);
        //get list of blocked friends
        
        blockedUsers = new LinkedList<Long>();
        
        // Without a user the empty LinkedList stays in place, so the blocked-user loop in
        // setupPlayButton has nothing to iterate instead of meeting null.
        if (DaVinci.getUser() != null)
        {
            blockedUsers = DaVinci.getUser().getBlockedUsers();
            
            Toolkit.Logd(TAG,"I have "+blockedUsers.size()+" blocked friends");
            
            for (int i = 0; i < blockedUsers.size(); i++)
            {
                Toolkit.Logd(TAG,"Blocked friend: "+blockedUsers.get(i));
            }
        }
        else
        {
            Toolkit.Loge(TAG,"AN ERROR OCCURED WHILE GETTING MY BLOCKED FRIENDS ! THE DAVINCI USER WAS NULL :(");
        }
        
        searchedUser = null;
        invitingFriends = new ArrayList<Long>();
        friendsRequestsSent = new ArrayList<Long>();
        animatingInviteBar = false;
        Bundle args = getArguments();
        // With no arguments, gameModeChosen keeps its default of false.
        if (args != null) {
            gameModeChosen = args.getBoolean(Statics.BUNDLE_GAME_MODE_CHOSEN, false);
            gameMode = args.getInt(Statics.BUNDLE_GAME_MODE, -1);
            // The -1 default marks a missing mode argument.
            if(gameMode == -1)
                Toolkit.Loge(TAG, "No Game Mode was set! The Game Mode argument passed to the fragment is missing.");
        }

        // For example, a chosen BLITZ mode gives the lowercased blitz title, which the invite
        // button label then embeds.
        if(gameModeChosen) {
            if(gameMode == Statics.GAME_TYPE_BLITZ)
                gameModeText = getString(R.string.game_mode_title_blitz).toLowerCase(Locale.getDefault());
            else if(gameMode == Statics.GAME_TYPE_CASUAL)
                gameModeText = getString(R.string.game_mode_title_casual).toLowerCase(Locale.getDefault());
        }
        else {
            // Without a chosen mode, the single invite path has no usable mode, and
            // addUserToFriendRequestSent filters out every game type.
            gameMode = -1;
        }
        
        // Get current game requests in order to exclude players that we have already invited
        List<Game> gameRequests = DaVinci.getCachedGameList(GameListType.REQUESTS);
        // Seeds the disabled ids from cached game requests; addUserToFriendRequestSent keeps an
        // opponent only if the game type equals the chosen mode, so this adds nothing when no mode
        // was chosen.
        for(Game game : gameRequests) {
            if(GameHelper.getOpponent(game) != null)
                addUserToFriendRequestSent(GameHelper.getOpponent(game).getUserId(), game.getType());
        }
        
    }

    /**
     * Inflates the list screen, adds the search header and a spacer footer, registers both
     * sections and wires the three invite buttons. It ends with updateGui so a list that was
     * already loaded shows at once.
     */
    @TargetApi(9)
    @Override
    protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBase = (BaseFragmentActivity) getActivity();
        view = inflater.inflate(R.layout.fragment_friends_list, container, false);

        // This local ListView hides the FriendList field of the same name inside this method only.
        ListView list = (ListView) view.findViewById(R.id.listview);

        BaseFragmentActivity.fixBackgroundRepeat(list);

        // setOverScrollMode exists from API level 9, which is why the method is annotated
        // @TargetApi(9).
        if (Build.VERSION.SDK_INT >= 9) {
            list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        adapter = new SeparatedListAdapter(mBase);
        adapter.addSection(R.string.list_friends_friends_installed_title,false, false, quizCrossFriends);
        adapter.addSection(R.string.list_friends_friends_not_installed_title,false, false, otherFriends);
        searchView = setupSearchView(inflater);
        // The header is added before setAdapter, which older ListView versions require.
        list.addHeaderView(searchView);
        View footer = new View(mBase);
        // The footer is a non-selectable blank spacer with a minimum height of 128 pixels under
        // the last row.
        footer.setMinimumHeight(128);
        footer.setClickable(false);
        list.addFooterView(footer, null, false);
        list.setAdapter(adapter);
        
        Button btnInviteToCasual = (Button) view
                .findViewById(R.id.btn_invite_casual);
        Button btnInviteToBlitz = (Button) view
                .findViewById(R.id.btn_invite_blitz);
        Button btnInviteToChosenGameMode = (Button) view
                .findViewById(R.id.btn_invite);
        
        // Single-button bar, used when a mode was chosen. It creates one game per selected id with
        // gameMode, marks each id as sent, then clears the selection and hides the bar. The redraw
        // then disables the toggles of those friends.
        btnInviteToChosenGameMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (invitingFriends.size() > 0) {
                    FlurryAgent.logEvent("Action/InviteFriend");
                    
                    for (long userId : invitingFriends) {
                        // The log text says casual, but this path uses gameMode.
                        Toolkit.Logd(TAG, "I will create invite people to games of type casual");
                        DaVinci.getExecutor().scheduleRequest(
                                new RequestCreateGame(userId, gameMode), null);
                        friendsRequestsSent.add(userId);
                    }
                    // The selection is cleared only after the loop, because removing elements
                    // while iterating it with for-each would throw
                    // ConcurrentModificationException.
                    invitingFriends.clear();
                    setInviteBarState(false);
                    updateGui();
                }
            }
        
        });
        
        // Casual button of the two-button bar, used when no mode was chosen; otherwise the same as
        // the single button, with a fixed casual type.
        btnInviteToCasual.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (invitingFriends.size() > 0) {
                    FlurryAgent.logEvent("Action/InviteFriend");
                    
                    for (long userId : invitingFriends) {
                        Toolkit.Logd(TAG, "I will create invite people to games of type casual");
                        DaVinci.getExecutor().scheduleRequest(
                                new RequestCreateGame(userId, Statics.GAME_TYPE_CASUAL), null);
                        friendsRequestsSent.add(userId);
                    }
                    invitingFriends.clear();
                    setInviteBarState(false);
                    updateGui();
                }
            }
        });

        // Blitz button of the two-button bar, the same flow with a fixed blitz type.
        btnInviteToBlitz.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (invitingFriends.size() > 0) {
                    FlurryAgent.logEvent("Action/InviteFriend");
                    
                    for (long userId : invitingFriends) {
                        Toolkit.Logd(TAG, "I will create invite people to games of type blitz");
                        DaVinci.getExecutor().scheduleRequest(
                                new RequestCreateGame(userId, Statics.GAME_TYPE_BLITZ), null);
                        friendsRequestsSent.add(userId);
                    }
                    invitingFriends.clear();
                    setInviteBarState(false);
                    updateGui();
                }
            }
        });
        updateGui();
        return view;
    }

    @Override
    public void onEntered() {
        super.onEntered();
        FlurryAgent.logEvent("View/ListFriends");
    }

    /**
     * When a game request is declined, its opponent becomes playable again, but only if the cached
     * game is still in the REQUESTS list and has an opponent.
     */
    @EventListener
    public void onRequestDeclineGame(RequestDeclineGame event) {
        Game game = DaVinci.getConnector().getCache().getCacheEntry(Game.class, event.getGame().getId());
        if(game != null && game.getGameListType() == GameListType.REQUESTS && GameHelper.getOpponent(game) != null)
            friendsRequestsSent.remove(Long.valueOf(GameHelper.getOpponent(game).getUserId()));
        updateGui();
    }

    /**
     * Refetches the friend list so a newly added friend moves into a section; the redraw covers
     * the case where a list comes back at once.
     */
    @EventListener
    public void onAddFriendEvent(RequestAddFriend event) {
        // Update my friendlist
        list = DaVinci.getExecutor().scheduleCachedRequest(new RequestFriendList(), onFetchedFriendsList);
        updateGui();
    }

    @EventListener
    public void onRemoveFriendEvent(RequestRemoveFriend event) {
        
        // Update my friendlist
        list = DaVinci.getExecutor().scheduleCachedRequest(new RequestFriendList(), onFetchedFriendsList);
        if (list != null) {
            list.removeFromList(event.getUser().getUserId());
        }
        updateGui();
    }
    
    @EventListener
    public void onRequestBlockUser(RequestBlockUser event) {
        Toolkit.Logd(TAG,"onRequestBlockUser");
        // Creates the list if it is missing, so a block event always records the id.
        if (blockedUsers == null) {
            blockedUsers = new ArrayList<Long>(4);
        }
        Toolkit.Logd(TAG,"added: "+event.getUser().getUserId());
        // The next redraw disables this user's toggle in setupPlayButton.
        blockedUsers.add(Long.valueOf(event.getUser().getUserId()));
        updateGui();
    }
    
    @EventListener
    public void onRequestUnblockUser(RequestUnblockUser event) {
        Toolkit.Logd(TAG,"onRequestUnblockUser");
        // Unblocking only removes the id; there is nothing to do when the list was never created.
        if (blockedUsers != null) {
            Toolkit.Logd(TAG,"removed: "+event.getUser().getUserId());
            blockedUsers.remove(Long.valueOf(event.getUser().getUserId()));
        }
        updateGui();
    }

    /**
     * Records the opponent of a created game only while mBase.isVisible() is false; the invite
     * buttons add their ids to friendsRequestsSent themselves.
     */
    @EventListener
    public void onRequestCreateGame(RequestCreateGame event) {

        if(event != null && !mBase.isVisible()){
            User opponent = GameHelper.getOpponent(event.getGame());
            if (opponent != null) {
                Toolkit.Logd(TAG,"onRequestCreateGame added user");
                addUserToFriendRequestSent(opponent.getUserId(), event.getGame().getType());
                updateGui();
            }
        }
    }

    /**
     * Process game list refresh.
     * @param event fired when a game list is refreshed
     */
    @EventListener
    public void onGameListRefreshEvent(GameListRefreshEvent event)
    {
        // Rebuilds the sent-request ids from scratch from a refreshed REQUESTS list. Because
        // addUserToFriendRequestSent filters by chosen mode, with no mode chosen this leaves the
        // list empty, dropping ids added by the casual and blitz buttons.
        if(event.getGameList().getType() == GameListType.REQUESTS)
        {
            GameList gameRequests = event.getGameList();
            friendsRequestsSent.clear();
            List<? extends Game> games = gameRequests.getGames();
            for(int i = 0; i < games.size(); i++) {
                if(GameHelper.getOpponent(games.get(i)) != null)
                    addUserToFriendRequestSent(GameHelper.getOpponent(games.get(i)).getUserId(),games.get(i).getType());
            }
            updateGui();
        }
    }

    /**
     * Sets up a list row's toggle. The checks go in a fixed order: a pending request disables it,
     * a block disables it, otherwise it reflects the selection and gets a listener. The early
     * returns leave the row without a listener, since populateView already cleared it.
     */
    private void setupPlayButton(final ToggleButton button, final User friend) {
        for (long userId : friendsRequestsSent) {
            if (friend.getUserId() == userId) {
                Toolkit.Logd(TAG, "gamez - setupPlayButton : Disabling button for " + friend.getUsername());
                button.setEnabled(false);
                button.setChecked(false);
                return;
            }
        }
        
        for (long userId : blockedUsers) {
            if (friend.getUserId() == userId) {
                Toolkit.Logd(TAG, "setupPlayButton : Disabling button for blocked friend : " + friend.getUsername());
                button.setEnabled(false);
                button.setChecked(false);
                return;
            }
        }
        
        // Restores the checked state of a recycled row. This happens before the listener is
        // attached, so this setChecked does not add the friend to the selection a second time.
        for (long userId : invitingFriends) {
            if (friend.getUserId() == userId) {
                button.setChecked(true);
                break;
            }
        }

        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setFriendInInviteList(friend.getUserId(), true);
                } else {
                    setFriendInInviteList(friend.getUserId(), false);
                }

                // Keeps the search result toggle in step when the same user is toggled from the
                // list.
                if ((searchedUser != null) && (searchedUser.getUserId() == friend.getUserId())) {
                    refreshSearchView();
                }
            }

        });
    }

    /**
     * Sets up the search result button by membership. A friend with the application gets "play"
     * and one without gets "invite", both toggling the selection unless a request was already
     * sent. Anyone else gets "add", which sends RequestAddFriend. Before the first friend list
     * arrives, quizFriendList is null and the button keeps the reset state from refreshSearchView.
     */
    private void setupAddButton(final ToggleButton button, final User friend) {
        if (quizFriendList != null) {
            for (User quizFriend : quizFriendList) {
                if (friend.getUserId() == quizFriend.getUserId()) {
                    String text = getResources().getString(R.string.play);
                    button.setText(text);
                    button.setTextOff(text);
                    button.setTextOn(text);
                    for (long userId : friendsRequestsSent) {
                        if (friend.getUserId() == userId) {
                            Toolkit.Logd(TAG, "setupAddButton : Disabling button for " + friend.getUsername());
                            button.setEnabled(false);
                            return;
                        }
                    }

                    button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                setFriendInInviteList(friend.getUserId(), true);
                            } else {
                                setFriendInInviteList(friend.getUserId(), false);
                            }

                            // Redraws the section so the matching friend row shows the same
                            // checked state.
                            quizCrossFriends.notifyDataSetChanged();
                        }
                    });
                    return;
                }
            }

            if (otherFriendList != null) {
                for (User otherFriend : otherFriendList) {
                    if (friend.getUserId() == otherFriend.getUserId()) {
                        String text = getResources().getString(R.string.invite);
                        button.setText(text);
                        button.setTextOff(text);
                        button.setTextOn(text);
                        for (long userId : friendsRequestsSent) {
                            if (friend.getUserId() == userId) {
                                button.setEnabled(false);
                                return;
                            }
                        }

                        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    setFriendInInviteList(friend.getUserId(), true);
                                } else {
                                    setFriendInInviteList(friend.getUserId(), false);
                                }

                                // Redraws the other-friends section for the same reason.
                                otherFriends.notifyDataSetChanged();
                            }
                        });

                        return;
                    }
                }

                // Not a friend yet: offer to add
                String text = getActivity().getResources().getString(R.string.add_);
                button.setText(text);
                button.setTextOff(text);
                button.setTextOn(text);
                // The add case uses a click listener rather than a checked-change listener;
                // refreshSearchView clears both kinds before this runs again.
                button.setOnClickListener(new View.OnClickListener() {

                    private RequestCallback<User> addFriendCallback = new RequestCallback<User>() {

                        @Override
                        public void received(DomainRequest<User> request, User response) {
                            // A successful add refetches the list; onFetchedFriendsList then calls
                            // updateGui, which reclassifies the searched user as a friend on the
                            // next refreshSearchView.
                            DaVinci.getExecutor().scheduleCachedRequest(new RequestFriendList(), onFetchedFriendsList);
                        }
                    };

                    @Override
                    public void onClick(View v) {
                        // Disabled right away so repeated taps do not send several add requests;
                        // refreshSearchView enables it again on the next redraw.
                        button.setEnabled(false);
                        FlurryAgent.logEvent("Action/AddFriend");
                        DaVinci.getExecutor().scheduleRequest(new RequestAddFriend(friend.getUserId()), this.addFriendCallback);
                    }

                });
            }
        }

    }

    /**
     * Selects the label populateView puts on a row's toggle; only QUIZCROSS and OTHER are handled
     * there.
     */
    public enum FriendAdapterType {
        SEARCH,
        QUIZCROSS,
        OTHER;
    }

    /**
     * List adapter for one friend section. getViewHolder caches a row's child views, and
     * populateView binds a user to a possibly recycled row.
     */
    private class FriendAdapter extends TiledListAdapter<User>
    {
        FriendAdapterType type;
        public FriendAdapter(boolean isPartOfSeparatedList, List<User> list, BaseFragmentActivity holder, int resId,
                FriendAdapterType type)
        {
            super(isPartOfSeparatedList, list, holder, resId);
            this.type = type;
        }

        private class ViewHolder
        {
            TextView twName;
            ToggleButton btnStartGame;
            Button removeFriend;
            AvatarView avatar;
        }

        /**
         * Looks up the row's views once; populateView reads the holder back with v.getTag().
         */
        @Override
        public Object getViewHolder(View v)
        {
            FriendAdapter.ViewHolder holder = new FriendAdapter.ViewHolder();
            holder.twName = (TextView)v.findViewById(R.id.tw_friendlist_item_name);
            holder.avatar = (AvatarView)v.findViewById(R.id.iw_friendlist_item_avatar);
            holder.btnStartGame = (ToggleButton)v.findViewById(R.id.bt_friendlist_item_startgame);
            holder.removeFriend = (Button)v.findViewById(R.id.friendlist_item_remove_friend);
            return holder;
        }

        /**
         * Every piece of mutable row state is reset first, because a recycled row still carries
         * the toggle state, listeners and visibility of the user it showed before.
         */
        @Override
        public void populateView(final View v, final View clickView, final int position, final User user)
        {
            final FriendAdapter.ViewHolder holder = (FriendAdapter.ViewHolder)v.getTag();
            holder.twName.setText(user.getUsername());

            holder.twName.setTypeface(activity.getTypeFace());

            holder.btnStartGame.setTypeface(activity.getTypeFace());
            holder.btnStartGame.setEnabled(true);
            // The listener is cleared before setChecked(false); otherwise resetting a recycled row
            // would fire the old listener and drop its previous user from the selection.
            holder.btnStartGame.setOnCheckedChangeListener(null);
            holder.btnStartGame.setChecked(false);
            holder.btnStartGame.setVisibility(View.VISIBLE);

            holder.removeFriend.setTypeface(activity.getTypeFace());
            // MULTIPLY tints the remove button's background with the red button color.
            holder.removeFriend.getBackground().setColorFilter(getResources().getColor(R.color.redbutton), PorterDuff.Mode.MULTIPLY);
            holder.removeFriend.setVisibility(View.INVISIBLE);

            // Both known sections share setupPlayButton and differ only in the label.
            if(type == FriendAdapterType.QUIZCROSS) {
                String text = getResources().getString(R.string.play);
                holder.btnStartGame.setText(text);
                holder.btnStartGame.setTextOff(text);
                holder.btnStartGame.setTextOn(text);
                setupPlayButton(holder.btnStartGame, user);
            }
            else if(type == FriendAdapterType.OTHER) {
                String text = getResources().getString(R.string.invite);
                holder.btnStartGame.setText(text);
                holder.btnStartGame.setTextOff(text);
                holder.btnStartGame.setTextOn(text);
                setupPlayButton(holder.btnStartGame, user);
            }

            holder.avatar.loadUserAvatar(user, activity);

            clickView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping your own row opens nothing; any other user is passed to
                    // FriendViewActivity as the "user" extra.
                    if (user.getUserId() != DaVinci.getUser().getUserId()) {
                        // Your own profile is not opened

                        Intent intent = new Intent(activity, FriendViewActivity.class);
                        intent.putExtra("user", user);
                        activity.startActivity(intent);
                    }

                }
            });

            // A long press swaps the start toggle for the remove button, and a second long press
            // swaps them back; returning true consumes the event.
            clickView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    if(holder.btnStartGame.getVisibility() == View.VISIBLE) {
                        holder.btnStartGame.setVisibility(View.INVISIBLE);
                        holder.removeFriend.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.btnStartGame.setVisibility(View.VISIBLE);
                        holder.removeFriend.setVisibility(View.INVISIBLE);
                    }
                    return true;
                }
            });

            holder.removeFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No callback is passed; the fragment reacts through onRemoveFriendEvent,
                    // which takes RequestRemoveFriend events.
                    DaVinci.getExecutor().scheduleRequest(new RequestRemoveFriend(user.getUserId()), null);
                }
            });
        }

    }

    /**
     * Builds the search header. Enter in the field or the search button sends RequestFindFriend,
     * and the shared callback shows the result row or flags the field.
     */
    private View setupSearchView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.element_friends_search, null, false);

        TextView header = (TextView)view.findViewById(R.id.list_headertext);
        header.setTypeface(mBase.getTypeFace());

        final View searchSegment = view.findViewById(R.id.layout_search);
        // The bottom-row background is used while no result row is shown; listitem_bg replaces it
        // when a result or an error appears.
        searchSegment.setBackgroundResource(R.drawable.listitem_bg_bottom);
        final RelativeLayout resultSegment = (RelativeLayout)view.findViewById(R.id.layout_result);
        resultSegment.setVisibility(View.GONE);

        final ToggleButton searchButton = (ToggleButton)view.findViewById(R.id.bt_friendsearch_item_search);

        searchButton.setTypeface(mBase.getTypeFace());
        // Stays disabled until the field has text (see onTextChanged).
        searchButton.setEnabled(false);

        final ToggleButton playButton = (ToggleButton)view.findViewById(R.id.bt_friendsearch_item_play);
        playButton.setTypeface(mBase.getTypeFace());

        final EditText searchField = (EditText)view.findViewById(R.id.et_friendsearch_item_searchfield);
        searchField.setTypeface(mBase.getTypeFace());
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        searchField.setHint(R.string.list_friends_searchbox_placeholder);

        final RequestCallback<User> searchRequest = new RequestCallback<User>(ServerException.ServerResponse.UNKOWN_USERNAME) {

            @Override
            public void received(DomainRequest<User> request, User response) {
                // Finding yourself counts as no result: searchedUser becomes null and the result
                // row stays hidden.
                if(response != null && response.getUserId() != DaVinci.getUser().getUserId()) {
                    searchedUser = response;
                    searchSegment.setBackgroundResource(R.drawable.listitem_bg);
                    resultSegment.setVisibility(View.VISIBLE);
                    ((AvatarView)resultSegment.findViewById(R.id.iw_friendsearch_item_avatar)).loadUserAvatar(response, mBase);
                    ((AvatarView)resultSegment.findViewById(R.id.iw_friendsearch_item_avatar)).setVisibility(View.VISIBLE);
                    ((ToggleButton)resultSegment.findViewById(R.id.bt_friendsearch_item_play)).setVisibility(View.VISIBLE);
                    TextView name = ((TextView)resultSegment.findViewById(R.id.tw_friendsearch_item_name));
                    name.setText(response.getUsername());
                    name.setTypeface(mBase.getTypeFace());
                    // Binds the result button to the found user's relation to the player through
                    // setupAddButton.
                    refreshSearchView();
                } else {
                    searchedUser = null;
                }
            }

            @Override
            public boolean onServerException(ServerException e) {
                // Marks the field red and shakes it; the next keystroke resets the color in
                // onTextChanged.
                searchField.setTextColor(mBase.getResources().getColor(R.color.warn_red));
                searchField.startAnimation(AnimationsPack.shake(mBase));
                searchSegment.setBackgroundResource(R.drawable.listitem_bg);
                return false;
            };

            // Runs after the request ends and undoes what the search button set up: it re-enables
            // the button and makes the field editable again.
            @Override
            public void onDone() {
                searchButton.setEnabled(true);
                searchButton.setChecked(false);
                searchField.setFocusableInTouchMode(true);
            };

        };

        // The enter key path sends the raw text, with no trimming and no empty check, and does not
        // disable the search button.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //user hits enter after entering search string
                InputMethodManager imm = (InputMethodManager)mBase.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                searchField.clearFocus();
                searchSegment.setBackgroundResource(R.drawable.listitem_bg_bottom);
                resultSegment.setVisibility(View.GONE);
                DaVinci.getExecutor().scheduleRequest(new RequestFindFriend(
                        searchField.getText().toString()), searchRequest);
                return true;
            }
        });
        searchField.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Any edit clears the error color; an empty field disables the search button
                // again.
                searchField.setTextColor(mBase.getResources().getColor(R.color.black));
                if(s.length() > 0) searchButton.setEnabled(true);
                else searchButton.setEnabled(false);
            }

        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)mBase.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                searchField.clearFocus();
                searchSegment.setBackgroundResource(R.drawable.listitem_bg_bottom);
                resultSegment.setVisibility(View.GONE);
                ((AvatarView)resultSegment.findViewById(R.id.iw_friendsearch_item_avatar)).setVisibility(View.GONE);
                // The search is trimmed, so text made only of spaces just hides the result row and
                // sends nothing.
                String searchString = searchField.getText().toString().trim();
                if( !searchString.equals("") ) {
                    DaVinci.getExecutor().scheduleRequest(new RequestFindFriend(
                            searchString), searchRequest);
                    searchButton.setEnabled(false);
                    searchButton.setChecked(false);
                    // Blocks edits while the request runs; onDone restores focusability in touch
                    // mode.
                    searchField.setFocusable(false);
                }
            }
        });

        return view;

    }

    /**
     * Rebinds the result row for the current searchedUser, or hides the row when there is none.
     * updateGui and the list toggles call it to keep the row in step with the selection.
     */
    private void refreshSearchView() {
        if(searchView != null) {
            View resultSegment = searchView.findViewById(R.id.layout_result);
            if(searchedUser != null) {
                ToggleButton button = (ToggleButton)resultSegment.findViewById(R.id.bt_friendsearch_item_play);
                // Both listeners are removed before the reset, so setChecked(false) here does not
                // change the selection.
                button.setOnClickListener(null);
                button.setOnCheckedChangeListener(null);
                button.setChecked(false);
                button.setEnabled(true);
                // Shows the toggle checked when the searched user is already selected.
                for (long userId : invitingFriends) {
                    if (searchedUser.getUserId() == userId) {
                        button.setChecked(true);
                        break;
                    }
                }
                setupAddButton(button, searchedUser);

            } else {
                searchView.findViewById(R.id.layout_search).setBackgroundResource(R.drawable.listitem_bg_bottom);
                resultSegment.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This reads the inflated view, so it does nothing before myOnCreateView. With a chosen mode
     * it drives the single-button bar; otherwise it drives the casual/blitz bar.
     */
    private void setInviteBarState(boolean active) {
        LinearLayout inviteBar = null;
        if (view == null) {
            return;
        }
        if (gameModeChosen) {
            inviteBar = (LinearLayout) view
                    .findViewById(R.id.invite_bar);
        } else {
            inviteBar = (LinearLayout) view
                    .findViewById(R.id.invite_bar_for_both_game_types);
        }
        // Calls during an animation are ignored; both end listeners check invitingFriends again,
        // so the final state still follows the selection.
        if (!animatingInviteBar) {
            // For example, when a friend is checked the bar slides in. If that friend is unchecked
            // during the slide, the hide call is ignored, and onAnimationEnd then finds an empty
            // selection and slides the bar out.
            if (active && (inviteBar.getVisibility() == View.GONE)) {
                animatingInviteBar = true;
                inviteBar.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(mBase, R.anim.slide_in_invitebar);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animatingInviteBar = false;

                        if (invitingFriends.size() == 0) {
                            setInviteBarState(false);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                inviteBar.startAnimation(anim);
            } else if (!active && (inviteBar.getVisibility() == View.VISIBLE)) {
                animatingInviteBar = true;
                // Stops any animation still attached before the slide out starts.
                inviteBar.clearAnimation();

                Animation anim = AnimationUtils.loadAnimation(mBase, R.anim.slide_out_invitebar);
                final LinearLayout layout = inviteBar;
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animatingInviteBar = false;
                        layout.setVisibility(View.GONE);

                        // Something could have toggled the inviting
                        // boolean on/off durrning the animation
                        if (invitingFriends.size() == 0) {
                            layout.clearAnimation();

                        } else {
                            // A friend was selected during the slide out, so the bar is shown
                            // again right after hiding.
                            setInviteBarState(true);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                });
                inviteBar.startAnimation(anim);
            }
        }
    }

    /**
     * Drops selected ids that are not in list.getUsers(), for example a friend removed since the
     * selection. The bar is then hidden or its label refreshed. It needs a non-null list;
     * updateGui only calls it in its non-null branch.
     */
    private void refreshInviteList() {
        List<User> quizcrossFriendsList = list.getUsers();
        boolean found;
        for (int i=0;i<invitingFriends.size();i++) {
            found = false;
            // Compare all the friend IDs to find if it still exists in users
            for (int j=0;j<quizcrossFriendsList.size();j++) {
                // Unlike the sent and blocked checks, this compares against the full user list, so
                // a selection survives as long as the friend is in either section.
                if (invitingFriends.get(i) == quizcrossFriendsList.get(j).getUserId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                setFriendInInviteList(invitingFriends.get(i), false);
                // The entry was removed, so the next one moved to index i
                i--;
            }
                    
        }
        // If the selection was already empty, setFriendInInviteList never ran, so the hide is
        // requested here explicitly.
        if (invitingFriends.size() == 0) {
            setInviteBarState(false);
        } else {
            updateInviteBar();
        }
    }

    /**
     * Adds or removes one id and keeps the bar in step. The bar is asked to show just before the
     * first id goes in, and to hide just after the last id leaves. The label is refreshed either
     * way.
     */
    private void setFriendInInviteList(long userId, boolean add) {
        if (add) {
            if (invitingFriends.size() == 0) {
                setInviteBarState(true);
            }
            invitingFriends.add(userId);
        } else {
            invitingFriends.remove(Long.valueOf(userId));
            if (invitingFriends.size() == 0) {
                setInviteBarState(false);
            }
        }
        updateInviteBar();
    }

    /**
     * Labels the visible bar and hides the other one. With a chosen mode, one friend uses the
     * singular string with the mode text. Three friends in blitz give the plural string formatted
     * with 3 and the lowercased blitz title. Nothing happens when the selection is empty.
     */
    private void updateInviteBar() {
        
        if (invitingFriends.size() > 0) {
            if (gameModeChosen) {
                Button buttonToInvitePeople = (Button) view
                        .findViewById(R.id.btn_invite);
                        buttonToInvitePeople.setTypeface(mBase.getTypeFace());
                        if (invitingFriends.size() == 1) {
                            buttonToInvitePeople
                                .setText(String.format(getResources()
                                        .getString(
                                                R.string.friends_invite_button_invite_friend),
                                        gameModeText));
                        } else {
                            buttonToInvitePeople
                                .setText(String.format(getResources()
                                        .getString(
                                                R.string.friends_invite_button_invite_friends),
                                        invitingFriends.size(), gameModeText));
                        }
                // Keeps the two-button bar hidden when a mode was chosen.
                LinearLayout invisibleBar = (LinearLayout) view
                        .findViewById(R.id.invite_bar_for_both_game_types);
                invisibleBar.setVisibility(View.GONE);
            } else {
                Button buttonCasual = (Button) view
                        .findViewById(R.id.btn_invite_casual);
                Button buttonBlitz = (Button) view
                        .findViewById(R.id.btn_invite_blitz);
                buttonCasual.setTypeface(mBase.getTypeFace());
                buttonBlitz.setTypeface(mBase.getTypeFace());
                
                // Keeps the single-button bar hidden when no mode was chosen.
                LinearLayout invisibleBar = (LinearLayout) view
                        .findViewById(R.id.invite_bar);
                invisibleBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the gui according to current state of list. When list is null, a
     * loading view is shown.
     */
    public void updateGui()
    {
        // Does nothing until the fragment is attached, because the refresh reads resources and the
        // activity.
        if(this.isAdded()) {
            if(list == null)
            {
                // Only the first section shows loading; the second stays as it was.
                quizCrossFriends.setLoading(true);
            }
            else
            {
                quizCrossFriends.setLoading(false);
                // The split lists are stored even before the adapter exists, so setupAddButton can
                // classify a searched user.
                quizFriendList = list.getWithApplication(Application.QUIZCROSS);
                otherFriendList = list.getWithoutApplication(Application.QUIZCROSS);
                if(adapter != null)
                {
                    quizCrossFriends.setItems(quizFriendList);
                    otherFriends.setItems(otherFriendList);
                }
                // The search row is rebound before stale selections are pruned from the invite
                // list.
                refreshSearchView();
                refreshInviteList();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    /**
     * Records an opponent only when a mode was chosen and the game is of that mode. For example,
     * with blitz chosen, a pending casual request leaves that friend's toggle enabled.
     */
    private void addUserToFriendRequestSent(long userId, int gameType) {
        if( gameModeChosen && (gameType == this.gameMode)) {
            friendsRequestsSent.add(userId);
        }
    }

}
