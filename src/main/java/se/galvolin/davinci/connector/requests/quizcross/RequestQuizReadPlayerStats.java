/*
 * Reads stats for one user through the parent request, with both extra constructor arguments fixed
 * at 0.
 */
package se.galvolin.davinci.connector.requests.quizcross;

import se.galvolin.davinci.connector.requests.RequestReadPlayerStats;

public class RequestQuizReadPlayerStats extends RequestReadPlayerStats {
	public RequestQuizReadPlayerStats(long userId) {
		super(userId, 0, 0);
	}
}
