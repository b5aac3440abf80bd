/*
 * One round as the server sends it. It refers back to its game by gameId and keeps, for each side,
 * a score and a done flag. Together the two flags show which players have played the round.
 */
package se.galvolin.davinci.connector.domains;

import se.galvolin.davinci.connector.Domain;

/**
 * One round (tile) of a game; round is its index in the game, the scores count correct answers.
 */
public abstract class Round extends Domain {

	/**
	 * An index within its game, not a unique id. Rounds of different games can share the same
	 * value.
	 */
	private int round;
	private long gameId;
	private int player1Score;
	private int player2Score;
	private boolean player1Done;
	private boolean player2Done;

	public int getRound() { return round; }
	public void setRound(int round) { this.round = round; }
	public long getGameId() { return gameId; }
	public void setGameId(long gameId) { this.gameId = gameId; }
	public int getPlayer1Score() { return player1Score; }
	public void setPlayer1Score(int player1Score) { this.player1Score = player1Score; }
	public int getPlayer2Score() { return player2Score; }
	public void setPlayer2Score(int player2Score) { this.player2Score = player2Score; }
	public boolean isPlayer1Done() { return player1Done; }
	public void setPlayer1Done(boolean player1Done) { this.player1Done = player1Done; }
	public boolean isPlayer2Done() { return player2Done; }
	public void setPlayer2Done(boolean player2Done) { this.player2Done = player2Done; }
}
