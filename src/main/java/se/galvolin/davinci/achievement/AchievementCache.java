package se.galvolin.davinci.achievement;

import se.galvolin.davinci.connector.domains.AchievementList;

/**
 * Keeps the last achievement list from the server.
 */
public interface AchievementCache {
	/** Null when nothing is cached. */
	AchievementList getAchievementList();

	/** Epoch millis of the last update, 0 when nothing is cached. */
	long lastUpdated();

	void updateAchievementList(AchievementList list);

	void clear();
}
