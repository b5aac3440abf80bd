/*
 * Sets up process-wide state when the quiz app starts: native helpers, shared settings and the
 * DaVinci game-server client with its caches and stored settings. Only when the device is online
 * does it then register achievements, add error fallbacks and an unlock listener, optionally route
 * library logging, and move premium purchases out of an older SQLite database. Any exception or
 * link error in that sequence stops the remaining steps and sets a static flag that other screens
 * can read. The ad handler is set up afterwards in every case. Static flags and preference-backed
 * tracking of active games are exposed to the rest of the app.
 */
package se.galvolin.quizcross;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.adconfigdefault.QuizCrossAdConfigDefault;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.QuizCategory;
import se.galvolin.davinci.UIThreadExecutor;
import se.galvolin.davinci.achievement.Achievement;
import se.galvolin.davinci.achievement.AchievementRegister;
import se.galvolin.davinci.achievement.FileAchievementCache;
import se.galvolin.davinci.achievement.PlayerStatAchievementRegister;
import se.galvolin.davinci.achievement.events.AchievementUnlockEvent;
import se.galvolin.davinci.cache.FileCache;
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.ServerException;
import se.galvolin.davinci.connector.SettingTryHardStorage;
import se.galvolin.davinci.connector.domains.AchievementDomain;
import se.galvolin.davinci.connector.domains.PlayerStats;
import se.galvolin.davinci.connector.domains.quizcross.CategoryStats;
import se.galvolin.davinci.connector.domains.quizcross.QuizPlayerStats;
import se.galvolin.davinci.event.Listener;
import se.galvolin.davinci.util.ExceptionFallback;
import se.galvolin.davinci.util.Log;
import se.galvolin.davinci.util.Logger;
import se.galvolin.davinci.util.Native;
import se.galvolin.quizcross.achievements.items.FriendlyAchievement;
import se.galvolin.quizcross.achievements.items.LockDownAchievement;
import se.galvolin.quizcross.achievements.items.NoTimeToWasteAchievement;
import se.galvolin.quizcross.achievements.items.TieAchievement;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.events.ForceUpgradeEvent;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.social.facebook.tools.FacebookHelper;
import se.galvolin.quizcross.util.AdCodeAssets;
import se.galvolin.quizcross.util.AdJsonParser;
import se.galvolin.quizcross.util.Random;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.util.davincisettings.BooleanSetting;
import se.galvolin.quizcross.util.davincisettings.LongSetting;
import se.galvolin.quizcross.util.davincisettings.StringSetting;
import se.galvolin.quizcross.util.davincisettings.TokenSetting;

public class MagQuiz extends Application {
	private static String tag = "MagQuiz";
	/**
	 * Static fields reset whenever the process is recreated, so this starts as true on every fresh
	 * launch until a caller clears it through setReboot.
	 */
	private static boolean reboot = true;
	// If the application has problems loading libraries
	private static boolean problemOccuredWhileLoadingLibraries = false;
	// A flag that tells us if we have loaded the prices yet.
	private static boolean pricesLodaded = false;

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			Native.initNatives(new Random());
			// Must run before initializeDaVinci, which reads the language, premium SKU and user
			// profile from SharedSettings.
			SharedSettings.init(this);
			initializeDaVinci();
			// When offline, DaVinci is still initialized but achievements, listeners, logging and
			// the legacy premium check are skipped until a later start finds a connection.
			if (Toolkit.isOnline(this)) {
				registerAchievements();
				setupListenersForErrors();
				setupListenerForUnlockedAchievements();
				// Maps each library log level to the matching Toolkit helper; any level other than
				// DEBUG, WARNING or SEVERE falls to the default branch and is dropped.
				if (Statics.DAVINCI_LOGGING) {
					Log.setLogger(new Logger() {
						@Override
						public void log(Logger.Level level, String tag, String msg) {
							switch (level) {
							case DEBUG:
								Toolkit.Logd(tag, msg);
								break;
							case WARNING:
								Toolkit.Logw(tag, msg);
								break;
							case SEVERE:
								Toolkit.Loge(tag, msg);
								break;
							default:
								break;
							}
						}

						@Override
						public void log(Logger.Level level, String tag, String msg, Throwable thrown) {
							switch (level) {
							case DEBUG:
								Toolkit.Logd(tag, msg, thrown);
								break;
							case WARNING:
								Toolkit.Logw(tag, msg, thrown);
								break;
							case SEVERE:
								Toolkit.Loge(tag, msg, thrown);
								break;
							default:
								break;
							}
						}
					});
				}

				// DaVinci.init has already read premiumSku, so a purchase migrated here reaches
				// that init flag only on a later start, although SharedSettings holds it at once.
				setLegacyPremiumUser();
			} else {
				Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
			}
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			setProblemOccuredWhileLoadingLibraries(true);
		} catch (Exception e) {
			e.printStackTrace();
			setProblemOccuredWhileLoadingLibraries(true);
		}

		// Kept outside the try so ads are configured even after a failed or offline start.
		initializeAdHandler();
	}

	private void initializeAdHandler() {
		AdHandler.initAdHandler(this, 
				Toolkit.readAppVersion(this), 
				new AdJsonParser(), 
				new QuizCrossAdConfigDefault(), 
				new AdCodeAssets());

		// Premium users get the handler created but disabled straight away.
		if (Toolkit.isPremium()) AdHandler.getInstance().disable();
	}

	private void initializeDaVinci() {
		String version = Toolkit.readAppVersion(this);
		String serverUrl;
		// LIVE_SERVER picks the default endpoint; the davinci.url system property, when set,
		// overrides either choice.
		if (Statics.LIVE_SERVER)  serverUrl = "https://davincigameserver.appspot.com/api/";
		else                      serverUrl = "https://davinci-staging.appspot.com/api/";
		serverUrl = System.getProperty("davinci.url", serverUrl);

		// Delete old caches
		try {
			// Versioned cache names are used below, so files under these unversioned names are
			// removed on every start. File.delete returns false for a missing file, and any
			// Throwable is swallowed so cleanup cannot stop initialization.
			new File(getCacheDir(), "cache.data").delete();
			new File(getCacheDir(), "achievementCache.data").delete();
		} catch (Throwable t) {
			// ignore
		}

		// The version sent to the server has "-beta" stripped ("3.2-beta" becomes "3.2"), while
		// the user-agent keeps the full string. The last argument is true only when the stored
		// premium SKU equals "adfree_and_stats".
		DaVinci.init(
				serverUrl,
				se.galvolin.davinci.Application.QUIZCROSS,
				version.replace("-beta", ""),
				SharedSettings.getLanguage(this).getLangCode(),
				"Android/QuizCross/" + version,
				new UIThreadExecutor(),
				new FileCache(se.galvolin.davinci.Application.QUIZCROSS, new File(getCacheDir(), "cache_v_26")),
				new FileAchievementCache(new File(getCacheDir(), "achievementCache_v_26.data")),
				new SettingTryHardStorage(new StringSetting("TRYHARDSTORAGE", "")),
				SharedSettings.premiumSku.get().equals("adfree_and_stats")
		);

		// Each setting pairs a storage key with its default value. USERNAME and PASSWORD default
		// to empty, CACHE_ID to -1 and AUTOLOGIN to false.
		DaVinci.implementSettings(
				new BooleanSetting("AUTOLOGIN", false),
				new StringSetting("USERNAME", ""),
				new StringSetting("PASSWORD", ""),
				new LongSetting("CACHE_ID", -1L),
				SharedSettings.userProfile,
				new TokenSetting("MAIN_TOKENS")
		);
	}

	private void registerAchievements() {
		// Each player-stat register links an identifier to a function that turns the player's
		// stats into completed steps. The casts assume the stats object is a QuizPlayerStats.
		DaVinci.getAchievementManager().registerAchievements(
				// First of all, the player stats
				playerStatRegister("VIKING", new PlayerStatAchievementRegister.StepsCompletedProvider() {
					@Override public long getStepsCompleted(PlayerStats stat) {
						return ((QuizPlayerStats)stat).getSteals();
					}
				}),
				playerStatRegister("HOOKED_QC", new PlayerStatAchievementRegister.StepsCompletedProvider() {
					@Override public long getStepsCompleted(PlayerStats stat) {
						return stat.getMatchesPlayed();
					}
				}),
				playerStatRegister("ON_FIRE", new PlayerStatAchievementRegister.StepsCompletedProvider() {
					@Override public long getStepsCompleted(PlayerStats stat) {
						return stat.getWinningStreak();
					}
				}, true),
				playerStatRegister("EXTRATERRESTRIAL", new PlayerStatAchievementRegister.StepsCompletedProvider() {
					@Override public long getStepsCompleted(PlayerStats stat) {
						return ((QuizPlayerStats)stat).getQuestionStreak();
					}
				}, true),
				playerStatRegister("SPELLBOUND", new PlayerStatAchievementRegister.StepsCompletedProvider() {
					@Override public long getStepsCompleted(PlayerStats stat) {
						return (int) stat.getTimePlayed();
					}
				}),
				playerStatRegister("FIRST_OF_MANY", new PlayerStatAchievementRegister.StepsCompletedProvider() {
					@Override public long getStepsCompleted(PlayerStats stat) {
						return stat.getWon();
					}
				}),
				playerStatRegister("THE_AUTHOR", new PlayerStatAchievementRegister.StepsCompletedProvider() {
					@Override public long getStepsCompleted(PlayerStats stat) {
						return ((QuizPlayerStats)stat).getPublishedQuestions();
					}
				}),
				playerStatRegister("CORRECT_GEOGRAPHY", new CategoryProgressHandler(QuizCategory.GEOGRAPHY)),
				playerStatRegister("CORRECT_SCIENCE", new CategoryProgressHandler(QuizCategory.SCIENCE)),
				playerStatRegister("CORRECT_MISC", new CategoryProgressHandler(QuizCategory.MISC)),
				playerStatRegister("CORRECT_SPORTS", new CategoryProgressHandler(QuizCategory.SPORTS)),
				playerStatRegister("CORRECT_MUSIC", new CategoryProgressHandler(QuizCategory.MUSIC)),
				playerStatRegister("CORRECT_HISTORY", new CategoryProgressHandler(QuizCategory.HISTORY)),
				playerStatRegister("CORRECT_MOVIES", new CategoryProgressHandler(QuizCategory.MOVIES)),
				playerStatRegister("THE_BOMB", new PlayerStatAchievementRegister.StepsCompletedProvider() {
					// THE_BOMB reads the same won count as FIRST_OF_MANY, so both progress from
					// identical input.
					@Override public long getStepsCompleted(PlayerStats stat) {
						return stat.getWon();
					}
				}),

				// Custom achievements
				register("TIE_QC", TieAchievement.class),
				register("LOCK_DOWN", LockDownAchievement.class),
				register("NO_TIME_TO_WASTE", NoTimeToWasteAchievement.class),
				register("FRIENDLY_QC", FriendlyAchievement.class)
				);
	}

	private void setupListenersForErrors() {
		// Connection failures show a short toast and print the stack trace instead of being passed
		// on.
		DaVinci.getExecutor().setConnectorExceptionFallback(new ExceptionFallback<ConnectorException>() {
			@Override public void onException(ConnectorException exception) {
				Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
				exception.printStackTrace();
			}
		});

		DaVinci.getExecutor().setServerExceptionFallback(new ExceptionFallback<ServerException>() {
			@Override public void onException(ServerException exception) {
				// Only FORCE_UPGRADE is acted on, by firing a ForceUpgradeEvent for listeners
				// elsewhere; every other server message is ignored here.
				switch (exception.getServerMessage()) {
				case FORCE_UPGRADE:
					DaVinci.getEventHandler().callEvent(new ForceUpgradeEvent());
					break;
				default:
					break;
				}
			}
		});
	}

	private void setupListenerForUnlockedAchievements() {
		DaVinci.registerGlobalListener(AchievementUnlockEvent.class, new Listener<AchievementUnlockEvent>() {
			@Override            
			public void onEvent(AchievementUnlockEvent event) {
				// Report the unlocked achievement to Facebook
				if (DaVinci.getUser() != null){
					Toolkit.Logd(tag, "DAVINCI USER WAS OK :)");

					Achievement<?> achievement = event.getAchievement();
					AchievementDomain post;
					// At max level report the current level, otherwise the level before the current one
					if (achievement.getMaxLevel() == achievement.currentLevel())   post = achievement.getCurrentLevel();
					else                                                           post = achievement.getLevel(achievement.currentLevel() - 1);

					Toolkit.Logd(tag, "********************** I unlocked the achievement of " + post.getName());

					// Needs the user id, which is why the whole report is skipped when no DaVinci
					// user is signed in.
					FacebookHelper.reportAchievementUnlocked(getApplicationContext(), post, DaVinci.getUser().getUserId());

				} else {
					Toolkit.Logd(tag, "DAVINCI USER IS NULL !!!");
				}
			}
		});
	}

	// Check if user has bought premium in the past when premium was added
	// using SQLite in app. If so activate the premium mode and delete the SQLite database and the
	// journal file if there is any.
	private void setLegacyPremiumUser() {
		boolean activatePremium = false;
		// Any database whose name ends in "quiz.db" is checked. One purchase row in any of them is
		// enough to activate premium.
		for (String databaseFile : databaseList()) {
			if (databaseFile.endsWith("quiz.db")) {
				try {
					// Mode 0 is private mode; no cursor factory is given.
					SQLiteDatabase db = this.openOrCreateDatabase(databaseFile, 0, null);
					Cursor c = db.rawQuery("SELECT * FROM purchaseitem", new String[] {});
					if (c.getCount() > 0) {
						activatePremium = true;
					}
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after the try, so the database is deleted even when opening or querying it
				// failed, and the check happens at most once per file.
				deleteDatabase(databaseFile);
			} else if (databaseFile.endsWith("quiz.db-journal")) {
				// We may have a rollback journal
				deleteDatabase(databaseFile);
			}
		}
		// Both the feature flag and the SKU are set. The SKU is the value DaVinci.init compares
		// against on later starts.
		if (activatePremium) {
			// Activate premium
			SharedSettings.setFeatureBought(this, "adfree_and_stats", true);
			SharedSettings.premiumSku.set("adfree_and_stats");
		}
	}

	/**
	 * Remember that an active game has been created.
	 * @param gameId id of the game
	 */
	public void rememberActiveGame(int gameId) {
		// Key is "GameId" followed by the id, so game 42 is stored as "GameId42"; commit writes
		// synchronously before returning.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.edit().putBoolean("GameId" + gameId, true).commit();
	}

	/**
	 * Forget an active game
	 * @param gameId id of the game
	 * @return true if the game id was forgotten.
	 */
	public boolean forgetActiveGame(int gameId) {
		boolean forgotten = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns false for unknown ids without touching preferences, so forgetting the same game
		// twice yields true then false.
		if (pref.getBoolean("GameId" + gameId, false)) {
			pref.edit().remove("GameId" + gameId).commit();
			forgotten = true;
		}
		return forgotten;
	}

	public static void setReboot(boolean restart) {
		MagQuiz.reboot = restart;
	}

	public static boolean isReboot() {
		return reboot;
	}

	/**
	 * Set to true by onCreate when any startup step threw.
	 */
	public static boolean getProblemOccuredWhileLoadingLibraries() {
		return problemOccuredWhileLoadingLibraries;
	}

	public static void setProblemOccuredWhileLoadingLibraries(boolean problemOccuredWhileLoadingLibraries) {
		MagQuiz.problemOccuredWhileLoadingLibraries = problemOccuredWhileLoadingLibraries;
	}

	public static boolean isPricesLodaded() {
		return pricesLodaded;
	}

	public static void setPricesLodaded(boolean pricesLodedad) {
		pricesLodaded = pricesLodedad;
	}

	/**
	 * Registers an achievement whose behaviour comes from its own class, found by identifier.
	 */
	private static AchievementRegister register(String identifier, Class<? extends Achievement<?>> achievement) {
		return new AchievementRegister(identifier, achievement);
	}

	/**
	 * Uses the library's default steps-needed handling and discreteness setting.
	 */
	private static PlayerStatAchievementRegister playerStatRegister(String identifier, PlayerStatAchievementRegister.StepsCompletedProvider stepsCompletedHandler) {
		return new PlayerStatAchievementRegister(identifier, stepsCompletedHandler);
	}

	private static PlayerStatAchievementRegister playerStatRegister(String identifier, PlayerStatAchievementRegister.StepsCompletedProvider stepsCompletedHandler, boolean becauseThoseAreCoolAndMustBeDiscrete) {
		// Same as the two-argument form but supplies the default steps-needed provider explicitly
		// so the discreteness flag can be passed.
		return new PlayerStatAchievementRegister(identifier, stepsCompletedHandler, new Achievement.DefaultStepsNeededProvider(), becauseThoseAreCoolAndMustBeDiscrete);
	}

	/**
	 * Reports progress as the number of correct answers in one category, e.g. 12 correct SCIENCE
	 * answers give 12 steps. A category with no stats yet counts as 0.
	 */
	private static class CategoryProgressHandler implements PlayerStatAchievementRegister.StepsCompletedProvider {
		QuizCategory category;

		CategoryProgressHandler(QuizCategory category) {
			this.category = category;
		}

		@Override
		public long getStepsCompleted(PlayerStats stat) {
			CategoryStats catStat = ((QuizPlayerStats)stat).getCategoryStats(category);
			return catStat == null ? 0 : catStat.getCorrect();
		}
	}
}
