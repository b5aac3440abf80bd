package se.galvolin.davinci.achievement;

/**
 * Binds a server achievement name to the Achievement class that tracks it.
 */
public class AchievementRegister {

	private String name;
	private Class<? extends Achievement<?>> achievementClass;

	public AchievementRegister(String name, Class<? extends Achievement<?>> achievementClass) {
		this.name = name;
		this.achievementClass = achievementClass;
	}

	public String getName() {
		return name;
	}

	public Class<? extends Achievement<?>> getAchievementClass() {
		return achievementClass;
	}
}
