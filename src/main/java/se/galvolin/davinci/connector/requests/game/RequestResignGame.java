/*
 * Sends a game id to "game/common/resignGame" in the RequestGame payload.
 */
package se.galvolin.davinci.connector.requests.game;

public class RequestResignGame extends RequestGame {

    public RequestResignGame(long gameId) {
        super("game/common/resignGame");
        getGame().setId(gameId);
    }

}
