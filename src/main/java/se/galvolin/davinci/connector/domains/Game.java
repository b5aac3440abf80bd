/*
 * Bean of a game as the server sends it and as the client caches it. The Cache keys the game by
 * its universal id, which is the game id. The client-side list type is kept out of JSON because
 * both of its accessors carry JsonIgnore. The class is abstract and is used through subclasses
 * such as WeakGame.
 */
package se.galvolin.davinci.connector.domains;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import se.galvolin.davinci.connector.CachedDomain;
import se.galvolin.davinci.connector.GameListType;

/**
 * A game, cached under its id. type is the game mode, lastUpdated epoch millis. dictionaryVersion,
 * requestedRanking and chatMessage are only sent.
 */
public abstract class Game extends CachedDomain {

	/**
	 * Returned by getUniversalId, so it is also the key the Cache stores this game under.
	 */
	private long id;
	private int applicationId;
	private int type;
	private int language;
	private int dictionaryVersion;
	private int requestedRanking;
	private String chatMessage;
	private long lastUpdated;
	private User player1User;
	private User player2User;
	/**
	 * Holds the rounds as sent, and is null if the answer carried none.
	 */
	private List<Round> rounds;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public int getApplicationId() { return applicationId; }
	public void setApplicationId(int applicationId) { this.applicationId = applicationId; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getLanguage() { return language; }
	public void setLanguage(int language) { this.language = language; }
	public int getDictionaryVersion() { return dictionaryVersion; }
	public void setDictionaryVersion(int dictionaryVersion) { this.dictionaryVersion = dictionaryVersion; }
	public int getRequestedRanking() { return requestedRanking; }
	public void setRequestedRanking(int requestedRanking) { this.requestedRanking = requestedRanking; }
	public String getChatMessage() { return chatMessage; }
	public void setChatMessage(String chatMessage) { this.chatMessage = chatMessage; }
	public long getLastUpdated() { return lastUpdated; }
	public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }
	public User getPlayer1User() { return player1User; }
	public void setPlayer1User(User player1User) { this.player1User = player1User; }
	public User getPlayer2User() { return player2User; }
	public void setPlayer2User(User player2User) { this.player2User = player2User; }
	public List<Round> getRounds() { return rounds; }
	public void setRounds(List<Round> rounds) { this.rounds = rounds; }

	/** Client side only: the list the game was last seen in. */
	private GameListType gameListType;

	/**
	 * With JsonIgnore on both accessors, the value is neither written nor read as JSON, so it
	 * exists only on the client's object.
	 */
	@JsonIgnore
	public GameListType getGameListType() { return gameListType; }
	@JsonIgnore
	public void setGameListType(GameListType gameListType) { this.gameListType = gameListType; }

	@Override
	public Object getUniversalId() {
		// The long is autoboxed to a Long. A lookup must therefore pass a Long: an Integer with
		// the same value is not equal to it, so it would find nothing.
		return id;
	}
}
