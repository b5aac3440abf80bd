/*
 * Bean for a question submitted by a user. One candidate holds the question in several languages,
 * each as an EntryQuestion that wraps a Question. It also carries its category, both as a number
 * and as an object, and its moderation state.
 */
package se.galvolin.davinci.connector.domains.quizcross;

import java.util.List;

import se.galvolin.davinci.connector.Domain;

/**
 * A question submitted by a user (creator); id -1 is a new one. status is its moderation state,
 * APPROVE being published.
 */
public class QuizEntryCandidate extends Domain {

	private long id;
	/**
	 * A numeric category kept next to the quizCategory object below. Nothing in this class keeps
	 * the two in step.
	 */
	private int category;
	private long creator;
	/**
	 * The candidate's own language. Each EntryQuestion carries a separate language for its
	 * translation.
	 */
	private String language;
	private String country;
	private List<EntryQuestion> questions;
	private QuizCandidateCategory quizCategory;
	/**
	 * Typed with the nested enum, so the value has to be one of PENDING, APPROVE or REJECT.
	 */
	private EventType status;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public int getCategory() { return category; }
	public void setCategory(int category) { this.category = category; }
	public long getCreator() { return creator; }
	public void setCreator(long creator) { this.creator = creator; }
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public List<EntryQuestion> getQuestions() { return questions; }
	public void setQuestions(List<EntryQuestion> questions) { this.questions = questions; }
	public QuizCandidateCategory getQuizCategory() { return quizCategory; }
	public void setQuizCategory(QuizCandidateCategory quizCategory) { this.quizCategory = quizCategory; }
	public EventType getStatus() { return status; }
	public void setStatus(EventType status) { this.status = status; }

	public static enum EventType {
		PENDING, APPROVE, REJECT
	}

	/**
	 * The question in one language.
	 */
	public static class EntryQuestion {

		/**
		 * Identifies this translation. A candidate in two languages has two entries.
		 */
		private String language;
		private Question question;

		public String getLanguage() { return language; }
		public void setLanguage(String language) { this.language = language; }
		public Question getQuestion() { return question; }
		public void setQuestion(Question question) { this.question = question; }
	}
}
