/*
 * Creates a game with no chosen opponent by passing -1 as player 2's user id to RequestCreateGame.
 * It then adds the requested ranking and, depending on the constructor, the game type, language
 * and dictionary version.
 */
package se.galvolin.davinci.connector.requests.game;

public class RequestRandomGame extends RequestCreateGame {

    public RequestRandomGame(int requestedRanking) {
        super(-1);
        getGame().setRequestedRanking(requestedRanking);
    }

    public RequestRandomGame(int requestedRanking, int gameType) {
        super(-1);
        getGame().setRequestedRanking(requestedRanking);
        getGame().setType(gameType);
    }

    public RequestRandomGame(int requestedRanking, int gameType, int language, int dictionaryVersion) {
        super(-1);
        getGame().setRequestedRanking(requestedRanking);
        getGame().setType(gameType);
        getGame().setLanguage(language);
        getGame().setDictionaryVersion(dictionaryVersion);
    }
}
