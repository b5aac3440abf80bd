package se.galvolin.davinci.connector.domains.quizcross;

import se.galvolin.davinci.connector.domains.Game;

/**
 * state: 0 request, 1 running, 2 finished. The time left values are seconds (blitz games).
 */
public class QuizGame extends Game {

	private int state;
	private int currentPlayer;
	private int lastRoundPlayed;
	private long player1TimeLeft;
	private long player2TimeLeft;

	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public int getCurrentPlayer() { return currentPlayer; }
	public void setCurrentPlayer(int currentPlayer) { this.currentPlayer = currentPlayer; }
	public int getLastRoundPlayed() { return lastRoundPlayed; }
	public void setLastRoundPlayed(int lastRoundPlayed) { this.lastRoundPlayed = lastRoundPlayed; }
	public long getPlayer1TimeLeft() { return player1TimeLeft; }
	public void setPlayer1TimeLeft(long player1TimeLeft) { this.player1TimeLeft = player1TimeLeft; }
	public long getPlayer2TimeLeft() { return player2TimeLeft; }
	public void setPlayer2TimeLeft(long player2TimeLeft) { this.player2TimeLeft = player2TimeLeft; }
}
