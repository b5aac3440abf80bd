package se.galvolin.quizcross.views.ptr;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A scrolling view of type T below a hidden header. Pulling down while the view is at its top
 * reveals the header; releasing it once fully revealed starts a refresh, which shows a spinner in
 * the header until {@link #onRefreshComplete()}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int PULL_TO_REFRESH = 0, RELEASE_TO_REFRESH = 1, REFRESHING = 2;

	/** The header moves this many times slower than the finger. */
	private static final float FRICTION = 2f;

	protected final T mRefreshableView;
	private final int mHeaderHeight, mTouchSlop;
	private final TextView mHeaderText;
	private final ProgressBar mHeaderProgress;
	private int mState;
	private float mInitialY;
	private boolean mBeingDragged;
	private ValueAnimator mAnimator;
	private OnRefreshListener<T> mOnRefreshListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderHeight = Math.round(60 * getResources().getDisplayMetrics().density);

		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		header.addView(mHeaderProgress);
		mHeaderText = new TextView(context);
		mHeaderText.setPadding(mHeaderHeight / 6, 0, 0, 0);
		header.addView(mHeaderText);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));

		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		// The header lies above the top edge until pulled into view
		setPadding(0, -mHeaderHeight, 0, 0);
		setState(PULL_TO_REFRESH);
	}

	/** Builds the scrolling view; attrs are those of this view's layout element. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the scrolling view shows its top, so that a pull down refreshes. */
	protected abstract boolean isReadyForPull();

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** Ends the refresh: the header slides out of view. */
	public void onRefreshComplete() {
		if (mState != PULL_TO_REFRESH) {
			setState(PULL_TO_REFRESH);
			smoothScrollTo(0);
		}
	}

	/** Slides the header in showing the spinner, without telling the listener. */
	protected void showRefreshing() {
		setState(REFRESHING);
		smoothScrollTo(-mHeaderHeight);
	}

	private void setState(int state) {
		mState = state;
		mHeaderProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mHeaderText.setText(state == REFRESHING ? "Refreshing\u2026" : state == RELEASE_TO_REFRESH ? "Release to refresh\u2026" : "Pull down to refresh\u2026");
	}

	private void smoothScrollTo(int y) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofInt(getScrollY(), y);
		mAnimator.setDuration(200);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo(0, (Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mState == REFRESHING) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged && ev.getY() - mInitialY > mTouchSlop && isReadyForPull()) {
				mBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mState == REFRESHING) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged && ev.getY() - mInitialY > mTouchSlop && isReadyForPull()) {
				mBeingDragged = true;
			}
			if (mBeingDragged) {
				int pull = Math.round(Math.max(0f, ev.getY() - mInitialY) / FRICTION);
				scrollTo(0, -pull);
				setState(pull >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mBeingDragged) {
				return false;
			}
			mBeingDragged = false;
			if (mState == RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				showRefreshing();
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(this);
				}
			} else {
				setState(PULL_TO_REFRESH);
				smoothScrollTo(0);
			}
			return true;
		}
		return false;
	}
}
