/*
 * Tests the statistics page, opened as main screen page 3, with the lock it carries until bought,
 * and the per-opponent list behind it. Each test builds its history through Taps: games resigned
 * elsewhere, stars set on the server, and products bought elsewhere. It then reads the counts, the
 * ranking and the lock overlay. Unlocking either spends stars on the server or fails through the
 * store, the Twitter offer or going offline.
 */
package se.galvolin.quizcross.statistics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.galvolin.quizcross.Hands.text;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.connector.domains.User;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.RecruitFacebookFriendActivity;
import se.galvolin.quizcross.friends.FriendViewActivity;
import se.galvolin.quizcross.settings.Taps;
import se.galvolin.quizcross.settings.shared.SharedSettings;

/** The statistics page and the statistics per opponent. */
@RunWith(Phone.Runner.class)
public class StatisticsTest {

	@Test
	public void statisticsBoughtElsewhereShowTheGamesPlayedAndEachOpponent() throws Exception {
		Taps.accounts("sta1", "stb1");
		// stb1 resigns against sta1, so sta1 has one game and one win, and the two become friends.
		Taps.resigned("stb1", "sta1");
		Taps.stars("sta1", 500);
		// The stars must be set first, since the purchase made elsewhere is paid with them.
		Taps.bought("sta1", "stats");
		Activity stats = Hands.page(Hands.signedIn("sta1"), 3);
		assertEquals(View.GONE, stats.findViewById(R.id.dialog_rootrelative).getVisibility());
		assertEquals("1", text(stats, R.id.tv_statistics_nogames_value));
		assertEquals("1", text(stats, R.id.tv_statistics_nowins_value));
		assertEquals("0", text(stats, R.id.tv_statistics_nolosses_value));
		// A fresh account ranks 1500 (see the test that unlocks with stars), so a single win here
		// raises sta1 to 1516.
		assertEquals("1516", text(stats, R.id.tv_statistics_ranking));
		Activity opponents = Hands.tap(stats, R.id.holder_game_statistics);
		assertTrue(opponents instanceof GameStatisticsActivity);
		assertTrue(Phone.texts(opponents).containsAll(asList("stb1", "1", "0")));
		Activity friend = Hands.tap(opponents, "stb1");
		assertTrue(friend instanceof FriendViewActivity);
		// The friend screen receives the opponent as a serializable User under the "user" key.
		assertEquals("stb1", ((User) friend.getIntent().getSerializableExtra("user")).getUsername());
	}

	@Test
	public void aFortnightsGamesAllPlayedTodayStillDrawTheRankingGraph() throws Exception {
		Taps.accounts("stg1", "sth1");
		// The 14 resigned games all fall on the same day, so the ranking graph gets a fortnight of
		// games with a single date.
		for (int i = 0; i < 14; i++) {
			Taps.resigned("stg1", "sth1");
		}
		Taps.stars("stg1", 500);
		Taps.bought("stg1", "stats");
		Activity stats = Hands.page(Hands.signedIn("stg1"), 3);
		assertEquals("14", text(stats, R.id.tv_statistics_nolosses_value));
		// The ranking is compared with the server's value rather than a fixed number, because 14
		// losses move it further.
		assertEquals(Phone.server().account("stg1").get("ranking").asText(), text(stats, R.id.tv_statistics_ranking));
	}

	@Test
	public void starsAtTheServerUnlockTheLockedStatistics() throws Exception {
		Taps.accounts("stc1");
		// 600 stars cover the price of 500 shown on the page, which leaves 100, as checked below.
		Taps.stars("stc1", 600);
		Activity stats = Hands.page(Hands.signedIn("stc1"), 3);
		assertEquals(View.VISIBLE, stats.findViewById(R.id.dialog_rootrelative).getVisibility());
		assertTrue(Phone.texts(stats).containsAll(asList("Statistics", "x 500", "$0.99")));
		// The ranking stays empty while the page is locked.
		assertEquals("", text(stats, R.id.tv_statistics_ranking));
		Hands.tap(stats, R.id.rl_buy_with_stars);
		assertEquals("Statistics", Hands.popup());
		assertTrue(Phone.texts(stats).contains("You unlocked your statistics for 500 stars."));
		assertEquals(View.GONE, stats.findViewById(R.id.dialog_rootrelative).getVisibility());
		assertEquals("1500", text(stats, R.id.tv_statistics_ranking));
		assertEquals(100, Phone.server().account("stc1").get("stars").asInt());
	}

	@Test
	public void tooFewStarsOfferARecruitOrATweetTheStoreAnswersUnpaidAndOfflineNothingIsBought() throws Exception {
		Taps.accounts("std1");
		Activity stats = Hands.page(Hands.signedIn("std1"), 3);
		Hands.tap(stats, R.id.rl_buy_with_stars);
		assertEquals("Not enough stars", Hands.popup());
		// With no stars, the popup offers recruiting through Facebook, and the same popup also
		// offers a tweet.
		assertTrue(Hands.answer("Invite Facebook friends") instanceof RecruitFacebookFriendActivity);
		Phone.back();
		Hands.tap(stats, R.id.rl_buy_with_stars);
		Hands.answer("Tell your Twitter followers");
		// The tweet option opens the Twitter app's store page, which is the first intent recorded
		// outside the app.
		assertEquals("market://details?id=com.twitter.android", Phone.outside.get(0).getDataString());
		Hands.tap(stats, R.id.btn_buy_from_store);
		assertNull(Hands.popup());
		// A store tap that is not paid buys nothing, and the lock overlay stays.
		assertFalse(SharedSettings.getFeatureBought(stats, "quizcross_stats"));
		assertEquals(View.VISIBLE, stats.findViewById(R.id.dialog_rootrelative).getVisibility());
		// A null active network makes the store path fail with "No connection".
		shadowOf((ConnectivityManager) stats.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Hands.tap(stats, R.id.btn_buy_from_store);
		assertEquals("No connection", Hands.popup());
	}
}
