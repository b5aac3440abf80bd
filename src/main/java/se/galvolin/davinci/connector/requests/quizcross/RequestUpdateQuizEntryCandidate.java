/*
 * Wraps one QuizEntryCandidate in a request for the "quiz/updateQuizEntryCandidate" path, passing
 * QuizEntryCandidate.class to DomainRequest to match its generic type. The setter can replace the
 * candidate after construction.
 */
package se.galvolin.davinci.connector.requests.quizcross;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.quizcross.QuizEntryCandidate;

public class RequestUpdateQuizEntryCandidate extends DomainRequest<QuizEntryCandidate>
{
	private QuizEntryCandidate quizEntryCandidate;

	public RequestUpdateQuizEntryCandidate(QuizEntryCandidate quizEntryCandidate)
	{
		super(QuizEntryCandidate.class, "quiz/updateQuizEntryCandidate");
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
