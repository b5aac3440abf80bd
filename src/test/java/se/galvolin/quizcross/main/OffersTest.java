/*
 * Tests what the game list offers besides games. An account with enough stars gets a one-time
 * offer to unlock extra pictures, a purchase that fails leaves the stars untouched, and a sister
 * game is promoted with its pending invites. `withStars` earns stars through registered invite
 * events and then enters the list. `hint` closes the new-game popup whenever it is the one
 * showing, since it may come before or after the offer.
 */
package se.galvolin.quizcross.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.connector.requests.RequestRegisterEvent;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.crosspromotion.RuzzleCrossPromotionActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;

/** What the game list offers besides games: star purchases, more games. */
@RunWith(Phone.Runner.class)
public class OffersTest {

	/** An account with this many stars (25 a posted invite) on the phone, at the game list once its wallet came. */
	private static MainActivity withStars(String name, int invites) throws Exception {
		// Each registered event is worth 25 stars, so 8 events give 200.
		Player me = new Player(name).onThePhone();
		for (int i = 0; i < invites; i++) {
			me.send(new RequestRegisterEvent("twitter.invite"));
		}
		// The offer comes with the wallet or on entering the list once the wallet came (before or after the new-game hint)
		return hint(Hands.page(Hands.page(Hands.launch(), 1), 0));
	}

	/** Answers the new-game hint if it is the popup shown. */
	private static MainActivity hint(MainActivity main) throws Exception {
		// The hint may or may not be showing, depending on when the offer came, so the check is a
		// find and not an assert.
		if (Hands.find(main, main.getString(R.string.popup_new_game_body)) != null) {
			Hands.tap(main, "OK");
		}
		return main;
	}

	@Test
	public void enoughStarsOfferAnUnlockOnceAndBuyIt() throws Exception {
		MainActivity main = withStars("cai", 8);
		List<String> offer = Phone.texts(main);
		// 200 stars reach the pictures offer but not the 300-star statistics offer.
		assertTrue(offer.contains("Unlock pictures for 200 stars"));
		assertFalse(offer.contains("Unlock opponent statistics for 300 stars"));
		Hands.tap(main, "Unlock pictures for 200 stars");
		hint(main);
		assertTrue(Phone.texts(main).toString(), Phone.texts(main).contains("You unlocked the extra profile pictures for 200 stars."));
		// The 200 stars are spent entirely, leaving 0.
		assertEquals(0, CommerceHelper.getStars());
		assertTrue(CommerceHelper.ownsItem("avatarset1"));
		// The bought item is also stored as a feature flag in the shared settings.
		assertTrue(SharedSettings.getFeatureBought(main, "quizcross_profile_pictures_halloween"));
		Hands.tap(main, "OK");
		// Going to page 1 and back to the list again brings no new offer, so there is no "Later"
		// button.
		Hands.page(Hands.page(main, 1), 0);
		assertNull(Hands.find(main, "Later"));
	}

	@Test
	public void aPurchaseThatFailsSaysSoAndCostsNothing() throws Exception {
		MainActivity main = withStars("dag", 8);
		// The server is stopped for the tap only, and `finally` restarts it even if the tap
		// throws.
		Phone.server().stop();
		try {
			Hands.tap(main, "Unlock pictures for 200 stars");
		} finally {
			Phone.server().start();
		}
		// The failure message may come after the hint, so the hint is answered first.
		assertTrue(Phone.texts(hint(main)).contains("Purchase failed"));
		assertFalse(CommerceHelper.ownsItem("avatarset1"));
		// The stars stay at 200 and nothing is owned.
		assertEquals(200, CommerceHelper.getStars());
	}

	@Test
	public void theSisterGameIsPromotedWithItsInvites() throws Exception {
		Player me = new Player("fay").onThePhone();
		// The invite is created by a player of the other application, and it shows up in this
		// game's list under "More games by us".
		new Player("gil", Application.RUZZLE).send(new RequestCreateGame(me.id()));
		MainActivity main = Hands.launch();
		assertTrue(Phone.texts(main).containsAll(Arrays.asList("More games by us", "1", "Ruzzle", "1 person wants to play")));
		Activity promotion = Hands.tap(main, "Ruzzle");
		assertTrue(promotion instanceof RuzzleCrossPromotionActivity);
		assertTrue(Phone.texts(promotion).containsAll(Arrays.asList("gil", "wants to play with you")));
		Hands.tap(promotion, promotion.getString(R.string.download));
		// Download opens the sister game's store page, as the first intent sent out of the app.
		assertEquals("market://details?id=se.galvolin.rumble.free", Phone.outside.get(0).getDataString());
	}
}
