package se.galvolin.davinci.connector.domains.quizcross;

/**
 * A category for submitted questions; maincategory is a QuizCategory id, categoryId -1 is none.
 */
public class QuizCandidateCategory {

	private int categoryId;
	private int maincategory;
	private String name;

	public int getCategoryId() { return categoryId; }
	public void setCategoryId(int categoryId) { this.categoryId = categoryId; }
	public int getMaincategory() { return maincategory; }
	public void setMaincategory(int maincategory) { this.maincategory = maincategory; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
