/*
 * Completes in a single step when GameHelper reports the finished game as a tie; any other result
 * leaves progress untouched.
 */
package se.galvolin.quizcross.achievements.items;

import se.galvolin.davinci.achievement.Achievement;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.quizcross.game.tools.GameHelper;

public class TieAchievement extends Achievement<QuizGame> {

	public TieAchievement() {
		super(QuizGame.class);
	}

	@Override
	public void update(QuizGame parameter) {
		GameHelper.GameResult result = GameHelper.getFinishedResult(parameter);
		if(result == GameHelper.GameResult.TIE)
			this.setStepsCompleted(1L);
	}
}
