/*
 * Sends a chat message for one game to "game/common/sendChatMessage", with the id and text carried
 * in a WeakGame. It extends DomainRequest directly rather than RequestGame, yet also yields a
 * Game.
 */
package se.galvolin.davinci.connector.requests.game;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.WeakGame;

public class RequestSendChatMessage extends DomainRequest<Game> {

    private Game game = new WeakGame();

    public RequestSendChatMessage(long gameId, String chatMessage) {
        super(Game.class, "game/common/sendChatMessage");
        game.setId(gameId);
        game.setChatMessage(chatMessage);
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }
}
