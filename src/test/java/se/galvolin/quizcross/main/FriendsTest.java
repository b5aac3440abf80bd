/*
 * Checks inviting friends to games and managing them, on a screen qualified as 1000dp high.
 * Friends are server accounts made and added by friends(). Each test then starts the app as the me
 * player and works through the new game card, the friends page of the main pager, or a friend's
 * profile. Results are read from the server: open game requests as name-and-mode strings, the
 * friend count, and the blocked ids from a fresh login.
 */
package se.galvolin.quizcross.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.user.RequestAddFriend;
import se.galvolin.davinci.connector.requests.user.RequestBlockUser;
import se.galvolin.davinci.connector.requests.user.RequestLogin;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.friends.FriendViewActivity;
import se.galvolin.quizcross.friends.FriendsListActivityTabs;

/** Friends: inviting them to a game, the friend list, a friend's profile. */
@RunWith(Phone.Runner.class)
@Config(qualifiers = "h1000dp")
public class FriendsTest {

	/**
	 * Short names for the two game modes.
	 */
	private static final int CASUAL = Statics.GAME_TYPE_CASUAL, BLITZ = Statics.GAME_TYPE_BLITZ;

	/** Me on the phone with these friends (accounts of these names). */
	private static List<Player> friends(Player me, String... names) throws Exception {
		// Each name becomes a new account, added as a friend of me at the server in list order.
		List<Player> accounts = new ArrayList<Player>();
		for (String name : names) {
			accounts.add(new Player(name));
			me.send(new RequestAddFriend(accounts.get(accounts.size() - 1).id()));
		}
		return accounts;
	}

	private static List<String> invited(Player me) throws Exception {
		List<String> invited = new ArrayList<String>();
		for (Game game : me.games(GameListType.REQUESTS)) {
			// One entry per open request, named by the invited player and mode; any type other
			// than blitz is written as casual.
			invited.add(game.getPlayer2User().getUsername() + (game.getType() == BLITZ ? " blitz" : " casual"));
		}
		return invited;
	}

	private static View play(Activity screen, String friend) {
		// The start-game button in the row whose name view shows this friend.
		return Hands.near(screen, R.id.tw_friendlist_item_name, friend, R.id.bt_friendlist_item_startgame);
	}

	@Test
	public void friendsTickedOnTheNewGameCardAreInvitedToItsModeButNotThoseInvitedOrBlocked() throws Exception {
		Player me = new Player("hed").onThePhone();
		// kai already has a casual game from me and liv is blocked, so only ida and jan can be
		// ticked.
		List<Player> f = friends(me, "ida", "jan", "kai", "liv");
		me.send(new RequestCreateGame(f.get(2).id(), CASUAL));
		me.send(new RequestBlockUser(f.get(3).id()));
		// Page 1 holds the new game card; OK is tapped first, before the card is used.
		MainActivity main = Hands.page(Hands.launch(), 1);
		Hands.tap(main, "OK");
		main.findViewById(R.id.casualGame).performClick();
		// Each step waits out its animation before the next click.
		Phone.pass(800);
		main.findViewById(R.id.ll_casual_friends_holder).performClick();
		Phone.pass(800);
		Activity tabs = Phone.follow();
		assertTrue(tabs instanceof FriendsListActivityTabs);
		assertTrue(play(tabs, "ida").isEnabled() && play(tabs, "jan").isEnabled());
		assertFalse(play(tabs, "kai").isEnabled() || play(tabs, "liv").isEnabled());
		play(tabs, "ida").performClick();
		play(tabs, "jan").performClick();
		Phone.pass(500);
		// The button text counts the ticked friends and names the card's mode.
		Hands.tap(tabs, "Invite 2 friends to a casual game");
		assertFalse(play(tabs, "ida").isEnabled() || play(tabs, "jan").isEnabled());
		// The earlier request to kai stays; the two new ones come before it, jan ahead of ida.
		assertEquals(Arrays.asList("jan casual", "ida casual", "kai casual"), invited(me));
	}

	@Test
	public void onTheFriendsPageTheModeIsChosenWithTheInvite() throws Exception {
		Player me = new Player("mio").onThePhone();
		friends(me, "nor");
		// Page 2 is the friends page; a row's button there leads to a choice of mode.
		MainActivity main = Hands.page(Hands.launch(), 2);
		play(main, "nor").performClick();
		Phone.pass(500);
		main.findViewById(R.id.btn_invite_blitz).performClick();
		Phone.follow();
		assertEquals(Arrays.asList("nor blitz"), invited(me));
	}

	@Test
	public void aPlayerIsFoundByNameAddedAndRemoved() throws Exception {
		Player me = new Player("ola").onThePhone();
		new Player("pam");
		MainActivity main = Hands.page(Hands.launch(), 2);
		EditText field = (EditText) main.findViewById(R.id.et_friendsearch_item_searchfield);
		View search = main.findViewById(R.id.bt_friendsearch_item_search);
		// A search of spaces only leaves the search button enabled.
		field.setText("  ");
		search.performClick();
		Phone.follow();
		assertTrue(search.isEnabled());
		field.setText("nobody");
		search.performClick();
		Phone.follow();
		// An unknown name turns the field's text red.
		assertEquals(Color.parseColor("#FFD32F2F"), field.getCurrentTextColor());
		field.setText("ola");
		search.performClick();
		Phone.follow();
		// Searching for your own name offers no Add.
		assertNull(Hands.find(main, "Add"));
		field.setText("pam");
		search.performClick();
		Phone.follow();
		Hands.tap(main, "Add");
		assertTrue(Phone.texts(main).containsAll(Arrays.asList("Friends playing", "pam", "Play")));
		// Adding pam makes her a friend at the server, and her row appears under friends playing
		// with a Play button.
		assertEquals(1, me.friends().size());
		View remove = Hands.near(main, R.id.tw_friendlist_item_name, "pam", R.id.friendlist_item_remove_friend);
		assertFalse(remove.isShown());
		View row = remove;
		// The remove button stays hidden until its row is long-clicked; the row is the nearest
		// parent view that takes long clicks.
		while (!row.isLongClickable()) {
			row = (View) row.getParent();
		}
		row.performLongClick();
		assertTrue(remove.isShown());
		remove.performClick();
		Phone.follow();
		assertEquals(0, me.friends().size());
		// With no friends left, the friends playing heading goes away.
		assertFalse(Phone.texts(main).contains("Friends playing"));
	}

	@Test
	public void aFriendsProfileBlocksUnblocksPlaysAndUnfriends() throws Exception {
		Player me = new Player("quin").onThePhone();
		Player rex = friends(me, "rex").get(0);
		MainActivity main = Hands.page(Hands.launch(), 2);
		Activity profile = Hands.tap(main, "rex");
		assertTrue(profile instanceof FriendViewActivity);
		assertTrue(Phone.texts(profile).containsAll(Arrays.asList("rex", "Play a casual game", "Play a blitz game", "Remove friend", "Block")));
		Hands.tap(profile, "Block");
		// The block is checked at the server through the blocked list of a fresh login.
		assertTrue(blocked(me).contains(rex.id()));
		assertFalse(Hands.find(profile, "Play a casual game").isEnabled());
		Phone.back();
		// Back on the list, the play button for the blocked friend is disabled as well.
		assertFalse(play(main, "rex").isEnabled());
		profile = Hands.tap(main, "rex");
		Hands.tap(profile, "Unblock");
		assertFalse(blocked(me).contains(rex.id()));
		Hands.tap(profile, "Play a blitz game");
		assertEquals(Arrays.asList("rex blitz"), invited(me));
		// With a blitz request to rex now open, the casual button is disabled too.
		assertFalse(Hands.find(profile, "Play a casual game").isEnabled());
		Hands.tap(profile, "Remove friend");
		assertEquals(0, me.friends().size());
		Phone.back();
		// After unfriending, the main screen no longer lists rex.
		assertNull(Hands.find(main, "rex"));
	}

	private static List<Long> blocked(Player account) throws Exception {
		// The blocked ids come with the user returned by a fresh login.
		return account.send(new RequestLogin(account.user.getUsername(), Hands.PASSWORD, null)).getBlockedUsers();
	}
}
