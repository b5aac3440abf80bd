/*
 * Nested pager that takes every touch from its children and, while handling it, asks its outer
 * ViewPager and LinearLayout (when set) not to intercept, so drags page this pager instead of the
 * outer one. Paging can be switched off, and events then go unhandled here.
 */
package se.galvolin.quizcross.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MiniCategoryViewPager extends ViewPager {
	
	private ViewPager parentViewPager = null;
	private LinearLayout parentLinearLayout = null;
	private boolean isPagingEnabled = true;
	
	public MiniCategoryViewPager(Context context) {
	    super(context);
	}

	public MiniCategoryViewPager(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent p_event) {
	    /*
	     * Always intercept, so children of this ViewPager never
	     * receive touch events.
	     */
	    return true;
	}
	
	public void setParentViewPager(ViewPager vPager) {
		
		parentViewPager = vPager;
		
	}
	
	public void setParentListView(LinearLayout lLayout) {
		
		parentLinearLayout = lLayout;

	}
	
	/**
	 * When false, touch and generic motion events return false without paging.
	 */
	public void setPagingEnabled(boolean enabled) {
		
		isPagingEnabled = enabled;
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		
		// Generic input locks the parents only on move events, while touch events lock them on
		// every action.
		if (event.getAction() == MotionEvent.ACTION_MOVE && parentViewPager != null) {
			parentViewPager.requestDisallowInterceptTouchEvent(true);
		}
		
		if (event.getAction() == MotionEvent.ACTION_MOVE && parentLinearLayout != null) {
			parentLinearLayout.requestDisallowInterceptTouchEvent(true);
		}
		
		if (isPagingEnabled) {
			return super.onGenericMotionEvent(event);
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent p_event) {
	    /*
	     * Keep the parents from intercepting touch events while
	     * this ViewPager handles them.
	     */
		
		if (parentViewPager != null) {
			parentViewPager.requestDisallowInterceptTouchEvent(true);
		}
		
		if (parentLinearLayout != null) {
			parentLinearLayout.requestDisallowInterceptTouchEvent(true);
		}
	    
	    if (isPagingEnabled) {
	    	return super.onTouchEvent(p_event);
	    }
	    else {
	    	// Returning false leaves the event unconsumed, though the parents stay blocked for the
	    	// rest of this gesture.
	    	return false;
	    }
	}
}
