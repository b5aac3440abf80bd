package se.galvolin.quizcross.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.AchievementDomain;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.requests.RequestGameList;
import se.galvolin.davinci.connector.requests.RequestListAchievements;
import se.galvolin.davinci.connector.requests.game.RequestAcceptGame;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.game.RequestRandomGame;
import se.galvolin.davinci.connector.requests.game.RequestReadGame;
import se.galvolin.davinci.connector.requests.game.RequestSendChatMessage;
import se.galvolin.davinci.connector.requests.game.RequestResignGame;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.game.GameActivity;
import se.galvolin.quizcross.questions.SubmitQuestionActivity;
import se.galvolin.quizcross.settings.SettingsActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;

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
		me.endSearches();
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

	@Test
	public void theListRefreshesWhenPulledDownAndTheFirstUseHintShowsHowOnceAFullRefreshCame() throws Exception {
		Two.Account me = new Two.Account("tor").onThePhone(), uma = new Two.Account("uma"), vic = new Two.Account("vic");
		Game game = vic.send(new RequestCreateGame(me.id(), CASUAL));
		me.send(new RequestAcceptGame(game.getId()));
		MainActivity main = (MainActivity) Phone.launch();
		assertTrue(Phone.texts(main).contains(main.getString(R.string.popup_ptr_body)));
		// Each of the four lists changes: an invite each way, a running game finished
		uma.send(new RequestCreateGame(me.id(), CASUAL));
		me.send(new RequestCreateGame(uma.id(), BLITZ));
		vic.send(new RequestResignGame(game.getId()));
		// The refresh task runs to its end within the pull (the phone waits for async tasks)
		Two.pull(main);
		assertTrue(Phone.texts(main).contains("Game with vic") && !Phone.texts(main).contains("Refreshing\u2026"));
		assertTrue(Phone.texts(main).contains("Pending game invitations"));
		assertFalse(SharedSettings.getHasShownPullToRefreshDemo(main));
		Two.press(main, "OK");
		Phone.pass(1300);
		assertTrue(SharedSettings.getHasShownPullToRefreshDemo(main));
		assertTrue(SharedSettings.getHasShownPullToRefreshDemo(main));
		assertTrue(Phone.texts(main).contains("uma wants to play a Casual game with you."));
	}

	@Test
	public void completedGamesAreClearedFromTheListButThoseWithUnreadChat() throws Exception {
		Two.Account me = new Two.Account("vea").onThePhone(), wim = new Two.Account("wim"), xia = new Two.Account("xia");
		for (Two.Account other : Arrays.asList(wim, xia)) {
			Game game = other.send(new RequestCreateGame(me.id(), CASUAL));
			me.send(new RequestAcceptGame(game.getId()));
			me.send(new RequestResignGame(game.getId()));
			if (other == xia) {
				xia.send(new RequestSendChatMessage(game.getId(), "again?"));
			}
		}
		MainActivity main = Two.launch();
		assertTrue(Phone.texts(main).containsAll(Arrays.asList("Game with wim", "Game with xia")));
		Two.near(main, "Completed games", R.id.list_headerbutton).performClick();
		Phone.follow();
		assertTrue(Phone.texts(main).contains("Remove all completed games?"));
		Two.press(main, "OK");
		assertTrue(Phone.texts(main).containsAll(Arrays.asList("1", "Game with xia")));
		assertFalse(Phone.texts(main).contains("Game with wim"));
		assertEquals(2, me.send(new RequestGameList(GameListType.FINISHEDGAMES)).getGames().size());
	}

	@Test
	public void aBlitzGameWhoseClockRanOutIsResignedAtTheNextHalfMinute() throws Exception {
		Two.Account me = new Two.Account("yng").onThePhone(), zoe = new Two.Account("zoe");
		Game game = me.send(new RequestCreateGame(zoe.id(), BLITZ));
		zoe.sendAgo(301000, new RequestAcceptGame(game.getId()));
		MainActivity main = Two.launch();
		assertTrue(Phone.texts(main).containsAll(Arrays.asList("00:00", "Playing with zoe")));
		// The list's ticker counts whole seconds on its own thread: let it be one second short of the half minute
		Object page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":0");
		Object ticker = field(page, "activeGamesAdapter");
		Field tick = ticker.getClass().getDeclaredField("tick");
		tick.setAccessible(true);
		tick.set(ticker, 29L);
		Two.until(() -> Phone.texts(main).contains("You lost"));
		QuizGame resigned = (QuizGame) zoe.send(new RequestReadGame(game.getId()));
		assertEquals(2, resigned.getState());
		assertEquals(1, resigned.getResignedPlayer());
	}

	@Test
	public void aGameSeenFinishedCountsTowardsTheAchievements() throws Exception {
		Two.Account me = new Two.Account("abe").onThePhone(), bim = new Two.Account("bim");
		Game game = me.send(new RequestCreateGame(bim.id(), CASUAL));
		bim.send(new RequestAcceptGame(game.getId()));
		// Tiles 0, 1, 2 make my row; bim fails tiles 3 and 4
		for (int tile = 0; tile < 3; tile++) {
			me.play(game.getId(), tile, 2);
			if (tile < 2) {
				bim.play(game.getId(), tile + 3, 0);
			}
		}
		MainActivity main = Two.launch();
		assertTrue(Phone.texts(main).contains("You won"));
		assertTrue(completed(me, "NO_TIME_TO_WASTE"));
	}

	private static boolean completed(Two.Account account, String achievement) throws Exception {
		for (AchievementDomain a : account.send(new RequestListAchievements()).getAchievements()) {
			if (a.getName().equals(achievement)) {
				return a.getUserAchievement().isCompleted();
			}
		}
		return false;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
