package se.galvolin.davinci.achievement;

import se.galvolin.davinci.connector.domains.PlayerStats;

/** 
 * This class specifies a special achievement type that uses the {@link PlayerStats} provided by davinci to send new achievements.
 * See {@link AchievementManager#updateAchievements(Class, Object)} for documentation on how it is triggered. 
 */
public class PlayerStatAchievement extends Achievement<PlayerStats> {
	
	/**
	 * Set by AchievementManager when it loads the achievement. update needs it.
	 */
	PlayerStatAchievementRegister register;

	public PlayerStatAchievement() {
		super(PlayerStats.class);
	}

	@Override
	public void update(PlayerStats parameter) {
		long stepsCompleted = register.getStepsCompletedProvider().getStepsCompleted(parameter);
		// Discrete progress below the current level's target counts as zero, so partial progress
		// is not kept. For example, a target of 42 and a stat of 30 give 0.
		if(register.isDiscrete() && stepsCompleted < getStepsNeeded(currentLevel())) {
			stepsCompleted = 0;
		}
		setStepsCompleted(stepsCompleted);
	}

}
