/*
 * Event payload holding one QuizGame, set at construction and read back through getGame.
 */
package se.galvolin.quizcross.events;

import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.event.Event;

public class FinishedGameEvent extends Event {
	private QuizGame game;
	
	public FinishedGameEvent(QuizGame game) {
		this.game = game;
	}
	
	public QuizGame getGame() {
		return game;
	}
}
