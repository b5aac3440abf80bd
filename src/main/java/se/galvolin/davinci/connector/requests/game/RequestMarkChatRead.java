/*
 * Sends game/common/markChatRead with only the game id set.
 */
package se.galvolin.davinci.connector.requests.game;

public class RequestMarkChatRead extends RequestGame {

	public RequestMarkChatRead(long gameId) {
		super("game/common/markChatRead");
		getGame().setId(gameId);
	}
}
