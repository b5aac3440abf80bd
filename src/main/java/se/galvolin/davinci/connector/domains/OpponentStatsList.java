/*
 * The outer list holds one OpponentStats entry per opponent. Each entry pairs the opponent's User
 * with three separate counters for wins, draws and losses.
 */
package se.galvolin.davinci.connector.domains;

import java.util.List;

import se.galvolin.davinci.connector.Domain;

/**
 * The user's results against each opponent.
 */
public class OpponentStatsList extends Domain {

	private List<OpponentStats> opponentStatistics;

	public List<OpponentStats> getOpponentStatistics() { return opponentStatistics; }
	public void setOpponentStatistics(List<OpponentStats> opponentStatistics) { this.opponentStatistics = opponentStatistics; }

	public static class OpponentStats {

		private User opponent;
		/**
		 * No total is stored, so one has to be summed from the counters. For example, 3 won, 1
		 * draw and 2 lost give 6.
		 */
		private int won;
		private int draw;
		private int lost;

		public User getOpponent() { return opponent; }
		public void setOpponent(User opponent) { this.opponent = opponent; }
		public int getWon() { return won; }
		public void setWon(int won) { this.won = won; }
		public int getDraw() { return draw; }
		public void setDraw(int draw) { this.draw = draw; }
		public int getLost() { return lost; }
		public void setLost(int lost) { this.lost = lost; }
	}
}
