package se.galvolin.davinci.achievement;

import java.util.Collection;
import java.util.Set;

/**
 * Persistent key/value data of one achievement for one user.
 */
public interface AchievementData {
	Object get(String key);

	void put(String key, Object object);

	void remove(String key);

	Collection<Object> values();

	Set<String> keySet();

	Achievement<?> getAchievement();

	long getUserId();
}
