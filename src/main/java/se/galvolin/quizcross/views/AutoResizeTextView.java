/*
 * Sizing happens during layout. Changes to the text, the view's size or the requested text size
 * set a flag. The next layout pass then steps the size down one pixel at a time from the maximum.
 * It stops at the first size whose wrapped text fits the padded width and height and the line
 * limit.
 */
package se.galvolin.quizcross.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size, down to 8sp, until the text fits its bounds. The size set
 * in the layout is the largest it uses.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 8f;

	/**
	 * Kept in pixels and taken only from the constructor's attributes and the public setTextSize,
	 * never from the shrink loop.
	 */
	private float mMaxTextSize;

	/**
	 * Cleared only after resizeText passes its guard, so a skipped resize is tried again on a
	 * later layout.
	 */
	private boolean mNeedsResize = true;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
		mNeedsResize = true;
	}

	/** Sets the largest size the text may take. */
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mMaxTextSize = getTextSize();
		mNeedsResize = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		mNeedsResize = true;
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			mNeedsResize = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || mNeedsResize) {
			// Measures only the text area; for example, a 200 px wide view with 10 px compound
			// padding on each side gives 180.
			resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
					bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void resizeText(int width, int height) {
		CharSequence text = getText();
		// Returns before clearing the flag, so empty text or a view not yet sized is retried
		// later.
		if (width <= 0 || height <= 0 || text == null || text.length() == 0 || mMaxTextSize <= 0) {
			return;
		}
		mNeedsResize = false;
		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
		// A copy, so trial sizes never change the paint the view draws with.
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		// Example: with a maximum of 40 px and a minimum of 16 px, it tries 40, 39, 38 and so on.
		// It stops at the first size that fits, or at 16 even if the text still overflows.
		while (size > minSize && !fits(text, paint, size, width, height)) {
			size = Math.max(minSize, size - 1f);
		}
		if (size != getTextSize()) {
			// Calls super so the override does not reset the maximum to the shrunk size.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), true);
		return layout.getHeight() <= height && layout.getLineCount() <= getMaxLines();
	}
}
