/*
 * Drives the achievements page and one achievement's levels screen through Hands and Phone.
 * achievements() prepares the two accounts through Taps, signs in as the first, reads the
 * statistics page, then shows the achievements page and clears its popup. One test reads the list,
 * opens HOOKED II's levels and starts the levels screen with an unknown name. The other shares a
 * completed level through the Graph recorder and the second share button.
 */
package se.galvolin.quizcross.achievements;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.facebook.Graph;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.settings.Taps;

/** The achievement list and an achievement's levels and sharing. */
@RunWith(Phone.Runner.class)
public class AchievementsTest {

	/** A game played elsewhere, then the statistics page read: the achievements page. */
	private static Activity achievements(String me, String opponent) throws Exception {
		Taps.accounts(me, opponent);
		Taps.resigned(opponent, me);
		MainActivity main = Hands.signedIn(me);
		// Page 3 is shown before page 5 because, as the background tests assert, showing the
		// statistics completes HOOKED_QC and the other statistics achievements that the list then
		// shows.
		Hands.page(main, 3);
		Activity page = Hands.page(main, 5);
		// The page opens under a popup titled Achievements. Answering OK matters because
		// Hands.find searches shown dialogs before the screen, so later taps would otherwise land
		// on the dialog.
		assertEquals("Achievements", Hands.popup());
		Hands.answer("OK");
		return page;
	}

	@Test
	public void thePlayedGameFillsItsTileWhichOpensTheLevelsAndAnUnknownNameClosesThem() throws Exception {
		Activity page = achievements("aca1", "acb1");
		// containsAll ignores order and any extra texts, so only these three must be shown
		// somewhere on the page.
		assertTrue(Phone.texts(page).containsAll(asList("VIKING I", "10%", "HOOKED II")));
		Activity levels = Hands.tap(page, "HOOKED II");
		assertTrue(levels instanceof NewAchievementActivity);
		// The shown title HOOKED II maps to the server name HOOKED_QC, which reaches the levels
		// screen as its name extra.
		assertEquals("HOOKED_QC", levels.getIntent().getStringExtra("name"));
		assertTrue(Phone.texts(levels).containsAll(asList("HookedI", "Play 1 games")));
		// Going back first means the start below makes a fresh levels screen. An unknown name
		// makes that screen finish at once.
		Phone.back();
		Activity unknown = Phone.start(new Intent(Phone.app(), NewAchievementActivity.class).putExtra("name", "NO_SUCH"));
		assertTrue(unknown.isFinishing());
	}

	@Test
	public void aCompletedLevelIsSharedOnTheWallAfterConnectingOncePerTapWhilePending() throws Exception {
		Activity levels = Hands.tap(achievements("acc1", "acd1"), "HOOKED II");
		// The post count is taken first so the asserts below count only posts made by this test.
		int posts = Graph.posts.size();
		Hands.tap(levels, R.id.newachievement_fbsharebutton);
		assertEquals("Connect to Facebook", Hands.popup());
		// Answering Connect both connects and posts, so exactly one post follows, to me/feed,
		// named after the level title HookedI.
		Hands.answer("Connect");
		assertEquals(posts + 1, Graph.posts.size());
		assertEquals("me/feed", Graph.posts.get(posts).optString("path"));
		assertEquals("Achievement completed - HookedI!", Graph.posts.get(posts).optString("name"));
		View share = levels.findViewById(R.id.newachievement_fbsharebutton);
		// Two clicks before a single follow add only one post: posts + 2 is the connect post plus
		// one.
		share.performClick();
		share.performClick();
		Phone.follow();
		assertEquals(posts + 2, Graph.posts.size());
		// The second share button leads to a store link, kept in Phone.outside as the first intent
		// sent out of the app.
		Hands.tap(levels, R.id.newachievement_twsharebutton);
		assertEquals("market://details?id=com.twitter.android", Phone.outside.get(0).getDataString());
	}
}
