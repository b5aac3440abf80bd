/*
 * Supplies the request that the repeat handler sends. generateRequest builds a RequestReadGame for
 * the game id fixed at construction, and the class stays abstract for subclasses to finish.
 */
package se.galvolin.davinci.cache;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RepeatRequestHandler;
import se.galvolin.davinci.connector.RequestExecutor;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.requests.game.RequestReadGame;

/**
 * Repeatedly reads one game; the answers pass through the cache.
 */
public abstract class RefreshGameHandler extends RepeatRequestHandler<Game> {

	private long gameId;

	public RefreshGameHandler(long gameId, RequestExecutor executor) {
		super(executor);
		this.gameId = gameId;
	}

	@Override
	protected DomainRequest<Game> generateRequest() {
		// Builds a new request object on every call instead of reusing one.
		return new RequestReadGame(gameId);
	}
}
