/*
 * Asks game/common/listOpponentStats for per-opponent results. The type and language travel in the
 * WeakGame below.
 */
package se.galvolin.davinci.connector.requests.game;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.OpponentStatsList;
import se.galvolin.davinci.connector.domains.WeakGame;

/**
 * The user's results against each opponent, for a game type and language.
 */
public class RequestOpponentStatsList extends DomainRequest<OpponentStatsList> {

	/**
	 * A carrier for the two filter values; only type and language are set on it.
	 */
	private Game game = new WeakGame();

	public RequestOpponentStatsList(int type, int language) {
		super(OpponentStatsList.class, "game/common/listOpponentStats");
		game.setType(type);
		game.setLanguage(language);
	}

	public Game getGame() {
		return game;
	}
}
