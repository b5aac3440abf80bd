/*
 * Holds the library's global state in static fields and wires its components together. init must
 * run first: it builds the event handler, an API connector with a fresh session, the request
 * executor, the cache refresher and the achievement manager, then registers the stored global
 * listeners. implementSettings then supplies persistent settings and relies on init having run.
 * loginUser, updateUser and logoutUser change the logged-in user and keep the session, cache and
 * achievement state in step. logoutUser rebuilds every component by calling init again with the
 * previous configuration.
 */
package se.galvolin.davinci;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import se.galvolin.davinci.achievement.AchievementCache;
import se.galvolin.davinci.achievement.AchievementDataProvidier;
import se.galvolin.davinci.achievement.AchievementManager;
import se.galvolin.davinci.achievement.AchievementRegister;
import se.galvolin.davinci.cache.Cache;
import se.galvolin.davinci.cache.RefreshCacheHandler;
import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.RequestExecutor;
import se.galvolin.davinci.connector.ServerException;
import se.galvolin.davinci.connector.Session;
import se.galvolin.davinci.connector.TryHardStorage;
import se.galvolin.davinci.connector.domains.FriendList;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.GameList;
import se.galvolin.davinci.connector.domains.Settings;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.requests.user.RequestUpdateUser;
import se.galvolin.davinci.event.Event;
import se.galvolin.davinci.event.EventHandler;
import se.galvolin.davinci.event.Listener;
import se.galvolin.davinci.setting.AbstractBooleanSetting;
import se.galvolin.davinci.setting.AbstractIntegerSetting;
import se.galvolin.davinci.setting.AbstractLongSetting;
import se.galvolin.davinci.setting.AbstractStringSetting;
import se.galvolin.davinci.setting.AbstractTokenSetting;
import se.galvolin.davinci.util.Identifiable;

/**
 * Static access class. Access important components and listeners from here.
 *
 */
public final class DaVinci {

	/**
	 * Makes a second init call throw; logoutUser clears it so that init can run again.
	 */
	private static boolean inited = false;

	//Executors
	private static Executor callbackExecutor;

	//Listeners
	private static EventHandler eventHandler;

	//Connector
	private static APIConnector connector;
	private static RequestExecutor requestExecutor;
	private static RefreshCacheHandler refreshCacheHandler;
	private static AchievementManager achievementManager;

	//User & login info
	private static boolean loggedIn = false;
	private static User loggedInUser;

	//Settings
	private static AbstractStringSetting username, password;
	private static AbstractBooleanSetting canAutologin;
	private static AbstractTokenSetting mainTokenSetting;
	private static AbstractLongSetting cacheId;

	private static Application application;
	private static Settings serverSettings;

	/**
	 * Global listeners kept for the life of the process; each init registers every one of them
	 * with the newly created event handler.
	 */
	private static List<ListenerPair<?>> listeners = new ArrayList<ListenerPair<?>>();

	public static void init(String url,
							Application application,
							String version,
							String lang,
							String userAgent, Executor callbackExecutor,
							Cache cache,
							AchievementCache achievementCache, TryHardStorage tryHardStorage, boolean premium)
	{
		if(inited)
			throw new IllegalStateException("DaVinci is already initiated.");
		inited = true;
		DaVinci.application = application;
		DaVinci.callbackExecutor = callbackExecutor;
		DaVinci.eventHandler = new EventHandler(callbackExecutor);
		// The session starts with user id 0 and no session key; loginUser fills in both.
		DaVinci.connector = new APIConnector(url, application, new Session(0, application, null, Platform.ANDROID, version, lang, premium), userAgent, cache);
		DaVinci.requestExecutor = new RequestExecutor(connector, callbackExecutor, tryHardStorage, eventHandler);
		DaVinci.refreshCacheHandler = new RefreshCacheHandler(requestExecutor, eventHandler);
		// This relies on application being set above, because getServerSettings may create the
		// application's Settings subclass here. The refresh time is multiplied by 1000, so 60
		// becomes 60000.
		DaVinci.refreshCacheHandler.setInterval(getServerSettings().getMainRefreshTime()*1000);
		DaVinci.achievementManager = new AchievementManager(application, achievementCache, requestExecutor, eventHandler);
		// mainTokenSetting holds whatever implementSettings stored earlier, as after logoutUser;
		// on the first init it is still unset until implementSettings passes it on.
		DaVinci.achievementManager.setTokenSetting(mainTokenSetting);

		for(ListenerPair p : listeners)
			p.register();
	}

	/**
	 * Requires init to have run, since it uses achievementManager and connector. The stored
	 * settings stay in place across the re-init done by logoutUser.
	 */
	public static void implementSettings(	AbstractBooleanSetting autologin,
											AbstractStringSetting username,
											AbstractStringSetting password,
											AbstractLongSetting cacheId,
											AbstractIntegerSetting userprofile,
											AbstractTokenSetting mainTokenSetting)
	{
		//Login setting
		canAutologin = autologin;
		DaVinci.username = username;
		DaVinci.password = password;
		DaVinci.cacheId = cacheId;
		DaVinci.mainTokenSetting = mainTokenSetting;
		DaVinci.achievementManager.setTokenSetting(mainTokenSetting);
		connector.getSession().setUserProfileSetting(userprofile);
	}

	public static APIConnector getConnector() {
		return connector;
	}

	public static EventHandler getEventHandler()
	{
		return eventHandler;
	}

	public static RequestExecutor getExecutor()
	{
		return requestExecutor;
	}

	public static RefreshCacheHandler getRefreshCacheHandler() {
		return refreshCacheHandler;
	}

	public static Session getSession()
	{
		return connector.getSession();
	}

	public static AchievementManager getAchievementManager()
	{
		return achievementManager;
	}

	/**
	 * Get the logged in user.
	 */
	public static User getUser() {
		return loggedInUser;
	}

	/**
	 * Checks if the user locally has enabled autologin.
	 */
	public static boolean isLoggedInLocally() {
		return (canAutologin != null) && (canAutologin.get());
	}

	/**
	 * Has user successfully logged in?
	 */
	public static boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * The setting storing the autologin username, as given to
	 * {@link #implementSettings}. Returns {@code null} if not set.
	 */
	public static AbstractStringSetting getUsername() {
		return username;
	}

	/**
	 * The setting storing the autologin password, as given to
	 * {@link #implementSettings}. Returns {@code null} if not set.
	 */
	public static AbstractStringSetting getPassword() {
		return password;
	}

	/**
	 * Log in a user.
	 * @param user The user to log in.
	 */
	public static void loginUser(User user) {
		// The session key is moved from the user into the connector session and then cleared on
		// the user object, so loggedInUser does not carry it.
		if(user.getSession() == null)
			throw new IllegalArgumentException("User must have a session key.");
		connector.getSession().setSessionKey(user.getSession());
		connector.getSession().setUserId(user.getUserId());
		user.setSession(null);
		loggedInUser = user;
		loggedIn = true;
		// cacheId must already be set by implementSettings. When cached data belongs to a
		// different user id, the response cache and achievement cache are cleared and a forced
		// refresh is triggered before achievements are initialised.
		if (cacheId.get() != user.getUserId()) {
			getConnector().getCache().clear();
			cacheId.set(user.getUserId());
			getRefreshCacheHandler().trigger(true);
			achievementManager.getAchievementCache().clear();
		}
		achievementManager.initAchievements();
	}

	/**
	 * Enables autologin for the current logged in user.
	 * @param setUsername The username of the user to log in
	 * @param setPassword The password of the user to log in
	 */
	public static void enableAutologin(String setUsername, String setPassword) {
		// The autologin, username and password settings must all have been supplied through
		// implementSettings.
		canAutologin.set(true);
		username.set(setUsername);
		password.set(setPassword);
	}

	/**
	 * Disables autologin for the current logged in user and clears the autologin credentials.
	 */
	public static void disableAutoLogin() {
		canAutologin.set(false);
		username.set("");
		password.set("");
	}

	/**
	 * Logs out user and initiates DaVinci again.
	 * @param onDone This runnable will be run after the new user is initiated.
	 */
	public static void logoutUser(final Runnable onDone) {

		// The executor shutdown can block and throw InterruptedException, so it runs on its own
		// thread; the state reset and the re-init are posted to callbackExecutor.
		new Thread("Logout-Thread") {

			@Override
			public void run() {
				try {
					requestExecutor.shutdown();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				//Clear username & password from cache as we log out.
				disableAutoLogin();

				// These components are captured before init replaces them, so the new instance
				// reuses the same session values, cache and achievement data.
				final Session session = connector.getSession();
				final Cache cache = getConnector().getCache();
				final AchievementRegister[] achievementRegisters = getAchievementManager().getRegisters();
				final AchievementCache achievementCache = getAchievementManager().getAchievementCache();
				final AchievementDataProvidier achievementDataProvidier = getAchievementManager().getDataProvidier();
				callbackExecutor.execute(new Runnable() {

					@Override
					public void run() {
						// inited is cleared so init does not throw. init then gets the old
						// executor's callback executor and try-hard storage; serverSettings is not
						// reset and stays as it was.
						loggedIn = false;
						loggedInUser = null;
						inited = false;
						init(connector.getURL(), session.getApplication(), session.getVersion(), session.getLang(), connector.getUserAgent(), requestExecutor.getCallbackExecutor(), cache, achievementCache, requestExecutor.getTryHardStorage(), session.isPremium());
						// The registers and the data provider move onto the new achievement
						// manager that init just created.
						getAchievementManager().registerAchievements(achievementRegisters);
						getAchievementManager().setDataProvidier(achievementDataProvidier);
						onDone.run();
					}
				});

			}
		}.start();

	}

	/**
	 * Set logged in user.
	 */
	public static void setUser(User user) {
		loggedInUser = user;
	}

	/**
	 * Server settings for the client. use this if you've updated the server
	 * settings.
	 */
	public static void setServerSettings(Settings settings) {
		serverSettings = settings;
		refreshCacheHandler.setInterval(serverSettings.getMainRefreshTime()*1000);
	}

	/**
	 * Lazily instantiates the application's mapped Settings class through its no-argument
	 * constructor, e.g. RuzzleSettings for RUZZLE; any reflection failure is rethrown as a
	 * RuntimeException.
	 */
	public static Settings getServerSettings() {
		if(serverSettings == null) {
			try {
				serverSettings = application.domainConversion(Settings.class).newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return serverSettings;
	}

	public static User getCachedFriend(long userId) {
		// The FriendList is cached under a null key; with no list cached the result is null.
		FriendList list = connector.getCache().getCacheEntry(FriendList.class, null);
		if(list != null)
			return list.getUser(userId);
		return null;
	}

	public static void updateUser(final User user)
	{
		// Only the logged-in user may be updated: a differing id throws, and a logged-in user must
		// exist for the comparison.
		if(user.getUserId()!=getUser().getUserId())
			throw new IllegalArgumentException("");
		// The change is applied before the request is sent; on connector or server errors
		// loggedInUser is restored to lastUser before the default handling runs.
		final User lastUser = loggedInUser;
		loggedInUser = user;
		getExecutor().scheduleRequest(new RequestUpdateUser(user), new RequestCallback<User>(){
			@Override
			public void received(DomainRequest<User> request, User response)
			{
				// On success the updated username and password are stored and autologin is
				// switched on.
				enableAutologin(getUser().getUsername(), getUser().getPassword());
			}

			@Override
			public boolean onConnectorException(ConnectorException e)
			{
				loggedInUser = lastUser;
				return super.onConnectorException(e);
			}

			@Override
			public boolean onServerException(ServerException e)
			{
				loggedInUser = lastUser;
				return super.onServerException(e);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static List<Game> getCachedGameList(GameListType type)
	{
		// If no list of this type is cached, an empty one of that type is created and cached, so
		// the caller gets a list rather than null.
		GameList list = getConnector().getCache().getCacheEntry(GameList.class, type);
		if(list == null)
		{
			list = new GameList();
			list.setType(type);
			getConnector().getCache().doCache(GameList.class, list);
		}
		return (List<Game>) list.getGames();
	}

	public static Game getCachedGame(long gameId) {
		return getConnector().getCache().getCacheEntry(Game.class, gameId);
	}

	/**
	 * The three token methods delegate to mainTokenSetting, which implementSettings must have set.
	 */
	public static boolean pullToken(Identifiable identifiable, String token) {
		return mainTokenSetting.pullToken(identifiable, token);
	}

	public static void putToken(Identifiable identifiable, String token) {
		mainTokenSetting.putToken(identifiable, token);
	}

	public static boolean hasToken(Identifiable identifiable, String token) {
		return mainTokenSetting.hasToken(identifiable, token);
	}

	/**
	 * The pair is always kept for later inits; it is registered at once only when init has already
	 * run, and otherwise by the next init.
	 */
	public static<T extends Event> void registerGlobalListener(Class<T> eventClass, Listener<T> listener) {
		ListenerPair<T> pair = new ListenerPair<T>();
		pair.eventClass = eventClass;
		pair.listener = listener;
		listeners.add(pair);
		if(inited)
			pair.register();
	}

	private static class ListenerPair<T extends Event> {
		Class<T> eventClass;
		Listener<T> listener;

		/**
		 * Raw casts let the pair reach registerListener; eventClass and listener share the same T,
		 * as registerGlobalListener builds them.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		void register() {
			getEventHandler().registerListener((Class)eventClass, (Listener)listener);
		}
	}
}
