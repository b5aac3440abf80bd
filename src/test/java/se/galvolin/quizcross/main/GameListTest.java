/*
 * Drives the main screen and its game list end to end on a simulated phone. Players set up games,
 * invites and resignations against the test server, then `Hands.launch()` opens the main screen
 * and the assertions read the visible texts in screen order through `Phone.texts`. Some tests go
 * further: they follow started activities, pull the list to refresh, or reach into the
 * active-games adapter by reflection to move its ticker. The tests share no state; each one signs
 * in its own player with `onThePhone()` before launching.
 */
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
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.requests.game.RequestAcceptGame;
import se.galvolin.davinci.connector.requests.game.RequestRandomGame;
import se.galvolin.davinci.connector.requests.game.RequestResignGame;
import se.galvolin.davinci.connector.requests.game.RequestSendChatMessage;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.game.GameActivity;
import se.galvolin.quizcross.questions.SubmitQuestionActivity;
import se.galvolin.quizcross.settings.SettingsActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;

/** The main screen and its game list. */
@RunWith(Phone.Runner.class)
@Config(qualifiers = "h1000dp")
public class GameListTest {

	/**
	 * Shorthand for the two game types that the tests pass to `game()`, `invite()` and the
	 * requests, and compare with the game-mode intent extra.
	 */
	private static final int CASUAL = Statics.GAME_TYPE_CASUAL, BLITZ = Statics.GAME_TYPE_BLITZ;

	@Test
	public void theMainScreenShowsItsPagesEntersEachAndOpensSettingsAndQuestionWriting() throws Exception {
		// The player must be on the phone before `Hands.launch()`, so that the main screen opens
		// signed in.
		new Player("mia").onThePhone();
		MainActivity main = Hands.launch();
		// The six page titles come first in the screen's texts, so the test only checks that they
		// are all present.
		assertTrue(Phone.texts(main).containsAll(Arrays.asList("Games", "New game", "Friends", "Statistics", "Ranking", "Achievements")));
		// Page 1 is the new-game page; the test reads its hint popup and answers it before using
		// the menu.
		Hands.page(main, 1);
		assertNotNull(Hands.find(main, main.getString(R.string.popup_new_game_body)));
		Hands.tap(main, "OK");
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertTrue(Phone.follow() instanceof SettingsActivity);
		// Following into settings leaves the main screen's static visibility flag false;
		// `Phone.back()` then returns the same activity instance.
		assertFalse(MainActivity.isVisible);
		assertEquals(main, Phone.back());
		shadowOf(main).clickMenuItem(R.id.menu_submit_question);
		assertTrue(Phone.follow() instanceof SubmitQuestionActivity);
	}

	@Test
	public void theGameListShowsActiveWaitingAndCompletedGamesWithTheirClocks() throws Exception {
		// Each setup line below yields one row or section. There is an active blitz game, an
		// active casual game started by the other player, and a blitz game that is then resigned.
		// There is also one sent casual invite and a random casual search.
		Player me = new Player("noa").onThePhone(), olle = new Player("olle"), pia = new Player("pia");
		me.game(olle, BLITZ);
		pia.game(me, CASUAL);
		long lost = pia.game(me, BLITZ);
		me.send(new RequestResignGame(lost));
		me.invite(pia, CASUAL);
		me.send(new RequestRandomGame(1500, CASUAL));
		MainActivity main = Hands.launch();
		List<String> texts = Phone.texts(main);
		// The first text is the blitz clock of the game that was just created. The regex accepts
		// any time from 04:00 to 05:59.
		assertTrue(texts.get(0), texts.get(0).matches("0[45]:[0-5][0-9]"));
		// The expected order runs as follows: the blitz game with its clock and "left", then the
		// waiting section with the single invite and the random search, then the casual game as
		// "72h" "left", then the completed section with the resigned game shown as lost. That is
		// 13 texts, hence `subList(1, 14)`.
		assertEquals(Arrays.asList("left", "Playing with olle", "Waiting for opponent", "Pending game invitations",
				"Waiting for 1 friends to accept", "Waiting for a random opponent", "72h", "left", "Playing with pia", "Completed games",
				"Game over", "Game with pia", "You lost"), texts.subList(1, 14));
		// Ends the random search that was sent above, as the other search tests also do.
		me.endSearches();
	}

	@Test
	public void aTapOnARowOpensTheGame() throws Exception {
		Player me = new Player("rut").onThePhone(), sam = new Player("sam");
		long game = sam.game(me, BLITZ);
		MainActivity main = Hands.launch();
		Activity screen = Hands.tap(main, "Playing with sam");
		assertTrue(screen instanceof GameActivity);
		// Default 0 for a missing extra, so the test fails if the game id is not passed to
		// `GameActivity`.
		assertEquals(game, screen.getIntent().getLongExtra("gameId", 0));
		// Default -1 likewise fails if the game mode extra is missing.
		assertEquals(BLITZ, screen.getIntent().getIntExtra(Statics.BUNDLE_GAME_MODE, -1));
	}

	@Test
	public void theListRefreshesWhenPulledDownAndTheFirstUseHintShowsHowOnceAFullRefreshCame() throws Exception {
		Player me = new Player("tor").onThePhone(), uma = new Player("uma"), vic = new Player("vic");
		long game = vic.game(me, CASUAL);
		// `Phone.launch()` is used here, and the pull-to-refresh hint is still on screen
		// afterwards; its body text is checked next.
		MainActivity main = (MainActivity) Phone.launch();
		assertTrue(Phone.texts(main).contains(main.getString(R.string.popup_ptr_body)));
		// Each of the four lists changes: an invite each way, a running game finished
		uma.invite(me, CASUAL);
		me.invite(uma, BLITZ);
		vic.send(new RequestResignGame(game));
		// The refresh task runs to its end within the pull (the phone waits for async tasks)
		Pull.down(main);
		// The resigned game now appears as "Game with vic", and no "Refreshing…" text remains, so
		// the refresh has finished.
		assertTrue(Phone.texts(main).contains("Game with vic") && !Phone.texts(main).contains("Refreshing\u2026"));
		assertTrue(Phone.texts(main).contains("Pending game invitations"));
		// The hint is not marked as shown until it is answered.
		assertFalse(SharedSettings.getHasShownPullToRefreshDemo(main));
		Hands.tap(main, "OK");
		// The flag is only read as set after OK is tapped and 1300 ms have passed.
		Phone.pass(1300);
		assertTrue(SharedSettings.getHasShownPullToRefreshDemo(main));
		assertTrue(SharedSettings.getHasShownPullToRefreshDemo(main));
		// The invite that came with the refresh gets its own accept popup once the hint is gone.
		assertTrue(Phone.texts(main).contains("uma wants to play a Casual game with you."));
	}

	@Test
	public void completedGamesAreClearedFromTheListButThoseWithUnreadChat() throws Exception {
		Player me = new Player("vea").onThePhone(), wim = new Player("wim"), xia = new Player("xia");
		// Both games are resigned by this player. Only the second gets a chat message, sent after
		// the resignation.
		for (Player other : Arrays.asList(wim, xia)) {
			long game = other.game(me, CASUAL);
			me.send(new RequestResignGame(game));
			if (other == xia) {
				xia.send(new RequestSendChatMessage(game, "again?"));
			}
		}
		MainActivity main = Hands.launch();
		assertTrue(Phone.texts(main).containsAll(Arrays.asList("Game with wim", "Game with xia")));
		// The header button next to "Completed games" asks before clearing. `Phone.follow()` picks
		// up whatever the click started.
		Hands.near(main, "Completed games", R.id.list_headerbutton).performClick();
		Phone.follow();
		assertTrue(Phone.texts(main).contains("Remove all completed games?"));
		Hands.tap(main, "OK");
		// Only the game with the chat message stays, shown with the count "1".
		assertTrue(Phone.texts(main).containsAll(Arrays.asList("1", "Game with xia")));
		assertFalse(Phone.texts(main).contains("Game with wim"));
		// Clearing only changes the list on the phone: the server still returns both finished
		// games.
		assertEquals(2, me.games(GameListType.FINISHEDGAMES).size());
	}

	@Test
	public void aBlitzGameWhoseClockRanOutIsResignedAtTheNextHalfMinute() throws Exception {
		Player me = new Player("yng").onThePhone(), zoe = new Player("zoe");
		long game = me.invite(zoe, BLITZ);
		// The accept is sent 301000 ms (five minutes and one second) in the past, so the blitz
		// clock shows 00:00 on launch.
		zoe.sendAgo(301000, new RequestAcceptGame(game));
		MainActivity main = Hands.launch();
		assertTrue(Phone.texts(main).containsAll(Arrays.asList("00:00", "Playing with zoe")));
		// The list's ticker counts whole seconds on its own thread: let it be one second short of the half minute
		Object page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":0");
		Object ticker = field(page, "activeGamesAdapter");
		Field tick = ticker.getClass().getDeclaredField("tick");
		tick.setAccessible(true);
		// With the ticker at 29 seconds, its next tick reaches the half minute, at which point the
		// game whose clock ran out is resigned.
		tick.set(ticker, 29L);
		// Polls until the list shows the game as lost, since the ticker runs on its own thread.
		Hands.until(() -> Phone.texts(main).contains("You lost"));
		QuizGame resigned = zoe.read(game);
		// The game as the opponent reads it from the server after the resignation: state 2,
		// resigned player 1.
		assertEquals(2, resigned.getState());
		assertEquals(1, resigned.getResignedPlayer());
	}

	@Test
	public void aGameSeenFinishedCountsTowardsTheAchievements() throws Exception {
		Player me = new Player("abe").onThePhone(), bim = new Player("bim");
		// Tiles 0, 1, 2 make my row; bim fails tiles 3 and 4
		me.won(bim, 2);
		MainActivity main = Hands.launch();
		assertTrue(Phone.texts(main).contains("You won"));
		// Simply seeing the finished game in the list is enough to complete this achievement.
		assertTrue(me.completed("NO_TIME_TO_WASTE"));
	}

	/**
	 * Reads a private field by reflection. `getDeclaredField` only looks at the object's own
	 * class, not its superclasses, and throws `NoSuchFieldException` if the name is absent.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
