/*
 * A ScrollView that leaves mostly horizontal drags to its children and handles every other gesture
 * as a normal ScrollView.
 */
package se.galvolin.quizcross.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that takes over only vertical drags, so that horizontal swipes reach a pager inside
 * it.
 */
public class CustomScrollView extends ScrollView {

	private float mStartX, mStartY;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The down point is kept so that each move can be compared with where the gesture began.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mStartX = ev.getX();
			mStartY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - mStartX) > Math.abs(ev.getY() - mStartY)) {
			// For example, a move 20 px across and 5 px down is not intercepted, so the child
			// keeps the gesture. A tie goes to the ScrollView.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
