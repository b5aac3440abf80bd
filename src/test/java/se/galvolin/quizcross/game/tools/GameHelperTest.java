/*
 * Unit tests of GameHelper's rules run on plain game objects: whose turn it is and which list a
 * game goes to, who owns a tile, when the bonus question is offered, the finished result and
 * scores, and how a played round or a resign updates a game. Before each test the signed-in user
 * is set to ME (7) and restored afterwards, because the results are judged from that user's side.
 * The game helper builds nine rounds from a compact board string of "p1 p2" scores, with "-" for a
 * tile not played, and round turns a score of -1 into not done with score 0.
 */
package se.galvolin.quizcross.game.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.domains.Round;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.Answer;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.quizcross.game.tools.GameHelper.GameResult;
import se.galvolin.quizcross.game.tools.GameHelper.RoundOwner;

public class GameHelperTest {

	private static final long ME = 7, OPP = 9;
	/**
	 * Holds whatever user was signed in before, so logOut can put it back.
	 */
	private User previous;

	@Before
	public void logIn() {
		previous = DaVinci.getUser();
		DaVinci.setUser(user(ME));
	}

	@After
	public void logOut() {
		DaVinci.setUser(previous);
	}

	@Test
	public void turnDecidesActiveAndWaitingLists() {
		// Arguments are my slot, state and player to move: mine is my turn, theirs the opponent's,
		// done finished, and asP2 my turn as player 2.
		QuizGame mine = game(1, 1, 1), theirs = game(2, 1, 1), done = game(1, 2, 1), asP2 = game(2, 1, 2);
		assertFalse(GameHelper.isWaitingForOpponent(mine));
		assertTrue(GameHelper.isWaitingForOpponent(theirs));
		assertFalse(GameHelper.isWaitingForOpponent(done));
		assertFalse(GameHelper.isPlayer1(asP2));
		assertEquals(OPP, GameHelper.getOpponent(asP2).getUserId());
		// Active lists the running games where it is my turn and waiting those where it is the
		// opponent's; finished games go to neither, and the input order is kept.
		assertEquals(Arrays.asList(mine, asP2), GameHelper.filterActiveGames(Arrays.asList(mine, theirs, done, asP2)));
		assertEquals(Arrays.asList(theirs), GameHelper.filterWaitingGames(Arrays.asList(mine, theirs, done, asP2)));

		QuizGame random = new QuizGame();
		random.setPlayer1User(user(ME));
		// A game with no player 2 has no opponent.
		assertNull(GameHelper.getOpponent(random));
	}

	@Test
	public void tileOwnerFromBothScores() {
		QuizGame g = game(1, 1, 1); // I am player 1
		// A tile both have played goes to the higher score, equal nonzero scores tie and 0 against
		// 0 fails; one played score alone gives the tile to its owner unless it is 0.
		assertEquals(RoundOwner.EMPTY, GameHelper.getOwner(g, round(0, -1, -1)));
		assertEquals(RoundOwner.ME, GameHelper.getOwner(g, round(0, 2, -1)));
		assertEquals(RoundOwner.OPPONENT, GameHelper.getOwner(g, round(0, 1, 2)));
		assertEquals(RoundOwner.ME, GameHelper.getOwner(g, round(0, 3, 2)));
		assertEquals(RoundOwner.TIE, GameHelper.getOwner(g, round(0, 2, 2)));
		assertEquals(RoundOwner.FAIL, GameHelper.getOwner(g, round(0, 0, 0)));
		assertEquals(RoundOwner.FAIL, GameHelper.getOwner(g, round(0, -1, 0)));

		// the tile state: EMPTY while I may still play it, whoever holds it now
		assertEquals(RoundOwner.EMPTY, GameHelper.getOwnerForTileState(g, round(0, -1, 2)));
		assertEquals(RoundOwner.EMPTY, GameHelper.getOwnerForTileState(g, round(0, -1, 0)));
		assertEquals(RoundOwner.OPPONENT, GameHelper.getOwnerForTileState(g, round(0, -1, 3)));
		assertEquals(RoundOwner.ME, GameHelper.getOwnerForTileState(g, round(0, 1, -1)));
		assertEquals(RoundOwner.FAIL, GameHelper.getOwnerForTileState(g, round(0, 0, -1)));
		assertEquals(RoundOwner.TIE, GameHelper.getOwnerForTileState(g, round(0, 1, 1)));

		// by user id: the side is read from who answered
		QuizRound r = round(0, 1, 2);
		// The answers carry who gave them; getOwner with a user id then reports a slot, and the
		// expected slot changes with the id passed.
		r.setPlayer1Answers(answers(ME));
		r.setPlayer2Answers(answers(OPP));
		assertEquals(RoundOwner.PLAYER1, GameHelper.getOwner(r, OPP));
		assertEquals(RoundOwner.PLAYER2, GameHelper.getOwner(r, ME));
	}

	@Test
	public void bonusOnlyForTheSecondPlayerTyingTheFirst() {
		QuizGame g = game(2, 1, 2); // I am player 2
		assertTrue(GameHelper.shouldShowBonus(g, round(0, 2, -1), 2));
		assertFalse(GameHelper.shouldShowBonus(g, round(0, 2, -1), 1));
		assertFalse(GameHelper.shouldShowBonus(g, round(0, 2, -1), 3));
		assertTrue(GameHelper.shouldShowBonus(g, round(0, 0, -1), 0));
		assertFalse(GameHelper.shouldShowBonus(g, round(0, -1, -1), 0));
		assertFalse(GameHelper.shouldShowBonus(g, round(0, -1, 2), 2));
	}

	@Test
	public void finishedResultAndScoresAgree() {
		// my line (tiles 0 1 2) wins against the opponent's four tiles
		QuizGame line = game(1, 2, 1, "2 1 / 3 - / 1 0 / - 2 / - - / 0 1 / - 1 / - - / 1 2");
		assertEquals(GameResult.ME, GameHelper.getFinishedResult(line));
		assertTrue(GameHelper.getMyScore(line) > GameHelper.getOpponentScore(line));
		// Swapping the users judges the same board from the other side, so the result and the
		// score comparison flip.
		line.setPlayer1User(user(OPP));
		line.setPlayer2User(user(ME));
		assertEquals(GameResult.OPPONENT, GameHelper.getFinishedResult(line));
		assertTrue(GameHelper.getMyScore(line) < GameHelper.getOpponentScore(line));

		// no line, all tiles settled: equal tiles tie, more tiles win
		QuizGame full = game(1, 2, 1, "1 0 / 0 1 / 1 0 / 0 1 / 1 1 / 0 0 / 0 1 / 1 0 / 2 2");
		assertEquals(GameResult.TIE, GameHelper.getFinishedResult(full));
		assertEquals(GameHelper.getMyScore(full), GameHelper.getOpponentScore(full));
		full.getRounds().set(8, round(8, 3, 2));
		assertEquals(GameResult.ME, GameHelper.getFinishedResult(full));

		// a resign beats the board
		full.setResignedPlayer(2);
		// Player 2, the opponent, resigned, which decides the result whatever the tiles.
		assertEquals(GameResult.OPPONENT_RESIGN, GameHelper.getFinishedResult(full));
		QuizGame running = game(1, 1, 1, "3 - / 3 - / - - / - - / - - / - - / - - / - - / - -");
		GameHelper.updateGameResign(running);
		assertEquals(2, running.getState());
		assertEquals(GameResult.ME_RESIGN, GameHelper.getFinishedResult(running));
		assertTrue(GameHelper.getMyScore(running) < GameHelper.getOpponentScore(running));
	}

	@Test
	public void playedRoundMovesTurnOrEndsGame() {
		QuizGame g = game(1, 1, 1, "2 - / 1 - / - - / - - / - - / - - / - - / - - / - -");
		// Round 4 with one right answer leaves the game running, passes the turn to player 2 and
		// records round 4 as last played.
		GameHelper.updateGameFromRound(g, round(4, 1, -1));
		assertEquals(1, g.getState());
		assertEquals(2, g.getCurrentPlayer());
		assertEquals(4, g.getLastRoundPlayed());
		assertTrue(GameHelper.isWaitingForOpponent(g));

		// the third tile of my row ends it
		g.setCurrentPlayer(1);
		// Tiles 0 and 1 are already mine, so winning tile 2 finishes the game with my line.
		GameHelper.updateGameFromRound(g, round(2, 3, -1));
		assertEquals(2, g.getState());
		assertEquals(GameResult.ME, GameHelper.getFinishedResult(g));

		// the opponent has nothing left to play: the turn stays with me
		QuizGame last = game(1, 1, 1, "3 - / 1 1 / 3 - / 3 0 / 0 1 / - 1 / 1 3 / 0 3 / - 0");
		// After round 5 every tile the opponent has not played is already settled, so the turn
		// stays with player 1.
		GameHelper.updateGameFromRound(last, round(5, 2, 1));
		assertEquals(1, last.getState());
		assertEquals(1, last.getCurrentPlayer());
		// my last tile fails: nobody can play, more tiles wins
		GameHelper.updateGameFromRound(last, round(8, 0, 0));
		assertEquals(2, last.getState());
		assertEquals(GameResult.ME, GameHelper.getFinishedResult(last));
	}

	private static User user(long id) {
		User u = new User();
		u.setUserId(id);
		return u;
	}

	/** My slot, the state, the slot to move and the tiles as "p1 p2" scores ("-" = not played). */
	private static QuizGame game(int mySlot, int state, int current, String... board) {
		// My slot decides which of ME and OPP becomes player 1; only the first board string is
		// read.
		QuizGame g = new QuizGame();
		g.setPlayer1User(user(mySlot == 1 ? ME : OPP));
		g.setPlayer2User(user(mySlot == 1 ? OPP : ME));
		g.setState(state);
		g.setCurrentPlayer(current);
		List<Round> rounds = new ArrayList<Round>();
		// Without a board string all nine tiles are unplayed; tiles missing at the end of the
		// string are unplayed too.
		String[] tiles = board.length == 0 ? new String[0] : board[0].split(" / ");
		for (int i = 0; i < 9; i++) {
			String[] s = i < tiles.length ? tiles[i].split(" ") : new String[] { "-", "-" };
			rounds.add(round(i, s[0].equals("-") ? -1 : Integer.parseInt(s[0]), s[1].equals("-") ? -1 : Integer.parseInt(s[1])));
		}
		g.setRounds(rounds);
		return g;
	}

	/** Scores of -1 mean not played. */
	private static QuizRound round(int i, int s1, int s2) {
		QuizRound r = new QuizRound();
		r.setRound(i);
		// Done is true for any score of zero or more; -1 is stored as not done with score 0.
		r.setPlayer1Done(s1 >= 0);
		r.setPlayer1Score(Math.max(s1, 0));
		r.setPlayer2Done(s2 >= 0);
		r.setPlayer2Score(Math.max(s2, 0));
		return r;
	}

	/**
	 * A single answer given by the user id, enough for getOwner to tell which side answered.
	 */
	private static List<Answer> answers(long by) {
		Answer a = new Answer();
		a.setAnsweredBy(by);
		return Arrays.asList(a);
	}
}
