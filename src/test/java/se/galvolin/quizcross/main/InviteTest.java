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
import se.galvolin.davinci.connector.domains.GameList;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.requests.RequestGameList;
import se.galvolin.davinci.connector.requests.game.RequestAcceptGame;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.game.RequestRandomGame;
import se.galvolin.davinci.connector.requests.game.RequestReadGame;
import se.galvolin.davinci.connector.requests.game.RequestResignGame;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.game.InvitesActivity;

/** Game invites: answering one (job 18), a rematch (19), the sent invites screen (21). */
@RunWith(Phone.Runner.class)
@Config(qualifiers = "h1000dp")
public class InviteTest {

	private static final int CASUAL = Statics.GAME_TYPE_CASUAL, BLITZ = Statics.GAME_TYPE_BLITZ;

	@Test
	public void eachIncomingInviteAsksOnceToAcceptOrDecline() throws Exception {
		Two.Account me = new Two.Account("ada").onThePhone(), bo = new Two.Account("bo"), cy = new Two.Account("cy");
		cy.send(new RequestCreateGame(me.id(), BLITZ));
		Game fromBo = bo.send(new RequestCreateGame(me.id(), CASUAL));
		MainActivity main = Two.launch();
		Phone.pass(500);
		assertTrue(Phone.texts(main).contains("bo wants to play a Casual game with you."));
		Two.press(main, "Accept");
		assertTrue(Phone.texts(main).contains("cy wants to play a Blitz game with you."));
		Two.press(main, "Decline");
		assertEquals(1, ((QuizGame) bo.send(new RequestReadGame(fromBo.getId()))).getState());
		assertEquals(0, cy.send(new RequestGameList(GameListType.REQUESTS)).getGames().size());
		assertTrue(Phone.texts(main).contains("Playing with bo"));
		assertNull(Two.find(main, "Accept"));
	}

	@Test
	public void aFinishedGameOffersARematchUnlessOneIsPending() throws Exception {
		Two.Account me = new Two.Account("di").onThePhone(), ed = new Two.Account("ed");
		Game game = ed.send(new RequestCreateGame(me.id(), BLITZ));
		me.send(new RequestAcceptGame(game.getId()));
		ed.send(new RequestResignGame(game.getId()));
		MainActivity main = Two.launch();
		Two.near(main, "Game with ed", R.id.holder_game_type).performClick();
		Phone.follow();
		assertTrue(Phone.texts(main).contains("Play a new Blitz game against ed?"));
		Two.press(main, "Rematch");
		GameList sent = me.send(new RequestGameList(GameListType.REQUESTS));
		assertEquals(Arrays.asList(ed.id()), opponents(sent));
		assertEquals(BLITZ, sent.getGames().get(0).getType());
		Two.near(main, "Game with ed", R.id.holder_game_type).performClick();
		Phone.follow();
		assertNull(Two.find(main, "Rematch"));
	}

	@Test
	public void theSentInvitesScreenRemovesOneAndDeclinesAnExpiredBlitzInvite() throws Exception {
		Two.Account me = new Two.Account("fia").onThePhone(), gus = new Two.Account("gus"), hal = new Two.Account("hal"), ivo = new Two.Account("ivo");
		me.send(new RequestCreateGame(gus.id(), CASUAL));
		me.sendAgo(16 * 60000, new RequestCreateGame(hal.id(), BLITZ));
		me.send(new RequestCreateGame(ivo.id(), BLITZ));
		me.send(new RequestRandomGame(1500, CASUAL));
		MainActivity main = Two.launch();
		assertTrue(Phone.texts(main).toString(), Phone.texts(main).contains("Waiting for 3 friends to accept"));
		Activity invites = Two.press(main, "Pending game invitations");
		assertTrue(invites + " " + Phone.texts(invites), invites instanceof InvitesActivity);
		assertTrue(Phone.texts(invites).containsAll(Arrays.asList("gus", "ivo", "Expires in 15 minutes")));
		// A random search has no one to name: no row
		assertEquals(3, Collections.frequency(Phone.texts(invites), "Remove"));
		// The expired one is declined as it is drawn, and gone from the list when it is read again (every 30 s)
		assertEquals(Arrays.asList(-1L, ivo.id(), gus.id()), opponents(me.send(new RequestGameList(GameListType.REQUESTS))));
		Phone.pass(30000);
		assertFalse(Phone.texts(invites).contains("hal"));
		Two.near(invites, "gus", R.id.remove_invite_item_remove_friend).performClick();
		Phone.follow();
		assertFalse(Phone.texts(invites).contains("gus"));
		assertEquals(Arrays.asList(-1L, ivo.id()), opponents(me.send(new RequestGameList(GameListType.REQUESTS))));
		assertTrue(Phone.back() instanceof MainActivity);
		me.endSearches();
	}

	private static List<Long> opponents(GameList list) {
		List<Long> ids = new ArrayList<Long>();
		for (Game game : list.getGames()) {
			ids.add(game.getPlayer2User().getUserId());
		}
		return ids;
	}
}
