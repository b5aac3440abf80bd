package se.galvolin.quizcross.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.views.AutoScrollView;

public class AboutActivity extends BaseFragmentActivity implements
		AutoScrollView.ScrollViewListener {
	private String tag = "AboutActivity";
	private AutoScrollView verticalScrollview;
	private LinearLayout verticalOuterLayout;
	/**
	 * Null means no timer is running. stopAutoScrolling resets this field so a later start builds
	 * a fresh Timer, since a cancelled Timer cannot accept new tasks.
	 */
	private Timer scrollTimer = null;
	private TimerTask scrollerSchedule;
	private final Handler handler = new Handler();
	private int scrollPos = 0;
	/**
	 * Delay before the first step and gap between steps, both in milliseconds; one pixel per 30 ms
	 * is about 33 pixels a second.
	 */
	private int scheduleDelay = 30;
	private int schedulePeriod = 30;
	private static int DIRECTION_DOWN = 1;
	private static int DIRECTION_UP = 2;
	/**
	 * Holds DIRECTION_DOWN or DIRECTION_UP and is read on every tick, so a change takes effect on
	 * the next step.
	 */
	private int directionToScroll = 0;

	/**
	 * Content height measured after layout; a downward step that reaches it wraps scrollPos back
	 * to 0.
	 */
	private int verticalScrollMax;

	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_about_new);
		setupActionBarTitle();

		verticalScrollview = (AutoScrollView) findViewById(R.id.vertical_scrollview_id);
		verticalOuterLayout = (LinearLayout) findViewById(R.id.vertical_outer_layout_id);
		directionToScroll = (int) DIRECTION_DOWN;
		verticalScrollview.setScrollViewListener(this);
		// Over-scroll mode exists only from Gingerbread on, so older devices skip this call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			verticalScrollview.setOverScrollMode(
					View.OVER_SCROLL_NEVER);
		}
		TextView link = (TextView) findViewById(R.id.linkTextView);
		link.setText(getString(R.string.about_button_visit_url,
				Statics.URL_QUIZCROSS_SITE));
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		TextView copyright = (TextView) findViewById(R.id.copyrightText);
		copyright.setText(String.format(
				getResources().getString(R.string.about_copyright), year));
		RelativeLayout root = (RelativeLayout) findViewById(R.id.about_rootrelative);
		fixBackgroundRepeat(root);
		changeFonts((ViewGroup) root.getParent());

	}

	@Override
	protected void myOnResume() {
		super.myOnResume();
		FlurryAgent.logEvent("View/About");

		// Heights are zero before layout, so measuring waits for the next global layout; the
		// listener removes itself at once, so it runs once per resume.
		ViewTreeObserver vto = verticalOuterLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				verticalOuterLayout.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				getScrollMaxAmount();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startAutoScrolling();
					}

				}, 2000);
			}
		});

	}

	private void setupActionBarTitle() {
		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayHomeAsUpEnabled(true);

		TextView customView = (TextView) LayoutInflater.from(this).inflate(
				R.layout.ab_textview, null);
		customView.setText(getString(R.string.about));
		customView.setTypeface(getTypeFace());

		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Get the max points of scroll for the vertial scrollview
	 */
	public void getScrollMaxAmount() {
		// The content layout's measured height is used as the scroll limit.
		int actualWidth = verticalOuterLayout.getMeasuredHeight();
		verticalScrollMax = actualWidth;
	}

	/**
	 * Run this method to start the autoscroll
	 */
	public void startAutoScrolling() {

		// A call while a timer already exists only logs an error, so ticks never double up.
		if (scrollTimer == null) {
			scrollTimer = new Timer();

			final Runnable Timer_Tick = new Runnable() {
				public void run() {
					moveScrollView(directionToScroll);

				}
			};

			// Any earlier task is cancelled first, so only the newest task drives the scroll.
			if (scrollerSchedule != null) {
				scrollerSchedule.cancel();
				scrollerSchedule = null;
			}
			scrollerSchedule = new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the Timer's background thread, but views may only change
					// on the UI thread, so each tick is forwarded with runOnUiThread.
					runOnUiThread(Timer_Tick);
				}
			};
			scrollTimer.schedule(scrollerSchedule, scheduleDelay,
					schedulePeriod);
		} else {
			Log.e(tag, "scrollTimer was null :(");
		}
	}

	/**
	 * @param y
	 *            , the direction to scroll (DIRECTION_DOWN or DIRECTION_UP)
	 */
	public void moveScrollView(int y) {

		if (y == DIRECTION_DOWN) {
			// Example: at scrollY 120 a downward step scrolls to 121, but if verticalScrollMax
			// were 121 it would jump back to 0 instead.
			double doubleScrollPos = verticalScrollview.getScrollY();

			++doubleScrollPos;
			scrollPos = (int) doubleScrollPos;
			if (scrollPos >= verticalScrollMax) {
				scrollPos = 0;
			}
			verticalScrollview.scrollTo(0, scrollPos);
		} else if (y == DIRECTION_UP) {

			double doubleScrollPos = verticalScrollview.getScrollY();
			--doubleScrollPos;
			scrollPos = (int) doubleScrollPos;
			if (scrollPos >= verticalScrollMax) {
				scrollPos = 0;
			}
			verticalScrollview.scrollTo(0, scrollPos);
		}

	}

	/**
	 * Run this method to stop the autoscroll
	 */
	public void stopAutoScrolling() {
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
	}

	@Override
	public void onDestroy() {
		// Removes the delayed restarts posted from onResume and onScrollChanged, so none fires
		// after the activity is gone; then the task and timer are cancelled.
		handler.removeCallbacksAndMessages(null);
		clearTimerTaks(scrollerSchedule);
		clearTimers(scrollTimer);
		scrollerSchedule = null;
		scrollTimer = null;
		super.onDestroy();
	}

	private void clearTimers(final Timer timer) {
		if (timer != null) {
			timer.cancel();
		}
	}

	private void clearTimerTaks(final TimerTask timerTask) {
		if (timerTask != null) {
			timerTask.cancel();
		}
	}

	/**
	 * Opens the Facebook URL in whatever app handles a view intent for it; the View parameter fits
	 * the signature of a layout click handler.
	 */
	public void sendToFacebook(View v) {
		Intent faceBookIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(Statics.URL_QUIZCROSS_AT_FACEBOOK));
		startActivity(faceBookIntent);
	}

	public void sendToTwitter(View v) {

		Intent twitterIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(Statics.URL_QUIZCROSS_AT_TWITTER));
		startActivity(twitterIntent);

	}

	/**
	 * Listen to scroll events from the AutoScrollView
	 */
	@Override
	public void onScrollChanged(AutoScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		// diff is the gap between the last child's bottom edge and the visible bottom, and it is 0
		// exactly when scrolled to the end.
		View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
		int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
				.getScrollY()));
		// At the end the timer stops and the direction flips to up; the one-second delayed restart
		// gives a pause at the bottom.
		if (diff == 0) {
			stopAutoScrolling();
			directionToScroll = DIRECTION_UP;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startAutoScrolling();
				}
			}, 1000);

		}

		// scrollPos is the last position this class asked for; at 0 or below, the same
		// stop-and-restart pattern sends the scroll down again.
		if (scrollPos <= 0) {
			stopAutoScrolling();
			directionToScroll = DIRECTION_DOWN;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startAutoScrolling();
				}
			}, 1000);
		}

	}

}
