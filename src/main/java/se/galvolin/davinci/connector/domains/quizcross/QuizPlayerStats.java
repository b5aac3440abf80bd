/*
 * Carries a player's quiz statistics and per-category stats, and builds lookups from them when
 * init runs. init walks the category list twice: first it indexes each entry by QuizCategory, then
 * it picks the entries with the highest and the lowest correct percentage. The category lookup,
 * getBestCat and getWorstCat only read what init filled, so they return null until init has run
 * after the list is set.
 */
package se.galvolin.davinci.connector.domains.quizcross;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import se.galvolin.davinci.QuizCategory;
import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.PlayerStats;

public class QuizPlayerStats extends PlayerStats{
	
	private int publishedQuestions;

	private int questionStreak;
	private int questions;
	private int steals;
	private List<CategoryStats> categoryStats = new ArrayList<CategoryStats>();
	private HashMap<QuizCategory,CategoryStats> mappedCategoryStats = new HashMap<QuizCategory,CategoryStats>();
	
	private CategoryStats worstCat = null;
	private CategoryStats bestCat = null;
	
	@Override
	public void init(DomainRequest<?> request, APIConnector conn) {
		// The setter may store null, so a null list is treated as empty. Entries whose id maps to
		// QuizCategory.UNKNOWN are left out of the index, and a later entry for the same category
		// replaces an earlier one.
		Iterator<CategoryStats> it = categoryStats != null ? categoryStats.iterator() : new ArrayList<CategoryStats>().iterator();
		while(it.hasNext()){
			CategoryStats stats = it.next();
			QuizCategory category = QuizCategory.getById(stats.getCategoryId());
			if( category != QuizCategory.UNKNOWN )
				mappedCategoryStats.put(category, stats);
		}
		if(getCategoryStats()!=null){
			Iterator<CategoryStats> iter = getCategoryStats().iterator();
			
			while (iter.hasNext()){
				CategoryStats cat = iter.next();
				
				// Best uses a strict > so the first of equal highs wins, while worst uses <= so
				// the last of equal lows wins. For percentages 50, 80, 50, best is the second
				// entry and worst the third; an empty list leaves both null.
				if (bestCat == null || cat.getCorrectPercentage() > bestCat.getCorrectPercentage())
					bestCat =  cat;
				
				if (worstCat == null ||  cat.getCorrectPercentage() <= worstCat.getCorrectPercentage())
					worstCat =  cat;
			} 
		}
	}


	public List<CategoryStats> getCategoryStats() {
		return categoryStats;
	}

	public void setCategoryStats(List<CategoryStats> categoryStats) {
		this.categoryStats = categoryStats;
	}
	
	public CategoryStats getWorstCat(){
		return worstCat;
	}
	
	public CategoryStats getBestCat(){
		return bestCat;
	}
	
	/**
	 * Returns null for a category with no stats entry, for UNKNOWN, or before init.
	 */
	public CategoryStats getCategoryStats(QuizCategory category)
	{
		return mappedCategoryStats.get(category);
	}

	public int getQuestionStreak() {
		return questionStreak;
	}

	public void setQuestionStreak(int questionStreak) {
		this.questionStreak = questionStreak;
	}

	public int getQuestions() {
		return questions;
	}

	public void setQuestions(int questions) {
		this.questions = questions;
	}

	public int getSteals() {
		return steals;
	}

	public void setSteals(int steals) {
		this.steals = steals;
	}

	public int getPublishedQuestions() {
		return publishedQuestions;
	}

	public void setPublishedQuestions(int publishedQuestions) {
		this.publishedQuestions = publishedQuestions;
	}

}
