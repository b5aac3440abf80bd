/*
 * Holds one type of game list and acts as its own cache entry. init takes the list type from a
 * RequestGameList and stamps it on every game. For caching, cacheObject reduces the list to game
 * ids plus the cache key and timestamp. initWithCachedObject rebuilds the games by looking up each
 * id under Game.class, so the games must be cached there for the list to come back whole.
 */
package se.galvolin.davinci.connector.domains;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.cache.Cache;
import se.galvolin.davinci.cache.CustomCacheSerialization;
import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.CachedDomain;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.requests.RequestGameList;

public class GameList extends CachedDomain implements CustomCacheSerialization {

    private GameListType type;

    /**
     * Declared with a wildcard so that a list of any Game subtype can be set. Adding to it
     * therefore needs the raw cast used in initWithCachedObject.
     */
    private List<? extends Game> games = new ArrayList<Game>();

    public List<? extends Game> getGames() {
        return games;
    }

    public void setGames(final List<? extends Game> games) {
        this.games = games;
    }

    @JsonIgnore
    public GameListType getType() {
        return type;
    }

    @Override
    public void init(final DomainRequest<?> request, final APIConnector connector) {
        if (request instanceof RequestGameList) {
            RequestGameList gameListRequest = (RequestGameList) request;
            setType(gameListRequest.getType());
        }
    }

    /**
     * Also stamps the type on every game already in the list. Games set after this call keep
     * whatever type they had.
     */
    @JsonIgnore
    public void setType(final GameListType type) {
        this.type = type;
        for (Game game : games) {
            game.setGameListType(type);
        }
    }

    @Override
    public Object getUniversalId() {
        return type;
    }
    
    /**
     * Returns a new list holding the games whose application id matches the identifier of the
     * given application.
     */
    public List<Game> getFromApplication(Application app) {
        List<Game> result = new ArrayList<Game>();
        for (Game g : this.games) {
            if (g.getApplicationId() == app.getIdentifier()) {
                result.add(g);
            }
        }
        return result;
    }

    @Override
    public void initWithCachedObject(Cache cache, Object object) {
        GameListCacheEntry entry = (GameListCacheEntry) object;
        for (long id : entry.getGames()) {
            // Ids whose games are missing from the cache are skipped, so the rebuilt list can be
            // shorter than the stored id list. Games that are found are appended to the existing
            // list.
            Game g = (Game) cache.getCacheEntry(Game.class, id);
            if (g != null) {
                ((List) this.games).add(g);
            }
        }
        setCacheKey(entry.getCacheKey());
        setCacheTimestamp(entry.getCacheTimestamp());
    }

    @Override
    public Object cacheObject(Cache cache) {
        // Stores only the ids, key and timestamp; the type isn't part of the entry.
        GameListCacheEntry entry = new GameListCacheEntry();
        entry.setGames(new ArrayList<Long>());
        for (Game game : games) {
            entry.getGames().add(game.getId());
        }
        entry.setCacheKey(getCacheKey());
        entry.setCacheTimestamp(getCacheTimestamp());
        return entry;
    }
    
    /**
     * Plain form of a GameList as it is stored in the cache: game ids instead of game objects,
     * plus the cache key and timestamp.
     */
    public static class GameListCacheEntry {
            
        private String cacheKey;
        private String cacheTimestamp;
        private List<Long> games;
        
        public List<Long> getGames() {
            return games;
        }
        
        public void setGames(List<Long> games) {
            this.games = games;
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

}
