/*
 * Tests the top list, opened as main screen page 4: the friends ranking shown on the phone, and
 * the global list from the server, which must be ordered by ranking and include every account. A
 * row for another player opens that player, while the signed-in player's own row opens nothing.
 */
package se.galvolin.quizcross.toplist;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.connector.domains.RankingWrapper.RankUser;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.friends.FriendViewActivity;
import se.galvolin.quizcross.settings.Taps;

/** The top list: friends ranked on the phone, the global list from the server. */
@RunWith(Phone.Runner.class)
public class ToplistTest {

	@Test
	public void friendsRankBelowAndAboveMeTheGlobalListHoldsEveryoneAndARowOpensThePlayer() throws Exception {
		Taps.accounts("tla1", "tlb1", "tlc1");
		// tla1 beats tlb1 once, which puts 1516 and 1484 on either side of a fresh 1500, a
		// difference of 16 each way.
		Taps.resigned("tlb1", "tla1");
		Activity top = Hands.page(Hands.signedIn("tlb1"), 4);
		assertEquals("Ranking", Hands.popup());
		Hands.answer("OK");
		List<String> texts = Phone.texts(top);
		// The texts are cut from the first "1" through "tlb1", so the two ranked rows are compared
		// in order, with the winner first.
		assertEquals(asList("1", "1516", "tla1", "2", "1484", "tlb1"), texts.subList(texts.indexOf("1"), texts.indexOf("tlb1") + 1));
		// Tapping one's own row keeps the top list in front.
		assertSame(top, Hands.tap(top, "tlb1"));
		Activity friend = Hands.tap(top, "tla1");
		assertTrue(friend instanceof FriendViewActivity);
		Phone.back();
		Hands.tap(top, R.id.toplist_global);
		ListView list = (ListView) top.findViewById(R.id.listview);
		List<String> names = new ArrayList<String>();
		// last starts at Integer.MAX_VALUE so the first row always passes; after that, each
		// ranking must be no greater than the one before, and adapter items that are not RankUser
		// are skipped.
		int last = Integer.MAX_VALUE;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof RankUser) {
				RankUser u = (RankUser) list.getAdapter().getItem(i);
				assertTrue(u.getRanking().getRanking() <= last);
				last = u.getRanking().getRanking();
				names.add(u.getUsername());
			}
		}
		// tlc1 played no games but still appears in the global list.
		assertTrue(names.containsAll(asList("tla1", "tlb1", "tlc1")));
	}
}
