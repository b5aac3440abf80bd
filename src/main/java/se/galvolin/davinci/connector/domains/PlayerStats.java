/*
 * Abstract base for a player's statistics for one type and language, cached under an id built from
 * the user, type and language. Wins are derived rather than stored, and time played is formatted
 * as days, hours, minutes and seconds. mergeBasic lets subclasses add another record's counts into
 * this one.
 */
package se.galvolin.davinci.connector.domains;

import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.connector.CachedDomain;

public abstract class PlayerStats extends CachedDomain {

    private long userId;
    private int language = 0;
    /**
     * Together with userId and language, this is part of the universal id, so records that differ
     * only in type get different ids.
     */
    private int type = 0;
    private int draw;
    private int lost;
    private int matchesPlayed;
    private int mostGamesWonAgainstOpponent;
    private String achievementProgress;
    private double timePlayed;
    private int winningStreak;
    private int ranking;

    private List<RankingEntry> rankingOverTime = new ArrayList<RankingEntry>();

    public long getUserId() {
        return userId;
    }

    public void setUserId(final long userId) {
        this.userId = userId;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(final int language) {
        this.language = language;
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(final int ranking) {
        this.ranking = ranking;
    }

    public int getMatchesPlayed() {
        return matchesPlayed;
    }

    public void setMatchesPlayed(final int matchesPlayed) {
        this.matchesPlayed = matchesPlayed;
    }

    /**
     * Derived as matches played minus lost minus drawn: 10 played, 3 lost and 2 drawn give 5 won.
     * Because it is never stored, it stays consistent after mergeBasic.
     */
    public int getWon() {
        return matchesPlayed - lost - draw;
    }

    public int getLost() {
        return lost;
    }

    public void setLost(final int lost) {
        this.lost = lost;
    }

    public int getDraw() {
        return draw;
    }

    public void setDraw(final int draw) {
        this.draw = draw;
    }

    public int getMostGamesWonAgainstOpponent() {
        return mostGamesWonAgainstOpponent;
    }

    public void setMostGamesWonAgainstOpponent(final int mostGamesWonAgainstOpponent) {
        this.mostGamesWonAgainstOpponent = mostGamesWonAgainstOpponent;
    }

    public String getAchievementProgress() {
        return achievementProgress;
    }

    public void setAchievementProgress(final String achievementProgress) {
        this.achievementProgress = achievementProgress;
    }

    public double getTimePlayed() {
        return timePlayed;
    }

    public void setTimePlayed(final double timePlayed) {
        this.timePlayed = timePlayed;
    }

    public String getTimePlayedString() {
        return timeFormat(timePlayed);
    }

    /**
     * Truncates the value to whole seconds, then splits it. For 90061: 1 day; 25 total hours mod
     * 24 gives 1 hour; 90061 % 3600 leaves 61, which gives 1 minute and 1 second, so the result is
     * "1d 1h 1m 1s". The null branch is never taken from getTimePlayedString, because a boxed
     * primitive double is never null.
     */
    private String timeFormat(final Double time) {
        String s = null;
        if (time != null) {
            long secLn = time.longValue();
            final long days = secLn / 86400L;
            final long hours = (secLn / 3600L) % 24L;
            secLn %= 3600L;
            final long minutes = secLn / 60L;
            final long seconds = secLn % 60L;
            s = days + "d " + hours + "h " + minutes + "m " + seconds + "s";
        }
        return s;
    }

    public int getWinningStreak() {
        return winningStreak;
    }

    public void setWinningStreak(final int winningStreak) {
        this.winningStreak = winningStreak;
    }

    public List<RankingEntry> getRankingOverTime() {
        return rankingOverTime;
    }

    public void setRankingOverTime(final List<RankingEntry> rankingOverTime) {
        this.rankingOverTime = rankingOverTime;
    }

    @Override
    public Object getUniversalId() {
        // For example, user 42 with type 1 and language 0 gives "42:1:0".
        return userId + ":" + type + ":" + language;
    }

    /**
     * Adds the draws, losses, matches and time, and keeps the larger of the two values for best
     * result against an opponent and for winning streak. Ranking, ids, achievement progress and
     * ranking history are left unchanged.
     */
    protected final void mergeBasic(final PlayerStats stats) {
        draw += stats.draw;
        lost += stats.lost;
        matchesPlayed += stats.matchesPlayed;
        timePlayed += stats.timePlayed;
        if (mostGamesWonAgainstOpponent < stats.mostGamesWonAgainstOpponent) mostGamesWonAgainstOpponent = stats.mostGamesWonAgainstOpponent;
        if (winningStreak < stats.winningStreak) winningStreak = stats.winningStreak;
    }

}
