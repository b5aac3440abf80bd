/*
 * Lists the kinds of game list, each tied to the name string returned by getName and a refreshable
 * flag that defaults to true.
 */
package se.galvolin.davinci.connector;

import java.util.ArrayList;

/**
 * Game list type.
 */
public enum GameListType
{
	REQUESTS("listRequests"),
	INVITES("listInvites"),
	GAMES("listGames"),
	FINISHEDGAMES("listFinishedGames"),
	/**
	 * The only constant built with refreshable set to false.
	 */
	EXTERNALINVITES("listExternalInvites", false);
	
	private String name;
	private boolean refreshable;
	
	private GameListType(String name) {
		this(name, true);
	}

	private GameListType(String name, boolean refreshable) {
		this.name = name;
		this.refreshable = refreshable;
	}

	public String getName() {
		return name;
	}

	public boolean isRefreshable() {
		return refreshable;
	}

	/**
	 * Filters values() by the flag in declaration order, so every constant except EXTERNALINVITES
	 * is returned.
	 */
	public static GameListType[] valuesRefreshable() {
		ArrayList<GameListType> types = new ArrayList<GameListType>();
		
		for(GameListType type : GameListType.values()) {
			if(type.isRefreshable())
				types.add(type);
		}
		
		return types.toArray(new GameListType[0]);
	}
}
