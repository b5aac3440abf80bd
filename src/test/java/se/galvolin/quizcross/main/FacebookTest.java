/*
 * Checks the game's use of the social network from the friends tab and from the picture shop.
 * Before each test a network is built with two friends, 2001 and 2002, each opening a session so
 * the network records them. The user who connects afterwards is expected to get id 100001. Network
 * actions are seen as entries in Graph.posts, found by their path. Server effects such as stars,
 * game requests and completed achievements are read back through the Player's own requests.
 */
package se.galvolin.quizcross.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.facebook.Graph;
import com.facebook.Session;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.Wallet;
import se.galvolin.davinci.connector.requests.game.RequestResignGame;
import se.galvolin.davinci.connector.requests.quizcross.RequestWallet;
import se.galvolin.davinci.connector.requests.user.RequestLogin;
import se.galvolin.davinci.connector.requests.user.RequestUpdateUser;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.RecruitFacebookFriendActivity;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.friends.FriendsListActivityTabs;
import se.galvolin.quizcross.settings.SettingsAccountAvatarPickerActivity;

/** Friends on the social network: the friends tab and a win posted, recruiting them for stars where stars are short. */
@RunWith(Phone.Runner.class)
public class FacebookTest {

	/** On the network: Bea (who plays, as bea) and Cid, who signed in on their phones; then me. */
	@Before
	public void network() throws Exception {
		// Empties the network's records so posts and friends from an earlier test don't count.
		Graph.reset();
		// Each friend opens a session under the id and name set in the system properties just
		// before.
		for (String[] friend : new String[][] { { "2001", "Bea Berg" }, { "2002", "Cid Dahl" } }) {
			System.setProperty("facebook.id", friend[0]);
			System.setProperty("facebook.name", friend[1]);
			new Session(Phone.app()).openForRead(new Session.OpenRequest(null));
			Phone.idle();
		}
		// Cleared so the user's own connect later is not made under the last friend's id and name.
		System.clearProperty("facebook.id");
		System.clearProperty("facebook.name");
	}

	/** Bea's account at the game server, under this name. */
	private static Player bea(String name) throws Exception {
		Player bea = new Player(name);
		// Linking bea's account to friend 2001 is what makes her show as a friend who plays.
		bea.user.setFacebookId("2001");
		bea.send(new RequestUpdateUser(bea.user));
		return bea;
	}

	/**
	 * The first recorded post with this path, or null if none has been made yet; used with
	 * Hands.until to wait for posts that arrive later.
	 */
	private static JSONObject post(String path) {
		for (JSONObject post : Graph.posts) {
			if (post.optString("path").equals(path)) {
				return post;
			}
		}
		return null;
	}

	@Test
	public void theNetworkTabConnectsAndInvitesFriendsWhoPlayToAGameAndOthersToTheAppAndAWinIsPosted() throws Exception {
		Player me = new Player("amy").onThePhone(), bea = bea("bea");
		// A running game between the two, which bea resigns near the end of the test.
		long running = bea.game(me, Statics.GAME_TYPE_CASUAL);
		MainActivity main = Hands.launch();
		// Opened in blitz mode, so game invites sent from this tab are blitz games.
		Activity tabs = Phone.start(new Intent(main, FriendsListActivityTabs.class).putExtra(Statics.BUNDLE_GAME_MODE, Statics.GAME_TYPE_BLITZ));
		Phone.follow();
		((FriendsListActivityTabs) tabs).getMainViewPager().setCurrentItem(1, false);
		Phone.follow();
		Hands.tap(tabs, "Connect");
		assertTrue(Phone.texts(tabs).containsAll(Arrays.asList("Friends playing", "bea", "Bea Berg", "Invite friends", "Cid Dahl")));
		// Connecting stored the network id on the account at the server.
		assertEquals("100001", me.send(new RequestLogin("amy", Hands.PASSWORD, null)).getFacebookId());
		Hands.near(tabs, "bea", R.id.bt_facebookfriendlist_item_play).performClick();
		Hands.until(() -> post("me/mag-ttq:invite") != null);
		assertEquals("2001", post("me/mag-ttq:invite").optString("profile"));
		// The play button on bea's row sent a game request to bea's account in the tab's blitz
		// mode and posted an invite for profile 2001.
		assertEquals(bea.id(), me.games(GameListType.REQUESTS).get(0).getPlayer2User().getUserId());
		assertEquals(Statics.GAME_TYPE_BLITZ, me.games(GameListType.REQUESTS).get(0).getType());
		// The invite also completes this achievement.
		assertTrue(me.completed("FRIENDLY_QC"));
		// Bea's button is disabled once she is invited.
		assertFalse(Hands.near(tabs, "bea", R.id.bt_facebookfriendlist_item_play).isEnabled());
		// Cid has no game account, so the button posts to Cid's feed instead of starting a game.
		Hands.near(tabs, "Cid Dahl", R.id.bt_facebookfriendlist_item_play).performClick();
		Phone.follow();
		assertEquals("100001", post("2002/feed").optString("from"));
		// Recruiting Cid leaves 25 stars in the wallet.
		assertEquals(25, me.send(new RequestWallet(Wallet.Currency.STARS)).getAmount());
		// A game seen running that the friend then gives up is posted as a win over the friend
		bea.send(new RequestResignGame(running));
		Phone.back();
		// Refreshing the main list lets the app see the resigned game and post the win over
		// profile 2001.
		Pull.down(main);
		Hands.until(() -> post("me/mag-ttq:beat") != null);
		assertEquals("2001", post("me/mag-ttq:beat").optString("profile"));
	}

	@Test
	public void withoutStarsForMorePicturesFriendsAreRecruitedOnTheNetwork() throws Exception {
		Player me = new Player("ben").onThePhone();
		// Bea has an account, so she is not offered for recruiting; only Cid is.
		bea("bee");
		Activity pictures = Phone.start(new Intent(Hands.launch(), SettingsAccountAvatarPickerActivity.class));
		Phone.follow();
		((ViewPager) pictures.findViewById(R.id.tabhost_fragmentcontainer)).setCurrentItem(2, false);
		Phone.follow();
		// Without enough stars, this buy button offers recruiting friends on the network instead.
		Hands.near(pictures, pictures.getString(R.string.stars_avatars_title), R.id.rl_buy_with_stars).performClick();
		Phone.follow();
		Activity recruit = Hands.tap(pictures, pictures.getString(R.string.popup_invite_facebook));
		assertTrue(recruit instanceof RecruitFacebookFriendActivity);
		Hands.tap(recruit, "Connect");
		assertTrue(Phone.texts(recruit).contains("Cid Dahl"));
		assertFalse(Phone.texts(recruit).contains("Bea Berg"));
		Hands.near(recruit, "Cid Dahl", R.id.bt_facebookfriendlist_item_play).performClick();
		Phone.follow();
		// Recruiting Cid here gives the same feed post, 25 stars and achievement as from the
		// friends tab.
		assertEquals("100001", post("2002/feed").optString("from"));
		assertEquals(25, me.send(new RequestWallet(Wallet.Currency.STARS)).getAmount());
		assertTrue(me.completed("FRIENDLY_QC"));
	}
}
