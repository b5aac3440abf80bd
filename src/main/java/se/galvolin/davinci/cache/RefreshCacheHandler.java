/*
 * Polls the server on a repeating interval of 60000 with RequestRefreshCache and brings the local
 * game cache in line with the returned game lists. The base class is given this handler's own
 * single-thread executor for receiving. For each list, the handler caches fresh data and collects
 * the ids of the games that are still current. It then fires the refresh events and finally
 * deletes every cached game whose id was not seen.
 */
package se.galvolin.davinci.cache;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.galvolin.davinci.cache.events.GameListRefreshEvent;
import se.galvolin.davinci.cache.events.GameRefreshEvent;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.RepeatRequestHandler;
import se.galvolin.davinci.connector.RequestExecutor;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.GameList;
import se.galvolin.davinci.connector.domains.GameLists;
import se.galvolin.davinci.connector.requests.RequestRefreshCache;
import se.galvolin.davinci.event.Event;
import se.galvolin.davinci.event.EventHandler;

public class RefreshCacheHandler extends RepeatRequestHandler<GameLists> {
	
	
	private ExecutorService cacheExecutor = Executors.newSingleThreadExecutor();
	
	private EventHandler eventHandler;
	private RequestExecutor executor;
	
	public RefreshCacheHandler(RequestExecutor executor, EventHandler eventHandler) {
		super(executor);
		setReceiveExecutor(cacheExecutor);
		setInterval(60000);
		this.eventHandler = eventHandler;
		this.executor = executor;
	}
	
	/**
	 * Reads only from the cache, keyed by the GameListType, and returns null if nothing is stored.
	 */
	public GameList getCachedGameList(GameListType type) {
		return executor.getConnector().getCache().getCacheEntry(GameList.class, type);
	}
	
	@Override
	protected DomainRequest<GameLists> generateRequest() {
		return new RequestRefreshCache();
	}
	
	@Override
	protected void received(GameLists repsonse) {
		LinkedList<Event> events = new LinkedList<Event>();
		List<Object> existingGames = new ArrayList<Object>();
		Cache cache = executor.getConnector().getCache();
		
		for(GameList gameList : repsonse.getCacheableGameList()) {
			if(gameList.getStatus().equals("CACHE_OK")) {
				for(Game g : cache.getCacheEntry(GameList.class, gameList.getType()).getGames()) {
					existingGames.add(g.getId());
				}
			} 
			else {
				List<Game> games = (List<Game>) gameList.getGames();
				if(games != null) {
					for(int i = 0; i < games.size(); i++) {
						Game game = games.get(i);
						Game g = cache.doCache(Game.class, game);
						// Only games the server sent in full trigger a refresh event
						if(!game.getStatus().equals("CACHE_OK")) {
							events.add(new GameRefreshEvent(g));
						}
						// Writing the element back makes the list that is cached next hold what
						// doCache returned, which for a "CACHE_OK" game is the stored copy.
						games.set(i, g);
						existingGames.add(g.getId());
					}
				}
				events.addFirst(new GameListRefreshEvent(cache.doCache(GameList.class, gameList)));
			}
		}
		for(Event event : events) {
			eventHandler.callEvent(event);
		}
		
		// Runs after every list is processed, so a game in any returned list survives. Games found
		// only in lists missing from the response are deleted.
		cache.clearCacheEntries(Game.class, existingGames);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Shuts down the receiving executor when the handler is finalized.
		cacheExecutor.shutdown();
	}
	

}
