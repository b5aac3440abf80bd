package se.galvolin.davinci.connector.requests.quizcross;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;

/**
 * Sends a played round; the answer is the updated game.
 */
public class RequestQuizPlayRound extends DomainRequest<Game> {

	private QuizRound round;

	public RequestQuizPlayRound(QuizRound round) {
		super(Game.class, "quiz/playRound");
		this.round = round;
	}

	public QuizRound getRound() {
		return round;
	}
}
