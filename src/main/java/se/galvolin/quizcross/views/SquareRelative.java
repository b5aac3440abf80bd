/*
 * A RelativeLayout that measures itself, and its children, with the width constraint on both axes.
 */
package se.galvolin.quizcross.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that is always as tall as it is wide.
 */
public class SquareRelative extends RelativeLayout {

	public SquareRelative(Context context) {
		super(context);
	}

	public SquareRelative(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed as the height spec, so an exact width of 200 px also gives a
		// height of 200 px. The given height spec is ignored.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
