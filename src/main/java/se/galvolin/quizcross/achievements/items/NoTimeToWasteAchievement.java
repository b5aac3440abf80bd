/*
 * Completes when GameHelper reports a finished game won by the current user and that user owns
 * exactly three of its rounds.
 */
package se.galvolin.quizcross.achievements.items;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.achievement.Achievement;
import se.galvolin.davinci.connector.domains.Round;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.quizcross.game.tools.GameHelper;

public class NoTimeToWasteAchievement extends Achievement<QuizGame>{
	public NoTimeToWasteAchievement(){ super(QuizGame.class);}

	@Override
	public void update(QuizGame parameter) {
		GameHelper.GameResult result = GameHelper.getFinishedResult(parameter);
		if(result == GameHelper.GameResult.ME){
			int wonRounds = 0;
			for (Round r : parameter.getRounds()){
				// Ownership is computed against the signed-in user's id, and only rounds that come
				// back as PLAYER1 are counted; each round is cast to QuizRound.
				if(GameHelper.getOwner((QuizRound)r, DaVinci.getUser().getUserId()) == GameHelper.RoundOwner.PLAYER1){
					wonRounds++;
				}
			}
			// Exactly three; a win with two or four such rounds does not count.
			if(wonRounds == 3){
				this.setStepsCompleted(1L);
			}
		}
	}
}
