/*
 * Plays one round from the main screen and checks the interstitial that follows: the AdMob
 * round-end ad, or a house ad that opens the premium screen. round() creates the game on the
 * server, clears the recorded page views and launches. It then opens the game row and plays the
 * board's first button through Peer.playRound, which stops once an ad is up.
 */
package se.galvolin.quizcross.background;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdUnits;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.AdSessionForadmob;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.game.GameActivity;
import se.galvolin.quizcross.game.GameQuestionActivity;
import se.galvolin.quizcross.settings.premium.PremiumActivity;
import se.galvolin.stubserver.GameServer;

/** The server's ad config reaches the ad handler; the round-end and house interstitials. */
@RunWith(Phone.Runner.class)
public class AdsTest {

	/** Opens the game with the other player from the main screen and plays a tile. */
	private static Activity round(Player a, Player b) throws Exception {
		a.game(b, GameServer.CASUAL);
		// Page views are cleared before the launch, so the adReady check sees only this run.
		GoogleAnalyticsTracker.getInstance().pageViews.clear();
		Activity main = a.open();
		assertTrue(AdHandler.getInstance().getAdSession() instanceof AdSessionForadmob);
		Hands.tap(main, "Playing with " + b.user.getUsername());
		return Peer.playRound(Phone.follow(), R.id.game_button1);
	}

	@Test
	public void theRoundEndAdShowsOverTheRoundAndClosingItClosesTheRound() throws Exception {
		Activity top = round(Peer.player("ada"), Peer.player("adb"));
		assertTrue(top instanceof GameQuestionActivity);
		assertTrue(Peer.ad(top));
		assertTrue(GoogleAnalyticsTracker.getInstance().pageViews.contains("/ad/gameQuestion/interstitial/adReady"));
		// Closing the ad leads back to the board, GameActivity, not to the question screen.
		assertTrue(Peer.tapAd() instanceof GameActivity);
	}

	@Test
	public void theHouseAdOpensThePremiumScreen() throws Exception {
		String config = Phone.server().adConfig;
		// A custom event unit house-round is registered and swapped into the server's config. The
		// finally puts the old config back, so other tests on the shared server keep the normal
		// interstitial.
		AdUnits.setCustomEvent("house-round", "se.galvolin.ad.admob.PremiumSplashInterstitialCE", "house", null);
		Phone.server().adConfig = config.replace("interstitial-round", "house-round");
		Activity premium;
		try {
			premium = round(Peer.player("hoa"), Peer.player("hob"));
		} finally {
			Phone.server().adConfig = config;
		}
		// With the house unit, the round ends on the premium screen itself rather than on an ad
		// dialog.
		assertTrue(premium instanceof PremiumActivity);
	}
}
