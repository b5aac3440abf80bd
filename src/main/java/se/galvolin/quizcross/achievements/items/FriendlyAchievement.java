/*
 * Single-unlock achievement that adds nothing to the base class beyond a debug log line in its
 * constructor.
 */
package se.galvolin.quizcross.achievements.items;

import se.galvolin.davinci.achievement.SingleUnlockAchievement;
import se.galvolin.quizcross.util.Toolkit;

public class FriendlyAchievement extends SingleUnlockAchievement {
	public FriendlyAchievement(){
		Toolkit.Logd("FriendlyAchievement", "I achieved FriendlyAchievement");
	}
}
