/*
 * Tests that the client's cached game lists are refreshed when the player leaves a game board, and
 * that a round posted while the server is stopped still reaches it once it is running again. The
 * first test records list-refresh and finished-game events through global listeners. It then
 * checks that an invite created after the main screen opened appears in the cache after one visit,
 * that a finished game already reported is not reported again, and that a declined invite leaves
 * both its list and the per-game cache while the running game stays. The helpers ids and visit
 * turn a cached list into ids and drive the open-and-back navigation.
 */
package se.galvolin.quizcross.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.cache.events.GameListRefreshEvent;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.davinci.connector.requests.game.RequestDeclineGame;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.events.FinishedGameEvent;
import se.galvolin.stubserver.GameServer;

/** The game-list cache and the client's try-hard requests and one-shot tokens. */
@RunWith(Phone.Runner.class)
public class RefreshTest {

	/**
	 * Keeps the cached list's order, so the callers' get(0) reads the first listed game of that
	 * type.
	 */
	private static List<Long> ids(GameListType type) {
		List<Long> ids = new ArrayList<Long>();
		for (Game g : DaVinci.getCachedGameList(type))
			ids.add(g.getId());
		return ids;
	}

	/** Opens the game from the main screen and goes back: leaving the board forces a refresh. */
	private static void visit(Activity main, Player opponent) throws Exception {
		// The row is found by its visible text, so the opponent's username must match what the
		// list shows.
		Hands.tap(main, "Playing with " + opponent.user.getUsername());
		// The board may show its sidebar, which back closes first
		for (int i = 0; i < 6 && Phone.follow() != main; i++) {
			Phone.back();
			Phone.pass(1000);
		}
	}

	@Test
	public void leavingABoardRefreshesTheListsAndGamesNoLongerListedAreDropped() throws Exception {
		Player a = Peer.player("rea"), b = Peer.player("reb"), c = Peer.player("rec");
		long running = a.game(b, GameServer.CASUAL), won = a.won(c, 3);
		List<String> events = new ArrayList<String>();
		// List types are stored by enum name, so the checks below compare with plain strings such
		// as "INVITES".
		DaVinci.registerGlobalListener(GameListRefreshEvent.class, e -> events.add(e.getGameList().getType().name()));
		DaVinci.registerGlobalListener(FinishedGameEvent.class, e -> events.add("finished " + e.getGame().getId()));
		Activity main = a.open();
		assertTrue(ids(GameListType.FINISHEDGAMES).contains(won));
		// Opening the main screen reports the game won earlier as finished.
		assertTrue(events.contains("finished " + won));

		// Created after the main screen is open, so only a refresh can bring this invite into the
		// cache.
		long invite = c.invite(a, GameServer.CASUAL);
		// Cleared so that the checks below see only the events raised by the following visit.
		events.clear();
		visit(main, b);
		assertEquals(running, (long) ids(GameListType.GAMES).get(0));
		assertEquals(invite, (long) ids(GameListType.INVITES).get(0));
		assertNotNull(DaVinci.getCachedGame(invite));
		assertTrue(events.contains("INVITES"));
		assertTrue(!events.contains("finished " + won));

		// The invite goes away on the server side only, so the client must learn of it from the
		// next refresh, which drops it from INVITES and from getCachedGame.
		c.send(new RequestDeclineGame(invite));
		visit(main, b);
		assertTrue(ids(GameListType.INVITES).isEmpty());
		assertNull(DaVinci.getCachedGame(invite));
		assertNotNull(DaVinci.getCachedGame(running));
	}

	@Test
	public void aRoundPostedWhileTheServerIsDownIsSentOnceItIsBack() throws Exception {
		Player a = Peer.player("tha"), b = Peer.player("thb");
		long id = a.game(b, GameServer.CASUAL);
		Activity main = a.open();
		Hands.tap(main, "Playing with " + b.user.getUsername());
		// The callback stops the server during playRound, so the round's post is made while the
		// server is down.
		Peer.playRound(Phone.follow(), R.id.game_button1, () -> Phone.server().stop());
		Phone.server().start();
		// Right after the restart the opponent still reads the round as unplayed, so the post did
		// not get through before the server came back.
		assertFalse(((QuizRound) b.read(id).getRounds().get(0)).isPlayer1Done());
		// Closing the ad, going back and letting the phone settle gives the client the chance to
		// send the round again, after which it reads as done.
		Peer.tapAd();
		Phone.back();
		Peer.settle();
		assertTrue(((QuizRound) b.read(id).getRounds().get(0)).isPlayer1Done());
	}
}
