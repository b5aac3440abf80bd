package se.galvolin.davinci.achievement.events;

import se.galvolin.davinci.event.Event;

/**
 * Fired after loading, after updates and when an achievement is marked as seen.
 */
public class AchievementsUpdatedEvent extends Event {
}
