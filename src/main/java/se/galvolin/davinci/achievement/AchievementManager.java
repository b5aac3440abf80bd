package se.galvolin.davinci.achievement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.achievement.events.AchievementUnlockEvent;
import se.galvolin.davinci.achievement.events.AchievementsInitiatedEvent;
import se.galvolin.davinci.achievement.events.AchievementsUpdatedEvent;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.RequestExecutor;
import se.galvolin.davinci.connector.domains.AchievementDomain;
import se.galvolin.davinci.connector.domains.AchievementList;
import se.galvolin.davinci.connector.requests.RequestListAchievements;
import se.galvolin.davinci.connector.requests.RequestReportAchievement;
import se.galvolin.davinci.event.EventHandler;
import se.galvolin.davinci.setting.AbstractTokenSetting;

/** Manages all achievements for this application */
public class AchievementManager {
	/**
	 * Tokens are this prefix plus the user id, so "new" marks are kept per user.
	 */
	private static final String NEW_ACHIEVEMENT_TOKEN = "NEW";

	private AchievementDataProvidier dataProvidier;
	
	private AbstractTokenSetting tokenSetting;

	/** Contains all the achievements that we have right now */
	private Map<String, Achievement<?>> achievements = new HashMap<String, Achievement<?>>();
	
	/** Contains all class based achievements */
	private Map<Class<?>, Achievement<?>> classMappedAchievements = new HashMap<Class<?>, Achievement<?>>();
	
	/** Contains all achievements with the same parameter type */
	private Map<Class<?>, List<Achievement<?>>> parameterMappedAchievements = new HashMap<Class<?>, List<Achievement<?>>>();
	
	/** The achievements executor to do tasks */
	private ExecutorService updaterExecutor = Executors.newSingleThreadExecutor();
	
	/** Registers that is under this Application */
	private Map<String, AchievementRegister> registers = new HashMap<String, AchievementRegister>();

	/**
	 * Updates requested before loading ends wait here and run in order once loading ends.
	 */
	private LinkedList<Runnable> notifies = new LinkedList<Runnable>();
	/**
	 * Keeps insertion order, so new achievements are listed in the order they were unlocked.
	 */
	private LinkedHashSet<Achievement<?>> newAchievement = new LinkedHashSet<Achievement<?>>();
	
	private AtomicBoolean initiationRunning = new AtomicBoolean(), inited = new AtomicBoolean();;
	
	private Application application;

	private AchievementCache achievementCache;

	private RequestExecutor requestExecutor;
	
	private EventHandler eventHandler;
	

	public AchievementManager(Application application, AchievementCache achievementCache, RequestExecutor requestExecutor, EventHandler eventHandler) {
		this.application = application;
		this.achievementCache = achievementCache;
		this.requestExecutor = requestExecutor;
		this.eventHandler = eventHandler;
	}

	/**
	 * <h1>Only this method should be used to init all achievements!</h1>
	 * The connector session must be logged in as a user. If the cache holds an AchievementList
	 * that was updated within the last hour, the achievements are loaded from the cache.
	 * Otherwise the list of achievements is requested from the server and stored in the cache.
	 */
	public void initAchievements() {
		// compareAndSet lets only one caller start loading, even when calls overlap.
		if (!isInitiated() && initiationRunning.compareAndSet(false, true)) {

			// Checked on the caller's thread, before anything is queued, so the caller gets the
			// exception directly.
			if(requestExecutor.getConnector().getSession().getUserId() == 0) {
				initiationRunning.set(false);
				throw new IllegalStateException("The APIConnector is not logged in as a user yet!");
			}

			//Run the initiation on the updater executor
			updaterExecutor.execute(new Runnable() {
				@Override
				public void run() {
					AchievementList list = achievementCache.getAchievementList();
					//We have a cache, load it!
					if (list != null && achievementCache.lastUpdated() > System.currentTimeMillis() - 1000 * 3600) {
						loadAchievements(list);
					} else {
						//Request a new list
						requestExecutor.scheduleRequest(new RequestListAchievements(), new RequestCallback<AchievementList>(updaterExecutor) {
							@Override
							public void received(DomainRequest<AchievementList> request, AchievementList response) {
								achievementCache.updateAchievementList(response);
								loadAchievements(response);
							}
						});
					}
				}
			});
		}
	} 
	
	public AchievementDataProvidier getDataProvidier() {
		return dataProvidier;
	}
	
	public void setDataProvidier(AchievementDataProvidier dataProvidier) {
		this.dataProvidier = dataProvidier;
	}

	private void loadAchievements(AchievementList list) {
		// Each domain is one level of one achievement, so several domains can share a name and all
		// go to the same instance.
		for (Iterator<AchievementDomain> itr = list.getAchievements().iterator(); itr.hasNext();) {
			AchievementDomain domain = itr.next();

			//Only handle the achievements of this application
			if(domain.getApplicationId() == application.getIdentifier()) {
				Achievement<?> achievement = achievements.get(domain.getName());
				if(achievement == null) {
					AchievementRegister register = registers.get(domain.getName());

					// Domains whose name has no register are skipped.
					if(register == null) continue;

					// The achievement class needs a public no-arg constructor. Reflection failures
					// are rethrown unchecked.
					try { achievement = (Achievement<?>) register.getAchievementClass().newInstance();} 
					catch (Exception e) { throw (RuntimeException)new RuntimeException().initCause(e); }

					// All player-stat achievements share one class, so they are kept out of the
					// class map. Their register's steps provider replaces the default one set by
					// the constructor.
					if(register instanceof PlayerStatAchievementRegister) {
						((PlayerStatAchievement)achievement).register = (PlayerStatAchievementRegister)register;
						achievement.stepsNeededProvider = ((PlayerStatAchievementRegister)register).getStepsNeededProvider();
					} else {
						// Holds one instance per class. A second name with the same class replaces
						// the earlier entry.
						classMappedAchievements.put(achievement.getClass(), achievement);
					}
					
					achievement.manager = this; //Set its manager
					achievement.name = domain.getName(); //Set its name

					//Map out the achievements
					achievements.put(domain.getName(), achievement);

					//Map out the parameter classes
					List<Achievement<?>> achievements = parameterMappedAchievements.get(achievement.getParameterClass());
					if(achievements == null) {
						achievements = new ArrayList<Achievement<?>>();
						parameterMappedAchievements.put(achievement.getParameterClass(), achievements);
					}

					achievements.add(achievement);
				}

				// Levels are added in server order and sorted after the whole list is read.
				achievement.levels.add(domain); //Add the levels domain
			}
		}

		//Sort the level order and init all achievements after all achievements is loaded
		for (Iterator<Achievement<?>> itr = achievements.values().iterator(); itr.hasNext();) {
			Achievement<?> achievement = itr.next();
			Collections.sort(achievement.levels, new Comparator<AchievementDomain>() {
				@Override
				public int compare(AchievementDomain o1, AchievementDomain o2) {
					return Integer.valueOf(o1.getLevel()).compareTo(o2.getLevel());
				}
			});
			//If the token settings are active and we have an existing id in the token we need to filter and check (after sorting, as the id is the first level's)
			if(tokenSetting != null && tokenSetting.hasToken(achievement, generateToken())) {
				newAchievement.add(achievement);
			}
			achievement.init();
		}
		
		// Set before draining, so updates requested from now on run directly instead of joining
		// the queue.
		synchronized (notifies) {
			inited.set(true); //Mark as true
		}
		// Queued updates run here in order. A single AchievementsUpdatedEvent follows instead of
		// one per update.
		for (Iterator<Runnable> itr = notifies.iterator(); itr.hasNext();) {
			itr.next().run();
			itr.remove();
		}
		
		//put the inited event into the handler
		eventHandler.callEvent(new AchievementsInitiatedEvent());
		eventHandler.callEvent(new AchievementsUpdatedEvent());
	}
	
	/** Get all registers mapped by name */
	public AchievementRegister[] getRegisters() {
		return registers.values().toArray(new AchievementRegister[0]);
	}

	/** Get the achievement cache that this {@link AchievementManager} is using */
	public AchievementCache getAchievementCache() {
		return achievementCache;
	}

	/** Get the Achievement {@link AbstractTokenSetting} provider 
	 * @return the tokenSetting */
	public AbstractTokenSetting getTokenSetting() {
		return tokenSetting;
	}

	/** Set the Achievement {@link AbstractTokenSetting} provider 
	 * @param tokenSetting the tokenSetting to set */
	public void setTokenSetting(AbstractTokenSetting tokenSetting) {
		this.tokenSetting = tokenSetting;
	}

	/** Return true if the {@link AchievementManager} can be used, false if this manager is not ready yet. 
	 * Use {@link AchievementsInitiatedEvent} to get a callback when the achievement is ready */
	public boolean isInitiated() {
		return inited.get();
	}
	
	/** Register new achievements to be updated with important {@link AchievementDomain} information we need */
	public void registerAchievements(AchievementRegister... registers) {
		for (int i = 0; i < registers.length; i++) {
			AchievementRegister achievementRegister = registers[i];
			this.registers.put(achievementRegister.getName(), achievementRegister);
		}
	}
	
	/** Get all achievements. Returns a "empty" achievement list If this {@link AchievementManager} is not ready. 
	 * {@link #getNewAchievements()} will return the achievements that currently are not shown. */
	public List<Achievement<?>> getAchievements() {
		List<Achievement<?>> achievement;
		// Before loading ends this is a new empty list.
		if (!inited.get()) {
			achievement = new ArrayList<Achievement<?>>();
		} else {
			achievement = new ArrayList<Achievement<?>>(achievements.values());
			Collections.sort(achievement, new Comparator<Achievement<?>>() {
				@Override
				public int compare(Achievement<?> o1, Achievement<?> o2) {
					// Sorted by the order of each achievement's current level. Every loaded
					// achievement has at least one level, so getCurrentLevel is not null here.
					return Integer.valueOf(o1.getCurrentLevel().getOrder()).compareTo(o2.getCurrentLevel().getOrder());
				}
			});
		}
		return achievement;
	}
	
	/** Get a achievement by name */
	public Achievement<?> getAchievement(String name) {
		return achievements.get(name);
	}

	/** Get a achievement by class */
	@SuppressWarnings("unchecked")
	public <T extends Achievement<?>> T getAchievement(Class<T> achievementClass) {
		// Player-stat achievements are not in this map, so looking them up by class gives null.
		return (T) classMappedAchievements.get(achievementClass);
	}
		
	/** Update a single achievement async 
	 * @param achievementClass the achievement class to update 
	 * @param parameter the parameter sent to the achievement */
	public <P, T extends Achievement<P>> void updateAchievementAsync(final Class<T> achievementClass, final P parameter) {
		// Runs on the single updater thread, so it is ordered after loading and after other async
		// calls.
		updaterExecutor.execute(new Runnable() {
			@Override
			public void run() {
				updateAchievement(achievementClass, parameter);
			}
		});
	}

	/** Update a single achievement
	 * @param achievementClass the achievement class to update 
	 * @param parameter the parameter sent to the achievement */
	public <P, T extends Achievement<P>> void updateAchievement(final Class<T> achievementClass, final P parameter) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				Achievement<P> ach = getAchievement(achievementClass);
				if(ach != null) {
					ach.update(parameter);
					// True when at least one level was newly completed. The cache is cleared so
					// the next init fetches completion state from the server.
					if(updateAchievement(ach)) {
						eventHandler.callEvent(new AchievementUnlockEvent(ach));
						getAchievementCache().clear();
					}
				}
			}
		};
		// Once loaded this runs on the calling thread. Before that it is queued.
		synchronized (notifies) {
			if(!inited.get()) {
				notifies.add(run);
				return;
			}
		}
		run.run(); eventHandler.callEvent(new AchievementsUpdatedEvent());
	}
	
	/** Update all achievements async 
	 * @param parameterClass the parameter class sent in 
	 * @param parameter the object of this class */
	public <T> void updateAchievementsAsync(final Class<T> parameterClass, final T parameter) {
		updaterExecutor.execute(new Runnable() {
			@Override
			public void run() {
				updateAchievements(parameterClass, parameter);
			}
		});
	}

	/** Update all achievements
	 * @param parameterClass the parameter class sent in 
	 * @param parameter the object of this class */
	public <T> void updateAchievements(final Class<T> parameterClass, final T parameter) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// The key must match the parameter class exactly; achievements registered under a
				// superclass or subclass are not found.
				List<Achievement<?>> all = parameterMappedAchievements.get(parameterClass);
				if(all != null) {
					for (Achievement<?> achievement : all) {
						@SuppressWarnings("unchecked")
						Achievement<T> temp = (Achievement<T>) achievement;
						temp.update(parameter);

						if(updateAchievement(achievement)) {
							eventHandler.callEvent(new AchievementUnlockEvent(achievement));
							getAchievementCache().clear();
						}
					}
				}
			}
		};
		synchronized (notifies) {
			if(!inited.get()) {
				notifies.add(run);
				return;
			}
		}
		run.run(); eventHandler.callEvent(new AchievementsUpdatedEvent());
	}

	/** Unlock a {@link SingleUnlockAchievement}
	 * @param achievementClass the achievement class to unlock */
	public void unlockSingleAchievement(final Class<? extends SingleUnlockAchievement> achievementClass) {
		// The Void parameter is always null.
		updateAchievement(achievementClass, null);
	}
	
	
	/** Get the completed share of all achievement points as a percentage */
	public int getTotalProgress() {
		// max sums the points of completed levels and totalPoints sums all points. For example, 30
		// of 120 gives 25.
		int totalPoints = 0;
		int max = 0;
		for (Achievement<?> achievement : achievements.values()) {
			for (AchievementDomain level : achievement.getLevels()) {
				if(level.getUserAchievement().isCompleted()) {
					max += level.getPointValue();
				}

				totalPoints += level.getPointValue();
			}
		}
		// Floor keeps 100 for when everything is completed. With no points, 0/0 is NaN, and
		// casting it gives 0.
		return (int) Math.floor( 100.0f * ((float)max / (float)totalPoints));
	}

	/** Update a single achievement */
	boolean updateAchievement(Achievement<?> achievement) {
		boolean updated = true;
		List<AchievementDomain> update = new ArrayList<AchievementDomain>(1);
		// One call can complete several levels. With targets 10, 20 and 30 and a total of 25,
		// levels 1 and 2 complete. Each level stores its own target, not the total.
		for (Iterator<AchievementDomain> itr = achievement.getLevels().iterator(); itr.hasNext();) {
			AchievementDomain level = itr.next();
			if(!level.getUserAchievement().isCompleted()) { 
				long steps = achievement.getStepsNeeded(level.getLevel());
				if(achievement.getStepsCompleted() >= steps) {
					level.getUserAchievement().setStepsComplete(steps);
					level.getUserAchievement().setCompleted(true);
					update.add(level);
				}
			}
		}
		
		if(update.size() > 0) {
			// Computed after marking, so it includes the newly completed levels. The value is a
			// fraction from 0 to 1.
			final float progress = getTotalProgress() / 100.0f;
			for (Iterator<AchievementDomain> itr = update.iterator(); itr.hasNext();) {
				AchievementDomain domain = itr.next();
				domain.getUserAchievement().setTotalProgress(progress);
				// Reported with no callback, so the result of the report is not observed here.
				requestExecutor.scheduleRequest(new RequestReportAchievement(domain), null);
			}
			newAchievement.add(achievement); //First we add it as a new achievement
			// The token persists the "new" mark until markAchievementAsOld removes it.
			if(tokenSetting != null) tokenSetting.putToken(achievement, generateToken()); //Then we store its token
		} else {
			updated = false;
		}
		
		return updated;
	}
	
	private String generateToken() {
		return NEW_ACHIEVEMENT_TOKEN + getUserId();
	}
	
	private long getUserId() {
		return requestExecutor.getConnector().getSession().getUserId();
	}

	/** Get new achievements for this Manager. If we have none then returns a empty list. 
	 * As soon as a achievement has been marked as read it wont appear here next time */
	public Set<Achievement<?>> getNewAchievements() {
		// A copy, so callers can iterate while the set changes.
		return new LinkedHashSet<Achievement<?>>(newAchievement);
	}
	
	/** Get the count of new achievements */
	public int getNewAchievementsCount() {
		return newAchievement.size();
	}
	
	/** Return if a achievement is new and should be draw as new */
	boolean isNewAchievement(Achievement<?> achievement) {
		return newAchievement.contains(achievement);
	}

	/** Mark a achievement as seen */
	void markAchievementAsOld(Achievement<?> achievement) {
		// The token is removed even if the achievement was not in the set.
		if(tokenSetting != null) tokenSetting.pullToken(achievement, generateToken());
		if(newAchievement.remove(achievement)) {
			eventHandler.callEvent(new AchievementsUpdatedEvent());
		}
	}
	

	/** Get data that is mapped to this Achievement. This should be used to store any persistent data of this achievement between sessions */
	AchievementData getAchievementData(Achievement<?> achievement) {
		// A data provider must be set before any achievement calls getData.
		return dataProvidier.getAchievementData(getUserId(), achievement);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Shutdown still lets already queued tasks finish.
		updaterExecutor.shutdown();
	}
}
