/*
 * Looks up the stored data one user keeps for one achievement.
 */
package se.galvolin.davinci.achievement;

public interface AchievementDataProvidier {
	AchievementData getAchievementData(long userId, Achievement<?> achievement);
}
