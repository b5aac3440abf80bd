/*
 * Starts from the user extra and DaVinci's cached friends, blocked list and game requests, then
 * keeps three local flags that updateButtons turns into button states and labels. Each click
 * handler schedules the matching request and flips its flag at once, without waiting for an
 * answer. Only block and unblock carry a callback, which copies the server's blocked list into the
 * logged-in user.
 */
package se.galvolin.quizcross.friends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.List;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.user.RequestAddFriend;
import se.galvolin.davinci.connector.requests.user.RequestBlockUser;
import se.galvolin.davinci.connector.requests.user.RequestRemoveFriend;
import se.galvolin.davinci.connector.requests.user.RequestUnblockUser;
import se.galvolin.davinci.util.ShallowUser;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.game.tools.GameHelper;
import se.galvolin.quizcross.views.AvatarView;

/**
 * The profile of the user in the extra "user" (a ShallowUser, never the logged in user): avatar and
 * name, a casual or blitz game with them, add or remove as friend, block or unblock. Playing is off
 * while a game request to them is pending or they are blocked.
 */
public class FriendViewActivity extends BaseFragmentActivity {

	/**
	 * Read from the "user" extra; every request here is sent with its user id.
	 */
	private ShallowUser user;
	private boolean friend;
	private boolean blocked;
	/**
	 * Set when a cached game request already faces this user or one is sent from here; nothing in
	 * this class clears it.
	 */
	private boolean requestSent;

	/** The answer to block and unblock is my user; its blocked list replaces the local one. */
	private RequestCallback<User> onBlockChanged = new RequestCallback<User>() {
		@Override
		public void received(DomainRequest<User> request, User response) {
			// The copy is skipped when the answer, its list or the logged-in user is missing, so a
			// failed request leaves the local blocked list as it was.
			if (response != null && response.getBlockedUsers() != null && DaVinci.getUser() != null)
				DaVinci.getUser().setBlockedUsers(response.getBlockedUsers());
		}
	};

	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_friend_view);
		user = (ShallowUser) getIntent().getSerializableExtra("user");
		// With no user there is nothing to show, so the screen closes, and the return keeps the
		// code below from using null.
		if (user == null) {
			finish();
			return;
		}

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		// The user name goes in a custom title view set in the app's typeface, in place of the
		// plain action bar title.
		TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		customView.setText(user.getUsername());
		customView.setTypeface(getTypeFace());
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);

		((AvatarView) findViewById(R.id.friendview_avatar)).loadUserAvatar(user, this);
		((TextView) findViewById(R.id.friendview_name)).setText(user.getUsername());
		((Button) findViewById(R.id.friendview_play_casual)).setText(R.string.friendview_play_casual);
		((Button) findViewById(R.id.friendview_play_blitz)).setText(R.string.friendview_play_blitz);

		// The user counts as a friend when the cached friend lookup returns an entry for this id.
		friend = DaVinci.getCachedFriend(user.getUserId()) != null;
		List<Long> blockedUsers = DaVinci.getUser().getBlockedUsers();
		blocked = blockedUsers != null && blockedUsers.contains(user.getUserId());
		List<Game> requests = DaVinci.getCachedGameList(GameListType.REQUESTS);
		// Every pending game request is scanned; any one whose opponent is this user turns playing
		// off.
		for (Game game : requests) {
			User opponent = GameHelper.getOpponent(game);
			if (opponent != null && opponent.getUserId() == user.getUserId())
				requestSent = true;
		}

		View root = findViewById(R.id.friendview_root);
		fixBackgroundRepeat(root);
		changeFonts((ViewGroup) root);
		// Runs last, so the buttons reflect the flags computed above.
		updateButtons();
	}

	/**
	 * Derives all four buttons from the three flags. It runs after each change made in this class,
	 * so the labels follow the flags.
	 */
	private void updateButtons() {
		findViewById(R.id.friendview_play_casual).setEnabled(!requestSent && !blocked);
		findViewById(R.id.friendview_play_blitz).setEnabled(!requestSent && !blocked);
		((Button) findViewById(R.id.friendview_friend)).setText(friend ? R.string.friendview_remove_friend : R.string.sidebar_add_friend);
		((Button) findViewById(R.id.friendview_block)).setText(blocked ? R.string.friendview_unblock : R.string.friendview_block);
	}

	/**
	 * Click handler; the View argument is not used.
	 */
	public void playCasual(View v) {
		play(Statics.GAME_TYPE_CASUAL);
	}

	public void playBlitz(View v) {
		play(Statics.GAME_TYPE_BLITZ);
	}

	private void play(int gameType) {
		// The create-game request goes out with no callback. requestSent is set right away, which
		// turns both play buttons off and blocks a second request from a second tap.
		DaVinci.getExecutor().scheduleRequest(new RequestCreateGame(user.getUserId(), gameType), null);
		requestSent = true;
		updateButtons();
	}

	public void toggleFriend(View v) {
		if (friend)
			DaVinci.getExecutor().scheduleRequest(new RequestRemoveFriend(user.getUserId()), null);
		else
			DaVinci.getExecutor().scheduleRequest(new RequestAddFriend(user.getUserId()), null);
		// The flag flips before any answer arrives. Setting MainActivity.updateFriendsGUI makes
		// the main screen rebuild its friends page on its next resume.
		friend = !friend;
		MainActivity.updateFriendsGUI = true;
		updateButtons();
	}

	public void toggleBlock(View v) {
		if (blocked)
			DaVinci.getExecutor().scheduleRequest(new RequestUnblockUser(user.getUserId()), onBlockChanged);
		else
			DaVinci.getExecutor().scheduleRequest(new RequestBlockUser(user.getUserId()), onBlockChanged);
		// The flag flips at once; onBlockChanged later replaces the logged-in user's blocked list
		// with the server's.
		blocked = !blocked;
		updateButtons();
	}
}
