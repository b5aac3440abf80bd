/*
 * Checks how AchievementManager turns updates into completed levels, reports and new-achievement
 * marks, using an achievement list served from memory. Each manager gets an executor whose
 * scheduleRequest only records the request in sent, and an event handler that runs listeners at
 * once, so every effect is visible right after the call. load starts initialisation, waits for the
 * AchievementsUpdatedEvent that ends it, and then clears the events seen so far. The tests then
 * inspect sent, events, the cache's cleared flag and the token marks.
 */
package se.galvolin.davinci.achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.Platform;
import se.galvolin.davinci.achievement.events.AchievementUnlockEvent;
import se.galvolin.davinci.achievement.events.AchievementsUpdatedEvent;
import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.RequestExecutor;
import se.galvolin.davinci.connector.Session;
import se.galvolin.davinci.connector.domains.AchievementDomain;
import se.galvolin.davinci.connector.domains.AchievementList;
import se.galvolin.davinci.connector.domains.PlayerStats;
import se.galvolin.davinci.connector.domains.quizcross.QuizPlayerStats;
import se.galvolin.davinci.connector.requests.RequestReportAchievement;
import se.galvolin.davinci.event.Event;
import se.galvolin.davinci.event.EventHandler;
import se.galvolin.davinci.setting.AbstractTokenSetting;
import se.galvolin.davinci.util.Identifiable;

public class AchievementManagerTest {

	/**
	 * Achievement fed with step counts, where each update adds to the steps already completed.
	 */
	public static class Counter extends Achievement<Integer> {
		public Counter() { super(Integer.class); }

		@Override
		public void update(Integer steps) { setStepsCompleted(getStepsCompleted() + steps); }
	}

	/**
	 * Marks are built from the setting key, the achievement's simple class name, its universal id
	 * and the token, and are kept in a set so a pull removes the mark and reports whether it was
	 * there.
	 */
	static class Tokens extends AbstractTokenSetting {
		Set<String> marks = new HashSet<String>();

		Tokens() { super("t"); }

		private String mark(Identifiable i, String token) { return key + i.getClass().getSimpleName() + i.getUniversalId() + token; }
		@Override public boolean pullToken(Identifiable i, String token) { return marks.remove(mark(i, token)); }
		@Override public void putToken(Identifiable i, String token) { marks.add(mark(i, token)); }
		@Override public boolean hasToken(Identifiable i, String token) { return marks.contains(mark(i, token)); }
	}

	/**
	 * Serves the given list and keeps any replacement; clear only raises a flag, so a test can see
	 * that the manager asked for it while the list stays.
	 */
	static class MemoryCache implements AchievementCache {
		AchievementList list;
		boolean cleared;

		MemoryCache(AchievementList list) { this.list = list; }

		@Override public AchievementList getAchievementList() { return list; }
		@Override public long lastUpdated() { return System.currentTimeMillis(); }
		@Override public void updateAchievementList(AchievementList list) { this.list = list; }
		@Override public void clear() { cleared = true; }
	}

	final List<DomainRequest<?>> sent = new ArrayList<DomainRequest<?>>();
	final List<Event> events = new ArrayList<Event>();
	CountDownLatch loaded;
	MemoryCache cache;

	/**
	 * One level of an achievement, with an empty user part so no steps are recorded yet.
	 */
	private static AchievementDomain level(String name, long id, int level, long steps, int points, int application) {
		AchievementDomain domain = new AchievementDomain();
		domain.setName(name);
		domain.setAchievementId(id);
		domain.setLevel(level);
		domain.setSteps(steps);
		domain.setPointValue(points);
		domain.setApplicationId(application);
		domain.setUserAchievement(new AchievementDomain.UserAchievement());
		return domain;
	}

	/** COUNT with targets 10, 20, 30 (given out of order), a level of another app and an unregistered name. */
	private static AchievementList counterList() {
		AchievementList list = new AchievementList();
		// Levels come in the order 2, 1, 3, so level 1 with id 10 must be found even though it is
		// not first. Level 4 belongs to application 1 and OTHER has no register, so neither counts
		// toward COUNT.
		list.setAchievements(new ArrayList<AchievementDomain>(Arrays.asList(level("COUNT", 11, 2, 20, 30, 4), level("COUNT", 10, 1, 10, 10, 4),
				level("COUNT", 12, 3, 30, 60, 4), level("COUNT", 13, 4, 40, 0, 1), level("OTHER", 20, 1, 1, 100, 4))));
		return list;
	}

	private AchievementManager manager(AchievementList list, Tokens tokens, AchievementRegister register) {
		Session session = new Session(0, Application.QUIZCROSS, "key", Platform.TEST, "1", "en", false);
		session.setUserId(5);
		APIConnector connector = new APIConnector("http://localhost/api/", Application.QUIZCROSS, session, "test", null);
		// Listeners run on the calling thread.
		EventHandler handler = new EventHandler(Runnable::run);
		// Requests are recorded, never sent, and their callbacks are never called.
		RequestExecutor executor = new RequestExecutor(connector, Runnable::run, null, handler) {
			@Override
			public <T extends Domain> void scheduleRequest(DomainRequest<T> request, RequestCallback<T> callback) {
				sent.add(request);
			}
		};
		handler.registerListener(AchievementUnlockEvent.class, events::add);
		handler.registerListener(AchievementsUpdatedEvent.class, events::add);
		// Loading ends with AchievementsInitiatedEvent and then AchievementsUpdatedEvent.
		CountDownLatch latch = loaded = new CountDownLatch(1);
		// Counts down on the first AchievementsUpdatedEvent, which marks the end of loading.
		handler.registerListener(AchievementsUpdatedEvent.class, e -> latch.countDown());
		cache = new MemoryCache(list);
		AchievementManager manager = new AchievementManager(Application.QUIZCROSS, cache, executor, handler);
		manager.setTokenSetting(tokens);
		manager.registerAchievements(register);
		return manager;
	}

	private void load(AchievementManager manager) throws InterruptedException {
		manager.initAchievements();
		assertTrue(loaded.await(5, TimeUnit.SECONDS));
		// Events from loading are dropped so each test sees only the ones its own updates cause.
		events.clear();
	}

	@Test
	public void reachingTargetsCompletesLevelsReportsAndMarksNew() throws Exception {
		Tokens tokens = new Tokens();
		AchievementManager manager = manager(counterList(), tokens, new AchievementRegister("COUNT", Counter.class));
		load(manager);
		Counter counter = manager.getAchievement(Counter.class);
		// Three levels, because the level of application 1 is not counted.
		assertEquals(3, counter.getMaxLevel());
		// The universal id is that of level 1, which is 10, even though that level comes second in
		// the list.
		assertEquals(10L, counter.getUniversalId());
		// Five steps stay below the first target of 10, so nothing is reported and the cache is
		// not cleared.
		manager.updateAchievement(Counter.class, 5);
		assertTrue(sent.isEmpty());
		assertFalse(cache.cleared);
		events.clear();
		// Now at 25 steps, targets 10 and 20 are passed, giving two reports; 30 is not reached, so
		// the current level is 3.
		manager.updateAchievement(Counter.class, 20);
		assertEquals(2, sent.size());
		AchievementDomain first = ((RequestReportAchievement) sent.get(0)).getAchievement();
		assertEquals(1, first.getLevel());
		assertEquals(10, first.getUserAchievement().getStepsComplete());
		// 0.4 is 40 of the 100 points across the three counted levels (10 + 30 + 60), earned by
		// levels 1 and 2 (10 + 30); the same 40 is the manager's total.
		assertEquals(0.4f, first.getUserAchievement().getTotalProgress(), 0.001);
		assertEquals(3, counter.currentLevel());
		assertEquals(40, manager.getTotalProgress());
		assertTrue(events.get(0) instanceof AchievementUnlockEvent);
		// Completing a level makes the manager clear the achievement cache.
		assertTrue(cache.cleared);
		assertTrue(counter.isNewAchievement());
		// The only mark left is key t, class Counter, id 10 and token NEW5.
		assertEquals(new HashSet<String>(Arrays.asList("tCounter10NEW5")), tokens.marks);
	}

	@Test
	public void earlyUpdatesWaitForLoadAndNewMarkOutlivesTheManager() throws Exception {
		Tokens tokens = new Tokens();
		AchievementRegister register = new AchievementRegister("COUNT", Counter.class);
		AchievementManager before = manager(counterList(), tokens, register);
		// The update arrives before initAchievements, so nothing is sent yet; it is applied once
		// loading finishes and reaches the first target of 10.
		before.updateAchievement(Counter.class, 10);
		assertTrue(sent.isEmpty());
		load(before);
		assertEquals(1, sent.size());
		// A second manager sharing the same token store still sees the achievement as new.
		AchievementManager next = manager(counterList(), tokens, register);
		load(next);
		Counter counter = next.getAchievement(Counter.class);
		assertEquals(1, next.getNewAchievementsCount());
		// Marking it old removes the mark from the shared store and raises an
		// AchievementsUpdatedEvent.
		counter.markAchievementAsOld();
		assertEquals(0, next.getNewAchievementsCount());
		assertTrue(events.get(0) instanceof AchievementsUpdatedEvent);
		assertTrue(tokens.marks.isEmpty());
	}

	@Test
	public void discreteStatProgressBelowTheTargetCountsZero() throws Exception {
		AchievementList list = new AchievementList();
		// Targets 3 and 5 for a stat read from the winning streak.
		list.setAchievements(new ArrayList<AchievementDomain>(Arrays.asList(level("STREAK", 1, 1, 3, 10, 4), level("STREAK", 2, 2, 5, 10, 4))));
		AchievementManager manager = manager(list, null, new PlayerStatAchievementRegister("STREAK", PlayerStats::getWinningStreak, new Achievement.DefaultStepsNeededProvider(), true));
		load(manager);
		Achievement<?> streak = manager.getAchievement("STREAK");
		QuizPlayerStats stats = new QuizPlayerStats();
		stats.setWinningStreak(4);
		// A streak of 4 passes only target 3, so level 1 is reported and level 2 becomes current.
		manager.updateAchievements(PlayerStats.class, stats);
		assertEquals(2, streak.currentLevel());
		assertEquals(1, sent.size());
		// The same stat again stays below the next target of 5, and the steps read as 0 rather
		// than 4.
		manager.updateAchievements(PlayerStats.class, stats);
		assertEquals(0, streak.getStepsCompleted());
	}
}
