package se.galvolin.quizcross.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.requests.game.RequestAcceptGame;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.game.RequestRandomGame;
import se.galvolin.davinci.connector.requests.game.RequestResignGame;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.game.GameActivity;
import se.galvolin.quizcross.questions.SubmitQuestionActivity;
import se.galvolin.quizcross.settings.SettingsActivity;

/** The main screen and its game list (jobs 14-17, 20, 22, 23). */
@RunWith(Phone.Runner.class)
@Config(qualifiers = "h1000dp")
public class GameListTest {

	private static final int CASUAL = Statics.GAME_TYPE_CASUAL, BLITZ = Statics.GAME_TYPE_BLITZ;

	@Test
	public void theMainScreenShowsItsPagesEntersEachAndOpensSettingsAndQuestionWriting() throws Exception {
		new Two.Account("mia").onThePhone();
		MainActivity main = Two.launch();
		assertTrue(Phone.texts(main).containsAll(Arrays.asList("Games", "New game", "Friends", "Statistics", "Ranking", "Achievements")));
		Two.page(main, 1);
		assertNotNull(Two.find(main, main.getString(R.string.popup_new_game_body)));
		Two.press(main, "OK");
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertTrue(Phone.follow() instanceof SettingsActivity);
		assertFalse(MainActivity.isVisible);
		assertEquals(main, Phone.back());
		shadowOf(main).clickMenuItem(R.id.menu_submit_question);
		assertTrue(Phone.follow() instanceof SubmitQuestionActivity);
	}

	@Test
	public void theGameListShowsActiveWaitingAndCompletedGamesWithTheirClocks() throws Exception {
		Two.Account me = new Two.Account("noa").onThePhone(), olle = new Two.Account("olle"), pia = new Two.Account("pia");
		Game mine = me.send(new RequestCreateGame(olle.id(), BLITZ));
		olle.send(new RequestAcceptGame(mine.getId()));
		Game theirs = pia.send(new RequestCreateGame(me.id(), CASUAL));
		me.send(new RequestAcceptGame(theirs.getId()));
		Game lost = pia.send(new RequestCreateGame(me.id(), BLITZ));
		me.send(new RequestAcceptGame(lost.getId()));
		me.send(new RequestResignGame(lost.getId()));
		me.send(new RequestCreateGame(pia.id(), CASUAL));
		me.send(new RequestRandomGame(1500, CASUAL));
		MainActivity main = Two.launch();
		List<String> texts = Phone.texts(main);
		assertTrue(texts.get(0), texts.get(0).matches("0[45]:[0-5][0-9]"));
		assertEquals(Arrays.asList("left", "Playing with olle", "Waiting for opponent", "Pending game invitations",
				"Waiting for 1 friends to accept", "Waiting for a random opponent", "72h", "left", "Playing with pia", "Completed games",
				"Game over", "Game with pia", "You lost"), texts.subList(1, 14));
	}

	@Test
	public void aTapOnARowOpensTheGame() throws Exception {
		Two.Account me = new Two.Account("rut").onThePhone(), sam = new Two.Account("sam");
		Game game = sam.send(new RequestCreateGame(me.id(), BLITZ));
		me.send(new RequestAcceptGame(game.getId()));
		MainActivity main = Two.launch();
		Two.row(main, "Playing with sam").performClick();
		Activity screen = Phone.follow();
		assertTrue(screen instanceof GameActivity);
		assertEquals(game.getId(), screen.getIntent().getLongExtra("gameId", 0));
		assertEquals(BLITZ, screen.getIntent().getIntExtra(Statics.BUNDLE_GAME_MODE, -1));
	}
}
