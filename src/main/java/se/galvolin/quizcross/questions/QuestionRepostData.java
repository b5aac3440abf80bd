/*
 * Holds one question submission as eight fields: the question text, one right answer, three wrong
 * answers, a category id, and language and country codes. The fields are read and written only
 * through paired getters and setters, and no method checks or links them.
 */
package se.galvolin.quizcross.questions;

/**
 * A question submission that failed to post, kept in SharedSettings until it is posted again.
 */
public class QuestionRepostData {

	/**
	 * The right answer and the three wrong ones are separate fields, not a list, so each has its
	 * own getter and setter.
	 */
	private String question;
	private String right;
	private String wrong1;
	private String wrong2;
	private String wrong3;
	/**
	 * A plain int with no range check; the no-argument constructor leaves it 0.
	 */
	private int categoryID;
	private String langCode;
	private String countryCode;

	/**
	 * Leaves every string field null and categoryID 0 until the setters fill them.
	 */
	public QuestionRepostData() {
	}

	/**
	 * Stores each argument as given, with no null, empty or range checks, so bad values pass
	 * through unchanged.
	 */
	public QuestionRepostData(String question, String right, String wrong1, String wrong2, String wrong3, int categoryID, String langCode, String countryCode) {
		this.question = question;
		this.right = right;
		this.wrong1 = wrong1;
		this.wrong2 = wrong2;
		this.wrong3 = wrong3;
		this.categoryID = categoryID;
		this.langCode = langCode;
		this.countryCode = countryCode;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getRight() {
		return right;
	}

	public void setRight(String right) {
		this.right = right;
	}

	public String getWrong1() {
		return wrong1;
	}

	public void setWrong1(String wrong1) {
		this.wrong1 = wrong1;
	}

	public String getWrong2() {
		return wrong2;
	}

	public void setWrong2(String wrong2) {
		this.wrong2 = wrong2;
	}

	public String getWrong3() {
		return wrong3;
	}

	public void setWrong3(String wrong3) {
		this.wrong3 = wrong3;
	}

	public int getCategoryID() {
		return categoryID;
	}

	public void setCategoryID(int categoryID) {
		this.categoryID = categoryID;
	}

	public String getLangCode() {
		return langCode;
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
}
