package se.galvolin.davinci.achievement.events;

import se.galvolin.davinci.achievement.Achievement;
import se.galvolin.davinci.event.Event;

/**
 * Fired when an update completed at least one new level of the achievement.
 */
public class AchievementUnlockEvent extends Event {

	private Achievement<?> achievement;

	public AchievementUnlockEvent(Achievement<?> achievement) {
		this.achievement = achievement;
	}

	public Achievement<?> getAchievement() {
		return achievement;
	}
}
