package se.galvolin.davinci.connector.domains;

import se.galvolin.davinci.connector.Domain;

/**
 * One level of one achievement. Levels of the same achievement share its name; level is 1-based,
 * steps is the level's target and order sorts achievements for display.
 */
public class AchievementDomain extends Domain {

	private long achievementId;
	private int applicationId;
	private String name;
	private int level;
	private long steps;
	private int pointValue;
	private int order;
	private UserAchievement userAchievement;

	public long getAchievementId() { return achievementId; }
	public void setAchievementId(long achievementId) { this.achievementId = achievementId; }
	public int getApplicationId() { return applicationId; }
	public void setApplicationId(int applicationId) { this.applicationId = applicationId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getLevel() { return level; }
	public void setLevel(int level) { this.level = level; }
	public long getSteps() { return steps; }
	public void setSteps(long steps) { this.steps = steps; }
	public int getPointValue() { return pointValue; }
	public void setPointValue(int pointValue) { this.pointValue = pointValue; }
	public int getOrder() { return order; }
	public void setOrder(int order) { this.order = order; }
	public UserAchievement getUserAchievement() { return userAchievement; }
	public void setUserAchievement(UserAchievement userAchievement) { this.userAchievement = userAchievement; }

	/**
	 * The user's progress on the level; totalProgress is the share of all points, 0 to 1.
	 */
	public static class UserAchievement {

		private boolean completed;
		private long stepsComplete;
		private float totalProgress;

		public boolean isCompleted() { return completed; }
		public void setCompleted(boolean completed) { this.completed = completed; }
		public long getStepsComplete() { return stepsComplete; }
		public void setStepsComplete(long stepsComplete) { this.stepsComplete = stepsComplete; }
		public float getTotalProgress() { return totalProgress; }
		public void setTotalProgress(float totalProgress) { this.totalProgress = totalProgress; }
	}
}
