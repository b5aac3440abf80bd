/*
 * Requests all statistics for one user from "game/common/readAllPlayerStats", with the user id
 * carried inside a User object. If the result is null, the shared fallback supplies an
 * AllPlayerStats holding an empty statistics list.
 */
package se.galvolin.davinci.connector.requests;

import java.util.ArrayList;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.NullFallback;
import se.galvolin.davinci.connector.domains.AllPlayerStats;
import se.galvolin.davinci.connector.domains.User;

public class RequestReadAllPlayerStats extends DomainRequest<AllPlayerStats> {

    private final static NullFallback<AllPlayerStats> nullFallBack = new NullFallback<AllPlayerStats>(){
        @Override
        public AllPlayerStats nullFallback(DomainRequest<AllPlayerStats> request) {
            AllPlayerStats allPlayerStats = new AllPlayerStats();
            allPlayerStats.setStatistics(new ArrayList<>());
            return allPlayerStats;
        }
    };

    /**
     * Created up front so the constructor can set the user id on it; replacing it through setUser
     * drops that id unless the new User carries one.
     */
    private User user = new User();


    public RequestReadAllPlayerStats(long userId) {
        super(AllPlayerStats.class, "game/common/readAllPlayerStats");
        this.getUser().setUserId(userId);
        setNullFallback(nullFallBack);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
