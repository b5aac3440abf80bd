/*
 * Holds one round of the quiz game as a plain bean: its category, the three questions with a
 * separate bonus question and bonus answer, and each player's answers in a list of its own.
 * RequestQuizPlayRound carries it to the server.
 */
package se.galvolin.davinci.connector.domains.quizcross;

import java.util.List;

import se.galvolin.davinci.connector.domains.Round;

/**
 * A round of three questions and a bonus question; the bonus answer is kept apart from the
 * players' answer lists.
 */
public class QuizRound extends Round {

	private int category;
	private List<Question> questions;
	private Question bonusQuestion;
	private Answer bonusAnswer;
	/**
	 * Player slots 1 and 2 each get their own answer list; the bonus answer sits in neither list,
	 * so code that reads a player's score must add it itself.
	 */
	private List<Answer> player1Answers;
	private List<Answer> player2Answers;

	public int getCategory() { return category; }
	public void setCategory(int category) { this.category = category; }
	public List<Question> getQuestions() { return questions; }
	public void setQuestions(List<Question> questions) { this.questions = questions; }
	public Question getBonusQuestion() { return bonusQuestion; }
	public void setBonusQuestion(Question bonusQuestion) { this.bonusQuestion = bonusQuestion; }
	public Answer getBonusAnswer() { return bonusAnswer; }
	public void setBonusAnswer(Answer bonusAnswer) { this.bonusAnswer = bonusAnswer; }
	public List<Answer> getPlayer1Answers() { return player1Answers; }
	public void setPlayer1Answers(List<Answer> player1Answers) { this.player1Answers = player1Answers; }
	public List<Answer> getPlayer2Answers() { return player2Answers; }
	public void setPlayer2Answers(List<Answer> player2Answers) { this.player2Answers = player2Answers; }
}
