/*
 * Asks "game/common/listRankings" for the rankings of one application, game type and language,
 * sending them as fields of a WeakGame, and yields a RankingWrapper. A shared null fallback
 * returns a wrapper that holds an empty list, so callers can iterate over the result without a
 * null check.
 */
package se.galvolin.davinci.connector.requests;

import java.util.ArrayList;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.NullFallback;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.RankingWrapper;
import se.galvolin.davinci.connector.domains.WeakGame;

public class RequestRanking extends DomainRequest<RankingWrapper> {

    private final static NullFallback<RankingWrapper> nullFallBack = new NullFallback<RankingWrapper>(){
        @Override
        public RankingWrapper nullFallback(DomainRequest<RankingWrapper> request) {
            RankingWrapper rankingWrapper = new RankingWrapper();
            rankingWrapper.setRankingWrapper(new ArrayList<>());
            return rankingWrapper;
        }

    };

    /**
     * Carries only the filter values set in the constructor: application id, language and type.
     */
    private Game game = new WeakGame();

    public RequestRanking(Application application, int type, int language) {
        super(RankingWrapper.class, "game/common/listRankings");
        game.setApplicationId(application.getIdentifier());
        game.setLanguage(language);
        game.setType(type);
        setNullFallback(nullFallBack);
    }

    public RequestRanking(Application application) {
        // Type 0 and language 0 are used when none are given.
        this(application, 0, 0);
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }
}
