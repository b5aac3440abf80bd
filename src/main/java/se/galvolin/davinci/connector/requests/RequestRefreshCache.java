/*
 * Asks "game/common/refreshCache" for GameLists, and at init bundles one RequestGameList for each
 * GameListType value.
 */
package se.galvolin.davinci.connector.requests;

import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.Request;
import se.galvolin.davinci.connector.domains.GameLists;

public class RequestRefreshCache extends DomainRequest<GameLists> {

    public RequestRefreshCache() {
        super(GameLists.class, "game/common/refreshCache");
    }


    @Override
    public void init(APIConnector connector) {
        // Builds one RequestGameList per GameListType value, in the enum's declaration order, and
        // passes the list to setRequests.
        List<Request> requests = new ArrayList<>();
        for(GameListType type: GameListType.values()) {
            requests.add(new RequestGameList(type));
        }
        setRequests(requests);
    }
}
