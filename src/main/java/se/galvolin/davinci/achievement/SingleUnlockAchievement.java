package se.galvolin.davinci.achievement;

/**
 * Takes no parameter. Each update sets a fixed steps total instead of adding to it.
 */
public abstract class SingleUnlockAchievement extends Achievement<Void> {
	/**
	 * -1 means use the steps needed for level 1.
	 */
	private int stepsToSet = -1;

	/**
	 * Unlocks the first level by setting the steps completed to the steps needed for it.
	 */
	public SingleUnlockAchievement() {
		super(Void.class);
	}

	/**
	 * Sets the number of steps completed to {@code stepsToSet} on update
	 * @param stepsToSet the number of steps completed to set
	 */
	public SingleUnlockAchievement(int stepsToSet) {
		super(Void.class);
		this.stepsToSet = stepsToSet;
	}

	@Override
	public final void update(Void parameter) {
		if(stepsToSet == -1) {
			// Meets exactly level 1's target. Repeated calls set the same value, so they complete
			// nothing new.
			setStepsCompleted(getStepsNeeded(1));
		}else{
			// A fixed total. It can complete several levels at once if it reaches their targets.
			setStepsCompleted(stepsToSet);
		}
	}

}
