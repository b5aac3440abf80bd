/*
 * Shows each level of a single achievement as one page of a ViewPager. The constructor takes the
 * level list from the achievement and marks the achievement old. instantiateItem inflates a page
 * for each position: badge and wings images depend on whether that level is completed, the title
 * is the localized name plus the level, and the description is formatted with the step count.
 * setPrimaryItem records the page now on screen (its view, title, domain and completed flag) for
 * the getters to expose, and starts a rotating flare that stays visible only on completed levels.
 * destroyItem removes the page from the pager again.
 */
package se.galvolin.quizcross.achievements.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.galvolin.davinci.achievement.Achievement;
import se.galvolin.davinci.connector.domains.AchievementDomain;
import se.galvolin.davinci.util.Util;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.util.Toolkit;

public class AchievementLevelsAdapter extends PagerAdapter {
	
	/**
	 * Source of the level list; it is kept only to read that list and mark the achievement old.
	 */
	private Achievement<?> achievement;
	private BaseFragmentActivity pActivity;
	private LayoutInflater inflater;
    private Context mContext;
    private View mCurrentView;
	private String tag = "AchievementLevelsAdapter";
	/**
	 * One entry per page: a pager position indexes straight into this list, and getCount returns
	 * its size.
	 */
	private List<AchievementDomain> achievements = new ArrayList<AchievementDomain>();
	/**
	 * Holds the localized title of the primary page, written in setPrimaryItem and read through
	 * getCurrentPicTitle.
	 */
	private String currentPicUrl = "";
	private AchievementDomain currentAchievementDomain;
	/**
	 * Describes the page that was last made primary; it stays false until setPrimaryItem first
	 * runs.
	 */
	private boolean achievementAchieved = false;
	
	public AchievementLevelsAdapter(BaseFragmentActivity activity, Context context, Achievement<?> ach) {
		inflater = LayoutInflater.from(context);
		mContext = context;
		achievement = ach;
		pActivity = activity;
		// Replaces the empty initial list, so positions refer to the achievement's own levels.
		achievements = achievement.getLevels();
		// Runs as soon as the adapter is built, before any page is shown.
		achievement.markAchievementAsOld();
	}

    @Override
    public Object instantiateItem(View view, int position) {
    	// Inflated without a parent; the page is attached to the pager by the addView call below.
    	View viewLayout = inflater.inflate(R.layout.element_achievements_wings, null);
    	
    	ImageView wings = (ImageView)viewLayout.findViewById(R.id.achievementwings_wings);
    	ImageView badge = (ImageView)viewLayout.findViewById(R.id.achievementwings_badge);
    	TextView name = (TextView)viewLayout.findViewById(R.id.achievementwings_name);
    	TextView description = (TextView)viewLayout.findViewById(R.id.achievementwings_description);
    	
    	AchievementDomain a = achievements.get(position);
        
    	setImageResources(badge, wings, a);
    	
    	// This count is the single format argument of the description string.
    	long stepcount = a.getSteps();
    	// Special fix for Spellbound
    	if("SPELLBOUND".equals(a.getName())) {
    		// Integer division, so a stored 7200 is shown as 2 and 5400 is shown as 1.
    		stepcount = stepcount / 3600;
    	}
    	
    	// Resource names come from the lowercased achievement name, so "TIE" looks up
    	// achievement_tie_name and achievement_tie_description; if no such string exists,
    	// getIdentifier returns 0 and getString throws Resources.NotFoundException.
    	int achNameId = pActivity.getResources().getIdentifier("achievement_" + a.getName().toLowerCase(Locale.ENGLISH) + "_name", "string", pActivity.getPackageName());
    	int achDescId = pActivity.getResources().getIdentifier("achievement_" + a.getName().toLowerCase(Locale.ENGLISH) + "_description", "string", pActivity.getPackageName());
    	
    	// The result of Util.intToRoman for the level is appended with no separator.
    	String achievementName = pActivity.getResources().getString(achNameId) + Util.intToRoman(a.getLevel());
    	String achievementDesc = pActivity.getResources().getString(achDescId, stepcount);
    	name.setText(achievementName);
    	description.setText(achievementDesc);
    	// Applies the activity's fonts to the whole tree under the root relative layout, including
    	// the name and description just set.
    	pActivity.changeFonts((ViewGroup)viewLayout.findViewById(R.id.achievementwings_rootrelative));
    	
		 
        ((ViewPager) view).addView(viewLayout, 0);
		 
        // The inflated view is itself the page key that isViewFromObject matches with equals.
        return viewLayout;
    }
    
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Every field that the getters below expose is rewritten here, so they always describe the
        // page most recently made primary.
        setCurrentView((View)object);
        AchievementDomain a = achievements.get(position);
        String achName = a.getName().toLowerCase(Locale.ENGLISH);
        int achNameId = pActivity.getResources().getIdentifier("achievement_" + achName + "_name", "string", pActivity.getPackageName());
        // Builds the title the same way instantiateItem does, then stores it as the current title.
        String achievementName = pActivity.getResources().getString(achNameId) + Util.intToRoman(a.getLevel());
        setCurrentPicUrl(achievementName);
        setCurrentAchievementDomain(a);
        View v = (View)object;
        // A fresh rotation is loaded and started on each call, whether or not the flare ends up
        // visible.
        Animation animRotate = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
        ImageView bgFlare = (ImageView)v.findViewById(R.id.img_bg_flare);
        bgFlare.startAnimation(animRotate);
        // Completion drives two things together: the achievementAchieved flag and whether the
        // flare is shown.
        if(a.getUserAchievement().isCompleted()) {
            Toolkit.Logd(tag, "Showing achievement " + achievementName + " at position: " + position + " - achievement is completed");
        	achievementAchieved = true;
        	bgFlare.setVisibility(View.VISIBLE);
        } else {
        	Toolkit.Loge(tag, "Showing achievement " + achievementName + " at position: " + position + " - achievement is NOT completed");
        	achievementAchieved = false;
        	bgFlare.setVisibility(View.GONE);
        }
        Toolkit.Logd(tag, "at the setPrimaryItem, at position: " + position);
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public void disableInteraction() {
	}

	private void setImageResources(ImageView badge, ImageView wings,
			AchievementDomain a) {

		// Completed levels show the badge and wings; for incomplete levels both are hidden. Pages
		// are inflated fresh each time, so no branch has to restore visibility.
		if(a.getUserAchievement().isCompleted()) {
    		// light
    		switch (a.getLevel()) {
			// Levels 1 to 5 each pick the matching wings drawable; any other level, such as 0 or
			// 7, uses the level-5 wings. Every branch sets the same badge, the drawable named
			// "acic_" plus the lowercased name.
			case 1:
	        	badge.setVisibility(View.VISIBLE);
	        	badge.setImageResource(mContext.getResources().getIdentifier("acic_" + a.getName().toLowerCase(Locale.ENGLISH), "drawable", pActivity.getPackageName()));
	            wings.setImageResource(R.drawable.acic_level_1_big);
	            break;
			case 2:
	        	badge.setVisibility(View.VISIBLE);
	        	badge.setImageResource(mContext.getResources().getIdentifier("acic_" + a.getName().toLowerCase(Locale.ENGLISH), "drawable", pActivity.getPackageName()));
	            wings.setImageResource(R.drawable.acic_level_2_big);
				break;
			case 3:
	        	badge.setVisibility(View.VISIBLE);
	        	badge.setImageResource(mContext.getResources().getIdentifier("acic_" + a.getName().toLowerCase(Locale.ENGLISH), "drawable", pActivity.getPackageName()));
	            wings.setImageResource(R.drawable.acic_level_3_big);
				break;
			case 4:
	        	badge.setVisibility(View.VISIBLE);
	        	badge.setImageResource(mContext.getResources().getIdentifier("acic_" + a.getName().toLowerCase(Locale.ENGLISH), "drawable", pActivity.getPackageName()));
	            wings.setImageResource(R.drawable.acic_level_4_big);
				break;
			case 5:
	        	badge.setVisibility(View.VISIBLE);
	        	badge.setImageResource(mContext.getResources().getIdentifier("acic_" + a.getName().toLowerCase(Locale.ENGLISH), "drawable", pActivity.getPackageName()));
	            wings.setImageResource(R.drawable.acic_level_5_big);
				break;
			default:
	        	badge.setVisibility(View.VISIBLE);
	        	badge.setImageResource(mContext.getResources().getIdentifier("acic_" + a.getName().toLowerCase(Locale.ENGLISH), "drawable", pActivity.getPackageName()));
	            wings.setImageResource(R.drawable.acic_level_5_big);
				break;
			}
    		// For achievements without levels
        	if(achievements.size() == 1) {
        		// An achievement with only one level always shows the level-5 wings, overriding
        		// whatever the switch chose.
        		wings.setImageResource(R.drawable.acic_level_5_big);
        	}
    	} else {
    		// dark
    		badge.setVisibility(View.INVISIBLE);
        	// INVISIBLE rather than GONE, so the hidden images still take up their place in the
        	// layout.
        	wings.setVisibility(View.INVISIBLE);
    	}
	}
    
    @Override 
    public int getCount() {
        return achievements.size();
    }

    @Override 
    public void destroyItem(View container, int position, Object object) {
        // The object is the page view returned by instantiateItem, so it can be removed from the
        // pager directly.
        View rootView = (View)object;
        ((ViewPager) container).removeView(rootView);
    }
    
    /**
     * Keeps the index of the last selected page; it stays 0 until onPageSelected fires.
     */
    public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
	    private int currentPage;

	    @Override
	    public void onPageSelected(int position) {
	        currentPage = position;
	    }

	    public final int getCurrentPage() {
	        return currentPage;
	    }
	}

    @Override 
    public boolean isViewFromObject(View view, Object object) {
        // A page view acts as its own key object.
        return view.equals(object);
    }
    
    public View getCurrentView() {
        return mCurrentView;
    }
    
    public void setCurrentView(View mCurrentView) {
        this.mCurrentView = mCurrentView;
    }
    
    public String getCurrentPicTitle(){
    	return currentPicUrl;
    }
    
    /**
     * Reports completion of the page last passed to setPrimaryItem.
     */
    public boolean getIfAchievementHasBeenAchieved(){
    	return achievementAchieved;
    }
    
    public void setCurrentPicUrl(String url){
    	this.currentPicUrl = url;
    }
    
    /**
     * Returns null until setPrimaryItem has run at least once.
     */
    public AchievementDomain getCurrenAchievementDomain(){
    	return currentAchievementDomain;
    }
    
    public void setCurrentAchievementDomain(AchievementDomain a){
    	this.currentAchievementDomain = a;
    }
}
