/*
 * Wraps the achievement levels the server sends. One achievement can appear once per level.
 */
package se.galvolin.davinci.connector.domains;

import java.util.List;

import se.galvolin.davinci.connector.Domain;

public class AchievementList extends Domain {

	private List<AchievementDomain> achievements;

	public List<AchievementDomain> getAchievements() { return achievements; }
	public void setAchievements(List<AchievementDomain> achievements) { this.achievements = achievements; }
}
