/*
 * Exercises the new-game page, which is page 1 of the main pager. It has two cards, casual and
 * blitz, each flipping to a back side of options: a random opponent or an invite tweet. The local
 * `tap` clicks a view and waits out the flip and bounce animations, then follows any activity
 * started. The tests check which card faces are visible, the requests that reach the server, and
 * the intents sent outside the app.
 */
package se.galvolin.quizcross.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.Wallet;
import se.galvolin.davinci.connector.requests.game.RequestRandomGame;
import se.galvolin.davinci.connector.requests.quizcross.RequestWallet;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;

/** The new-game page: a random opponent, an invite tweet. */
@RunWith(Phone.Runner.class)
public class NewGameTest {

	/** The new-game page with the hint answered. */
	private static MainActivity newGamePage() throws Exception {
		// Opens page 1 and answers the hint that it shows the first time, so the cards can be
		// tapped.
		MainActivity main = Hands.page(Hands.launch(), 1);
		Hands.tap(main, "OK");
		return main;
	}

	private static boolean shown(Activity screen, int id) {
		// True only for `VISIBLE`; `GONE` and `INVISIBLE` both read as not shown. A missing id
		// throws a `NullPointerException`.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps and lets the animation run (a card flips in 700 ms, an option bounces 400 ms). */
	private static void tap(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		// 800 ms covers the longer of the two animations (700 ms) with room to spare.
		Phone.pass(800);
		Phone.follow();
	}

	@Test
	public void aTappedCardFlipsToItsOptionsAndOnlyOneIsOpen() throws Exception {
		new Player("jon").onThePhone();
		MainActivity main = Hands.page(Hands.launch(), 1);
		assertNotNull(Hands.find(main, main.getString(R.string.popup_new_game_body)));
		Hands.tap(main, "OK");
		assertTrue(shown(main, R.id.casualFrontCover) && shown(main, R.id.blitzFrontCover));
		tap(main, R.id.casualGame);
		// Opening the blitz card closes the casual one, so only one back side is visible at a
		// time.
		assertTrue(shown(main, R.id.casualBackSide) && shown(main, R.id.blitzFrontCover));
		tap(main, R.id.blitzGame);
		assertTrue(shown(main, R.id.casualFrontCover) && shown(main, R.id.blitzBackSide));
	}

	@Test
	public void aRandomOpponentIsSoughtOnceAndTheListShowsTheWait() throws Exception {
		Player me = new Player("kim").onThePhone();
		MainActivity main = newGamePage();
		tap(main, R.id.blitzGame);
		tap(main, R.id.ll_blitz_random_holder);
		// Starting the search switches the pager to the game list.
		assertEquals(0, main.getMainViewPager().getCurrentItem());
		// (the pager's smooth scroll to it is not run by the host)
		assertNotNull(Hands.find(main, "Waiting for a random opponent"));
		assertTrue(GoogleAnalyticsTracker.getInstance().pageViews.contains("game/start/randomOpponent/blitz"));
		Hands.page(main, 1);
		// While a search is pending, both cards show their loading state.
		assertTrue(shown(main, R.id.ll_loading_casual_random) && shown(main, R.id.ll_loading_blitz_random));
		// None of these further taps start another search: the server still holds a single
		// request.
		tap(main, R.id.ll_blitz_random_holder);
		tap(main, R.id.blitzGame);
		tap(main, R.id.casualGame);
		tap(main, R.id.ll_casual_random_holder);
		assertEquals(1, me.games(GameListType.REQUESTS).size());
		me.endSearches();
	}

	@Test
	public void aSearchMatchedAtOnceLeavesNoWaitAfterARefreshAndRandomPlayComesBack() throws Exception {
		new Player("sig").onThePhone();
		// Another player is already searching for a casual game, so this player's search is
		// matched at once.
		new Player("sol").send(new RequestRandomGame(1500, Statics.GAME_TYPE_CASUAL));
		MainActivity main = newGamePage();
		tap(main, R.id.casualGame);
		tap(main, R.id.ll_casual_random_holder);
		// (the pager's smooth scroll to the list is not run by the host)
		Pull.down(Hands.page(Hands.page(main, 1), 0));
		assertTrue(Phone.texts(main).toString(), Phone.texts(main).contains("Playing with sol"));
		assertNull(Hands.find(main, "Waiting for a random opponent"));
		Hands.page(main, 1);
		// With no search pending, neither card shows loading.
		assertFalse(shown(main, R.id.ll_loading_casual_random) || shown(main, R.id.ll_loading_blitz_random));
	}

	@Test
	public void anInviteTweetEarnsStarsOnceItIsPosted() throws Exception {
		Player me = new Player("lo").onThePhone();
		PackageInfo twitter = new PackageInfo();
		twitter.packageName = "com.twitter.android";
		// Installing a package with the microblog app's name makes the card send a share intent
		// rather than open a store page.
		shadowOf(Phone.app().getPackageManager()).installPackage(twitter);
		MainActivity main = Hands.page(newGamePage(), 3);
		Hands.page(main, 1);
		tap(main, R.id.casualGame);
		tap(main, R.id.ll_casual_twitter_holder);
		// `Phone.outside` holds the intents sent out of the app; the last one is the share intent.
		Intent tweet = Phone.outside.get(Phone.outside.size() - 1);
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals("Play QuizCross with me! My username is lo. http://www.trivia.example", tweet.getStringExtra(Intent.EXTRA_TEXT));
		long before = CommerceHelper.getStars();
		// Returning `RESULT_OK` for the share intent counts as the tweet being posted.
		shadowOf(main).receiveResult(tweet, Activity.RESULT_OK, null);
		Phone.follow();
		// The server wallet holds 25 stars, and the local count rises by the same amount.
		assertEquals(25, me.send(new RequestWallet(Wallet.Currency.STARS)).getAmount());
		assertEquals(before + 25, CommerceHelper.getStars());
	}

	@Test
	public void withoutTheMicroblogAppTheCardOpensItsStorePage() throws Exception {
		new Player("max").onThePhone();
		MainActivity main = newGamePage();
		tap(main, R.id.blitzGame);
		tap(main, R.id.ll_blitz_twitter_holder);
		// Without the app installed, the last outside intent is its market store URL.
		assertEquals("market://details?id=com.twitter.android", Phone.outside.get(Phone.outside.size() - 1).getDataString());
	}
}
