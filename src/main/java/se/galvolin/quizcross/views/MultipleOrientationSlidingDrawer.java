/*
 * A two-child drawer whose position is a single fraction, mOpenFraction, from 0 (closed) to 1
 * (open). onLayout turns that fraction into pixel offsets for the handle and content, and both
 * drags and animations change only the fraction. A touch that starts on the handle is intercepted
 * at once; onTouchEvent then drags the fraction, and on release animateTo slides to an end. settle
 * fixes the end state in mExpanded and is the only place the open and close listeners are called.
 */
package se.galvolin.quizcross.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A drawer that slides out from the side given by android:gravity (bottom by default, or top,
 * left, right). Its first child is the handle and its second the content. Tapping the handle
 * opens or closes the drawer; dragging it moves the drawer, which then settles open or closed.
 */
public class MultipleOrientationSlidingDrawer extends ViewGroup {

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	/**
	 * Slide duration in milliseconds. It stays the same however far the drawer has to travel.
	 */
	private static final int ANIMATION_DURATION = 300;

	/**
	 * One of Gravity.TOP, BOTTOM, LEFT or RIGHT, chosen in the constructor. It sets both the axis
	 * and the opening direction.
	 */
	private final int mSide;
	private final int mTouchSlop;
	private View mHandle, mContent;

	/** 0 = closed, 1 = open. */
	private float mOpenFraction;
	/**
	 * The last settled state. It changes only in settle, so it stays unchanged during a drag or a
	 * slide.
	 */
	private boolean mExpanded;
	/**
	 * mTracking means the current gesture began on the handle. mMoved means it has gone past the
	 * touch slop, so it counts as a drag and not a tap.
	 */
	private boolean mTracking, mMoved;
	/**
	 * The opening coordinate and the fraction at the down event; moves are measured from these.
	 */
	private float mTouchStart, mFractionStart;
	private ValueAnimator mAnimator;

	private OnDrawerOpenListener mOnDrawerOpenListener;
	private OnDrawerCloseListener mOnDrawerCloseListener;

	public MultipleOrientationSlidingDrawer(Context context) {
		this(context, null);
	}

	public MultipleOrientationSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.gravity });
		int gravity = a.getInt(0, Gravity.BOTTOM);
		a.recycle();
		// Top is tested first, so top|left gives a top drawer. Anything not top, left or right,
		// such as center or the bottom default, gives a bottom drawer.
		if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
			mSide = Gravity.TOP;
		} else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
			mSide = Gravity.LEFT;
		} else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
			mSide = Gravity.RIGHT;
		} else {
			mSide = Gravity.BOTTOM;
		}
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		mOnDrawerOpenListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		mOnDrawerCloseListener = listener;
	}

	public boolean isOpened() {
		return mExpanded;
	}

	/** Opens the drawer at once. */
	public void open() {
		// The running slide is cancelled first; its cancelled flag keeps it from settling
		// afterwards.
		cancelAnimation();
		setOpenFraction(1f);
		settle(true);
	}

	/** Slides the drawer open. */
	public void animateOpen() {
		animateTo(true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child order is fixed: index 0 is the handle and index 1 is the content. Fewer than two
		// children fails at inflation.
		mHandle = getChildAt(0);
		mContent = getChildAt(1);
		if (mHandle == null || mContent == null) {
			throw new IllegalStateException("MultipleOrientationSlidingDrawer needs a handle and a content child");
		}
	}

	private boolean isVertical() {
		return mSide == Gravity.TOP || mSide == Gravity.BOTTOM;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
		if (isVertical()) {
			// The content gets exactly the space the handle leaves on the axis. For example, a
			// height of 800 and a handle of 60 give content 740 high and the full width.
			int h = Math.max(0, height - mHandle.getMeasuredHeight());
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		} else {
			int w = Math.max(0, width - mHandle.getMeasuredWidth());
			mContent.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t;
		int hw = mHandle.getMeasuredWidth(), hh = mHandle.getMeasuredHeight();
		int cw = mContent.getMeasuredWidth(), ch = mContent.getMeasuredHeight();
		if (isVertical()) {
			// Bottom drawer example: height 800, handle 60, content 740. Closed: the handle is at
			// 740 and the content starts at 800, off the view. At fraction 0.5 the travel is 370,
			// so the handle top is 370. Fully open: the handle is at 0 and the content fills 60 to
			// 800.
			int travel = Math.round(mOpenFraction * ch);
			// The handle is centred across the drawer's width.
			int hl = (width - hw) / 2;
			// The handle's top edge: the content hangs below it (bottom drawer) or above it (top drawer)
			int handleTop = mSide == Gravity.BOTTOM ? height - hh - travel : travel;
			mHandle.layout(hl, handleTop, hl + hw, handleTop + hh);
			int contentTop = mSide == Gravity.BOTTOM ? handleTop + hh : handleTop - ch;
			mContent.layout(0, contentTop, cw, contentTop + ch);
		} else {
			int travel = Math.round(mOpenFraction * cw);
			int ht = (height - hh) / 2;
			int handleLeft = mSide == Gravity.RIGHT ? width - hw - travel : travel;
			mHandle.layout(handleLeft, ht, handleLeft + hw, ht + hh);
			int contentLeft = mSide == Gravity.RIGHT ? handleLeft + hw : handleLeft - cw;
			mContent.layout(contentLeft, 0, contentLeft + cw, ch);
		}
		// When fully closed the content is made invisible, so it is neither drawn nor given
		// touches.
		mContent.setVisibility(mOpenFraction > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	private void setOpenFraction(float fraction) {
		// The fraction is clamped, so dragging past either end stops there. The new layout moves
		// the children.
		mOpenFraction = Math.max(0f, Math.min(1f, fraction));
		requestLayout();
	}

	/** Position of a touch along the drawer's axis, growing in the opening direction. */
	private float openingCoordinate(MotionEvent ev) {
		// The sign makes a move towards open positive. For a bottom drawer, a finger going from y
		// 700 to y 600 gives -600 - (-700) = 100.
		switch (mSide) {
		case Gravity.BOTTOM:
			return -ev.getY();
		case Gravity.TOP:
			return ev.getY();
		case Gravity.RIGHT:
			return -ev.getX();
		default:
			return ev.getX();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX(), y = (int) ev.getY();
			// The handle's bounds are in this view's coordinates. A down outside the handle is not
			// intercepted, so the content receives it.
			mTracking = x >= mHandle.getLeft() && x < mHandle.getRight() && y >= mHandle.getTop() && y < mHandle.getBottom();
			if (mTracking) {
				cancelAnimation();
				mMoved = false;
				mTouchStart = openingCoordinate(ev);
				mFractionStart = mOpenFraction;
			}
		}
		// Returning true from the down onward sends the whole gesture to onTouchEvent, so the
		// handle child never sees it.
		return mTracking;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A touch that did not start on the handle reaches here only when no child took it; it is
		// declined.
		if (!mTracking) {
			return false;
		}
		float distance = openingCoordinate(ev) - mTouchStart;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Once past the slop the gesture stays a drag, even if the finger comes back to where
			// it started.
			if (Math.abs(distance) > mTouchSlop) {
				mMoved = true;
			}
			if (mMoved) {
				int extent = isVertical() ? mContent.getHeight() : mContent.getWidth();
				// The distance is a share of the content's size. With content 740 high, 185 px
				// from a closed start gives 0.25. Before the first layout the extent is 0, and the
				// fraction does not change.
				setOpenFraction(mFractionStart + (extent > 0 ? distance / extent : 0));
			}
			break;
		case MotionEvent.ACTION_UP:
			mTracking = false;
			// A drag settles at the nearer end, with exactly 0.5 opening. A tap toggles the
			// settled state.
			animateTo(mMoved ? mOpenFraction >= 0.5f : !mExpanded);
			break;
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			// A cancelled gesture returns to the settled state and calls no listener, because
			// settle sees no change.
			animateTo(mExpanded);
			break;
		}
		return true;
	}

	private void animateTo(final boolean open) {
		cancelAnimation();
		// The slide starts from the current fraction, so a drawer dragged halfway also takes the
		// full duration to finish.
		mAnimator = ValueAnimator.ofFloat(mOpenFraction, open ? 1f : 0f);
		mAnimator.setDuration(ANIMATION_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpenFraction((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			// Cancelling a ValueAnimator also calls onAnimationEnd, and this per-animator flag
			// stops a cancelled slide from settling over the state that replaced it.
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled) {
					// The finished animator is dropped before settle, so a later cancelAnimation
					// has nothing to cancel.
					mAnimator = null;
					settle(open);
				}
			}
		});
		mAnimator.start();
	}

	private void cancelAnimation() {
		if (mAnimator != null) {
			ValueAnimator animator = mAnimator;
			// The field is cleared before cancel, so mAnimator never points at a cancelled
			// animator.
			mAnimator = null;
			animator.cancel();
		}
	}

	/** Ends in the given state and tells the listener if the state changed. */
	private void settle(boolean open) {
		// The fraction is snapped to the exact end even when the state is unchanged. The listeners
		// below fire only on a real change, so opening an open drawer stays silent.
		setOpenFraction(open ? 1f : 0f);
		if (open == mExpanded) {
			return;
		}
		mExpanded = open;
		if (open && mOnDrawerOpenListener != null) {
			mOnDrawerOpenListener.onDrawerOpened();
		} else if (!open && mOnDrawerCloseListener != null) {
			mOnDrawerCloseListener.onDrawerClosed();
		}
	}
}
