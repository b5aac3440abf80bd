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
import se.galvolin.quizcross.game.GameActivity;
import se.galvolin.quizcross.game.GameQuestionActivity;
import se.galvolin.quizcross.settings.premium.PremiumActivity;

/** Jobs 67, 68, 69: the server's ad config reaches the ad handler; the round-end and house interstitials. */
@RunWith(Phone.Runner.class)
public class AdsTest {

	/** Opens the game with the other player from the main screen and plays a tile. */
	private static Activity round(Peer a, Peer b) throws Exception {
		a.game(b);
		GoogleAnalyticsTracker.getInstance().pageViews.clear();
		Activity main = a.launch();
		assertTrue(AdHandler.getInstance().getAdSession() instanceof AdSessionForadmob);
		Peer.click(main, "Playing with " + b.user.getUsername());
		return Peer.playRound(Phone.follow(), 0);
	}

	@Test
	public void theRoundEndAdShowsOverTheRoundAndClosingItClosesTheRound() throws Exception {
		Activity top = round(new Peer("ada"), new Peer("adb"));
		assertTrue(top instanceof GameQuestionActivity);
		assertTrue(Peer.ad(top));
		assertTrue(GoogleAnalyticsTracker.getInstance().pageViews.contains("/ad/gameQuestion/interstitial/adReady"));
		assertTrue(Peer.tapAd() instanceof GameActivity);
	}

	@Test
	public void theHouseAdOpensThePremiumScreen() throws Exception {
		String config = Phone.server().adConfig;
		AdUnits.setCustomEvent("house-round", "se.galvolin.ad.admob.PremiumSplashInterstitialCE", "house", null);
		Phone.server().adConfig = config.replace("interstitial-round", "house-round");
		Activity premium;
		try {
			premium = round(new Peer("hoa"), new Peer("hob"));
		} finally {
			Phone.server().adConfig = config;
		}
		assertTrue(premium instanceof PremiumActivity);
	}
}
