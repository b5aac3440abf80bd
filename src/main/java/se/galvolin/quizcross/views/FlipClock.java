/*
 * Shows a minutes:seconds countdown on four flip-digit image views and can switch them to an
 * alternating game-over display. restartClock or startTimer loads mInitialTime into a UTC Time and
 * starts a Timer that subtracts one second on each run. While the value stays at or above zero,
 * each run sends message 1 to the static handler, whose updateElements sets each view's animated
 * background and starts it. When the value drops below zero the timer cancels itself and the
 * listener's onClockFinished fires once. Views, timers, remaining time and handler are all static,
 * so every instance shares them and the views come from the instance constructed last.
 */
package se.galvolin.quizcross.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.util.Toolkit;

public class FlipClock extends LinearLayout {

	/**
	 * Tens and units of the minute and second; initializeViews assigns them on each construction,
	 * and static code reads them.
	 */
	private static ImageView minute0;
	private static ImageView minute1;
	private static ImageView second0;
	private static ImageView second1;
	
    /**
     * Maps a digit 0–9 to its flip drawable; tens digits use it too except 5, see
     * getDigit0Drawable.
     */
    public static final SparseIntArray mod10Digits = new SparseIntArray();

	private static Timer timer;
    private static Time timeNow;
    
    private static Timer timerForGameOver;
    
    /**
     * Remaining time in milliseconds; the Timer thread lowers it by 1000 per run and
     * updateElements reads it.
     */
    private static int mInitialTime;

    private OnClockTickedListener mOnClockTicked;
    
    private boolean stoppedTheTimer = false;
    
    /**
     * Counts game-over swaps; its parity picks the direction of the next swap.
     */
    private int cnt = 0;

	private static Handler mHandler;

	static {
        mod10Digits.put(0, R.drawable.flip_1_0);
        mod10Digits.put(1, R.drawable.flip_2_1);
        mod10Digits.put(2, R.drawable.flip_3_2);
        mod10Digits.put(3, R.drawable.flip_4_3);
        mod10Digits.put(4, R.drawable.flip_5_4);
        mod10Digits.put(5, R.drawable.flip_6_5);
        mod10Digits.put(6, R.drawable.flip_7_6);
        mod10Digits.put(7, R.drawable.flip_8_7);
        mod10Digits.put(8, R.drawable.flip_9_8);
        mod10Digits.put(9, R.drawable.flip_0_9);
        // Created when the class loads, so messages are handled on that thread's Looper; only what
        // == 1 redraws, and the 2 sent when time runs out falls to the default branch and does
        // nothing.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                	updateElements();
                    break;
                default:
                    break;
                }
            }
        };
    }
	
    public FlipClock(Context context) {
		this(context, null);
	}
    
	public FlipClock(Context context, AttributeSet attrs) {
		super(context, attrs);

		initializeViews();

	}
	
	/**
	 * Stores seconds as milliseconds, e.g. 90 becomes 90000; it takes effect at the next
	 * startTimer.
	 */
	public void setInitialTime(int timeInSeconds) {
		mInitialTime = timeInSeconds * 1000;
	}

  	public void restartClock(int timeToShow) {
  		Toolkit.Logd("FlipClock", "Will restart clock with new time: " + timeToShow);
  		// Both timers stop first so an old countdown or game-over cycle cannot keep writing to the
  		// shared views, and the flag is cleared so the new countdown can report its end again.
  		stopTimerForGameOver();
  		stopTimer();
  		stoppedTheTimer = false;
  		setInitialTime(timeToShow);
  		startTimer();
	}

	public void stopTimer() {
		
		if (timer != null) {
            timer.cancel();
            // purge drops the cancelled tasks; the field keeps the dead Timer until startTimer
            // replaces it.
            timer.purge();        		
		}
	}
  	   
	public void startTimer() {
				
		// A cancelled Timer cannot be rescheduled, so each start builds a new one.
		timer = new Timer();
		timeNow = new Time(Time.TIMEZONE_UTC);
		
		timeNow.set(mInitialTime);
		
		// Draws the starting value at once, before the first run.
		updateElements();
		
        if (timer != null) {
        	// With delay 0 the first run subtracts a second immediately. For 3 s: 3000 is drawn as
        	// 00:03, runs at 0, 1 and 2 s reach 2000, 1000 and 0 and draw 00:02, 00:01, 00:00, and
        	// the run at 3 s reaches -1000, stops the timer and fires the listener.
        	timer.scheduleAtFixedRate(new TimerTask() {

        		@Override
        		public void run() {
        			
        			// Doing this in order to use the handler. We can't access the main thread otherwise (we would crash).
                  	mInitialTime -= 1000;
        			if (mInitialTime >= 0) {
        				mHandler.obtainMessage(1).sendToTarget();
        			}
        			else {
        				mHandler.obtainMessage(2).sendToTarget();
        				stopTimer();
        				// The flag makes onClockFinished fire once per countdown; restartClock resets
        				// it. The listener must be set through setOnClockTicked before the time runs
        				// out.
        				if (!stoppedTheTimer) {
        					mOnClockTicked.onClockFinished();
        					stoppedTheTimer = true;
        				}
        			}
        		}
        	}, 0, 1000);
        }
	}
	
	/**
	 * Runs on the handler's thread. Time built from the millisecond value gives minute and second,
	 * e.g. 95000 gives minute 1, second 35, digits 0, 1, 3, 5; an hour or more shows only its
	 * minute part.
	 */
	private static void updateElements() {
		
		int[] digits = new int[4];
		int[] drawables = new int[4];
		
		timeNow.set(mInitialTime);
		
		digits[0] = timeNow.minute / 10;
		digits[1] = timeNow.minute % 10;
		digits[2] = timeNow.second / 10;
		digits[3] = timeNow.second % 10;
		
		drawables[0] = FlipClock.getDigit0Drawable(digits[0]);
		// Units digits always come from mod10Digits; tens digits go through getDigit0Drawable.
		drawables[1] = mod10Digits.get(digits[1]);
		drawables[2] = FlipClock.getDigit0Drawable(digits[2]);
		drawables[3] = mod10Digits.get(digits[3]);
		
		minute0.setBackgroundResource(drawables[0]);
		minute1.setBackgroundResource(drawables[1]);
		second0.setBackgroundResource(drawables[2]);
		second1.setBackgroundResource(drawables[3]);
		
		FlipClock.startAnimation(minute0);
		FlipClock.startAnimation(minute1);
		FlipClock.startAnimation(second0);
		FlipClock.startAnimation(second1);

	}
	
	/**
	 * Sets backgrounds on the calling thread, which Android requires to be the UI thread; the word
	 * swaps then begin 4 s later on the game-over timer.
	 */
	public void manuallyStopTimerAndStartGameOverAnimation(final Activity activity) {
		
		stopTimer();
		stopTimerForGameOver();
		
		// No animation is started for these first frames.
		minute0.setBackgroundResource(R.drawable.full_g_o__0);
		minute1.setBackgroundResource(R.drawable.full_a_v__0);
		second0.setBackgroundResource(R.drawable.full_m_e__0);
		second1.setBackgroundResource(R.drawable.full_e_r__0);
		
		timerForGameOver = new Timer();
		
        // Alternates between "GAME" and "OVER" every 4 seconds.
        timerForGameOver.scheduleAtFixedRate(new TimerTask() {

    		@Override
    		public void run() {
    			
    			// Even counts play the GAME-to-OVER flip, odd counts the reverse; cnt is not reset
    			// here, so parity carries over from an earlier game-over run.
    			if (cnt % 2 == 0) {
    				fromGameToOver(activity);
    			}
    			else {
    				fromOverToGame(activity);
    			}
    			cnt++;
    			
    		}
    	}, 4000, 4000);
		
	}
	
	public void stopTimerForGameOver() {
		
		if (timerForGameOver != null) {
            timerForGameOver.cancel();
            timerForGameOver.purge();        		
		}
	}
	
	private void fromGameToOver(final Activity activity) {
		
		// Runs on the game-over Timer thread, so backgrounds change through the activity's UI
		// thread, while each animation start is posted through its own view.
		activity.runOnUiThread(new Runnable() {

		@Override
		public void run() {
			
			minute0.setBackgroundResource(R.drawable.flip_g_o);
			minute1.setBackgroundResource(R.drawable.flip_a_v);
			second0.setBackgroundResource(R.drawable.flip_m_e);
			second1.setBackgroundResource(R.drawable.flip_e_r);
		    
			}
		});		   
		
		startAnimation(minute0);
		startAnimation(minute1);
		startAnimation(second0);
		startAnimation(second1);
    }
	
	/**
	 * Same as fromGameToOver, with the reversed flip drawables.
	 */
	private void fromOverToGame(final Activity activity) {
		
		activity.runOnUiThread(new Runnable() {

    		@Override
    		public void run() {
    		
    			minute0.setBackgroundResource(R.drawable.flip_o_g);
    			minute1.setBackgroundResource(R.drawable.flip_v_a);
    			second0.setBackgroundResource(R.drawable.flip_e_m);
    			second1.setBackgroundResource(R.drawable.flip_r_e);
    			
    		}
    	});
		
		startAnimation(minute0);
		startAnimation(minute1);
		startAnimation(second0);
		startAnimation(second1);
	}
	
	private void initializeViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with this as root attaches the layout and returns this, so findViewById
		// searches the clock's own children; the results overwrite the static views.
		View view = inflater.inflate(R.layout.element_flipclock, this);
		
		minute0 = (ImageView) view.findViewById(R.id.dcMinute0);
		minute1 = (ImageView) view.findViewById(R.id.dcMinute1);
		second0 = (ImageView) view.findViewById(R.id.dcSecond0);
		second1 = (ImageView) view.findViewById(R.id.dcSecond1);				
		
	}
	
	public static int getDigit0Drawable(int digit0) {
		
		// A tens digit of 5 gets its own drawable; any other value falls back to mod10Digits,
		// where a value outside 0–9 yields 0 from SparseIntArray.get.
		if (digit0 == 5) {
			return R.drawable.flip_0_5;
		}
		else {
			return mod10Digits.get(digit0);
		}

	}
	
private static void startAnimation(final ImageView iv) {
		
		// Posted so the start runs on the UI thread; a background that is not an AnimationDrawable
		// throws ClassCastException, which is swallowed, so nothing plays.
		iv.post(new Runnable() {
		    @Override
		    public void run() {
		    	try {
					AnimationDrawable frameAnimation = (AnimationDrawable)iv.getBackground();
					frameAnimation.start();
				} catch (ClassCastException e) {
					
				}
		    }
		});

	}
	
public void setOnClockTicked(OnClockTickedListener onClockTicked) {
		
		// The callback runs on the Timer thread, not the UI thread.
		mOnClockTicked = onClockTicked;
		
	}
	
}
