/*
 * Completes when a quiz game passed to update has exactly nine rounds in which at least one player
 * is done.
 */
package se.galvolin.quizcross.achievements.items;

import se.galvolin.davinci.achievement.Achievement;
import se.galvolin.davinci.connector.domains.Round;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;

public class LockDownAchievement  extends Achievement<QuizGame> {

	public LockDownAchievement() {
		super(QuizGame.class);
	}

	@Override
	public void update(QuizGame parameter) {
		int numUsed = 0;
		for (Round round : parameter.getRounds()) {
			if(round.isPlayer1Done() || round.isPlayer2Done()){
				numUsed++;
			}
		}
		
		// Exactly nine; a game with any other count of used rounds does not complete it.
		if (numUsed == 9){
			this.setStepsCompleted(1L);
		}
	}
}
