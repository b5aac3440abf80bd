/*
 * A question text with its answer options.
 */
package se.galvolin.davinci.connector.domains.quizcross;

import java.util.List;

/**
 * A question with its answers; correctAnswer is an index into answers.
 */
public class Question {

	private String question;
	private List<String> answers;
	/**
	 * Zero-based: with answers [A, B, C, D], the value 2 points at C. Nothing here checks that it
	 * is in range.
	 */
	private int correctAnswer;

	public String getQuestion() { return question; }
	public void setQuestion(String question) { this.question = question; }
	public List<String> getAnswers() { return answers; }
	public void setAnswers(List<String> answers) { this.answers = answers; }
	public int getCorrectAnswer() { return correctAnswer; }
	public void setCorrectAnswer(int correctAnswer) { this.correctAnswer = correctAnswer; }
}
