/*
 * Tests playing a round from the board: the splash before a steal, right, wrong and timed-out
 * answers, the top question card, a steal that ties and earns the bonus question, ratings and
 * reports posted with the answers, a game played to a win, and a tile already played. Board opens
 * the board and answers questions using the question bank's right answers, and Phone.pass moves
 * the phone's clock past the screens' animations and delays. Results are checked on the screen and
 * on the server through the opponent's read of the game. Whoever calls game is player 1.
 */
package se.galvolin.quizcross.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.quizcross.Answer;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.views.CircleTimer;
import se.galvolin.stubserver.GameServer;

/** Playing a round from the board: the splash, the questions, rating and reporting, posting it; a game played to its end. */
@RunWith(Phone.Runner.class)
public class GameRoundTest {

	/**
	 * The views that show the opponent's pick under each answer, in the same order as
	 * Board.ANSWERS.
	 */
	private static final int[] OPPONENT_PICKS = { R.id.gamequestion_opp_answer1, R.id.gamequestion_opp_answer2, R.id.gamequestion_opp_answer3,
			R.id.gamequestion_opp_answer4 };

	/**
	 * Reads the colour of the colour filter on the button's current background state; the cast
	 * holds only if that filter is a PorterDuffColorFilter.
	 */
	private static int filter(Button b) {
		return ((PorterDuffColorFilter) b.getBackground().getCurrent().getColorFilter()).getColor();
	}

	/**
	 * Gives the answer's position 0 to 3, which is what the server stores; binarySearch finds it
	 * only if the ids in Board.ANSWERS are in ascending order.
	 */
	private static int index(Button b) {
		return Arrays.binarySearch(Board.ANSWERS, b.getId());
	}

	@Test
	public void theSplashOffersTheStealAndPlayOpensTheQuestions() throws Exception {
		Player me = new Player("round1"), opp = new Player("round1opp");
		long id = opp.game(me, GameServer.CASUAL);
		opp.play(id, 4, true, true, false);
		GameActivity board = Board.openBoard("round1");
		Activity splash = Hands.tap(board, R.id.game_button5);
		assertTrue(Phone.texts(splash).contains("Get 3 right to steal this tile!"));
		assertNotNull(((ImageView) splash.findViewById(R.id.pregame_catimage)).getDrawable());

		Activity questions = Hands.tap(splash, R.id.pregame_playbutton);
		// Play replaces the splash with the question screen, which gets the round, game and mode
		// as extras.
		assertTrue(splash.isFinishing());
		assertEquals(GameQuestionActivity.class, questions.getClass());
		Intent round = questions.getIntent();
		assertEquals(4, round.getIntExtra("roundID", -1));
		assertEquals(id, round.getLongExtra("gameID", -1));
		assertEquals(GameServer.CASUAL, round.getIntExtra(Statics.BUNDLE_GAME_MODE, -1));
	}

	@Test
	public void aRightAnswerTurnsGreenAndEarnsAStarAWrongOneRedAndATimeoutCountsAsNoAnswer() throws Exception {
		Player me = new Player("round2"), opp = new Player("round2opp");
		long id = me.game(opp, GameServer.CASUAL);
		GameActivity board = Board.openBoard("round2");
		Activity questions = Hands.questions(board, R.id.game_button1);
		// The app's own colours, compared with the filters set on the answered buttons.
		int green = questions.getResources().getColor(R.color.greenbutton), red = questions.getResources().getColor(R.color.redbutton);

		Button right = Board.answer(questions, 0, true);
		assertEquals(green, filter(right));
		assertEquals("1", Hands.text(questions, R.id.tv_gamequestion_star_count));
		// The earned star is also counted in CommerceHelper's store.
		assertEquals(1, CommerceHelper.getStars());
		// Back on the question screen does not leave it; the same activity stays on top.
		assertSame(questions, Phone.back());
		Phone.pass(3600);
		Hands.tap(questions, R.id.gamequestion_next);

		Button wrong = Board.answer(questions, 1, false);
		assertEquals(red, filter(wrong));
		Phone.pass(3600);
		Hands.tap(questions, R.id.gamequestion_next);

		Phone.pass(4600);
		// The 20 s run out
		((CircleTimer) questions.findViewById(R.id.gamequestion_timer)).setCurrentTime(0);
		for (int i = 0; i < 200 && !questions.isFinishing(); i++)
			Phone.pass(100);
		assertSame(board, Phone.follow());

		List<Answer> answers = ((QuizRound) opp.read(id).getRounds().get(0)).getPlayer1Answers();
		assertEquals(index(right), answers.get(0).getAnswer());
		assertEquals(index(wrong), answers.get(1).getAnswer());
		// A timed-out question is posted with answer -1.
		assertEquals(-1, answers.get(2).getAnswer());
		// One right answer out of three gives a score of 1.
		assertEquals(1, opp.read(id).getRounds().get(0).getPlayer1Score());
	}

	@Test
	public void theCardOnTopHasRoomAndHoldsTheQuestionWhoseAnswersAreUp() throws Exception {
		Player me = new Player("round9"), opp = new Player("round9opp");
		me.game(opp, GameServer.CASUAL);
		Activity questions = Hands.questions(Board.openBoard("round9"), R.id.game_button1);
		for (int i = 0; i < 2; i++) {
			if (i > 0)
				Hands.tap(questions, R.id.gamequestion_next);
			Phone.pass(4600);
			// The top card must hold question i, and its text view must be at least one line tall
			// so the question is readable.
			TextView top = Board.topQuestion(questions);
			assertEquals(Board.question(questions, i), top.getText().toString());
			assertTrue(top.getHeight() >= top.getLineHeight());
			String right = Board.rightAnswer(top.getText().toString());
			assertTrue(Phone.texts(questions).contains(right));
			Board.answer(questions, i, true);
			Phone.pass(3600);
		}
	}

	@Test
	public void stealingShowsTheOpponentsPicksAndTyingTheirScoreEarnsTheBonusQuestion() throws Exception {
		Player me = new Player("round3"), opp = new Player("round3opp");
		long id = opp.game(me, GameServer.CASUAL);
		opp.play(id, 4, true, true, false);
		GameActivity board = Board.openBoard("round3");
		Activity questions = Hands.questions(board, R.id.game_button5);
		// The opponent got two of three right; mine, right, wrong, right, also makes two, which
		// ties and earns the bonus question.
		boolean[] mine = { true, false, true };
		for (int i = 0; i < 3; i++) {
			if (i > 0)
				Hands.tap(questions, R.id.gamequestion_next);
			Button pick = Board.answer(questions, i, mine[i]);
			// Checked 100 ms after the tap, while both picks are still shown.
			Phone.pass(100);
			if (i == 0) {
				// Both picked the right answer: the opponent's name shows under it during the thrill
				TextView theirs = (TextView) questions.findViewById(OPPONENT_PICKS[index(pick)]);
				assertTrue(theirs.isShown());
				assertEquals("round3opp", theirs.getText().toString());
			}
			Phone.pass(6600);
		}
		assertTrue(Phone.texts(questions).contains("Next: bonus question"));
		Hands.tap(questions, R.id.gamequestion_next);
		Phone.pass(4600);
		// The bonus question is shown on the fourth card.
		assertTrue(questions.findViewById(R.id.gamequestion_questiontext4).isShown());
		Board.answer(questions, 3, true);
		Phone.pass(6600);
		assertSame(board, Board.roundEnd());

		QuizRound round = (QuizRound) opp.read(id).getRounds().get(4);
		// Two right regular answers plus the right bonus answer give a score of 3, and the bonus
		// answer is stored on the round.
		assertEquals(3, round.getPlayer2Score());
		assertNotNull(round.getBonusAnswer());
	}

	@Test
	public void aRatingOrAReportGoesWithTheAnswerWhenTheRoundIsPosted() throws Exception {
		Player me = new Player("round4"), opp = new Player("round4opp");
		long id = me.game(opp, GameServer.CASUAL);
		GameActivity board = Board.openBoard("round4");
		Activity questions = Hands.questions(board, R.id.game_button1);
		Board.answer(questions, 0, true);
		Phone.pass(3600);
		// A thumbs down after the first answer is posted as rating 2.
		Hands.tap(questions, R.id.btn_gamequestion_thumbs_down);
		Phone.pass(3000);

		Board.answer(questions, 1, true);
		Phone.pass(3600);
		Hands.tap(questions, R.id.btn_gamequestion_bad);
		assertTrue(Phone.texts(questions).containsAll(Arrays.asList("The answer is wrong", "Spelling mistake", "Offensive", "Something else")));
		// Offensive, third in the report list, is posted as feedback 3.
		Hands.tap(questions, "Offensive");
		Phone.pass(3000);

		Board.answer(questions, 2, true);
		Phone.pass(3600);
		assertSame(board, Board.roundEnd());
		List<Answer> answers = ((QuizRound) opp.read(id).getRounds().get(0)).getPlayer1Answers();
		assertEquals(2, answers.get(0).getRating());
		assertEquals(3, answers.get(1).getFeedback());
		// The third answer was neither rated nor reported, so it must carry no rating or feedback.
		assertEquals(0, answers.get(2).getRating() + answers.get(2).getFeedback());
	}

	@Test
	public void twoPlayersPlayAGameToItsEndAndTheWinnerIsOfferedARematch() throws Exception {
		Player me = new Player("round5"), opp = new Player("round5opp");
		long id = me.game(opp, GameServer.CASUAL);
		GameActivity board = Board.openBoard("round5");
		// Three right answers on round 0 give a score of 3 and pass the turn to player 2.
		Board.playRound(board, R.id.game_button1, true, true, true);
		QuizGame game = opp.read(id);
		assertEquals(3, game.getRounds().get(0).getPlayer1Score());
		assertEquals(2, game.getCurrentPlayer());
		assertEquals(-1, ((QuizRound) game.getRounds().get(0)).getPlayer1Answers().get(0).getProfile());
		// Once the round is posted, the stored id of the game being played is reset to -1.
		assertEquals(-1, SharedSettings.getGameQuestionGameId(Phone.app()));
		assertTrue(GoogleAnalyticsTracker.getInstance().pageViews.containsAll(Arrays.asList("/game/roundEnd/normal", "/game/roundEnd")));
		assertTrue(Phone.texts(board).contains("Waiting"));

		Bundle push = new Bundle();
		push.putString("payload", "pending_games");
		opp.play(id, 3, true, false, false);
		Phone.deliverPush(push);
		Board.playRound(board, R.id.game_button2, true, true, true);
		opp.play(id, 4, false, false, false);
		Phone.deliverPush(push);
		Board.playRound(board, R.id.game_button3, true, true, true);

		// State 2 is a finished game; the winner sees the win dialog and win stars.
		assertEquals(2, opp.read(id).getState());
		assertTrue(Phone.texts(board).containsAll(Arrays.asList("You won", "OK")));
		assertEquals(View.VISIBLE, board.findViewById(R.id.p1_winstars).getVisibility());
		Hands.tap(board, "OK");
		Hands.tap(board, "Rematch");
		// The rematch from the win dialog leads to the main screen, unlike the sidebar's rematch,
		// which keeps the board.
		assertTrue(Phone.follow() instanceof MainActivity);
		assertEquals(me.user.getUserId(), opp.games(GameListType.INVITES).get(0).getPlayer1User().getUserId());
		assertTrue(FlurryAgent.events.contains("Action/Rematch"));
	}

	@Test
	public void aRoundAlreadyPlayedIsNeitherOpenedNorTakenAgain() throws Exception {
		Player me = new Player("round6"), opp = new Player("round6opp");
		long id = me.game(opp, GameServer.CASUAL);
		me.play(id, 0, true, false, false);
		opp.play(id, 3, false, false, false);
		GameActivity board = Board.openBoard("round6");
		Hands.tap(board, R.id.game_button1);
		assertSame(board, Phone.follow());
		assertEquals("Already played", Board.hint(board, R.id.game_button1));

		// Posting round 0 again changes nothing: the score stays 1 and the turn stays with player
		// 1.
		QuizGame again = me.play(id, 0, true, true, true);
		assertEquals(1, again.getRounds().get(0).getPlayer1Score());
		assertEquals(1, again.getCurrentPlayer());
	}
}
