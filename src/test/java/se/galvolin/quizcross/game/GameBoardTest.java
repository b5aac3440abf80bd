package se.galvolin.quizcross.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.requests.game.RequestSendChatMessage;
import se.galvolin.davinci.connector.requests.user.RequestRegisterPushId;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.friends.FriendViewActivity;
import se.galvolin.quizcross.game.sidebar.ChatActivity;
import se.galvolin.quizcross.game.sidebar.TutorialActivity;
import se.galvolin.stubserver.GameServer;

/** The game board from the game list: live updates, its tiles and its sidebar, registering for push (jobs 34-38). */
@RunWith(Phone.Runner.class)
public class GameBoardTest {

	private static int tileImage(Activity board, int tile) {
		return shadowOf(((ImageView) board.findViewById(tile).findViewById(R.id.squarebutton_iw_circle)).getDrawable()).getCreatedFromResId();
	}

	private static String hint(Activity board, int tile) {
		return ((TextView) board.findViewById(tile).findViewById(R.id.txt_hint_message_line_1)).getText().toString();
	}

	@Test
	public void theBoardShowsTheGameAndTheOpponentsMoveArrivesByPush() throws Exception {
		Board.Account me = new Board.Account("board1", "secret1"), opp = new Board.Account("board1opp", "secret1");
		long id = opp.startGame(me, GameServer.CASUAL);
		GameActivity board = Board.openBoard("board1", "secret1");
		assertTrue(Phone.texts(board).containsAll(Arrays.asList("BOARD1", "BOARD1OPP", "Waiting")));

		opp.play(id, 4, true, true, false);
		Bundle push = new Bundle();
		push.putString("payload", "pending_games");
		Phone.deliverPush(push);
		assertTrue(Phone.texts(board).contains("Your turn"));
		assertEquals(R.drawable.game_circleopp2_glow, tileImage(board, R.id.game_button5));
	}

	@Test
	public void onlyAFreeTileOnMyTurnOpensItsRoundTheOthersShowWhy() throws Exception {
		Board.Account me = new Board.Account("board2", "secret1"), opp = new Board.Account("board2opp", "secret1");
		long id = opp.startGame(me, GameServer.CASUAL);
		GameActivity board = Board.openBoard("board2", "secret1");
		Board.tap(board, R.id.game_button1);
		assertSame(board, Phone.follow());
		assertEquals("Waiting for opponent", hint(board, R.id.game_button1));

		opp.play(id, 0, true, true, true);
		Phone.back();
		board = Board.openGame(Phone.follow());
		Board.tap(board, R.id.game_button1);
		assertEquals("Owned by opponent", hint(board, R.id.game_button1));
		Board.tap(board, R.id.game_button2);
		Intent round = Phone.follow().getIntent();
		assertEquals(PregameSplashActivity.class.getName(), round.getComponent().getClassName());
		assertEquals(1, round.getIntExtra("roundID", -1));
		assertEquals(id, round.getLongExtra("gameID", -1));
		assertEquals(GameServer.CASUAL, round.getIntExtra(Statics.BUNDLE_GAME_MODE, -1));
	}

	@Test
	public void theSidebarChatSendsReadsAndMarksTheMessagesRead() throws Exception {
		Board.Account me = new Board.Account("board3", "secret1"), opp = new Board.Account("board3opp", "secret1");
		long id = opp.startGame(me, GameServer.CASUAL);
		opp.send(new RequestSendChatMessage(id, "good luck"));
		GameActivity board = Board.openBoard("board3", "secret1");
		assertEquals("1", ((TextView) board.findViewById(R.id.actionbar_notifcation_textview)).getText().toString());

		Board.sidebar(board, "Chat");
		ChatActivity chat = (ChatActivity) Phone.follow();
		assertTrue(Phone.texts(chat).contains("good luck"));
		assertEquals(0, me.game(id).getPlayer2UnreadChats());
		((EditText) chat.findViewById(R.id.chat_input)).setText("thanks");
		Board.tap(chat, R.id.chat_send);
		QuizGame game = opp.game(id);
		assertEquals("thanks", game.getChatMessages().get(1).getMessage());
		assertEquals(1, game.getPlayer1UnreadChats());
		Phone.back();
		assertFalse(board.findViewById(R.id.actionbar_notifcation_textview).isShown());
	}

	@Test
	public void theSidebarAddsTheOpponentAsFriendAndShowsTheTutorialAndTheOpponentsProfile() throws Exception {
		Board.Account me = new Board.Account("board4", "secret1"), opp = new Board.Account("board4opp", "secret1");
		opp.startGame(me, GameServer.CASUAL);
		GameActivity board = Board.openBoard("board4", "secret1");
		Board.tap(board, R.id.banner_p2name);
		FriendViewActivity profile = (FriendViewActivity) Phone.follow();
		assertEquals(opp.user.getUserId(), ((User) profile.getIntent().getSerializableExtra("user")).getUserId());
		Phone.back();
		Board.sidebar(board, "How to play");
		assertTrue(Phone.follow() instanceof TutorialActivity);
		Phone.back();
		// No friend list read yet: add friend waits until the friends page has read it
		Board.sidebar(board, null);
		assertFalse(board.findViewById(R.id.sidebar_addfriend).isEnabled());
		Phone.back();
		Phone.pass(600);
		MainActivity main = (MainActivity) Phone.back();

		main.getMainViewPager().setCurrentItem(2, false);
		Phone.follow();
		main.getMainViewPager().setCurrentItem(0, false);
		Phone.follow();
		board = Board.openGame(main);
		Board.sidebar(board, "Add friend");
		assertEquals(Arrays.asList(opp.user.getUserId()), me.friends());
	}

	@Test
	public void resigningEndsTheGameAtOnceAndTheFinishedGameOffersARematchFromTheSidebar() throws Exception {
		Board.Account me = new Board.Account("board5", "secret1"), opp = new Board.Account("board5opp", "secret1");
		long id = me.startGame(opp, GameServer.CASUAL);
		GameActivity board = Board.openBoard("board5", "secret1");
		Board.sidebar(board, null);
		assertFalse(board.findViewById(R.id.sidebar_rematch).isEnabled());
		Board.tapText(board, "Resign");
		Board.tapText(board, "Resign");
		assertEquals(1, opp.game(id).getResignedPlayer());
		List<String> texts = Phone.texts(board);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("You resigned", "OK")));
		Board.tapText(board, "OK");
		assertTrue(Phone.texts(board).containsAll(Arrays.asList("You lost", "Do you want a rematch?")));
		Board.tapText(board, "No thanks");
		assertEquals(0, opp.invites().size());

		Board.sidebar(board, null);
		assertFalse(board.findViewById(R.id.sidebar_resign).isEnabled());
		Board.tapText(board, "Rematch");
		assertSame(board, Phone.follow());
		assertEquals(me.user.getUserId(), opp.invites().get(0).getPlayer1User().getUserId());
	}

	@Test
	public void theBoardRegistersThePhoneForPushAndSendsTheIdAgainOnTheNextOpen() throws Exception {
		Board.Account me = new Board.Account("board6", "secret1"), opp = new Board.Account("board6opp", "secret1");
		me.startGame(opp, GameServer.BLITZ);
		GameActivity board = Board.openBoard("board6", "secret1");
		String pushId = GCMRegistrar.getRegistrationId(board);
		assertFalse(pushId.isEmpty());
		// The board looks for the id every 3 s (the phone's clock)
		for (int i = 0; i < 400 && Phone.server().pushId(me.user.getUserId()) == null; i++)
			Phone.idle();
		assertEquals(pushId, Phone.server().pushId(me.user.getUserId()));

		me.send(new RequestRegisterPushId("the other phone's id"));
		Phone.back();
		Board.openGame(Phone.follow());
		assertEquals(pushId, Phone.server().pushId(me.user.getUserId()));
	}

	@Test
	public void screensWithoutAGameOrRoundIdClose() throws Exception {
		new Board.Account("board7", "secret1");
		Phone.storeAutologin("board7", "secret1");
		Activity main = Phone.launch();
		Intent[] intents = { new Intent(main, GameActivity.class), new Intent(main, GameActivity.class).putExtra("gameId", 0L),
				new Intent(main, PregameSplashActivity.class).putExtra("gameID", 3L),
				new Intent(main, GameQuestionActivity.class).putExtra("roundID", 2), new Intent(main, ChatActivity.class) };
		for (Intent intent : intents) {
			assertTrue(intent.toString(), Phone.start(intent).isFinishing());
			assertSame(main, Phone.follow());
		}
	}
}
