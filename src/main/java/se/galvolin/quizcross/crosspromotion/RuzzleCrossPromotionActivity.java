/*
 * Promotion screen for another game, filled from two cached lists. On create it looks up three
 * user slots, tilts two card images, and reads the cached friend list and external invite list,
 * keeping only entries tied to Application.RUZZLE's identifier. buildInvite then shows pending
 * invites if any exist, else friends who play that game, else a plain play message, with a summary
 * line covering people beyond the three slots. The download button opens a store listing, and a
 * Flurry event is logged on creation.
 */
package se.galvolin.quizcross.crosspromotion;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.FriendList;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.GameList;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.game.tools.GameHelper;
import se.galvolin.quizcross.views.AvatarView;

public class RuzzleCrossPromotionActivity extends BaseFragmentActivity {
    
    private TextView wantPlayText, playText;
    /**
     * Parallel arrays: slot i uses username[i], avatar[i] and layouts[i], and their length of
     * three caps how many people buildInvite names.
     */
    private TextView[] username;
    private AvatarView[] avatar;
    private RelativeLayout[] layouts;
    private TextView inviteText;
    
    /**
     * Both stay null when the matching cache entry is missing; buildInvite checks for null before
     * size.
     */
    private List<Game> extInvites;
    private List<User> friends;

    @Override
    protected void myOnCreate(Bundle icicle) {
        username = new TextView[3];
        avatar = new AvatarView[3];
        layouts = new RelativeLayout[3];
        
    	super.myOnCreate(icicle);

        setContentView(R.layout.activity_ruzzle_cross_promotion);

        RelativeLayout rootRelativeLayout = (RelativeLayout)findViewById(R.id.rootRelativeLayout);
        // changeFonts receives the root layout's parent rather than the root itself, so its scope
        // starts one level up.
        changeFonts((ViewGroup)rootRelativeLayout.getParent());
        
        username[0] = (TextView)findViewById(R.id.usernameTextView0);
        username[1] = (TextView)findViewById(R.id.usernameTextView1);
        username[2] = (TextView)findViewById(R.id.usernameTextView2);
        
        avatar[0] = (AvatarView)findViewById(R.id.avatarImageView0);
        avatar[1] = (AvatarView)findViewById(R.id.avatarImageView1);
        avatar[2] = (AvatarView)findViewById(R.id.avatarImageView2);
        
        layouts[0] = (RelativeLayout)findViewById(R.id.relativeLayout0);
        layouts[1] = (RelativeLayout)findViewById(R.id.relativeLayout1);
        layouts[2] = (RelativeLayout)findViewById(R.id.relativeLayout2);
        
        wantPlayText = (TextView)findViewById(R.id.playTextView);
        playText = (TextView)findViewById(R.id.playquizcross);
        inviteText = (TextView)findViewById(R.id.inviteText);
        
        ImageView quiz_card0 = (ImageView)findViewById(R.id.quiz_card0);
        // A zero-length rotation about the card's centre with fillAfter set gives a static tilt
        // that stays after the animation ends: -2 degrees here, +2 for the right card.
        RotateAnimation leftCardAnimation = new RotateAnimation(0, -2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        leftCardAnimation.setInterpolator(new LinearInterpolator());
        leftCardAnimation.setDuration(0);
        leftCardAnimation.setFillAfter(true);
        quiz_card0.startAnimation(leftCardAnimation);
        
        ImageView quiz_card1 = (ImageView)findViewById(R.id.quiz_card1);
       	RotateAnimation rightCardAnimation = new RotateAnimation(0, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rightCardAnimation.setInterpolator(new LinearInterpolator());
        rightCardAnimation.setDuration(0);
        rightCardAnimation.setFillAfter(true);
        quiz_card1.startAnimation(rightCardAnimation);

        // Friends come only from the cache; nothing is fetched here, so a missing entry leaves
        // friends null.
        FriendList friendList = (FriendList)DaVinci.getConnector().getCache().getCacheEntry(FriendList.class, null);
		if (friendList != null) {
			friends = filterFriends(friendList, Application.RUZZLE.getIdentifier());
		}
		
		// Check if the user has invites pending
		GameList extInvitesGameList = (GameList)DaVinci.getConnector().getCache().getCacheEntry(GameList.class, GameListType.EXTERNALINVITES);
		if (extInvitesGameList != null) {
			extInvites = filterInvites(extInvitesGameList, Application.RUZZLE.getIdentifier());
			
			buildInvite();
		}
        
        Button downloadButton = (Button)findViewById(R.id.quizcross_download_button);
        downloadButton.setOnClickListener(
    		new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				       Intent intent = new Intent(Intent.ACTION_VIEW); 	
				       intent.setData(Uri.parse("market://details?id=se.galvolin.rumble.free"));
				       startActivity(intent);
				}
    		}
        );
		              

        setupActionBarTitle();
        
        // Runs whether or not an invite entry was cached, so the friends layout or the plain text
        // is still chosen when there are no invites.
        buildInvite();
        
        FlurryAgent.logEvent("View/MoreGames");
    }
    
    private void setupActionBarTitle() {
    	ActionBar actionBar = getSupportActionBar();
    	// Standard navigation with the up arrow; the default title is switched off so only the
    	// custom TextView, in the app typeface, shows.
    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	actionBar.setDisplayHomeAsUpEnabled(true);

    	TextView customView = (TextView)LayoutInflater.from(this)
    			.inflate(R.layout.ab_textview, null);
    	customView.setText(getString(R.string.cross_promotion_title));
    	customView.setTypeface(getTypeFace());
    	actionBar.setDisplayShowTitleEnabled(false);
    	actionBar.setCustomView(customView);
    	actionBar.setDisplayShowCustomEnabled(true);
    }
    
    /**
     * Keeps non-null games whose application id equals applicationId, in list order; an empty
     * source gives an empty list.
     */
    private List<Game> filterInvites(GameList gameList, int applicationId) {
		List<Game> games = new ArrayList<Game>();
		
		for (Game g : gameList.getGames()) {
			if ((g != null) && (g.getApplicationId() == applicationId)) {
				games.add(g);
			}
		}
		
		return games;
	}
	
	/**
	 * Keeps users whose applications list holds applicationId, skipping null users, null lists and
	 * null ids; the break stops at the first match, so a user listing the id twice is added once.
	 */
	private List<User> filterFriends(FriendList friendList, int applicationId) {
		List<User> users = new ArrayList<User>();
		
		for (User u : friendList.getUsers()) {
			if ((u != null) && (u.getApplications() != null)) {
				for (Integer i : u.getApplications()) {
					if ((i != null) && (i.intValue() == applicationId)) {
						users.add(u);
						break;
					}
				}
			}
		}
		
		return users;
	}
	
	/**
	 * Chooses one state in priority order: pending invites, then friends, then the plain play
	 * text. In the first two, slot i is shown and filled when i is below the list size and hidden
	 * otherwise, so two entries show slots 0 and 1 and hide slot 2.
	 */
	private void buildInvite() {
		FrameLayout inviteLayout = (FrameLayout)findViewById(R.id.inviteLayout);

		if ((extInvites != null) && (extInvites.size() > 0)) {
			inviteLayout.setVisibility(View.VISIBLE);
			playText.setVisibility(View.GONE);
			inviteText.setVisibility(View.VISIBLE);			
			
			for (int i = 0; i < username.length; i++) {
				if (i < extInvites.size()) {
					username[i].setVisibility(View.VISIBLE);
					avatar[i].setVisibility(View.VISIBLE);
					layouts[i].setVisibility(View.VISIBLE);

					if (i < extInvites.size()) {
						// Each slot shows the opponent in the invite game, as given by
						// GameHelper.getOpponent.
						username[i].setText(GameHelper.getOpponent(extInvites.get(i)).getUsername());
						avatar[i].loadUserAvatar(GameHelper.getOpponent(extInvites.get(i)), this);
					}
				} else {
					username[i].setVisibility(View.GONE);
					avatar[i].setVisibility(View.GONE);
					layouts[i].setVisibility(View.GONE);
				}
			}

			// With three slots, 1 invite gives the singular text, 2 or 3 the plural, 4 the "and
			// one" form, and 5 or more the counted form with the extra number, e.g. 5 minus 3
			// gives 2.
			if (extInvites.size() == 1) {
				wantPlayText.setText(R.string.cross_promotion_wants_to_play);
			} else if (extInvites.size() <= username.length) {
				wantPlayText.setText(R.string.cross_promotion_want_to_play);
			} else if (extInvites.size() <= (username.length + 1)) {
				wantPlayText.setText(R.string.cross_promotion_and_one_want_to_play);
			} else {
				wantPlayText.setText(getResources().getString(R.string.cross_promotion_and_x_want_to_play, extInvites.size() - username.length));
			}
		}
		
		else if ((friends != null) && (friends.size() > 0)) {
			inviteLayout.setVisibility(View.VISIBLE);
			playText.setVisibility(View.GONE);
			inviteText.setVisibility(View.GONE);				

			for (int i = 0; i < username.length; i++) {
				if (i < friends.size()) {
					username[i].setVisibility(View.VISIBLE);
					avatar[i].setVisibility(View.VISIBLE);
					layouts[i].setVisibility(View.VISIBLE);

					if (i < friends.size()) {
						username[i].setText(friends.get(i).getUsername());
						avatar[i].loadUserAvatar(friends.get(i), this);
					}
				} else {
					username[i].setVisibility(View.GONE);
					avatar[i].setVisibility(View.GONE);
					layouts[i].setVisibility(View.GONE);
				}
			}
			
			// Same count rules as the invite text, worded about friends playing; e.g. 7 friends
			// show three names and an extra count of 4.
			if (friends.size() == 1) {
				wantPlayText.setText(R.string.cross_promotion_is_playng_ruzzle);
			} else if (friends.size() <= username.length) {
				wantPlayText.setText(R.string.cross_promotion_are_playing_ruzzle);
			} else if (friends.size() <= (username.length + 1)) {
				wantPlayText.setText(R.string.cross_promotion_and_one_more_friend_are_playing_ruzzle);
			} else {
				wantPlayText.setText(getResources().getString(R.string.cross_promotion_and_x_more_friends_are_playing_ruzzle, friends.size() - username.length));
			}
			
		} else {
			inviteLayout.setVisibility(View.GONE);
			playText.setVisibility(View.VISIBLE);
		}
	}
}
