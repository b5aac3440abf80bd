/*
 * Builds a request to "user/readUsersByFacebookIds" that carries a list of Facebook ids and a game
 * language and yields a FacebookFriendList. A shared null fallback supplies an empty
 * FacebookFriendList, so the request gives back an object rather than null.
 */
package se.galvolin.davinci.connector.requests;

import java.util.List;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.NullFallback;
import se.galvolin.davinci.connector.domains.FacebookFriendList;

public class RequestFacebookUsersById extends DomainRequest<FacebookFriendList> {

    /**
     * One fallback instance serves every request of this class, but it builds a new
     * FacebookFriendList on each call, so callers never share one result object.
     */
    private static NullFallback<FacebookFriendList> nullFallback = new NullFallback<FacebookFriendList>() {
        @Override
        public FacebookFriendList nullFallback(DomainRequest<FacebookFriendList> request) {
            return new FacebookFriendList();
        }
    };

    private int gameLanguage;
    private List<String> facebookIds;

    public RequestFacebookUsersById(List<String> facebookIds) {
        // When no language is given, -1 is stored as the game language.
        this(facebookIds, -1);
    }

    public RequestFacebookUsersById(List<String> facebookIds, int gameLanguage) {
        super(FacebookFriendList.class, "user/readUsersByFacebookIds");
        this.facebookIds = facebookIds;
        setNullFallback(nullFallback);
        setGameLanguage(gameLanguage);
    }

    public List<String> getFacebookIds() {
        return this.facebookIds;
    }

    public int getGameLanguage() {
        return gameLanguage;
    }

    public void setGameLanguage(int gameLanguage) {
        this.gameLanguage = gameLanguage;
    }
}
