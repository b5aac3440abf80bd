/*
 * Sends a user's quiz question candidates to the server through the DaVinci request executor and
 * reports each outcome to a single ApiWrapperListener. A new question becomes a candidate with id
 * -1 and the right answer at index 0. If the first post fails, the question is saved to a repost
 * stack in SharedSettings, and the second submitQuestionCandidate overload resends such saved
 * data. requestCandidateList fetches the candidate list and keeps it, and getCandidate,
 * deleteQuestionCandidate and the delete callback all rely on that list. Every result arrives
 * asynchronously in a request callback, which calls the listener directly.
 */
package se.galvolin.quizcross.questions;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.quizcross.Question;
import se.galvolin.davinci.connector.domains.quizcross.QuizCandidateCategory;
import se.galvolin.davinci.connector.domains.quizcross.QuizEntryCandidate;
import se.galvolin.davinci.connector.domains.quizcross.QuizEntryCandidate.EntryQuestion;
import se.galvolin.davinci.connector.domains.quizcross.QuizEntryCandidateList;
import se.galvolin.davinci.connector.requests.quizcross.RequestAddQuizEntryCandidate;
import se.galvolin.davinci.connector.requests.quizcross.RequestDeleteQuizEntryCandidate;
import se.galvolin.davinci.connector.requests.quizcross.RequestQuizEntryCandidates;
import se.galvolin.davinci.connector.requests.quizcross.RequestUpdateQuizEntryCandidate;
import se.galvolin.quizcross.settings.objects.Language;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.Toolkit;

public class ApiWrapper
{
	/**
	 * Log tag for most messages; the post and repost failures log under "QuestionPost" instead.
	 */
	private static String tag = "ApiWrapper";

	/**
	 * Receives every result callback. Set it through setNewsProviderListener before any request is
	 * scheduled, because the callbacks call it without checking for null.
	 */
	private ApiWrapperListener listener;

	/**
	 * Last list received by requestCandidateList. It is null until the first non-null response and
	 * is replaced, not merged, on each later one.
	 */
	QuizEntryCandidateList candidateList;
	public QuizEntryCandidateList getCandidateList()
	{ return candidateList; }

	public QuizEntryCandidate getCandidate(long candidateId) {
		// Returns null for id -1, which is the id new candidates are sent with. It also returns
		// null before any list is fetched. Otherwise it searches by getId().
		if (candidateId == -1L || candidateList == null
				|| candidateList.getCandidates() == null) {
			return null;
		}

		// Linear search; if several candidates share an id, the first in list order is returned.
		for (QuizEntryCandidate candidate : candidateList.getCandidates()) {
			if (candidate.getId() == candidateId)
				return candidate;
		}
		return null;
	}
	
	public void setNewsProviderListener(ApiWrapperListener listen)
	{ this.listener = listen; }


	/**
	 * Builds a new candidate from the given text and sends it as an add request. The right answer
	 * is placed first and setCorrectAnswer(0) marks that index, so the four answers must be passed
	 * as the right one followed by three wrong ones. The same catId becomes the category, the
	 * category id and the main category.
	 */
	public void submitQuestionCandidate(final Context context, int catId, Language language, final String right, final String wrong1, final String wrong2, final String wrong3, final String question)
	{
		QuizEntryCandidate candidate = new QuizEntryCandidate();
        candidate.setCategory(catId);
        Question questionobject = new Question();
        questionobject.setQuestion(question);
        questionobject.setCorrectAnswer(0);
		List<String> answerList = new ArrayList<String>();
		answerList.add(right);
		answerList.add(wrong1);
		answerList.add(wrong2);
		answerList.add(wrong3);
        questionobject.setAnswers(answerList);
        List<EntryQuestion> list = new ArrayList<EntryQuestion>();
        EntryQuestion entry = new EntryQuestion();
        // The language code goes on both the entry and the candidate; the country code goes only
        // on the candidate.
        entry.setLanguage(language.getLangCode());
        entry.setQuestion(questionobject);
        list.add(entry);
        candidate.setQuestions(list);
        candidate.setLanguage(language.getLangCode());
        // The creator is the current DaVinci user, which must be available when this runs.
        candidate.setCreator(DaVinci.getUser().getUserId());
        // -1 marks the candidate as new, and getCandidate returns null for this id.
        candidate.setId(-1L);
        candidate.setCountry(language.getCountryCode());
        QuizCandidateCategory cat = new QuizCandidateCategory();
        cat.setCategoryId(catId);
        cat.setMaincategory(catId);
        candidate.setQuizCategory(cat);
        
        DaVinci.getExecutor().scheduleRequest(new RequestAddQuizEntryCandidate(candidate), new RequestCallback<QuizEntryCandidate>()
        {
			public void received(DomainRequest<QuizEntryCandidate> request, QuizEntryCandidate response)
            {
				Toolkit.Logd(tag, "creation was success!");
				listener.onSubmitSucceeded();
            }
			
			// Failed posts are stored so they can be reposted later
			@Override
			public boolean onConnectorException(ConnectorException exception)
			{
				Toolkit.Logd("QuestionPost", "Failed to post question");
				// Keeps the same text, category, language and country, so the second overload can
				// rebuild an identical candidate. The data is stored under the user id.
				QuestionRepostData data = new QuestionRepostData(question, right, wrong1, wrong2, wrong3, catId, language.getLangCode(), language.getCountryCode());
				SharedSettings.addToQuestionPostStack(context, data, DaVinci.getUser().getUserId());
				// Defers to the base class result for how the executor treats the exception.
				return super.onConnectorException(exception);
			}
        });
	}
	
	/**
	 * Resends a question saved by a failed first post, building the candidate exactly as the other
	 * overload does. It reports through onReSubmitSucceeded and onReSubmitFailed and does not add
	 * the data to the stack again on failure.
	 */
	public void submitQuestionCandidate(final Context context, final QuestionRepostData data)
	{
		QuizEntryCandidate candidate = new QuizEntryCandidate();
        candidate.setCategory(data.getCategoryID());
        Question questionobject = new Question();
        questionobject.setQuestion(data.getQuestion());
        questionobject.setCorrectAnswer(0);
		List<String> answerList = new ArrayList<String>();
		answerList.add(data.getRight());
		answerList.add(data.getWrong1());
		answerList.add(data.getWrong2());
		answerList.add(data.getWrong3());
        questionobject.setAnswers(answerList);
        List<EntryQuestion> list = new ArrayList<EntryQuestion>();
        EntryQuestion entry = new EntryQuestion();
        entry.setLanguage(data.getLangCode());
        entry.setQuestion(questionobject);
        list.add(entry);
        candidate.setQuestions(list);
        candidate.setLanguage(data.getLangCode());
        candidate.setCreator(DaVinci.getUser().getUserId());
        candidate.setId(-1L);
        candidate.setCountry(data.getCountryCode());
        QuizCandidateCategory cat = new QuizCandidateCategory();
        cat.setCategoryId(data.getCategoryID());
        cat.setMaincategory(data.getCategoryID());
        candidate.setQuizCategory(cat);
        
        DaVinci.getExecutor().scheduleRequest(new RequestAddQuizEntryCandidate(candidate), new RequestCallback<QuizEntryCandidate>()
        {
			public void received(DomainRequest<QuizEntryCandidate> request, QuizEntryCandidate response)
            {
				Toolkit.Logd(tag, "creation was success!");
				listener.onReSubmitSucceeded();
            }
			
			@Override
			public boolean onConnectorException(ConnectorException exception)
			{
				Toolkit.Logd("QuestionPost", "Failed to repost question");
				listener.onReSubmitFailed();
				return super.onConnectorException(exception);
			}
        });
	}
	
	/**
	 * Changes an existing candidate in place and sends it as an update. Only the first entry's
	 * question text and its first four answers are replaced, so editCandidate must hold at least
	 * one entry with at least four answers. The object is changed before the request, so it keeps
	 * the new text even if onEditFailed is called.
	 */
	public void submitEditQuestionCandidate(int catId, String right, String wrong1, String wrong2, String wrong3, String question, QuizEntryCandidate editCandidate)
	{
        editCandidate.setCategory(catId);
        Question q = editCandidate.getQuestions().get(0).getQuestion();
        q.setQuestion(question);
        List<String> answers = q.getAnswers();
        // Index 0 keeps the right answer, matching the setCorrectAnswer(0) used when the candidate
        // was created.
        answers.set(0, right);
        answers.set(1, wrong1);
        answers.set(2, wrong2);
        answers.set(3, wrong3);
        
        DaVinci.getExecutor().scheduleRequest(new RequestUpdateQuizEntryCandidate(editCandidate), new RequestCallback<QuizEntryCandidate>()
        {
			public void received(DomainRequest<QuizEntryCandidate> request, QuizEntryCandidate response)
            {
				Toolkit.Logd(tag, "edit was success!");
				listener.onEditSucceeded();
            }
			
			@Override
			public boolean onConnectorException(ConnectorException exception)
			{
				listener.onEditFailed();
				return super.onConnectorException(exception);
			}
        });
	}
	
	/**
	 * candidateId is used as a position in the fetched list, not matched against getId(). With no
	 * fetched list or a position at or past the end, nothing is sent; for example, with three
	 * candidates, 0 to 2 delete and 3 is ignored.
	 */
	public void deleteQuestionCandidate(int candidateId)
	{
		if(candidateList != null && candidateList.getCandidates() != null && candidateList.getCandidates().size() > candidateId)
		{
			QuizEntryCandidate candidate = candidateList.getCandidates().get(candidateId);
			// No failure handler is supplied, so a failed delete calls no listener method. On
			// success the list is fetched again, which reports through onFetchSucceeded.
			DaVinci.getExecutor().scheduleRequest(new RequestDeleteQuizEntryCandidate(candidate), new RequestCallback<QuizEntryCandidate>()
	        {
				public void received(DomainRequest<QuizEntryCandidate> request, QuizEntryCandidate response)
	            {
					Toolkit.Logd(tag, "question deleted!");
					requestCandidateList();
	            }
	        });
		}
	}
	
	/**
	 * Fetches through the executor's cached request path and stores the result in candidateList.
	 * onFetchSucceeded is called whether the list has candidates, is empty or is null, while a
	 * null response changes nothing and calls no listener method.
	 */
	public void requestCandidateList()
	{
		Toolkit.Logd(tag, "Requesting QuizEntryCandidates");
		DaVinci.getExecutor().scheduleCachedRequest(new RequestQuizEntryCandidates(), new RequestCallback<QuizEntryCandidateList>()
        {
			public void received(DomainRequest<QuizEntryCandidateList> request, QuizEntryCandidateList response)
            {
				Toolkit.Logd(tag, "RequestQuizEntryCandidates callback");
				if(response != null)
				{
					candidateList = response;
					if(candidateList.getCandidates() != null)
					{
						if(candidateList.getCandidates().size() > 0)
						{
							for(int i = 0; i < candidateList.getCandidates().size(); i++)
							{
								QuizEntryCandidate q = candidateList.getCandidates().get(i);
								// Only logs each question of each candidate; nothing is changed.
								for(int j = 0; j < q.getQuestions().size(); j++)
								{
									Toolkit.Logd(tag, "Q:" + q.getQuestions().get(j).getQuestion().getQuestion());
								}
							}
							listener.onFetchSucceeded();
						}
						else
						{
							Toolkit.Logd(tag, "got no questions(1)...");
							listener.onFetchSucceeded();
						}
					}
					else
					{
						Toolkit.Logd(tag, "got no questions(2)...");
						listener.onFetchSucceeded();
					}
				}
            }
			
			@Override
			public boolean onConnectorException(ConnectorException exception)
			{
				// A failed fetch keeps the previous candidateList.
				listener.onFetchFailed();
				return super.onConnectorException(exception);
			}
        });
	}
	
	/**
	 * Callbacks named per operation and outcome, each invoked from a request callback on
	 * completion.
	 */
	public interface ApiWrapperListener
	{
		public void onFetchSucceeded();
		public void onFetchFailed();
		public void onSubmitSucceeded();
		public void onSubmitFailed();
		public void onEditSucceeded();
		public void onEditFailed();
		public void onReSubmitSucceeded();
		public void onReSubmitFailed();
	}
}
