/*
 * Sends a game id to "game/common/declineGame" in the RequestGame payload.
 */
package se.galvolin.davinci.connector.requests.game;

public class RequestDeclineGame extends RequestGame {

    public RequestDeclineGame(long gameId) {
        super("game/common/declineGame");
        getGame().setId(gameId);
    }

}
