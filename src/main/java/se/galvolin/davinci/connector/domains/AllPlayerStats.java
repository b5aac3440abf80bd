/*
 * Holds a batch of player statistics and, when the connector initialises it, stores each entry
 * separately in the connector's cache under the PlayerStats class.
 */
package se.galvolin.davinci.connector.domains;

import java.util.List;

import se.galvolin.davinci.cache.Cache;
import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.connector.DomainRequest;

public class AllPlayerStats extends Domain {

    private List<PlayerStats> statistics;

    public List<PlayerStats> getStatistics() {
        return statistics;
    }

    public void setStatistics(List<PlayerStats> statistics) {
        this.statistics = statistics;
    }

    @Override
    public void init(final DomainRequest<?> request, final APIConnector connector) {
        Cache cache = connector.getCache();
        // The statistics list must already be set when init runs. Its elements are cached one at a
        // time, in list order.
        for (PlayerStats stats : statistics) {
            cache.doCache(PlayerStats.class, stats);
        }
    }
    
}
