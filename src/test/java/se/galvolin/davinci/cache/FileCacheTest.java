/*
 * Exercises FileCache on a temporary folder, checking both the in-memory copy and what a fresh
 * cache on the same folder reads back from the files. Answers are stored only for some statuses,
 * and game lists are rebuilt from the cached games. Entries can also be looked up by the cache ids
 * of the requests that fetch them.
 */
package se.galvolin.davinci.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.FriendList;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.GameList;
import se.galvolin.davinci.connector.domains.PlayerStats;
import se.galvolin.davinci.connector.domains.Round;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizPlayerStats;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.davinci.connector.requests.RequestGameList;
import se.galvolin.davinci.connector.requests.RequestReadPlayerStats;
import se.galvolin.davinci.connector.requests.game.RequestReadGame;
import se.galvolin.davinci.connector.requests.user.RequestFriendList;

public class FileCacheTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Each call opens a new cache on the same folder, so a second call tests the files, not
	 * memory.
	 */
	private FileCache cache() {
		return new FileCache(Application.QUIZCROSS, dir.getRoot());
	}

	private static QuizGame game(long id, String status) {
		QuizGame game = new QuizGame();
		game.setId(id);
		game.setStatus(status);
		// The cache key and the round's game id are checked after reading back, showing that
		// nested data survives the files.
		game.setCacheKey("k" + id);
		QuizRound round = new QuizRound();
		round.setGameId(id);
		game.setRounds(new ArrayList<Round>(Collections.singletonList(round)));
		return game;
	}

	@Test
	public void statusDecidesWhatIsStoredAndReturned() {
		FileCache cache = cache();
		Game fresh = game(7, "OK");
		// Status OK stores the game and returns it.
		assertSame(fresh, cache.doCache(Game.class, fresh));
		Game unstored = game(8, null);
		// A null status returns the game unchanged but does not store it.
		assertSame(unstored, cache.doCache(Game.class, unstored));
		assertNull(cache.getCacheEntry(Game.class, 8L));
		// CACHE_OK gives back the copy already held for id 7, not the new object.
		assertSame(fresh, cache.doCache(Game.class, game(7, "CACHE_OK")));
		// A new cache reads the file, as the application's game class.
		Game read = cache().getCacheEntry(Game.class, 7L);
		assertTrue(read instanceof QuizGame);
		assertEquals("k7", read.getCacheKey());
		assertEquals(7, read.getRounds().get(0).getGameId());
	}

	@Test
	public void gameListIsStoredAsIdsOfCachedGames() {
		FileCache cache = cache();
		QuizGame one = game(1, "OK"), two = game(2, "OK");
		cache.doCache(Game.class, one);
		cache.doCache(Game.class, two);
		GameList list = new GameList();
		list.setGames(Arrays.asList(one, two));
		list.setType(GameListType.GAMES);
		list.setStatus("OK");
		list.setCacheKey("list");
		cache.doCache(GameList.class, list);
		// After clearing with id 1, the list read from the files holds only game 1, so the list's
		// games are looked up among the cached games rather than stored whole.
		cache.clearCacheEntries(Game.class, Arrays.<Object>asList(1L));
		GameList read = cache().getCacheEntry(GameList.class, GameListType.GAMES);
		assertEquals(1, read.getGames().size());
		assertEquals(1, read.getGames().get(0).getId());
		assertEquals("list", read.getCacheKey());
	}

	@Test
	public void requestCacheIdsFindTheCachedAnswers() {
		FileCache cache = cache();
		QuizPlayerStats stats = new QuizPlayerStats();
		stats.setUserId(42);
		stats.setType(1);
		stats.setStatus("OK");
		cache.doCache(PlayerStats.class, stats);
		cache.doCache(Game.class, game(7, "OK"));
		FriendList friends = new FriendList();
		friends.setStatus("OK");
		cache.doCache(FriendList.class, friends);
		GameList invites = new GameList();
		invites.setType(GameListType.INVITES);
		// An empty status still stores the list, unlike the null status above.
		invites.setStatus("");
		cache.doCache(GameList.class, invites);
		// Checked on the same cache and on a fresh one that reads the files.
		for(FileCache c : Arrays.asList(cache, cache())) {
			assertEquals(42, c.getCacheEntry(PlayerStats.class, new RequestReadPlayerStats(42, 1, 0).getCacheId()).getUserId());
			// The type is part of the stats cache id, so type 0 finds nothing when only type 1 was
			// stored.
			assertNull(c.getCacheEntry(PlayerStats.class, new RequestReadPlayerStats(42, 0, 0).getCacheId()));
			assertEquals(7, c.getCacheEntry(Game.class, new RequestReadGame(7).getCacheId()).getId());
			assertTrue(c.getCacheEntry(FriendList.class, new RequestFriendList().getCacheId()) != null);
			assertTrue(c.getCacheEntry(GameList.class, new RequestGameList(GameListType.INVITES).getCacheId()) != null);
		}
	}

	@Test
	public void clearDropsMemoryAndFiles() {
		FileCache cache = cache();
		cache.doCache(Game.class, game(7, "OK"));
		// After clear, neither memory nor the files hold the game.
		cache.clear();
		assertNull(cache.getCacheEntry(Game.class, 7L));
		assertNull(cache().getCacheEntry(Game.class, 7L));
	}
}
