package se.galvolin.davinci.cache.events;

import se.galvolin.davinci.connector.domains.GameList;
import se.galvolin.davinci.event.Event;

/**
 * Fired when a refresh brought a changed game list.
 */
public class GameListRefreshEvent extends Event {

	private GameList gameList;

	public GameListRefreshEvent(GameList gameList) {
		this.gameList = gameList;
	}

	public GameList getGameList() {
		return gameList;
	}
}
