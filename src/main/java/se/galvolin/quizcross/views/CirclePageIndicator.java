/*
 * Draws a centred row of page dots for a ViewPager and moves the filled dot as the pager scrolls.
 * setViewPager makes the indicator the pager's page-change listener and reads its current item.
 * The three ViewPager callbacks then update mCurrentPage and mPageOffset, redraw, and pass each
 * event on to the listener given to setOnPageChangeListener, which is how other code still hears
 * of page changes. onMeasure and onDraw both size dots by getDotRadius, so circles and bitmaps
 * share one layout: each dot slot is 2r wide and slots are r apart.
 */
package se.galvolin.quizcross.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the bound ViewPager, with the current page's dot filled. The dots
 * are circles in the page and fill colours, or the two given bitmaps.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The circle radius in pixels; layout may use a larger radius when bitmaps are set, but
	 * circles are always drawn with this one.
	 */
	private float mRadius;
	private Bitmap mBitmapNormal, mBitmapSelected;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * Page index and fraction towards the next page, both set by onPageScrolled; the filled dot
	 * sits at mCurrentPage + mPageOffset slots from the first.
	 */
	private int mCurrentPage;
	private float mPageOffset;
	/**
	 * The last state from onPageScrollStateChanged, read by onPageSelected to tell a scroll in
	 * progress from an idle selection.
	 */
	private int mScrollState;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Three density-independent pixels, so the dot is 3 px at density 1 and 6 px at density 2.
		mRadius = 3 * getResources().getDisplayMetrics().density;
		mPaintPageFill.setStyle(Paint.Style.FILL);
		// Fully transparent by default, so onDraw skips the page fill until setPageColor gives it
		// alpha.
		mPaintPageFill.setColor(0x00000000);
		mPaintStroke.setStyle(Paint.Style.STROKE);
		// The stroke width is left at the Paint default of 0, so no ring is drawn until
		// setStrokeWidth is called.
		mPaintStroke.setColor(0xFFDDDDDD);
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(0xFFFFFFFF);
	}

	public void setRadius(float radius) {
		mRadius = radius;
		// The radius changes the measured size, so a new layout is needed as well as a redraw.
		requestLayout();
		invalidate();
	}

	public void setStrokeWidth(float strokeWidth) {
		mPaintStroke.setStrokeWidth(strokeWidth);
		invalidate();
	}

	public void setPageColor(int pageColor) {
		mPaintPageFill.setColor(pageColor);
		invalidate();
	}

	public void setFillColor(int fillColor) {
		mPaintFill.setColor(fillColor);
		invalidate();
	}

	/** Draws normal for each page and selected for the current one, instead of circles. */
	public void setBitmapCircles(Bitmap normal, Bitmap selected) {
		mBitmapNormal = normal;
		mBitmapSelected = selected;
		requestLayout();
		invalidate();
	}

	private int getCount() {
		// Without a pager or adapter the count is 0, which makes onDraw draw nothing and onMeasure
		// size the view to its padding.
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	/** Dot size including a bitmap larger than the circle. */
	private float getDotRadius() {
		float r = mRadius;
		if (mBitmapNormal != null) {
			// Half the larger bitmap side. A 20x14 bitmap gives 10, which replaces a smaller
			// circle radius of 3.
			r = Math.max(r, Math.max(mBitmapNormal.getWidth(), mBitmapNormal.getHeight()) / 2f);
		}
		if (mBitmapSelected != null) {
			r = Math.max(r, Math.max(mBitmapSelected.getWidth(), mBitmapSelected.getHeight()) / 2f);
		}
		return r;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float r = getDotRadius();
		float spacing = 3 * r;
		// Worked example: 3 dots, r 3, width 100, no padding. The dots span 3*6 + 2*3 = 24, so the
		// first centre is (100 - 24) / 2 + 3 = 41, and the others are 50 and 59.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count * 2 * r + (count - 1) * r)) / 2f + r;
		float cy = getPaddingTop() + r;
		for (int i = 0; i < count; i++) {
			float cx = left + i * spacing;
			if (mBitmapNormal != null) {
				canvas.drawBitmap(mBitmapNormal, cx - mBitmapNormal.getWidth() / 2f, cy - mBitmapNormal.getHeight() / 2f, null);
			} else {
				if (mPaintPageFill.getAlpha() > 0) {
					// Page dots are drawn as circles of mRadius even when only a selected bitmap
					// is set.
					canvas.drawCircle(cx, cy, mRadius, mPaintPageFill);
				}
				if (mPaintStroke.getStrokeWidth() > 0) {
					// The ring is inset by half the stroke width, so the stroke lies inside
					// mRadius and does not overflow the slot.
					canvas.drawCircle(cx, cy, mRadius - mPaintStroke.getStrokeWidth() / 2f, mPaintStroke);
				}
			}
		}
		// The index is clamped to the last page in case the adapter shrank. With the example
		// above, page 1 at offset 0.5 puts the filled dot at 41 + 1.5*9 = 54.5, halfway between
		// two slots.
		float cx = left + (Math.min(mCurrentPage, count - 1) + mPageOffset) * spacing;
		if (mBitmapSelected != null) {
			canvas.drawBitmap(mBitmapSelected, cx - mBitmapSelected.getWidth() / 2f, cy - mBitmapSelected.getHeight() / 2f, null);
		} else {
			canvas.drawCircle(cx, cy, mRadius, mPaintFill);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		float r = getDotRadius();
		// The cast truncates, so 1 is added to avoid losing a fraction of a pixel. max keeps the
		// gap term from going negative at count 0. For 3 dots of r 3 this gives 18 + 6 + 1 = 25
		// plus padding.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * r + Math.max(0, count - 1) * r + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * r + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again neither re-registers nor resets the current page.
		if (mViewPager == view) {
			return;
		}
		mViewPager = view;
		// This replaces any listener already on the pager, so other code must use
		// setOnPageChangeListener on this view to keep getting events.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(item);
		}
		// The indicator takes the new page even when no pager is bound, and drops any partial
		// scroll offset.
		mCurrentPage = item;
		mPageOffset = 0;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// While a drag or settle is under way, onPageScrolled is already moving the dot, so
		// updating here would make it jump to the target early. Only an idle selection moves it at
		// once.
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mPageOffset = 0;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
