/*
 * Runs the client library end to end against a GameServer started on a free local port. Requests
 * go through DaVinci's executor, and their callbacks are run by idling the Robolectric main
 * looper. The client is set up once for the whole class with in-memory settings, so the server,
 * the user counter and the login state carry over between tests, and setUp logs out any user left
 * logged in. The helpers build on each other: newGame registers and switches players through
 * register, login and logout, and play reads the game back before building the round to post. Each
 * test takes fresh names from the shared counter because registrations stay on the same server.
 */
package se.galvolin.davinci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.galvolin.davinci.achievement.FileAchievementCache;
import se.galvolin.davinci.cache.FileCache;
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.ServerException;
import se.galvolin.davinci.connector.ServerException.ServerResponse;
import se.galvolin.davinci.connector.SettingTryHardStorage;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.davinci.connector.requests.game.RequestAcceptGame;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.game.RequestReadGame;
import se.galvolin.davinci.connector.requests.quizcross.RequestQuizPlayRound;
import se.galvolin.davinci.connector.requests.user.RequestLogin;
import se.galvolin.davinci.connector.requests.user.RequestRegister;
import se.galvolin.davinci.setting.AbstractBooleanSetting;
import se.galvolin.davinci.setting.AbstractLongSetting;
import se.galvolin.davinci.setting.AbstractStringSetting;
import se.galvolin.davinci.setting.AbstractTokenSetting;
import se.galvolin.davinci.util.Identifiable;
import se.galvolin.davinci.util.Native;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.util.Random;
import se.galvolin.stubserver.GameServer;

/** The client (DaVinci, its RequestExecutor and connector) against the game server stand-in on a loopback port. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DaVinciServerTest {

	/**
	 * Shared by every test and started only on the first setUp; the try-hard test stops it and
	 * starts it again.
	 */
	static GameServer server;
	/**
	 * Running count appended to each test's user names so registrations on the shared server never
	 * collide; the first test to run gets suffix 1.
	 */
	static int users;

	/**
	 * Map-backed value store where a key that was never set yields the given default, while a key
	 * set to null stays null because containsKey decides.
	 */
	static class Values<T> {
		final Map<String, T> map = new HashMap<String, T>();

		T get(String key, T def) { return map.containsKey(key) ? map.get(key) : def; }
	}

	/**
	 * In-memory string setting where the empty key holds the unkeyed value, so get() and get("")
	 * read the same entry.
	 */
	static class Str extends AbstractStringSetting {
		final Values<String> v = new Values<String>();
		Str() { super("s", ""); }
		@Override public String get() { return v.get("", def); }
		@Override public String get(String k) { return v.get(k, def); }
		@Override public void set(String value) { v.map.put("", value); }
		@Override public void set(String k, String value) { v.map.put(k, value); }
	}

	/**
	 * Same scheme for booleans, defaulting to false.
	 */
	static class Bool extends AbstractBooleanSetting {
		final Values<Boolean> v = new Values<Boolean>();
		Bool() { super("b", false); }
		@Override public Boolean get() { return v.get("", def); }
		@Override public Boolean get(String k) { return v.get(k, def); }
		@Override public void set(Boolean value) { v.map.put("", value); }
		@Override public void set(String k, Boolean value) { v.map.put(k, value); }
	}

	/**
	 * Same scheme for longs, defaulting to -1.
	 */
	static class Lng extends AbstractLongSetting {
		final Values<Long> v = new Values<Long>();
		Lng() { super("l", -1L); }
		@Override public Long get() { return v.get("", def); }
		@Override public Long get(String k) { return v.get(k, def); }
		@Override public void set(Long value) { v.map.put("", value); }
		@Override public void set(String k, Long value) { v.map.put(k, value); }
	}

	/**
	 * Token store keyed by the class name, universal id and token joined together, so equal ids of
	 * different classes stay apart.
	 */
	static class Tokens extends AbstractTokenSetting {
		final Values<Boolean> v = new Values<Boolean>();
		Tokens() { super("t"); }
		private String k(Identifiable i, String token) { return i.getClass().getName() + i.getUniversalId() + token; }
		/**
		 * Reports whether the token was present while removing it, so each stored token can be
		 * pulled once.
		 */
		@Override public boolean pullToken(Identifiable i, String token) { return v.map.remove(k(i, token)) != null; }
		@Override public void putToken(Identifiable i, String token) { v.map.put(k(i, token), true); }
		@Override public boolean hasToken(Identifiable i, String token) { return v.map.containsKey(k(i, token)); }
	}

	/** Started once: DaVinci can be initialised only once (logout initialises it again with the same address). */
	@Before
	public void setUp() throws Exception {
		// Guarded by the static field so DaVinci.init runs once per test JVM; later tests reuse
		// the same client and server.
		if (server == null) {
			// Port 0 lets the server choose a free port, which is why the address given to init
			// comes from server.url().
			server = new GameServer().start(0);
			Native.initNatives(new Random());
			File dir = RuntimeEnvironment.getApplication().getCacheDir();
			// Cache and achievement files go to the Robolectric application's cache directory, and
			// try-hard requests go to an in-memory string setting.
			DaVinci.init(server.url(), Application.QUIZCROSS, "1.0", "en", "Android/Test/1.0", new UIThreadExecutor(),
					new FileCache(Application.QUIZCROSS, new File(dir, "cache")), new FileAchievementCache(new File(dir, "ach.data")),
					new SettingTryHardStorage(new Str()), false);
			DaVinci.implementSettings(new Bool(), new Str(), new Str(), new Lng(), null, new Tokens());
		}
		// Each test starts logged out, whatever the previous test left.
		if (DaVinci.isLoggedIn())
			logout();
	}

	/** Schedules the request and idles the main looper until its callback gives the answer or the exception. */
	private <T extends Domain> Object send(DomainRequest<T> request) throws InterruptedException {
		// One-element array lets the anonymous callback hand back its result: the response or
		// whichever exception arrived.
		final Object[] result = new Object[1];
		DaVinci.getExecutor().scheduleRequest(request, new RequestCallback<T>() {
			@Override public void received(DomainRequest<T> r, T response) { result[0] = response; }
			@Override public boolean onServerException(ServerException e) { result[0] = e; return false; }
			@Override public boolean onConnectorException(ConnectorException e) { result[0] = e; return false; }
		});
		// Polls for up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each
		// time so callbacks posted to the UI thread run.
		for (int i = 0; i < 1000 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A null response also leaves the slot empty, so it fails here the same way a timeout
		// does.
		assertNotNull("no answer to " + request.getUri(), result[0]);
		return result[0];
	}

	private void logout() throws InterruptedException {
		final boolean[] done = new boolean[1];
		DaVinci.logoutUser(new Runnable() {
			@Override public void run() { done[0] = true; }
		});
		// Same polling as in send, waiting for the logout callback to set the flag.
		for (int i = 0; i < 1000 && !done[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done[0]);
	}

	private User register(String name) throws InterruptedException {
		// The email and password are derived from the name, so login can rebuild the password as
		// the name plus "-pw".
		User user = (User) send(new RequestRegister(name, name + "@example.org", name + "-pw", Native.getDeviceID()));
		DaVinci.loginUser(user);
		// Returns the user as DaVinci holds it after login, not the raw register answer.
		return DaVinci.getUser();
	}

	private void login(String name) throws InterruptedException {
		// Logging out first keeps one session from carrying over into the next user's.
		if (DaVinci.isLoggedIn())
			logout();
		DaVinci.loginUser((User) send(new RequestLogin(name, name + "-pw", Native.getDeviceID())));
	}

	/** The tile played by the logged-in player with the given answers right, as the question screen posts it. */
	private RequestQuizPlayRound play(long gameId, int tile, boolean... right) throws InterruptedException {
		// Reads the game fresh so the round is built from the server's current state, using the
		// logged-in user's id.
		return Hands.roundPlayed((QuizGame) send(new RequestReadGame(gameId)), tile, DaVinci.getUser().getUserId(), right);
	}

	/** A game of the two new players, created by the first and accepted by the second, who is logged in after. */
	private long newGame(String a, String b) throws InterruptedException {
		// The opponent registers first so its id is known when the creator asks for the game.
		register(b);
		long bId = DaVinci.getUser().getUserId();
		logout();
		register(a);
		Game game = (Game) send(new RequestCreateGame(bId, GameServer.CASUAL));
		login(b);
		// Accepting must move the game to state 1, and the same state is expected again after both
		// players have played a tile.
		assertEquals(1, ((QuizGame) send(new RequestAcceptGame(game.getId()))).getState());
		// Ends with the creator logged in, ready to play first.
		login(a);
		return game.getId();
	}

	@Test
	public void registerLogOutAndLogInAgain() throws Exception {
		String name = "ann" + ++users;
		long id = register(name).getUserId();
		assertTrue(DaVinci.isLoggedIn());
		logout();
		assertFalse(DaVinci.isLoggedIn());
		// After logout the session holds no user id, which reads as 0.
		assertEquals(0, DaVinci.getSession().getUserId());

		// Failed requests come back through the callback, not as thrown exceptions, so send
		// returns them and the casts here pick them up.
		ServerException wrong = (ServerException) send(new RequestLogin(name, "not-it", Native.getDeviceID()));
		assertEquals(ServerResponse.WRONG_PASSWORD, wrong.getServerMessage());
		ServerException unknown = (ServerException) send(new RequestLogin(name + "x", name + "-pw", Native.getDeviceID()));
		assertEquals(ServerResponse.UNKOWN_USERNAME, unknown.getServerMessage());
		// The name is already taken by the registration above, so the email can be empty.
		ServerException taken = (ServerException) send(new RequestRegister(name, "", "pw", Native.getDeviceID()));
		assertEquals(ServerResponse.USER_ALREADY_EXIST, taken.getServerMessage());

		login(name);
		assertTrue(DaVinci.isLoggedIn());
		assertEquals(id, DaVinci.getSession().getUserId());
		assertEquals(name, DaVinci.getUser().getUsername());
	}

	@Test
	public void playARoundEachAndSeeItInTheRefreshedList() throws Exception {
		String a = "amy" + ++users, b = "ben" + users;
		long id = newGame(a, b);
		// The creator answers two of three right on tile 4; the turn passes to player 2 and the
		// game records 4 as the last tile played.
		QuizGame game = (QuizGame) send(play(id, 4, true, true, false));
		assertEquals(2, game.getCurrentPlayer());
		assertEquals(4, game.getLastRoundPlayed());

		login(b);
		game = (QuizGame) send(play(id, 4, true, true, true)); // takes the tile with 3 against 2
		// With both players done on the tile, the turn goes back to player 1.
		assertEquals(1, game.getCurrentPlayer());

		login(a);
		long lastUpdated = 0;
		// The cached list updates asynchronously, so the refresh is triggered and the looper idled
		// until the listed game's lastUpdated matches what the second play returned, giving up
		// after 1000 tries.
		for (int i = 0; i < 1000 && lastUpdated != game.getLastUpdated(); i++) {
			DaVinci.getRefreshCacheHandler().trigger(true);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			for (Game g : DaVinci.getCachedGameList(GameListType.GAMES))
				if (g.getId() == id)
					lastUpdated = g.getLastUpdated();
		}
		// Read from the client's cache, not from the server, so this checks what the refresh
		// stored.
		QuizGame listed = (QuizGame) DaVinci.getCachedGame(id);
		QuizRound tile = (QuizRound) listed.getRounds().get(4);
		assertEquals(game.getLastUpdated(), listed.getLastUpdated());
		assertTrue(tile.isPlayer1Done() && tile.isPlayer2Done());
		// Scores follow the answers given: player 1 had 2 right and player 2 had 3.
		assertEquals(2, tile.getPlayer1Score());
		assertEquals(3, tile.getPlayer2Score());
		assertEquals(1, listed.getCurrentPlayer());
		assertEquals(1, listed.getState());
	}

	@Test
	public void tryHardRoundIsKeptWhileTheServerIsDownAndSentWhenItIsBack() throws Exception {
		long id = newGame("cat" + ++users, "dan" + users);
		// Player 1 takes tile 0 with all three answers right.
		RequestQuizPlayRound round = play(id, 0, true, true, true);
		// The try-hard flag marks the round that the checks after the restart expect to reach the
		// server.
		round.setTryHard(true);
		// With the server stopped, the request fails at the connection level and gives a
		// ConnectorException rather than a server answer.
		server.stop();
		try {
			assertTrue(send(round) instanceof ConnectorException);
			// a later request gets its own connection error while the round stays stored
			assertTrue(send(new RequestReadGame(id)) instanceof ConnectorException);
		} finally {
			// Restarted in finally so a failed assertion does not leave the shared server down for
			// later tests.
			server.start();
		}
		// The first request after the restart must find the round applied: tile 0 done by player 1
		// with 3 points and the turn passed to player 2.
		QuizGame game = (QuizGame) send(new RequestReadGame(id));
		QuizRound tile = (QuizRound) game.getRounds().get(0);
		assertTrue(tile.isPlayer1Done());
		assertEquals(3, tile.getPlayer1Score());
		assertEquals(2, game.getCurrentPlayer());
	}
}
