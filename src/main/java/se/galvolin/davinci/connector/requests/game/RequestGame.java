/*
 * Base class for requests whose payload and response are both a Game. Subclasses pass their
 * endpoint and fill in the game field.
 */
package se.galvolin.davinci.connector.requests.game;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.WeakGame;

public abstract class RequestGame extends DomainRequest<Game> {

    /**
     * Starts as a WeakGame so that subclass constructors can set fields on it right after calling
     * super.
     */
    private Game game = new WeakGame();

    public RequestGame(String uri) {
        super(Game.class, uri);
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }
}
