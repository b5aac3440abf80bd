/*
 * Covers game invites from the receiving side, the rematch offer on a finished game, and the
 * screen that lists sent invites. Each test builds its invites with players talking to the test
 * server, launches the main screen, and acts on popups and rows through `Hands`. The outcomes are
 * then checked both on screen and on the server, through the other players' game lists. The
 * `opponents` helper turns a server game list into the player-2 user ids, in the server's order.
 */
package se.galvolin.quizcross.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.game.RequestRandomGame;
import se.galvolin.davinci.connector.requests.game.RequestResignGame;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.game.InvitesActivity;

/** Game invites: answering one, a rematch, the sent invites screen. */
@RunWith(Phone.Runner.class)
@Config(qualifiers = "h1000dp")
public class InviteTest {

	private static final int CASUAL = Statics.GAME_TYPE_CASUAL, BLITZ = Statics.GAME_TYPE_BLITZ;

	@Test
	public void eachIncomingInviteAsksOnceToAcceptOrDecline() throws Exception {
		Player me = new Player("ada").onThePhone(), bo = new Player("bo"), cy = new Player("cy");
		cy.invite(me, BLITZ);
		long fromBo = bo.invite(me, CASUAL);
		MainActivity main = Hands.launch();
		// Gives the queued invite popups time to show.
		Phone.pass(500);
		// The invite from bo is asked first, although cy invited earlier.
		assertTrue(Phone.texts(main).contains("bo wants to play a Casual game with you."));
		Hands.tap(main, "Accept");
		assertTrue(Phone.texts(main).contains("cy wants to play a Blitz game with you."));
		Hands.tap(main, "Decline");
		// After the accept, the server reports bo's game in state 1.
		assertEquals(1, bo.read(fromBo).getState());
		// Declining removes the invite from cy's sent requests.
		assertEquals(0, cy.games(GameListType.REQUESTS).size());
		assertTrue(Phone.texts(main).contains("Playing with bo"));
		// No Accept button remains, so each of the two invites was asked only once.
		assertNull(Hands.find(main, "Accept"));
	}

	@Test
	public void aFinishedGameOffersARematchUnlessOneIsPending() throws Exception {
		Player me = new Player("di").onThePhone(), ed = new Player("ed");
		// The opponent resigns a blitz game, so it shows as finished with a rematch offer.
		ed.send(new RequestResignGame(ed.game(me, BLITZ)));
		MainActivity main = Hands.launch();
		// A tap on the game-type holder of a finished row opens the rematch question, which names
		// the same game type.
		Hands.near(main, "Game with ed", R.id.holder_game_type).performClick();
		Phone.follow();
		assertTrue(Phone.texts(main).contains("Play a new Blitz game against ed?"));
		Hands.tap(main, "Rematch");
		List<? extends Game> sent = me.games(GameListType.REQUESTS);
		// Rematch sends exactly one invite, to ed, of the same blitz type.
		assertEquals(Arrays.asList(ed.id()), opponents(sent));
		assertEquals(BLITZ, sent.get(0).getType());
		// Asking again while that invite is pending offers no Rematch button.
		Hands.near(main, "Game with ed", R.id.holder_game_type).performClick();
		Phone.follow();
		assertNull(Hands.find(main, "Rematch"));
	}

	@Test
	public void theSentInvitesScreenRemovesOneAndDeclinesAnExpiredBlitzInvite() throws Exception {
		Player me = new Player("fia").onThePhone(), gus = new Player("gus"), hal = new Player("hal"), ivo = new Player("ivo");
		me.invite(gus, CASUAL);
		// This blitz invite was created 16 minutes ago, while the fresh one to ivo shows "Expires
		// in 15 minutes".
		me.sendAgo(16 * 60000, new RequestCreateGame(hal.id(), BLITZ));
		me.invite(ivo, BLITZ);
		me.send(new RequestRandomGame(1500, CASUAL));
		MainActivity main = Hands.launch();
		// The main list still counts the old invite among the 3 friends waiting.
		assertTrue(Phone.texts(main).toString(), Phone.texts(main).contains("Waiting for 3 friends to accept"));
		Activity invites = Hands.tap(main, "Pending game invitations");
		assertTrue(invites + " " + Phone.texts(invites), invites instanceof InvitesActivity);
		assertTrue(Phone.texts(invites).containsAll(Arrays.asList("gus", "ivo", "Expires in 15 minutes")));
		// A random search has no one to name: no row
		assertEquals(3, Collections.frequency(Phone.texts(invites), "Remove"));
		// The expired one is declined as it is drawn, and gone from the list when it is read again (every 30 s)
		assertEquals(Arrays.asList(-1L, ivo.id(), gus.id()), opponents(me.games(GameListType.REQUESTS)));
		// 30 s is the re-read interval, after which the declined invite leaves the screen.
		Phone.pass(30000);
		assertFalse(Phone.texts(invites).contains("hal"));
		Hands.near(invites, "gus", R.id.remove_invite_item_remove_friend).performClick();
		Phone.follow();
		assertFalse(Phone.texts(invites).contains("gus"));
		// Removing gus's row withdraws that invite on the server, leaving the search and the
		// invite to ivo.
		assertEquals(Arrays.asList(-1L, ivo.id()), opponents(me.games(GameListType.REQUESTS)));
		assertTrue(Phone.back() instanceof MainActivity);
		me.endSearches();
	}

	/**
	 * Maps each game to its player-2 user id, keeping the list's order. A random search appears as
	 * -1.
	 */
	private static List<Long> opponents(List<? extends Game> games) {
		List<Long> ids = new ArrayList<Long>();
		for (Game game : games) {
			ids.add(game.getPlayer2User().getUserId());
		}
		return ids;
	}
}
