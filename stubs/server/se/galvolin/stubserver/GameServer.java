// Stand-in for the game server the davinci client talks to: AES/CBC-encrypted JSON over HTTP POST on a loopback port, state kept in memory.
package se.galvolin.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Routes each request by the path after "/api/". Games have 9 tiles (3x3), one round each; see playRound for the
 * rules.
 */
public class GameServer {

	public static final int APP = 4, CASUAL = 0, BLITZ = 1, BLITZ_SECONDS = 300, STARS = 1, STORE = 2;
	static final long CASUAL_MS = 72 * 3600 * 1000L;
	static final int[][] LINES = { { 0, 1, 2 }, { 3, 4, 5 }, { 6, 7, 8 }, { 0, 3, 6 }, { 1, 4, 7 }, { 2, 5, 8 }, { 0, 4, 8 }, { 2, 4, 6 } };
	static final String[] PUBLIC = { "userId", "username", "avatarId", "usingFacebookImage", "facebookId", "ranking", "applications" };
	/** Achievement name, then the steps of each level. */
	static final String[] ACHIEVEMENTS = { "VIKING 1 10 50 100 500", "HOOKED_QC 1 10 50 100 500", "ON_FIRE 3 5 10",
			"EXTRATERRESTRIAL 5 10 20", "SPELLBOUND 3600 36000 360000", "FIRST_OF_MANY 1", "THE_BOMB 10 50 100 500",
			"THE_AUTHOR 1 10 50", "CORRECT_GEOGRAPHY 10 50 100 500", "CORRECT_SCIENCE 10 50 100 500", "CORRECT_MISC 10 50 100 500",
			"CORRECT_SPORTS 10 50 100 500", "CORRECT_MUSIC 10 50 100 500", "CORRECT_HISTORY 10 50 100 500",
			"CORRECT_MOVIES 10 50 100 500", "TIE_QC 1", "LOCK_DOWN 1", "NO_TIME_TO_WASTE 1", "FRIENDLY_QC 1" };
	/** Product name, star price, store price (0 = not sold in the store). */
	static final Object[][] PRODUCTS = { { "stats", 500, 1 }, { "opponentstats", 300, 0 }, { "avatarset1", 200, 0 } };
	static final Object[][] AWARDS = { { "twitter.invite", 25 }, { "facebook.invite", 25 } };

	interface Route {
		JsonNode handle(JsonNode req);
	}

	/** An error the client reads as ServerException: its message is a ServerException.ServerResponse text. */
	static class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	class Player {
		final ObjectNode user = json.createObjectNode();
		final Set<String> devices = new HashSet<>();
		final Set<Long> friends = new LinkedHashSet<>();
		final Map<Long, int[]> versus = new LinkedHashMap<>(); // opponent -> won, draw, lost
		final Map<Long, JsonNode> achieved = new HashMap<>(); // achievementId -> userAchievement
		final int[][] perCategory = new int[8][2]; // correct, wrong
		final ArrayNode rankingOverTime = json.createArrayNode();
		String session, pushId;
		long stars;
		int played, lost, draw, streak, questions, run, questionStreak, steals, searches;
		double time;

		long id() {
			return user.get("userId").asLong();
		}
	}

	class Match {
		final long id;
		final long[] p = new long[3];
		final long[] timeLeft = { 0, BLITZ_SECONDS, BLITZ_SECONDS };
		final int[] unread = new int[3];
		final ArrayNode rounds = json.createArrayNode(), chat = json.createArrayNode();
		int type, state, current = 1, last = -1, resigned, version, app = APP;
		long lastUpdated = now();

		Match(long id) {
			this.id = id;
		}

		int slot(long userId) {
			return p[1] == userId ? 1 : p[2] == userId ? 2 : 0;
		}
	}

	private final ObjectMapper json = new ObjectMapper();
	/** The client's key as given (APIConnector.sharedKey): 32 zero bytes. */
	private final SecretKeySpec key = new SecretKeySpec(new byte[32], "AES");
	private final Map<String, Route> routes = new HashMap<>();
	private final Map<Long, Player> players = new LinkedHashMap<>();
	private final Map<Long, Match> games = new LinkedHashMap<>();
	private final Map<Long, ObjectNode> candidates = new LinkedHashMap<>();
	private final List<JsonNode> bank = new ArrayList<>();
	private final JsonNode categories;
	private final Random random = new Random();
	private long nextUser = 1, nextGame = 1, nextCandidate = 1, changes;
	private HttpServer http;
	private int port;
	/** Seconds between the client's game list refreshes (Settings.mainRefreshTime). */
	public int mainRefreshTime = 60;
	/** The ad config (Settings.adConfig, JSON as AdHandler parses it): the main banner and an interstitial at each round end. */
	public String adConfig = "{\"mediationSystem\":\"AdMob\",\"startupNetworks\":[],"
			+ "\"banner\":{\"placements\":[{\"name\":[\"main\"],\"adUnitId\":\"banner-main\"}]},"
			+ "\"interstitial\":{\"placements\":[{\"name\":[\"quizboard\"],\"adUnitId\":\"interstitial-round\"}]}}";
	/** The oldest client version served; an older client (the request's version) is answered "force upgrade". */
	public String minimumVersion = "0";
	/** The applications promoted as more games (the "moregames" banner campaign's foreign key), null for none. */
	public String moreGames = "ruzzle";
	/** Added to the stand-in's clock (ms): negative while acting as if earlier. */
	public long clockShift;

	public GameServer() {
		try (InputStream in = GameServer.class.getResourceAsStream("questions.json")) {
			JsonNode data = json.readTree(in);
			categories = data.get("categories");
			data.get("questions").fields().forEachRemaining(e -> {
				for (JsonNode q : e.getValue()) {
					ObjectNode o = json.createObjectNode();
					o.put("id", bank.size() + 1).put("category", Integer.parseInt(e.getKey())).set("q", q);
					bank.add(o);
				}
			});
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		routes();
	}

	/** Listens on 127.0.0.1 at the port (0 = a free one, and again the same one after stop). */
	public synchronized GameServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::serve);
		http.start();
		this.port = http.getAddress().getPort();
		return this;
	}

	public GameServer start() throws IOException {
		return start(port);
	}

	public void stop() {
		http.stop(0);
	}

	/** What the stand-in keeps of the account (a copy), with its star balance and push id as "stars" and "pushId". */
	public synchronized ObjectNode account(String username) {
		Player p = byName(username);
		return p.user.deepCopy().put("stars", p.stars).put("pushId", p.pushId);
	}

	/** Forgets which devices the accounts logged in from, as for a phone none of them was used on. */
	public synchronized void forgetDevices() {
		for (Player p : players.values())
			p.devices.clear();
	}

	/** Sets the account's star balance, as if earned by playing. */
	public synchronized void setStars(String username, long stars) {
		byName(username).stars = stars;
	}

	/** The base URL to give DaVinci.init. */
	public String url() {
		return "http://127.0.0.1:" + port + "/api/";
	}

	private void serve(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			Route route = path.startsWith("/api/") ? routes.get(path.substring(5)) : null;
			String hex = x.getRequestHeaders().getFirst("payload-session");
			if (route == null || hex == null || hex.length() != 32) {
				x.sendResponseHeaders(404, -1);
				return;
			}
			byte[] iv = new byte[16];
			for (int i = 0; i < 16; i++)
				iv[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			int code = 200;
			byte[] out;
			synchronized (this) {
				JsonNode answer;
				try {
					JsonNode req = json.readTree(crypt(Cipher.DECRYPT_MODE, iv, x.getRequestBody().readAllBytes()));
					if (older(req.path("version").asText(), minimumVersion))
						throw new Fail("force upgrade");
					answer = route.handle(req);
				} catch (Fail f) {
					code = 400;
					answer = error(f.getMessage(), "ServerException", path);
				} catch (Exception e) {
					e.printStackTrace();
					code = 500;
					answer = error("internal error", e.toString(), path);
				}
				out = crypt(Cipher.ENCRYPT_MODE, iv, json.writeValueAsBytes(answer));
			}
			x.getResponseHeaders().add("Content-Type", "application/octet-stream");
			x.sendResponseHeaders(code, out.length);
			x.getResponseBody().write(out);
		} finally {
			x.close();
		}
	}

	/** Compares dotted versions number by number ("1.10" is newer than "1.9"). */
	private static boolean older(String version, String than) {
		String[] v = version.split("\\."), t = than.split("\\.");
		for (int i = 0; i < Math.max(v.length, t.length); i++) {
			int d = part(v, i) - part(t, i);
			if (d != 0)
				return d < 0;
		}
		return false;
	}

	private static int part(String[] parts, int i) {
		return i < parts.length ? Integer.parseInt("0" + parts[i].replaceAll("\\D", "")) : 0;
	}

	private byte[] crypt(int mode, byte[] iv, byte[] data) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private ObjectNode error(String message, String exception, String description) {
		return json.createObjectNode().put("message", message).put("exception", exception).put("description", description);
	}

	private void routes() {
		// users and friends
		routes.put("user/register", this::register);
		routes.put("user/login", req -> {
			JsonNode u = req.path("user");
			Player p = byName(u.path("username").asText());
			if (p == null)
				throw new Fail("unknown username");
			if (!p.user.path("password").asText().equals(u.path("password").asText()))
				throw new Fail("wrong password");
			return login(p, u);
		});
		routes.put("user/device", req -> {
			String device = req.path("user").path("deviceId").asText();
			Player found = null;
			for (Player p : players.values())
				if (p.devices.contains(device))
					found = p;
			if (found == null)
				throw new Fail("user_not_found");
			return found.user;
		});
		routes.put("user/loginFacebookUser", req -> {
			for (Player p : players.values())
				if (req.path("user").path("facebookId").asText().equals(p.user.path("facebookId").asText(null)))
					return p.user;
			throw new Fail("unknown username");
		});
		routes.put("user/resetPassword", req -> {
			for (Player p : players.values())
				if (req.path("user").path("email").asText().equalsIgnoreCase(p.user.path("email").asText(null)))
					return json.createObjectNode();
			throw new Fail("user_not_found");
		});
		routes.put("user/updateUser", req -> {
			Player me = me(req);
			JsonNode u = req.path("user");
			if (u.path("userId").asLong() != me.id())
				throw new Fail("wrong user");
			for (String f : new String[] { "email", "password", "avatarId", "usingFacebookImage", "facebookId" })
				if (u.hasNonNull(f))
					me.user.set(f, u.get(f));
			return me.user;
		});
		routes.put("user/registerPushId", req -> {
			Player me = me(req);
			me.pushId = req.path("user").path("deviceToken").asText(null);
			return me.user;
		});
		routes.put("user/listFriends", req -> {
			ArrayNode users = json.createArrayNode();
			for (long id : me(req).friends)
				users.add(pub(id));
			return cached(json.createObjectNode()).set("users", users);
		});
		routes.put("user/addFriend", req -> {
			Player me = me(req), friend = player(req.path("user").path("userId").asLong());
			if (friend != me)
				me.friends.add(friend.id());
			return pub(friend.id());
		});
		routes.put("user/removeFriend", req -> {
			Player me = me(req);
			long id = req.path("user").path("userId").asLong();
			me.friends.remove(id);
			return players.containsKey(id) ? pub(id) : me.user;
		});
		routes.put("user/findFriend", req -> {
			me(req);
			Player p = byName(req.path("user").path("username").asText().trim());
			if (p == null)
				throw new Fail("unknown username");
			return pub(p.id());
		});
		routes.put("user/blockUser", req -> block(req, true));
		routes.put("user/unblockUser", req -> block(req, false));
		routes.put("user/readUser", req -> pub(player(req.path("user").path("userId").asLong()).id()));
		routes.put("user/readUsers", req -> {
			ArrayNode users = json.createArrayNode();
			for (JsonNode id : req.path("userIds"))
				if (players.containsKey(id.asLong()))
					users.add(pub(id.asLong()));
			return json.createObjectNode().set("users", users);
		});
		routes.put("user/readUsersByFacebookIds", req -> {
			ArrayNode users = json.createArrayNode();
			for (JsonNode id : req.path("facebookIds"))
				for (Player p : players.values())
					if (id.asText().equals(p.user.path("facebookId").asText(null)))
						users.add(pub(p.id()));
			return json.createObjectNode().set("user", users);
		});

		// games
		routes.put("game/common/createGame", this::createGame);
		// the other application's client (its games are other applications' invites here)
		routes.put("game/rumble/createGame", this::createGame);
		routes.put("game/common/acceptGame", req -> {
			Player me = me(req);
			Match m = match(req, me);
			if (m.state == 0) {
				if (m.slot(me.id()) != 2)
					throw new Fail("wrong user");
				begin(m);
			}
			return render(m);
		});
		routes.put("game/common/declineGame", req -> {
			Match m = match(req, me(req));
			if (m.state != 0)
				throw new Fail("wrong user");
			games.remove(m.id);
			changes++;
			return render(m);
		});
		routes.put("game/common/resignGame", req -> {
			Player me = me(req);
			Match m = match(req, me);
			if (m.state == 1)
				finish(m, 3 - m.slot(me.id()), m.slot(me.id()));
			return render(m);
		});
		routes.put("game/common/autoresignGame", req -> {
			Match m = match(req, me(req));
			if (m.state == 1 && now() - m.lastUpdated >= (m.type == BLITZ ? m.timeLeft[m.current] * 1000 : CASUAL_MS)) {
				if (m.type == BLITZ)
					m.timeLeft[m.current] = 0;
				finish(m, 3 - m.current, m.current);
			}
			return render(m);
		});
		routes.put("game/common/readGame", req -> render(match(req, me(req))));
		routes.put("quiz/playRound", this::playRound);
		routes.put("game/common/sendChatMessage", req -> {
			Player me = me(req);
			Match m = match(req, me);
			m.chat.addObject().put("userId", me.id()).put("message", req.path("game").path("chatMessage").asText())
					.put("timestamp", now());
			m.unread[3 - m.slot(me.id())]++;
			m.version++;
			return render(m);
		});
		routes.put("game/common/markChatRead", req -> {
			Player me = me(req);
			Match m = match(req, me);
			m.unread[m.slot(me.id())] = 0;
			m.version++;
			return render(m);
		});
		routes.put("game/common/refreshCache", req -> {
			Player me = me(req);
			ArrayNode lists = json.createArrayNode();
			for (int i = 0; i < 4; i++)
				lists.add(list(me, i, req.path("requests").path(i)));
			return json.createObjectNode().set("cacheableGameList", lists);
		});
		String[] listNames = { "listRequests", "listInvites", "listGames", "listFinishedGames", "listExternalInvites" };
		for (int i = 0; i < listNames.length; i++) {
			int which = i;
			routes.put("game/common/" + listNames[i], req -> list(me(req), which, req));
		}

		// stats, rankings, achievements
		routes.put("game/common/readPlayerStats", req -> {
			me(req);
			return stats(player(req.path("user").path("userId").asLong()), req.path("game"));
		});
		routes.put("game/common/readAllPlayerStats", req -> {
			Player p = player(req.path("user").path("userId").asLong());
			return json.createObjectNode().set("statistics", json.createArrayNode().add(stats(p, json.createObjectNode())));
		});
		routes.put("game/common/listOpponentStats", req -> {
			ArrayNode list = json.createArrayNode();
			for (Map.Entry<Long, int[]> e : me(req).versus.entrySet())
				list.addObject().put("won", e.getValue()[0]).put("draw", e.getValue()[1]).put("lost", e.getValue()[2])
						.set("opponent", pub(e.getKey()));
			return json.createObjectNode().set("opponentStatistics", list);
		});
		routes.put("game/common/listRankings", req -> {
			Player me = me(req);
			List<Player> all = new ArrayList<>(players.values());
			all.sort(Comparator.comparingInt((Player p) -> -p.user.get("ranking").asInt()));
			ArrayNode list = json.createArrayNode();
			for (Player p : all) {
				ObjectNode r = list.addObject().put("userName", p.user.get("username").asText())
						.put("avatarId", p.user.get("avatarId").asInt()).put("useFacebookImage", p.user.get("usingFacebookImage").asBoolean())
						.put("facebookId", p.user.path("facebookId").asText(null)).put("friend", me.friends.contains(p.id()));
				r.putObject("ranking").put("applicationId", APP).put("ranking", p.user.get("ranking").asInt()).put("userId", p.id());
			}
			return json.createObjectNode().set("rankingWrapper", list);
		});
		routes.put("game/common/listAchievements", req -> {
			Player me = me(req);
			ArrayNode list = json.createArrayNode();
			for (int a = 0; a < ACHIEVEMENTS.length; a++)
				for (int level = 1; level < ACHIEVEMENTS[a].split(" ").length; level++)
					list.add(achievement(me, a, level));
			return json.createObjectNode().set("achievements", list);
		});
		routes.put("game/common/reportAchievement", req -> {
			Player me = me(req);
			long id = req.path("achievement").path("achievementId").asLong();
			int a = (int) (id / 100) - 1, level = (int) (id % 100);
			if (a < 0 || a >= ACHIEVEMENTS.length || level < 1 || level >= ACHIEVEMENTS[a].split(" ").length)
				throw new Fail("entity not found");
			me.achieved.put(id, req.path("achievement").path("userAchievement"));
			return achievement(me, a, level);
		});

		// question candidates
		routes.put("quiz/listCandidateCategories", req -> json.createObjectNode().set("quizCategory", categories));
		routes.put("quiz/listQuizEntryCandidates", req -> {
			long me = me(req).id();
			ArrayNode list = json.createArrayNode();
			for (ObjectNode c : candidates.values())
				if (c.path("creator").asLong() == me)
					list.add(c);
			return cached(json.createObjectNode()).set("candidates", list);
		});
		routes.put("quiz/addQuizEntryCandidate", req -> {
			ObjectNode c = candidate(req, me(req));
			c.put("id", nextCandidate++).put("status", "PENDING");
			candidates.put(c.get("id").asLong(), c);
			return c;
		});
		routes.put("quiz/updateQuizEntryCandidate", req -> {
			ObjectNode c = candidate(req, me(req));
			ownCandidate(c);
			c.put("status", "PENDING");
			candidates.put(c.get("id").asLong(), c);
			return c;
		});
		routes.put("quiz/deleteQuizEntryCandidate", req -> {
			ObjectNode c = ownCandidate(candidate(req, me(req)));
			return candidates.remove(c.get("id").asLong());
		});

		// settings, commerce, events
		routes.put("game/common/readSettings", req -> {
			ObjectNode s = json.createObjectNode().put("mainRefreshTime", mainRefreshTime).put("timestamp", now()).put("adConfig", adConfig);
			ArrayNode campaigns = s.putArray("bannerCampaigns");
			if (moreGames != null)
				campaigns.addObject().put("name", "moregames").put("foreignKey", moreGames);
			return s.set("products", products());
		});
		routes.put("commerce/readDetails", req -> {
			ArrayNode awards = json.createArrayNode();
			for (Object[] a : AWARDS)
				awards.addObject().put("awardId", (String) a[0]).put("name", (String) a[0]).putArray("awardPrice").addObject()
						.put("currency", STARS).put("amount", (Integer) a[1]);
			ObjectNode details = json.createObjectNode();
			details.set("products", products());
			return details.set("awards", awards);
		});
		routes.put("commerce/getBalance", req -> json.createObjectNode().put("amount", me(req).stars));
		routes.put("commerce/purchase", req -> {
			Player me = me(req);
			String name = req.path("product").path("name").asText();
			for (JsonNode owned : me.user.get("inventory"))
				if (owned.get("name").asText().equals(name))
					return me.user;
			for (Object[] p : PRODUCTS)
				if (p[0].equals(name) && req.path("currency").asInt() == STARS) {
					if (me.stars < (Integer) p[1])
						throw new Fail("insufficient funds");
					me.stars -= (Integer) p[1];
					((ArrayNode) me.user.get("inventory")).addObject().put("name", name);
					return me.user;
				}
			throw new Fail("entity not found");
		});
		routes.put("game/common/registerEvent", req -> {
			Player me = me(req);
			for (Object[] a : AWARDS)
				if (a[0].equals(req.path("event").asText())) {
					me.stars += (Integer) a[1];
					return json.createObjectNode().put("status", "ok");
				}
			throw new Fail("entity not found");
		});
		// the other application's call: no unlock items exist here
		routes.put("game/rumble/verifyUnlock", req -> {
			throw new Fail("entity not found");
		});
	}

	// ---- users

	private JsonNode register(JsonNode req) {
		JsonNode u = req.path("user");
		String name = u.path("username").asText().trim();
		if (byName(name) != null)
			throw new Fail("user already exists");
		Player p = new Player();
		p.user.put("userId", nextUser++).put("username", name).put("password", u.path("password").asText())
				.put("email", u.path("email").asText("")).put("avatarId", 0)
				.put("usingFacebookImage", u.path("usingFacebookImage").asBoolean()).put("ranking", 1500);
		if (u.hasNonNull("facebookId"))
			p.user.put("facebookId", u.get("facebookId").asText());
		p.user.putArray("applications").add(APP);
		p.user.putArray("blockedUsers");
		p.user.putArray("inventory");
		players.put(p.id(), p);
		return login(p, u);
	}

	private JsonNode login(Player p, JsonNode u) {
		if (u.hasNonNull("deviceId"))
			p.devices.add(u.get("deviceId").asText());
		p.session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		return p.user.deepCopy().put("session", p.session);
	}

	private JsonNode block(JsonNode req, boolean block) {
		Player me = me(req);
		long id = player(req.path("user").path("userId").asLong()).id();
		ArrayNode blocked = (ArrayNode) me.user.get("blockedUsers");
		for (Iterator<JsonNode> it = blocked.iterator(); it.hasNext();)
			if (it.next().asLong() == id)
				it.remove();
		if (block)
			blocked.add(id);
		return me.user;
	}

	private boolean blocks(Player p, long other) {
		for (JsonNode id : p.user.get("blockedUsers"))
			if (id.asLong() == other)
				return true;
		return false;
	}

	private Player byName(String name) {
		for (Player p : players.values())
			if (p.user.get("username").asText().equalsIgnoreCase(name))
				return p;
		return null;
	}

	/** The caller, by the request's userId. */
	private Player me(JsonNode req) {
		return player(req.path("userId").asLong());
	}

	private Player player(long id) {
		Player p = players.get(id);
		if (p == null)
			throw new Fail("user_not_found");
		return p;
	}

	/** What others see of a user; id -1 is the placeholder of a random opponent not found yet. */
	private ObjectNode pub(long id) {
		ObjectNode u = json.createObjectNode();
		if (id < 0)
			return u.put("userId", -1);
		for (String f : PUBLIC)
			if (players.get(id).user.has(f))
				u.set(f, players.get(id).user.get(f));
		return u;
	}

	private ObjectNode cached(ObjectNode o) {
		return o.put("status", "OK").put("cacheKey", "v" + changes).put("cacheTimestamp", Long.toString(now()));
	}

	// ---- games

	private JsonNode createGame(JsonNode req) {
		Player me = me(req);
		JsonNode g = req.path("game");
		long opponent = g.path("player2User").path("userId").asLong();
		int type = g.path("type").asInt();
		if (opponent == -1) {
			me.searches++;
			for (Match m : games.values())
				if (m.state == 0 && m.p[2] == -1 && m.type == type && m.p[1] == me.id())
					return render(m);
			for (Match m : games.values())
				if (m.state == 0 && m.p[2] == -1 && m.type == type && !blocks(me, m.p[1]) && !blocks(players.get(m.p[1]), me.id())) {
					m.p[2] = me.id();
					begin(m);
					return render(m);
				}
		} else if (player(opponent) == me)
			throw new Fail("wrong user");
		Match m = new Match(nextGame++);
		m.p[1] = me.id();
		m.p[2] = opponent;
		m.type = type;
		m.app = req.path("applicationId").asInt(APP);
		List<Integer> cats = new ArrayList<>(List.of(0, 0, 1, 2, 3, 4, 5, 6, 7));
		Collections.shuffle(cats, random);
		for (int i = 0; i < 9; i++) {
			ObjectNode r = m.rounds.addObject().put("round", i).put("gameId", m.id).put("category", cats.get(i));
			r.putArray("questions");
			r.putArray("player1Answers");
			r.putArray("player2Answers");
			r.put("player1Score", 0).put("player2Score", 0).put("player1Done", false).put("player2Done", false);
		}
		// no question twice in a game: the mixed tiles (category 0) take theirs last
		Set<JsonNode> used = new HashSet<>();
		for (int mixed = 0; mixed < 2; mixed++)
			for (JsonNode r : m.rounds)
				if ((r.get("category").asInt() == 0) == (mixed == 1)) {
					for (int q = 0; q < 3; q++)
						((ArrayNode) r.get("questions")).add(question(r.get("category").asInt(), used));
					((ObjectNode) r).set("bonusQuestion", question(r.get("category").asInt(), used));
				}
		games.put(m.id, m);
		changes++;
		return render(m);
	}

	/** An unused question of the category (0 = any), its answers shuffled. */
	private ObjectNode question(int category, Set<JsonNode> used) {
		List<JsonNode> pool = new ArrayList<>();
		for (JsonNode q : bank)
			if ((category == 0 || q.get("category").asInt() == category) && !used.contains(q))
				pool.add(q);
		JsonNode q = pool.get(random.nextInt(pool.size()));
		used.add(q);
		List<String> answers = new ArrayList<>();
		for (int i = 1; i < 5; i++)
			answers.add(q.get("q").get(i).asText());
		Collections.shuffle(answers, random);
		ObjectNode o = json.createObjectNode().put("id", q.get("id").asLong()).put("category", q.get("category").asInt())
				.put("question", q.get("q").get(0).asText()).put("correctAnswer", answers.indexOf(q.get("q").get(1).asText()));
		answers.forEach(o.putArray("answers")::add);
		return o;
	}

	private void begin(Match m) {
		m.state = 1;
		m.current = 1;
		m.lastUpdated = now();
		m.version++;
		changes++;
	}

	/** The game the request names, which the caller must play in. */
	private Match match(JsonNode req, Player me) {
		Match m = games.get(req.path("game").path("id").asLong());
		if (m == null)
			throw new Fail("entity not found");
		if (m.slot(me.id()) == 0)
			throw new Fail("wrong user");
		return m;
	}

	private ObjectNode render(Match m) {
		ObjectNode o = json.createObjectNode().put("status", "OK").put("cacheKey", m.id + "." + m.version)
				.put("cacheTimestamp", Long.toString(now())).put("id", m.id).put("applicationId", m.app).put("type", m.type)
				.put("state", m.state).put("language", 0).put("currentPlayer", m.current).put("lastUpdated", m.lastUpdated)
				.put("player1TimeLeft", m.timeLeft[1]).put("player2TimeLeft", m.timeLeft[2]).put("lastRoundPlayed", m.last)
				.put("resignedPlayer", m.resigned).put("player1UnreadChats", m.unread[1]).put("player2UnreadChats", m.unread[2]);
		o.set("player1User", pub(m.p[1]));
		o.set("player2User", pub(m.p[2]));
		o.set("chatMessages", m.chat);
		return o.set("rounds", m.rounds);
	}

	/**
	 * The caller's games of one GameListType: requests, invites, running, finished (of this application), other
	 * applications' invites. Its cacheKey names the caller's random searches (the client adds a placeholder to its copy
	 * on each), the games and their versions: the client's copy with that key (the list request's cacheKey) is
	 * answered "CACHE_OK".
	 */
	private ObjectNode list(Player me, int which, JsonNode req) {
		List<Match> all = new ArrayList<>(games.values());
		all.sort(Comparator.comparingLong((Match m) -> -m.lastUpdated));
		ArrayNode list = json.createArrayNode();
		StringBuilder key = new StringBuilder("g").append(me.searches);
		for (Match m : all) {
			int slot = m.slot(me.id());
			boolean here = m.app == APP;
			if (which == 0 ? here && m.state == 0 && slot == 1 : which == 1 ? here && m.state == 0 && slot == 2
					: which < 4 ? here && slot > 0 && m.state == which - 1 : !here && m.state == 0 && slot == 2) {
				list.add(render(m));
				key.append(' ').append(m.id).append('.').append(m.version);
			}
		}
		String status = key.toString().equals(req.path("cacheKey").asText()) ? "CACHE_OK" : "OK";
		return json.createObjectNode().put("status", status).put("cacheKey", key.toString()).put("cacheTimestamp", Long.toString(now()))
				.set("games", list);
	}

	private static boolean done(JsonNode r, int slot) {
		return r.get("player" + slot + "Done").asBoolean();
	}

	private static int score(JsonNode r, int slot) {
		return r.get("player" + slot + "Score").asInt();
	}

	/** Tile owner slot, 0 if none: a lone player owns it with a score above 0; of two, the higher score (equal = nobody). */
	static int owner(JsonNode r) {
		boolean d1 = done(r, 1), d2 = done(r, 2);
		int s1 = d1 ? score(r, 1) : 0, s2 = d2 ? score(r, 2) : 0;
		return s1 > s2 ? 1 : s2 > s1 ? 2 : 0;
	}

	/** A player may play a tile once, unless the other took it with 3. */
	private static boolean playable(JsonNode r, int slot) {
		return !done(r, slot) && !(done(r, 3 - slot) && score(r, 3 - slot) == 3);
	}

	private static boolean canPlay(Match m, int slot) {
		for (JsonNode r : m.rounds)
			if (playable(r, slot))
				return true;
		return false;
	}

	private static int tiles(Match m, int slot) {
		int n = 0;
		for (JsonNode r : m.rounds)
			if (owner(r) == slot)
				n++;
		return n;
	}

	private static boolean line(Match m, int slot) {
		for (int[] l : LINES)
			if (owner(m.rounds.get(l[0])) == slot && owner(m.rounds.get(l[1])) == slot && owner(m.rounds.get(l[2])) == slot)
				return true;
		return false;
	}

	/**
	 * The mover's round: its score is the count of right answers among the three; the second player on a tile whose
	 * three equal the first player's score also gets the bonus question, and one more if it is right. The second player
	 * takes the tile with a higher score. The game ends when a player owns a row, column or diagonal (that player wins)
	 * or when neither can play (more tiles wins, else a tie); otherwise the turn passes, unless the other has no tile
	 * left to play. A blitz mover whose clock (from lastUpdated) ran out loses. A round already posted is taken once.
	 */
	private JsonNode playRound(JsonNode req) {
		Player me = me(req);
		JsonNode posted = req.path("round");
		Match m = games.get(posted.path("gameId").asLong());
		int slot = m == null ? 0 : m.slot(me.id()), index = posted.path("round").asInt(-1);
		if (slot == 0 || index < 0 || index > 8)
			throw new Fail("entity not found");
		ObjectNode r = (ObjectNode) m.rounds.get(index);
		if (done(r, slot))
			return render(m);
		if (m.state != 1 || m.current != slot || !playable(r, slot))
			throw new Fail("wrong user");
		long now = now();
		if (m.type == BLITZ) {
			m.timeLeft[slot] = Math.max(0, m.timeLeft[slot] - (now - m.lastUpdated) / 1000);
			if (m.timeLeft[slot] == 0) {
				finish(m, 3 - slot, slot);
				throw new Fail("time out");
			}
		}
		int first = done(r, 3 - slot) ? score(r, 3 - slot) : -1, score = 0;
		ArrayNode answers = r.putArray("player" + slot + "Answers");
		for (int i = 0; i < 3; i++) {
			JsonNode a = posted.path("player" + slot + "Answers").path(i);
			if (a.isObject())
				answers.add(a);
			score += answer(me, r.get("questions").get(i), a);
		}
		if (score == first && posted.path("bonusAnswer").isObject()) {
			r.set("bonusAnswer", posted.get("bonusAnswer"));
			score += answer(me, r.get("bonusQuestion"), posted.get("bonusAnswer"));
		}
		if (first > 0 && score > first)
			me.steals++;
		r.put("player" + slot + "Score", score).put("player" + slot + "Done", true);
		m.last = index;
		m.lastUpdated = now;
		m.version++;
		changes++;
		int other = 3 - slot;
		if (line(m, slot) || line(m, other))
			finish(m, line(m, slot) ? slot : other, 0);
		else if (canPlay(m, other))
			m.current = other;
		else if (!canPlay(m, slot))
			finish(m, tiles(m, 1) > tiles(m, 2) ? 1 : tiles(m, 2) > tiles(m, 1) ? 2 : 0, 0);
		return render(m);
	}

	/** Counts one answer to the question in the player's stats and wallet: 1 if right. */
	private int answer(Player p, JsonNode q, JsonNode a) {
		boolean right = a.path("answer").asInt(-1) == q.get("correctAnswer").asInt();
		p.questions++;
		p.time += a.path("time").asDouble();
		p.perCategory[q.get("category").asInt()][right ? 0 : 1]++;
		p.run = right ? p.run + 1 : 0;
		p.questionStreak = Math.max(p.questionStreak, p.run);
		if (right)
			p.stars++;
		return right ? 1 : 0;
	}

	/** Ends the game: winner slot (0 = tie), resigned slot (resign or time out, 0 = none); stats and Elo (K 32). */
	private void finish(Match m, int winner, int resigned) {
		m.state = 2;
		m.resigned = resigned;
		m.lastUpdated = now();
		m.version++;
		changes++;
		Player a = players.get(m.p[1]), b = players.get(m.p[2]);
		double result = winner == 1 ? 1 : winner == 2 ? 0 : 0.5;
		int ra = a.user.get("ranking").asInt(), rb = b.user.get("ranking").asInt();
		int delta = (int) Math.round(32 * (result - 1 / (1 + Math.pow(10, (rb - ra) / 400.0))));
		tally(a, b, result, ra + delta);
		tally(b, a, 1 - result, rb - delta);
	}

	private void tally(Player p, Player opponent, double result, int ranking) {
		int[] v = p.versus.computeIfAbsent(opponent.id(), k -> new int[3]);
		p.played++;
		v[result == 1 ? 0 : result == 0 ? 2 : 1]++;
		p.streak = result == 1 ? p.streak + 1 : 0;
		if (result == 0)
			p.lost++;
		if (result == 0.5)
			p.draw++;
		p.user.put("ranking", ranking);
		p.rankingOverTime.addObject().put("ranking", ranking).put("time", now());
	}

	// ---- stats, achievements, candidates, commerce

	private JsonNode stats(Player p, JsonNode game) {
		int most = 0, points = 0, earned = 0;
		for (int[] v : p.versus.values())
			most = Math.max(most, v[0]);
		for (int a = 0; a < ACHIEVEMENTS.length; a++)
			for (int level = 1; level < ACHIEVEMENTS[a].split(" ").length; level++) {
				points += 10 * level;
				if (p.achieved.getOrDefault((a + 1) * 100L + level, json.createObjectNode()).path("completed").asBoolean())
					earned += 10 * level;
			}
		int published = 0;
		for (ObjectNode c : candidates.values())
			if (c.path("creator").asLong() == p.id() && "APPROVE".equals(c.path("status").asText()))
				published++;
		ObjectNode s = cached(json.createObjectNode()).put("userId", p.id()).put("type", game.path("type").asInt())
				.put("language", game.path("language").asInt()).put("matchesPlayed", p.played).put("lost", p.lost).put("draw", p.draw)
				.put("winningStreak", p.streak).put("mostGamesWonAgainstOpponent", most).put("timePlayed", p.time)
				.put("ranking", p.user.get("ranking").asInt()).put("achievementProgress", Double.toString((double) earned / points))
				.put("questions", p.questions).put("questionStreak", p.questionStreak).put("steals", p.steals)
				.put("publishedQuestions", published);
		s.set("rankingOverTime", p.rankingOverTime);
		ArrayNode cats = s.putArray("categoryStats");
		for (int c = 1; c < 8; c++) {
			int[] n = p.perCategory[c];
			cats.addObject().put("categoryId", c).put("correct", n[0]).put("wrong", n[1])
					.put("correctPercentage", n[0] + n[1] == 0 ? 0 : (double) n[0] / (n[0] + n[1]));
		}
		return s;
	}

	private JsonNode achievement(Player p, int a, int level) {
		String[] def = ACHIEVEMENTS[a].split(" ");
		long id = (a + 1) * 100L + level;
		ObjectNode o = json.createObjectNode().put("achievementId", id).put("applicationId", APP).put("name", def[0])
				.put("level", level).put("steps", Long.parseLong(def[level])).put("pointValue", 10 * level).put("order", a);
		JsonNode mine = p.achieved.get(id);
		return o.set("userAchievement", mine != null ? mine
				: json.createObjectNode().put("completed", false).put("stepsComplete", 0).put("totalProgress", 0));
	}

	/** The request's candidate as the caller's, its category named from the category list. */
	private ObjectNode candidate(JsonNode req, Player me) {
		ObjectNode c = req.path("quizEntryCandidate").deepCopy();
		c.put("creator", me.id());
		for (JsonNode cat : categories)
			if (cat.get("categoryId").asInt() == c.path("quizCategory").path("categoryId").asInt())
				c.set("quizCategory", cat);
		return c;
	}

	private ObjectNode ownCandidate(ObjectNode c) {
		ObjectNode old = candidates.get(c.path("id").asLong());
		if (old == null)
			throw new Fail("entity not found");
		if (old.get("creator").asLong() != c.get("creator").asLong() || "APPROVE".equals(old.path("status").asText()))
			throw new Fail("wrong user");
		return old;
	}

	private ArrayNode products() {
		ArrayNode list = json.createArrayNode();
		for (Object[] p : PRODUCTS) {
			ArrayNode prices = list.addObject().put("name", (String) p[0]).put("applicationId", APP).putArray("prices");
			prices.addObject().put("currency", STARS).put("amount", (Integer) p[1]);
			if ((Integer) p[2] > 0)
				prices.addObject().put("currency", STORE).put("amount", (Integer) p[2]);
		}
		return list;
	}

	private long now() {
		return System.currentTimeMillis() + clockShift;
	}
}
