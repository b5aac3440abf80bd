/*
 * A tally of answers for one category. The category is referred to only by its id.
 */
package se.galvolin.davinci.connector.domains.quizcross;

/**
 * Answers in one category; correctPercentage is a fraction from 0 to 1.
 */
public class CategoryStats {

	private int categoryId;
	private int correct;
	private int wrong;
	/**
	 * Stored as received, not computed from the counters here. For example, 6 correct and 2 wrong
	 * would read 0.75, and showing it as a percent means multiplying by 100.
	 */
	private double correctPercentage;

	public int getCategoryId() { return categoryId; }
	public void setCategoryId(int categoryId) { this.categoryId = categoryId; }
	public int getCorrect() { return correct; }
	public void setCorrect(int correct) { this.correct = correct; }
	public int getWrong() { return wrong; }
	public void setWrong(int wrong) { this.wrong = wrong; }
	public double getCorrectPercentage() { return correctPercentage; }
	public void setCorrectPercentage(double correctPercentage) { this.correctPercentage = correctPercentage; }
}
