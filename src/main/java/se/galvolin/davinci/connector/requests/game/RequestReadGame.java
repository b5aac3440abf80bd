/*
 * Reads one game by id from "game/common/readGame" as a cacheable request, using the game id as
 * the cache key.
 */
package se.galvolin.davinci.connector.requests.game;

import se.galvolin.davinci.connector.CacheableDomainRequest;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.WeakGame;

public class RequestReadGame extends CacheableDomainRequest<Game> {

    private Game game = new WeakGame();

    public RequestReadGame(long gameId) {
        super(Game.class, "game/common/readGame");
        getGame().setId(gameId);
    }

    /**
     * Refresh all information about a game
     * @param game - game field game contains all neccessary information
     */
    public RequestReadGame(Game game) {
        // Copies only the id of the given game into a new WeakGame; none of its other fields are
        // sent.
        this(game.getId());
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    @Override
    public Object getCacheId() {
        // Returns the id as a boxed long, so replacing the game through setGame changes the key.
        return this.game.getId();
    }
}
