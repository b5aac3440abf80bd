/*
 * Plain bean with no Domain base that holds one answer to one question. It records who gave the
 * answer, whether it was right, how long it took, and the player's rating, feedback and profile
 * codes.
 */
package se.galvolin.davinci.connector.domains.quizcross;

/**
 * A player's answer: answer is the chosen index (negative = none), time in seconds, profile and
 * rating as in DaVinciConstants.
 */
public class Answer {

	private int answer;
	private boolean correct;
	/**
	 * A user id, the same kind of value as User.userId.
	 */
	private long answeredBy;
	/**
	 * Fractional seconds as a float. For example, 4.5 means four and a half seconds.
	 */
	private float time;
	private int rating;
	private int feedback;
	private int profile;

	public int getAnswer() { return answer; }
	public void setAnswer(int answer) { this.answer = answer; }
	public boolean isCorrect() { return correct; }
	public void setCorrect(boolean correct) { this.correct = correct; }
	public long getAnsweredBy() { return answeredBy; }
	public void setAnsweredBy(long answeredBy) { this.answeredBy = answeredBy; }
	public float getTime() { return time; }
	public void setTime(float time) { this.time = time; }
	public int getRating() { return rating; }
	public void setRating(int rating) { this.rating = rating; }
	public int getFeedback() { return feedback; }
	public void setFeedback(int feedback) { this.feedback = feedback; }
	public int getProfile() { return profile; }
	public void setProfile(int profile) { this.profile = profile; }
}
