/*
 * Creates a game through "game/common/createGame", with the given user id set as player 2. The
 * other constructors start from that one and add either dictionary version and language, or a game
 * type.
 */
package se.galvolin.davinci.connector.requests.game;

import se.galvolin.davinci.connector.domains.User;

public class RequestCreateGame extends RequestGame {

    public RequestCreateGame(long userId) {
        super("game/common/createGame");
        User user = new User();
        user.setUserId(userId);
        getGame().setPlayer2User(user);
    }

    /**
     * Takes dictionaryVersion before language, the reverse of RequestAcceptGame's order.
     */
    public RequestCreateGame(long userId, int dictionaryVersion, int language) {
        this(userId);
        getGame().setDictionaryVersion(dictionaryVersion);
        getGame().setLanguage(language);
    }

    public RequestCreateGame(long userId, int gameType) {
        this(userId);
        getGame().setType(gameType);
    }
}
