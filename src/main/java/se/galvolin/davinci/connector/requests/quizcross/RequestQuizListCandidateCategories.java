/*
 * Fetches the candidate category list from quiz/listCandidateCategories; the request takes no
 * parameters.
 */
package se.galvolin.davinci.connector.requests.quizcross;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.quizcross.QuizCategoryList;

public class RequestQuizListCandidateCategories extends DomainRequest<QuizCategoryList> {

	public RequestQuizListCandidateCategories() {
		super(QuizCategoryList.class, "quiz/listCandidateCategories");
	}
}
