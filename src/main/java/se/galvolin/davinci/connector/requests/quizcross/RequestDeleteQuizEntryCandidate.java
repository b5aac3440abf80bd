/*
 * Wraps one QuizEntryCandidate in a request for the "quiz/deleteQuizEntryCandidate" path, passing
 * QuizEntryCandidate.class to DomainRequest to match its generic type. The candidate is held in a
 * field that the setter can swap later.
 */
package se.galvolin.davinci.connector.requests.quizcross;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.quizcross.QuizEntryCandidate;

public class RequestDeleteQuizEntryCandidate extends DomainRequest<QuizEntryCandidate>
{
	private QuizEntryCandidate quizEntryCandidate;

	public RequestDeleteQuizEntryCandidate(QuizEntryCandidate quizEntryCandidate)
	{
		super(QuizEntryCandidate.class, "quiz/deleteQuizEntryCandidate");
		this.quizEntryCandidate = quizEntryCandidate;
	}

	public QuizEntryCandidate getQuizEntryCandidate()
	{
		return quizEntryCandidate;
	}

	public void setQuizEntryCandidate(QuizEntryCandidate quizEntryCandidate)
	{
		this.quizEntryCandidate = quizEntryCandidate;
	}
}
