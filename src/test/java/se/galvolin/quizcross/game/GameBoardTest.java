/*
 * Tests the game board opened from the game list: a move arriving by push, the hints on tiles that
 * can't be played, the sidebar's chat, friend, tutorial, resign and rematch items, push
 * registration, the blitz clock and screens opened without ids. Each test creates its own pair of
 * players, and the one who calls game is player 1 and moves first. Board's helpers sign in, open
 * the board and open the sidebar. Assertions read both the screen's texts and the server's state
 * through a player's read, games or friends calls. Tiles map to rounds from zero: game_button1 is
 * round 0, game_button5 is round 4.
 */
package se.galvolin.quizcross.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.requests.game.RequestSendChatMessage;
import se.galvolin.davinci.connector.requests.user.RequestRegisterPushId;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.friends.FriendViewActivity;
import se.galvolin.quizcross.game.sidebar.ChatActivity;
import se.galvolin.quizcross.game.sidebar.TutorialActivity;
import se.galvolin.quizcross.views.FlipClock;
import se.galvolin.stubserver.GameServer;

/** The game board from the game list: live updates, its tiles and its sidebar, registering for push. */
@RunWith(Phone.Runner.class)
public class GameBoardTest {

	/**
	 * Returns the resource id the tile's circle drawable was created from, so it can be compared
	 * with an R.drawable constant.
	 */
	private static int tileImage(Activity board, int tile) {
		return shadowOf(((ImageView) board.findViewById(tile).findViewById(R.id.squarebutton_iw_circle)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theBoardShowsTheGameAndTheOpponentsMoveArrivesByPush() throws Exception {
		Player me = new Player("board1"), opp = new Player("board1opp");
		long id = opp.game(me, GameServer.CASUAL);
		GameActivity board = Board.openBoard("board1");
		assertTrue(Phone.texts(board).containsAll(Arrays.asList("BOARD1", "BOARD1OPP", "Waiting")));

		// The opponent plays round 4, shown on game_button5, with two right answers out of three.
		opp.play(id, 4, true, true, false);
		Bundle push = new Bundle();
		// A pending_games push makes the open board reload the game without being reopened.
		push.putString("payload", "pending_games");
		Phone.deliverPush(push);
		assertTrue(Phone.texts(board).contains("Your turn"));
		assertEquals(R.drawable.game_circleopp2_glow, tileImage(board, R.id.game_button5));
	}

	@Test
	public void onlyAFreeTileOnMyTurnOpensItsRoundTheOthersShowWhy() throws Exception {
		Player me = new Player("board2"), opp = new Player("board2opp");
		long id = opp.game(me, GameServer.CASUAL);
		GameActivity board = Board.openBoard("board2");
		// While the opponent is to move, the tap leaves the board on top and only shows a hint on
		// the tile.
		Hands.tap(board, R.id.game_button1);
		assertSame(board, Phone.follow());
		assertEquals("Waiting for opponent", Board.hint(board, R.id.game_button1));

		// The opponent takes round 0 with three right answers; the board is reopened from the game
		// list so it shows the new state.
		opp.play(id, 0, true, true, true);
		Phone.back();
		board = Board.openGame(Phone.follow());
		Hands.tap(board, R.id.game_button1);
		assertEquals("Owned by opponent", Board.hint(board, R.id.game_button1));
		Hands.tap(board, R.id.game_button2);
		Intent round = Phone.follow().getIntent();
		assertEquals(PregameSplashActivity.class.getName(), round.getComponent().getClassName());
		// The second tile opens round 1, so the splash gets roundID 1 along with the game id and
		// its mode.
		assertEquals(1, round.getIntExtra("roundID", -1));
		assertEquals(id, round.getLongExtra("gameID", -1));
		assertEquals(GameServer.CASUAL, round.getIntExtra(Statics.BUNDLE_GAME_MODE, -1));
	}

	@Test
	public void theSidebarChatSendsReadsAndMarksTheMessagesRead() throws Exception {
		Player me = new Player("board3"), opp = new Player("board3opp");
		long id = opp.game(me, GameServer.CASUAL);
		// Sent before the board opens, so the action bar shows one unread message.
		opp.send(new RequestSendChatMessage(id, "good luck"));
		GameActivity board = Board.openBoard("board3");
		assertEquals("1", Hands.text(board, R.id.actionbar_notifcation_textview));

		Board.sidebar(board, "Chat");
		ChatActivity chat = (ChatActivity) Phone.follow();
		assertTrue(Phone.texts(chat).contains("good luck"));
		assertEquals(0, me.read(id).getPlayer2UnreadChats());
		Hands.type(chat, R.id.chat_input, "thanks");
		Hands.tap(chat, R.id.chat_send);
		QuizGame game = opp.read(id);
		assertEquals("thanks", game.getChatMessages().get(1).getMessage());
		// My reply counts as unread for the opponent, who is player 1.
		assertEquals(1, game.getPlayer1UnreadChats());
		Phone.back();
		// Back on the board the unread badge is hidden.
		assertFalse(board.findViewById(R.id.actionbar_notifcation_textview).isShown());
	}

	@Test
	public void theSidebarAddsTheOpponentAsFriendAndShowsTheTutorialAndTheOpponentsProfile() throws Exception {
		Player me = new Player("board4"), opp = new Player("board4opp");
		opp.game(me, GameServer.CASUAL);
		GameActivity board = Board.openBoard("board4");
		// Tapping the opponent's name opens the profile with that user passed as the serializable
		// extra "user".
		Hands.tap(board, R.id.banner_p2name);
		FriendViewActivity profile = (FriendViewActivity) Phone.follow();
		assertEquals(opp.user.getUserId(), ((User) profile.getIntent().getSerializableExtra("user")).getUserId());
		Phone.back();
		Board.sidebar(board, "How to play");
		assertTrue(Phone.follow() instanceof TutorialActivity);
		Phone.back();
		// No friend list read yet: add friend waits until the friends page has read it
		Board.sidebar(board, null);
		assertFalse(board.findViewById(R.id.sidebar_addfriend).isEnabled());
		// Back closes the sidebar, the pause lets it slide out, and a second back returns to the
		// main screen.
		Phone.back();
		Phone.pass(600);
		MainActivity main = (MainActivity) Phone.back();

		// Switching pages without animation; each follow lets the shown page load before page 0,
		// the game list, is used again.
		main.getMainViewPager().setCurrentItem(2, false);
		Phone.follow();
		main.getMainViewPager().setCurrentItem(0, false);
		Phone.follow();
		board = Board.openGame(main);
		Board.sidebar(board, "Add friend");
		// The server's friend list then holds exactly the opponent.
		assertEquals(Arrays.asList(opp.user.getUserId()), me.friends());
	}

	@Test
	public void resigningEndsTheGameAtOnceAndTheFinishedGameOffersARematchFromTheSidebar() throws Exception {
		Player me = new Player("board5"), opp = new Player("board5opp");
		long id = me.game(opp, GameServer.CASUAL);
		GameActivity board = Board.openBoard("board5");
		Board.sidebar(board, null);
		// Rematch is disabled while the game is still running.
		assertFalse(board.findViewById(R.id.sidebar_rematch).isEnabled());
		Hands.tap(board, "Resign");
		Hands.tap(board, "Resign");
		assertEquals(1, opp.read(id).getResignedPlayer());
		List<String> texts = Phone.texts(board);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("You resigned", "OK")));
		Hands.tap(board, "OK");
		assertTrue(Phone.texts(board).containsAll(Arrays.asList("You lost", "Do you want a rematch?")));
		Hands.tap(board, "No thanks");
		// Declining the rematch offer leaves the opponent with no invite.
		assertEquals(0, opp.games(GameListType.INVITES).size());

		Board.sidebar(board, null);
		// Once finished, resign is disabled; the sidebar's rematch keeps the board on top and
		// sends an invite with me as player 1.
		assertFalse(board.findViewById(R.id.sidebar_resign).isEnabled());
		Hands.tap(board, "Rematch");
		assertSame(board, Phone.follow());
		assertEquals(me.user.getUserId(), opp.games(GameListType.INVITES).get(0).getPlayer1User().getUserId());
	}

	@Test
	public void theBoardRegistersThePhoneForPushAndSendsTheIdAgainOnTheNextOpen() throws Exception {
		Player me = new Player("board6"), opp = new Player("board6opp");
		me.game(opp, GameServer.BLITZ);
		GameActivity board = Board.openBoard("board6");
		// The phone already holds a push registration id once the board is open.
		String pushId = GCMRegistrar.getRegistrationId(board);
		assertFalse(pushId.isEmpty());
		// The board looks for the id every 3 s (the phone's clock)
		for (int i = 0; i < 400 && Phone.server().account("board6").get("pushId").isNull(); i++)
			Phone.idle();
		// The loop gives up after 400 idle steps; by then the server must hold the phone's id.
		assertEquals(pushId, Phone.server().account("board6").get("pushId").asText());

		// Overwrites the server's push id with another value; reopening the board must send the
		// phone's id again.
		me.send(new RequestRegisterPushId("the other phone's id"));
		Phone.back();
		Board.openGame(Phone.follow());
		assertEquals(pushId, Phone.server().account("board6").get("pushId").asText());
	}

	@Test
	public void theBlitzClockReportsEveryCountdownThatRunsOut() throws Exception {
		Player me = new Player("board8"), opp = new Player("board8opp");
		me.game(opp, GameServer.BLITZ);
		FlipClock clock = (FlipClock) Board.openBoard("board8").findViewById(R.id.cwClock);
		AtomicInteger finished = new AtomicInteger();
		// Counts each time the clock reports a finished countdown.
		clock.setOnClockTicked(finished::incrementAndGet);
		// A countdown started at zero ends at once; the second restart must be reported as well,
		// bringing the count to 2.
		clock.restartClock(0);
		Hands.until(() -> finished.get() == 1);
		clock.restartClock(0);
		Hands.until(() -> finished.get() == 2);
	}

	@Test
	public void screensWithoutAGameOrRoundIdClose() throws Exception {
		Activity main = new Player("board7").open();
		// Intents missing a game or round id: none, a game id of 0, a game id without a round id,
		// a round id without a game id, and a chat with no extras.
		Intent[] intents = { new Intent(main, GameActivity.class), new Intent(main, GameActivity.class).putExtra("gameId", 0L),
				new Intent(main, PregameSplashActivity.class).putExtra("gameID", 3L),
				new Intent(main, GameQuestionActivity.class).putExtra("roundID", 2), new Intent(main, ChatActivity.class) };
		for (Intent intent : intents) {
			// Each screen must finish itself, leaving the main screen in front again.
			assertTrue(intent.toString(), Phone.start(intent).isFinishing());
			assertSame(main, Phone.follow());
		}
	}
}
