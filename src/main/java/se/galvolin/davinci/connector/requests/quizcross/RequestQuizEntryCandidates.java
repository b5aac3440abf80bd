/*
 * Fetches the user's submitted questions from quiz/listQuizEntryCandidates as a cacheable request.
 */
package se.galvolin.davinci.connector.requests.quizcross;

import se.galvolin.davinci.connector.CacheableDomainRequest;
import se.galvolin.davinci.connector.domains.quizcross.QuizEntryCandidateList;

/**
 * The questions the user has submitted.
 */
public class RequestQuizEntryCandidates extends CacheableDomainRequest<QuizEntryCandidateList> {

	public RequestQuizEntryCandidates() {
		super(QuizEntryCandidateList.class, "quiz/listQuizEntryCandidates");
	}

	/**
	 * The request has no parameters, so it returns null rather than an id that would tell
	 * instances apart.
	 */
	@Override
	public Object getCacheId() {
		return null;
	}
}
