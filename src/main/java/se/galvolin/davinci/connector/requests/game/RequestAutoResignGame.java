/*
 * Sends a game id to "game/common/autoresignGame" in the RequestGame payload.
 */
package se.galvolin.davinci.connector.requests.game;

public class RequestAutoResignGame extends RequestGame {

    public RequestAutoResignGame(long gameId) {
        super("game/common/autoresignGame");
        getGame().setId(gameId);
    }

}
