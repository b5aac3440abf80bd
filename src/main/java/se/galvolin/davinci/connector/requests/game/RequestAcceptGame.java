/*
 * Accepts the game with the given id through "game/common/acceptGame"; the second constructor also
 * sends the language and dictionary version on the carried game.
 */
package se.galvolin.davinci.connector.requests.game;

public class RequestAcceptGame extends RequestGame {

    public RequestAcceptGame(long gameId) {
        super("game/common/acceptGame");
        getGame().setId(gameId);
    }

    public RequestAcceptGame(long gameId, int language, int dictionaryVersion) {
        super("game/common/acceptGame");
        getGame().setId(gameId);
        getGame().setLanguage(language);
        getGame().setDictionaryVersion(dictionaryVersion);
    }

}
