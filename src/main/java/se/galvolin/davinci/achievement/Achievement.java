package se.galvolin.davinci.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.galvolin.davinci.connector.domains.AchievementDomain;
import se.galvolin.davinci.util.Identifiable;

/** 
 * An Achievement
 * 
 * @param <T> the parameter type for this achievement
 */
public abstract class Achievement<T> implements Identifiable {
	/**
	 * Null until AchievementManager loads this achievement. Until then reportAchievement,
	 * isNewAchievement, getData and markAchievementAsOld throw NullPointerException.
	 */
	AchievementManager manager;
	
	/** The internal name of this achievement */
	String name;

	/**
	 * One running total shared by all levels. Each level compares it against its own steps needed.
	 */
	private long stepsCompleted;

	/** The levels of this achievement */
	List<AchievementDomain> levels = new ArrayList<AchievementDomain>();

	private Class<T> parameterClass;
	
	StepsNeededProvider stepsNeededProvider;
	
	/** 
	 * Default constructor
	 * 
	 * @param parameterClass the parameter class that we are using in this achievement
	 * @param stepsNeededProvider the steps needed provider
	 */
	public Achievement(Class<T> parameterClass, StepsNeededProvider stepsNeededProvider) {
		this.parameterClass = parameterClass;
		this.stepsNeededProvider = stepsNeededProvider;
	}
	
	/** 
	 * Creates an achievement with a {@link DefaultStepsNeededProvider} steps needed provider
	 * 
	 * @param parameterClass the parameter class that we are using in this achievement
	 */
	public Achievement(Class<T> parameterClass) {
		this(parameterClass, new DefaultStepsNeededProvider());
	}

	/** Called when the internal add process is finished and it is time to initiate any custom parameters */
	public void init() {
	}

	/** Get the Steps that has been taken towards this Achievement */
	public long getStepsCompleted() {
		return stepsCompleted;
	}

	/** Set the Steps that has been taken towards this Achievement */
	public void setStepsCompleted(long steps) {
		stepsCompleted = steps;
	}

	@Override
	public Object getUniversalId() {
		// The id comes from the first level. After loading the levels are sorted ascending, so
		// this is the lowest level. It throws if there are no levels.
		return levels.get(0).getAchievementId();
	}

	/** Get the name of this achievement */
	public final String getName() {
		return name;
	}

	/** Get a specific level in the Achievement */
	public final AchievementDomain getLevel(int level) {
		// Levels are 1-based: level 1 is index 0. This relies on the sorted, gap-free level list.
		return levels.get(level - 1);
	}

	/** Get the steps needed for this level to complete this achievement */
	public long getStepsNeeded(int level) {
		return stepsNeededProvider.stepsNeeded(this, level);
	}
	
	/** Get the current level that this Achievement is at */
	public final AchievementDomain getCurrentLevel() {
		// Returns the first level that is not completed. When every level is completed it returns
		// the last, highest level. With no levels it returns null.
		AchievementDomain last = null;
		for (Iterator<AchievementDomain> iterator = levels.iterator(); iterator.hasNext();) {
			last = iterator.next();
			if(!last.getUserAchievement().isCompleted()) {
				break;
			}
		}
		return last;
	}

	/** Get the Max level that this Achievement can be upgraded to */
	public final int getMaxLevel() {
		return levels.size();
	}

	/** Get the parameter class that is used for this achievement */
	public Class<T> getParameterClass() {
		return parameterClass;
	}

	/** Get the Level Domain objects */
	public final List<AchievementDomain> getLevels() {
		return levels;
	}

	/** Tell the {@link AchievementManager} that we want to update our progress  */
	public final void reportAchievement() {
		manager.updateAchievement(this);
	}

	/** Shortcut for {@code getCurrentLevel().getLevel()} */
	public final int currentLevel() {
		return getCurrentLevel().getLevel();
	}

	/** Is this a new achievement that the user has never looked at? */
	public final boolean isNewAchievement() {
		return manager.isNewAchievement(this);
	}
	
	/** Returns the mapping for this achievement. To read/write custom values to store between sessions. */
	public AchievementData getData() {
		return manager.getAchievementData(this);
	}

	/** Mark this achievement as already seen */
	public final void markAchievementAsOld() {
		manager.markAchievementAsOld(this);
	}
	
	@Override
	public int hashCode() {
		// Hash and equality use only the name, so two instances with the same name are equal. The
		// name stays null until the manager loads the achievement.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Achievement<?> other = (Achievement<?>)obj;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		return true;
	}

	/** 
	 * Update this achievements value. If you want to let in new values use e.g {@link #setStepsCompleted(long)} or {@code setStepsCompleted(getStepsCompleted() + 1)} 
	 * to add to current value.
	 * 
	 * @param parameter the parameter that sent in by e.g calling {@link AchievementManager#updateAchievements(Class, Object)} method
	 */
	public abstract void update(T parameter);
	
	public static final class DefaultStepsNeededProvider implements StepsNeededProvider {
		@Override
		public long stepsNeeded(Achievement<?> achievement, int level) {
			// Reads the target from the level's own domain. The level number must be between 1 and
			// getMaxLevel().
			return achievement.getLevel(level).getSteps();
		}
	}
	
	/** If you wish to use SINGLE multiplcation on your achievement, take a look at {@link LevelScalingStepsNeededProvider} */
	public static interface StepsNeededProvider {
		long stepsNeeded(Achievement<?> achievement, int level);
	}
	
	/** Provides the steps needed as {@code level * scale} */
	public static final class LevelScalingStepsNeededProvider implements StepsNeededProvider {
		
		/** The scale to multiply */
		private long scale;
		
		/** 
		 * Scales the step needed with a static number
		 * 
		 * @param scale the scale to multiply
		 */
		public LevelScalingStepsNeededProvider(long scale) {
			this.scale = scale;
		}
		
		@Override
		public long stepsNeeded(Achievement<?> achievement, int level) {
			// The int level is widened to long before multiplying. For example, scale 5 gives 5,
			// 10 and 15 for levels 1 to 3.
			return level * scale;
		}
	}
}
