/*
 * Requests one user's statistics for a game type and language from "game/common/readPlayerStats"
 * as a cacheable request. The user id goes in a User and the type and language go in a WeakGame;
 * the same three values make up the cache id.
 */
package se.galvolin.davinci.connector.requests;

import com.fasterxml.jackson.annotation.JsonIgnore;

import se.galvolin.davinci.connector.CacheableDomainRequest;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.PlayerStats;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.WeakGame;

public class RequestReadPlayerStats extends CacheableDomainRequest<PlayerStats> {

    private User user = new User();
    private Game game = new WeakGame();

    public RequestReadPlayerStats(long userId, int type, int language) {
        super(PlayerStats.class, "game/common/readPlayerStats");
        this.getUser().setUserId(userId);
        this.getGame().setType(type);
        this.getGame().setLanguage(language);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    @Override
    @JsonIgnore
    public Object getCacheId() {
        // Builds the key "userId:type:language"; for example, user 42 with type 1 and language 3
        // gives "42:1:3". JsonIgnore keeps the key out of the sent JSON, and because it reads the
        // current fields, setUser or setGame change the key.
        return user.getUserId() + ":" + game.getType() + ":" + game.getLanguage();
    }
}
