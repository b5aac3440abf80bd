package se.galvolin.quizcross.game.tools;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Paint;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.Round;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.Answer;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;

/**
 * The game rules, seen from the logged in user ("me", DaVinci.getUser()). The board is 3x3, tile i
 * is rounds[i]. A player plays a tile once, unless the other player took it with 3. The owner of a
 * tile is the one player who played it with a score above 0, or of two the higher score; equal
 * scores above 0 lock it (TIE), scores of 0 fail it. The second player on a tile gets a bonus
 * question when the three questions tie the first player's score. After a round the game ends when
 * a player owns a row, column or diagonal (that player wins) or when neither player can play (more
 * tiles wins, else a tie); otherwise the turn passes to the other player if that one can play.
 * currentPlayer and resignedPlayer are slots, 1 or 2.
 */
public final class GameHelper {

	public enum GameResult {
		ME, OPPONENT, TIE, ME_RESIGN, OPPONENT_RESIGN
	}

	public enum RoundOwner {
		ME, OPPONENT, EMPTY, FAIL, TIE, PLAYER1, PLAYER2
	}

	private static final int RUNNING = 1, FINISHED = 2;
	private static final int[][] LINES = { { 0, 1, 2 }, { 3, 4, 5 }, { 6, 7, 8 }, { 0, 3, 6 }, { 1, 4, 7 }, { 2, 5, 8 }, { 0, 4, 8 }, { 2, 4, 6 } };

	private GameHelper() {
	}

	/**
	 * The slot user that is not me; null while unknown (a random game not matched yet may also
	 * hold a user with id -1).
	 */
	public static User getOpponent(Game g) {
		return getOpponentOfPlayer(g.getPlayer1User(), g.getPlayer2User());
	}

	public static User getOpponentOfPlayer(User player1, User player2) {
		if (player1 == null || player1.getUserId() == DaVinci.getUser().getUserId())
			return player2;
		return player1;
	}

	public static boolean isPlayer1(Game g) {
		return g.getPlayer1User() != null && g.getPlayer1User().getUserId() == DaVinci.getUser().getUserId();
	}

	/** True while the game is unfinished and the opponent is to move. */
	public static boolean isWaitingForOpponent(QuizGame g) {
		return g.getState() != FINISHED && g.getCurrentPlayer() != mySlot(g);
	}

	/** My side of a finished game: a resign (or run out clock) first, then the winner. */
	public static GameResult getFinishedResult(QuizGame g) {
		if (g.getResignedPlayer() != 0)
			return g.getResignedPlayer() == mySlot(g) ? GameResult.ME_RESIGN : GameResult.OPPONENT_RESIGN;
		int winner = winner(g);
		return winner == 0 ? GameResult.TIE : winner == mySlot(g) ? GameResult.ME : GameResult.OPPONENT;
	}

	/**
	 * The tiles I own. In a finished game the winner also counts the 9 tiles of the board, so the
	 * totals rank like getFinishedResult (a line or a resign can win with fewer tiles).
	 */
	public static int getMyScore(QuizGame g) {
		return total(g, mySlot(g));
	}

	public static int getOpponentScore(QuizGame g) {
		return total(g, 3 - mySlot(g));
	}

	public static RoundOwner getOwner(QuizGame g, QuizRound r) {
		int owner = ownerSlot(r);
		if (owner == 0)
			return unowned(r);
		return owner == mySlot(g) ? RoundOwner.ME : RoundOwner.OPPONENT;
	}

	/**
	 * PLAYER1 if the user with this id owns the round, PLAYER2 if the other player does. The
	 * user's side is found from the answers (answeredBy).
	 */
	public static RoundOwner getOwner(QuizRound r, long userId) {
		int owner = ownerSlot(r);
		if (owner == 0)
			return unowned(r);
		List<Answer> answers = owner == 1 ? r.getPlayer1Answers() : r.getPlayer2Answers();
		if (answers != null)
			for (Answer a : answers)
				if (a.getAnsweredBy() == userId)
					return RoundOwner.PLAYER1;
		return RoundOwner.PLAYER2;
	}

	/** EMPTY while I may still play the tile (it only waits for my turn), else its owner. */
	public static RoundOwner getOwnerForTileState(QuizGame g, QuizRound r) {
		if (playable(r, mySlot(g)))
			return RoundOwner.EMPTY;
		return getOwner(g, r);
	}

	/** My unread chat count as badge text, null if none. */
	public static String getUnreadChatString(QuizGame g) {
		int unread = isPlayer1(g) ? g.getPlayer1UnreadChats() : g.getPlayer2UnreadChats();
		return unread > 0 ? String.valueOf(unread) : null;
	}

	/** True if the opponent has played the round and my three answers tie the opponent's score. */
	public static boolean shouldShowBonus(QuizGame g, QuizRound r, int correctAnswers) {
		int other = 3 - mySlot(g);
		return done(r, other) && correctAnswers == score(r, other);
	}

	/** Merges the round I just played into the game and moves the turn or ends the game. */
	public static void updateGameFromRound(QuizGame g, QuizRound r) {
		List<Round> rounds = g.getRounds();
		for (int i = 0; i < rounds.size(); i++)
			if (rounds.get(i).getRound() == r.getRound())
				rounds.set(i, r);
		g.setLastRoundPlayed(r.getRound());
		g.setLastUpdated(System.currentTimeMillis());
		int me = mySlot(g), other = 3 - me;
		if (lineOwner(g) != 0 || (!canPlay(g, me) && !canPlay(g, other)))
			g.setState(FINISHED);
		else if (canPlay(g, other))
			g.setCurrentPlayer(other);
	}

	/** Marks the game as finished by my resign. */
	public static void updateGameResign(QuizGame g) {
		g.setState(FINISHED);
		g.setResignedPlayer(mySlot(g));
	}

	/** Running games where it is my turn. */
	public static List<QuizGame> filterActiveGames(List<? extends Game> games) {
		return filter(games, false);
	}

	/** Running games that wait for the opponent. */
	public static List<QuizGame> filterWaitingGames(List<? extends Game> games) {
		return filter(games, true);
	}

	/** The largest px size, at most textSizePx, at which the text fits widthPx (unchanged before layout). */
	public static float getFittingTextSize(String text, float textSizePx, int widthPx) {
		if (widthPx <= 0)
			return textSizePx;
		Paint paint = new Paint();
		float size = textSizePx;
		paint.setTextSize(size);
		while (size > 1 && paint.measureText(text) > widthPx) {
			size--;
			paint.setTextSize(size);
		}
		return size;
	}

	private static List<QuizGame> filter(List<? extends Game> games, boolean waiting) {
		List<QuizGame> list = new ArrayList<QuizGame>();
		for (Game game : games) {
			QuizGame g = (QuizGame) game;
			if (g.getState() == RUNNING && isWaitingForOpponent(g) == waiting)
				list.add(g);
		}
		return list;
	}

	private static int mySlot(Game g) {
		return isPlayer1(g) ? 1 : 2;
	}

	private static boolean done(Round r, int slot) {
		return slot == 1 ? r.isPlayer1Done() : r.isPlayer2Done();
	}

	private static int score(Round r, int slot) {
		return slot == 1 ? r.getPlayer1Score() : r.getPlayer2Score();
	}

	/** The slot owning the tile, 0 if none. */
	private static int ownerSlot(Round r) {
		int s1 = r.isPlayer1Done() ? r.getPlayer1Score() : 0, s2 = r.isPlayer2Done() ? r.getPlayer2Score() : 0;
		return s1 > s2 ? 1 : s2 > s1 ? 2 : 0;
	}

	private static RoundOwner unowned(Round r) {
		if (!r.isPlayer1Done() && !r.isPlayer2Done())
			return RoundOwner.EMPTY;
		return r.isPlayer1Done() && r.isPlayer2Done() && r.getPlayer1Score() > 0 ? RoundOwner.TIE : RoundOwner.FAIL;
	}

	private static boolean playable(Round r, int slot) {
		return !done(r, slot) && !(done(r, 3 - slot) && score(r, 3 - slot) == 3);
	}

	private static boolean canPlay(QuizGame g, int slot) {
		for (Round r : g.getRounds())
			if (playable(r, slot))
				return true;
		return false;
	}

	private static int tiles(QuizGame g, int slot) {
		int n = 0;
		for (Round r : g.getRounds())
			if (ownerSlot(r) == slot)
				n++;
		return n;
	}

	/** The slot owning a full row, column or diagonal, 0 if none. */
	private static int lineOwner(QuizGame g) {
		List<Round> rounds = g.getRounds();
		for (int[] line : LINES) {
			int owner = ownerSlot(rounds.get(line[0]));
			if (owner != 0 && ownerSlot(rounds.get(line[1])) == owner && ownerSlot(rounds.get(line[2])) == owner)
				return owner;
		}
		return 0;
	}

	/** The slot that wins the board, 0 for a tie. */
	private static int winner(QuizGame g) {
		int line = lineOwner(g);
		if (line != 0)
			return line;
		int t1 = tiles(g, 1), t2 = tiles(g, 2);
		return t1 > t2 ? 1 : t2 > t1 ? 2 : 0;
	}

	private static int total(QuizGame g, int slot) {
		int total = tiles(g, slot);
		if (g.getState() == FINISHED) {
			int winner = g.getResignedPlayer() != 0 ? 3 - g.getResignedPlayer() : winner(g);
			if (winner == slot)
				total += 9;
		}
		return total;
	}
}
