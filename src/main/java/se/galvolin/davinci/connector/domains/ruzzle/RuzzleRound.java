/*
 * Holds the data of one round of a word game on top of the shared Round fields. These are the
 * language and dictionary version, three seeds, each player's moves as strings, per-round
 * statistics and a board that may be null. The class only stores these values; nothing here builds
 * a board from the seeds or parses the move strings.
 */
package se.galvolin.davinci.connector.domains.ruzzle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.connector.domains.Round;

/**
 * Serializing an instance with a non-null board also serializes the BoardDomain, which must itself
 * be serializable or writeObject throws NotSerializableException.
 */
public class RuzzleRound extends Round implements Serializable{


	private int languageId;
    private int dictionaryVersion;

    private long seed1;
    private long seed2;
    private long seed3;
	private String player1Moves;
	private String player2Moves;

    private int wordsInRound;
    private String longestWord;
    private String bestWord;
    private int bestWordScore;
    private long swipeDistance;
    
    private BoardDomain board;
    
	/**
	 * Leaves every field at its Java default, zero or null, for callers that fill the round
	 * through setters.
	 */
	public RuzzleRound(){
		
	}

	public int getLanguageId() {
		return languageId;
	}

	public void setLanguageId(int languageId) {
		this.languageId = languageId;
	}
	
	public int getDictionaryVersion() {
		return dictionaryVersion;
	}

	public void setDictionaryVersion(int dictionaryVersion) {
		this.dictionaryVersion = dictionaryVersion;
	}

	public long getSeed1() {
		return seed1;
	}

	public void setSeed1(long seed1) {
		this.seed1 = seed1;
	}

	public long getSeed2() {
		return seed2;
	}

	public void setSeed2(long seed2) {
		this.seed2 = seed2;
	}

	public long getSeed3() {
		return seed3;
	}

	public void setSeed3(long seed3) {
		this.seed3 = seed3;
	}

	public String getPlayer1Moves() {
		return player1Moves;
	}

	public void setPlayer1Moves(String player1Moves) {
		this.player1Moves = player1Moves;
	}
	
	public String getPlayer2Moves() {
		return player2Moves;
	}

	public void setPlayer2Moves(String player2Moves) {
		this.player2Moves = player2Moves;
	}

	public int getWordsInRound() {
		return wordsInRound;
	}

	public void setWordsInRound(int wordsInRound) {
		this.wordsInRound = wordsInRound;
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

	public long getSwipeDistance() {
		return swipeDistance;
	}

	public void setSwipeDistance(long swipeDistance) {
		this.swipeDistance = swipeDistance;
	}

	/**
	 * Returns a new empty list on every call, built from no field, so items added to it are not
	 * kept by the round.
	 */
	public List<String> getWords() {
		return new ArrayList<String>();
	}
	
	public BoardDomain getBoard() {
		return board;
	}

	public void setBoard(BoardDomain board) {
		this.board = board;
	}


}
