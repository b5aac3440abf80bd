package se.galvolin.davinci.connector.requests.quizcross;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;

/**
 * Sends a played round; the answer is the updated game. The question screen posts it without a
 * callback and drops its saved progress, so a round that cannot reach the server is kept and sent
 * again (try-hard).
 */
public class RequestQuizPlayRound extends DomainRequest<Game> {

	private QuizRound round;

	public RequestQuizPlayRound(QuizRound round) {
		super(Game.class, "quiz/playRound");
		this.round = round;
		setTryHard(true);
	}

	public QuizRound getRound() {
		return round;
	}
}
