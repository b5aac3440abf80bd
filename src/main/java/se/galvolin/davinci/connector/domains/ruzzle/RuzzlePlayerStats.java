/*
 * Holds a player's word-game statistics and can fold another stats object into this one. merge
 * first lets the superclass merge its shared fields. It then adds the swipe distances together and
 * keeps the larger of each record, so repeated merges yield a running total and the best values
 * seen.
 */
package se.galvolin.davinci.connector.domains.ruzzle;

import se.galvolin.davinci.connector.domains.PlayerStats;

public class RuzzlePlayerStats extends PlayerStats {
	
	private long swipeDistance;
	private String longestWord;

	private String bestWord;
	private int bestWordScore;
	private int bestScoreInRound;
	private int mostWordsInRound;
	private int bestScoreInMatch;


	public long getSwipeDistance() {
		return swipeDistance;
	}
	
	/**
	 * Adds 500 before the integer division so the result rounds to the nearest thousand instead of
	 * truncating: 1499 gives 1, and 1500 gives 2.
	 */
	public long getSwipeDistanceInMeters() {
		return (getSwipeDistance()+500)/1000L;
	}

	public void setSwipeDistance(long swipeDistance) {
		this.swipeDistance = swipeDistance;
	}

	public String getLongestWord() {
		return longestWord;
	}

	public void setLongestWord(String longestWord) {
		this.longestWord = longestWord;
	}

	public String getBestWord() {
		return bestWord;
	}

	public void setBestWord(String bestWord) {
		this.bestWord = bestWord;
	}

	public int getBestWordScore() {
		return bestWordScore;
	}

	public void setBestWordScore(int bestWordScore) {
		this.bestWordScore = bestWordScore;
	}

	public int getBestScoreInRound() {
		return bestScoreInRound;
	}

	public void setBestScoreInRound(int bestScoreInRound) {
		this.bestScoreInRound = bestScoreInRound;
	}

	public int getMostWordsInRound() {
		return mostWordsInRound;
	}

	public void setMostWordsInRound(int mostWordsInRound) {
		this.mostWordsInRound = mostWordsInRound;
	}

	public int getBestScoreInMatch() {
		return bestScoreInMatch;
	}

	public void setBestScoreInMatch(int bestScoreInMatch) {
		this.bestScoreInMatch = bestScoreInMatch;
	}

	/**
	 * other must be non-null, because its fields are read directly. On a tie, this object's values
	 * are kept.
	 */
	public void merge(RuzzlePlayerStats other) {
		super.mergeBasic(other);
		
		swipeDistance += other.swipeDistance;
		// Words compare by length with null counted as 0, so a null never replaces a word. With
		// "cat" here and "horse" in other, "horse" is kept.
		if ((longestWord != null ? longestWord.length() : 0) < (other.longestWord != null ? other.longestWord.length() : 0))
			longestWord = other.longestWord;
		if (bestScoreInMatch < other.bestScoreInMatch)
			bestScoreInMatch = other.bestScoreInMatch;
		if (bestScoreInRound < other.bestScoreInRound)
			bestScoreInRound = other.bestScoreInRound;
		if (mostWordsInRound < other.mostWordsInRound)
			mostWordsInRound = other.mostWordsInRound;
		// bestWord moves together with its score, and only when other's score is strictly higher,
		// so the word and its score always stay paired.
		if (bestWordScore < other.bestWordScore) {
			bestWord = other.bestWord;
			bestWordScore = other.bestWordScore;
		}
	}

}
