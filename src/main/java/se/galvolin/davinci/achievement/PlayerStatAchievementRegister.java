package se.galvolin.davinci.achievement;

import se.galvolin.davinci.connector.domains.PlayerStats;

/** 
 * Registers a {@link PlayerStatAchievement}, an achievement type that uses the {@link PlayerStats} provided by davinci to send new achievements.
 * See {@link AchievementManager#updateAchievements(Class, Object)} for documentation on how it is triggered. 
 */
public class PlayerStatAchievementRegister extends AchievementRegister {
	/**
	 * Computes a total from the stats, not an increment. The total replaces the achievement's
	 * steps completed.
	 */
	private StepsCompletedProvider progressHandler;
	private boolean discrete;
	/**
	 * On load, AchievementManager puts this provider on the achievement in place of the default
	 * one.
	 */
	private Achievement.StepsNeededProvider neededProvider;

	/** 
	 * Creates a new register for {@link PlayerStats} based achievements
	 * 
	 * @param name the name of the register
	 * @param progressHandler the handler that receives all new PlayerStats information
	 * @param neededProvider the steps needed provider
	 * @param discrete if this achievement should count own its own each time or if it is discrete (like "Run a marathon", "Never took a break"). Discrete achievements wont resume.
	 */
	public PlayerStatAchievementRegister(String name, StepsCompletedProvider progressHandler, Achievement.StepsNeededProvider neededProvider, boolean discrete) {
		// Every register uses the same PlayerStatAchievement class. The name alone tells them
		// apart.
		super(name, PlayerStatAchievement.class);
		this.progressHandler = progressHandler;
		this.discrete = discrete;
		this.neededProvider = neededProvider;
	}
	
	/** 
	 * Creates a new register for {@link PlayerStats} based achievements
	 * 
	 * @param name the name of the register
	 * @param progressHandler the handler that receives all new PlayerStats information
	 * @param neededProvider the steps needed provider
	 */
	public PlayerStatAchievementRegister(String name, StepsCompletedProvider progressHandler, Achievement.StepsNeededProvider neededProvider) {
		// Not discrete by default, so partial progress is kept.
		this(name, progressHandler, neededProvider, false);
	}
	
	/** 
	 * Creates a new register for {@link PlayerStats} based achievements
	 * 
	 * @param name the name of the register
	 * @param progressHandler the handler that receives all new PlayerStats information
	 */
	public PlayerStatAchievementRegister(String name, StepsCompletedProvider progressHandler) {
		// The default provider reads each level's target from its domain.
		this(name, progressHandler, new Achievement.DefaultStepsNeededProvider());
	}

	public StepsCompletedProvider getStepsCompletedProvider() {
		return progressHandler;
	}

	public Achievement.StepsNeededProvider getStepsNeededProvider() {
		return neededProvider;
	}

	/** If this achievement is only discrete */
	public boolean isDiscrete() {
		return discrete;
	}
	
	/** Provides the steps completed based on PlayerStats feedback */
	public interface StepsCompletedProvider {
		/** 
		 * Provide the total steps completed based on the given {@link PlayerStats}
		 * @param stats the stats that was send in to the achievement
		 */
		public long getStepsCompleted(PlayerStats stats);
	}
}
