package se.galvolin.davinci.achievement.events;

import se.galvolin.davinci.event.Event;

/**
 * Fired once the achievements are loaded.
 */
public class AchievementsInitiatedEvent extends Event {
}
