/*
 * Wraps one QuizEntryCandidate in a request for the "quiz/addQuizEntryCandidate" path, passing
 * QuizEntryCandidate.class to DomainRequest to match its generic type. The candidate is kept in a
 * field that can be replaced after construction.
 */
package se.galvolin.davinci.connector.requests.quizcross;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.quizcross.QuizEntryCandidate;

public class RequestAddQuizEntryCandidate extends DomainRequest<QuizEntryCandidate>
{
	private QuizEntryCandidate quizEntryCandidate;

	public RequestAddQuizEntryCandidate(QuizEntryCandidate quizEntryCandidate)
	{
		super(QuizEntryCandidate.class, "quiz/addQuizEntryCandidate");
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
