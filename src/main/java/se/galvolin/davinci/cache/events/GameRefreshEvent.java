package se.galvolin.davinci.cache.events;

import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.event.Event;

/**
 * Fired for each game a refresh brought in full.
 */
public class GameRefreshEvent extends Event {

	private Game game;

	public GameRefreshEvent(Game game) {
		this.game = game;
	}

	public Game getGame() {
		return game;
	}
}
