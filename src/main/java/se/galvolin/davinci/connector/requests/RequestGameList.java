/*
 * Requests one game list of a given type from "game/common/<type name>" and, before sending,
 * gathers what the connector's cache already holds about each game in that list. init reads the
 * cached GameList for this type, looks up each listed game in the Game cache, and copies its id,
 * last-update time, cache key and cache timestamp into a CacheEntry. Those entries travel with the
 * request as cacheEntries. The type is kept out of JSON by JsonIgnoreProperties, yet getCacheId
 * returns it as the cache key.
 */
package se.galvolin.davinci.connector.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.CacheableDomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.GameList;

@JsonIgnoreProperties({ "type" })
public class RequestGameList extends CacheableDomainRequest<GameList> {

    // Snapshot of one cached game's state, sent with the request; every value is copied from a
    // cached Game in init.
    public static class CacheEntry {
        private String cacheKey;

        private String cacheTimestamp;

        private long id;

        private long lastUpdated;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getLastUpdated() {
            return lastUpdated;
        }

        public void setLastUpdated(long lastUpdated) {
            this.lastUpdated = lastUpdated;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public void setCacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
        }

        public String getCacheTimestamp() {
            return cacheTimestamp;
        }

        public void setCacheTimestamp(String cacheTimestamp) {
            this.cacheTimestamp = cacheTimestamp;
        }
    }

    // Starts empty, and each call to init appends to it without clearing it first.
    private List<CacheEntry> cacheEntries = new ArrayList<>();

    private GameListType type;

    public RequestGameList(GameListType type) {
        // type must be non-null, since its name becomes the last segment of the URI.
        super(GameList.class, "game/common/" + (type.getName()));
        this.type = type;
    }


    @Override
    public void init(APIConnector connector) {
        // If there is no cached list for this type, or the list has no games, cacheEntries stays
        // empty.
        GameList cached = connector.getCache().getCacheEntry(GameList.class, type);
        if(cached != null && cached.getGames() != null) {
            for(Game game: cached.getGames()) {
                CacheEntry entry = new CacheEntry();
                Game cgame = connector.getCache().getCacheEntry(Game.class, game.getId());
                // Games that are in the cached list but missing from the Game cache are skipped,
                // so cacheEntries can be shorter than the list.
                if(cgame != null) {
                    entry.setId(game.getId());
                    entry.setLastUpdated(cgame.getLastUpdated());
                    entry.setCacheKey(cgame.getCacheKey());
                    entry.setCacheTimestamp(cgame.getCacheTimestamp());
                    cacheEntries.add(entry);
                }
            }
        }
    }

    public GameListType getType() {
        return type;
    }

    public void setType(GameListType type) {
        this.type = type;
    }

    public List<CacheEntry> getCacheEntries() {
        return this.cacheEntries;
    }

    public void setCacheEntries(List<CacheEntry> cacheEntries) {
        this.cacheEntries = cacheEntries;
    }

    // The list type is the cache key, so each GameListType maps to one cache slot; this matches
    // the lookup in init.
    @Override
    public Object getCacheId() {
        return type;
    }
}
