/*
 * Wraps the list of categories, as sent by the server, that a submitted question can be filed
 * under.
 */
package se.galvolin.davinci.connector.domains.quizcross;

import java.util.List;

import se.galvolin.davinci.connector.Domain;

public class QuizCategoryList extends Domain {

	private List<QuizCandidateCategory> quizCategory;

	public List<QuizCandidateCategory> getQuizCategory() { return quizCategory; }
	public void setQuizCategory(List<QuizCandidateCategory> quizCategory) { this.quizCategory = quizCategory; }
}
