/*
 * Wraps several game lists and, on init, gives each refreshable list type to the list at the
 * position equal to that type's ordinal.
 */
package se.galvolin.davinci.connector.domains;

import java.util.List;

import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;

public class GameLists extends Domain {

    private List<GameList> cacheableGameList;

    public List<GameList> getCacheableGameList() {
        return cacheableGameList;
    }

    public void setCacheableGameList(List<GameList> cacheableGameList) {
        this.cacheableGameList = cacheableGameList;
    }

    @Override
    public void init(final DomainRequest<?> request, final APIConnector connector) {

        for (GameListType type : GameListType.valuesRefreshable()) {
            // The list must hold an entry at every refreshable type's ordinal; a shorter list
            // throws IndexOutOfBoundsException.
            GameList gl = cacheableGameList.get(type.ordinal());
            gl.setType(type);
        }

    }

}
