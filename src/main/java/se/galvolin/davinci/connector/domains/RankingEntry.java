package se.galvolin.davinci.connector.domains;

import java.util.Date;

/**
 * The ranking a player had at a time.
 */
public class RankingEntry {

	private int ranking;
	private Date time;

	public int getRanking() { return ranking; }
	public void setRanking(int ranking) { this.ranking = ranking; }
	public Date getTime() { return time; }
	public void setTime(Date time) { this.time = time; }
}
