/*
 * Quiz categories with numeric ids; getById maps an id back to its category.
 */
package se.galvolin.davinci;

public enum QuizCategory
{
	UNKNOWN(-1),
	
	QUIZCROSS(0),
	
	GEOGRAPHY(1),
	SCIENCE(2),
	MISC(3),
	SPORTS(4),
	MUSIC(5),
	HISTORY(6),
	MOVIES(7);
	

	private int id;
	
	private QuizCategory(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return id;
	}
	
	/**
	 * An unmatched id such as 8 yields UNKNOWN rather than null.
	 */
	public static QuizCategory getById(int id)
	{
		for(QuizCategory qc : values())
		{
			if(qc.getId() == id)
				return qc;
		}
		return UNKNOWN;
	}
}
