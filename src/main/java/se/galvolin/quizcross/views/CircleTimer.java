/*
 * Draws a countdown as a pie that shrinks counterclockwise from twelve o'clock. A java.util.Timer
 * thread ticks every REFRESH_RATE ms, lowers mCurrentTime, recomputes mAngle and the colours, and
 * calls postInvalidate so onDraw repaints on the UI thread. The tick block, onDraw, setTime and
 * setPausedForCall all lock this view, so a tick never runs halfway through a draw or a reset.
 * Nothing counts down until startTimer is called, and setTime restarts the count at full.
 */
package se.galvolin.quizcross.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.util.Toolkit;

public class CircleTimer extends View {
	
    private Paint mFillCirclePaint,mBackCirclePaint,mBottomCirclePaint;
    
    private LinearGradient blueGradient, orangeGradient, redGradient;
    
    private int darkblueColor,darkorangeColor,darkredColor;
    
    /**
     * Both are in milliseconds; the default of 100000 is 100 seconds.
     */
    private long mTime = 100000, mCurrentTime =100000;
    
    /**
     * Sweep of the pie in degrees: 360 is full and 0 is empty.
     */
    private float mAngle = 360f;
    
    private boolean mShowText = false, pausedForCall;
        
    /**
     * Placeholder bounds until onMeasure resizes both ovals.
     */
    private RectF oval = new RectF(0f, 0f, 100f, 100f), bottomOval = new RectF(oval);
    
    private Context mContext;
    
    private OnTimeEndListener listener;
    
    /**
     * Tick period in ms, and also the amount subtracted from mCurrentTime on each tick.
     */
    private final int REFRESH_RATE = 150;
    
    private Timer timer;
    
    public CircleTimer(Context context) {        
        super(context);
        this.mContext = context;
        init();
    }

    public CircleTimer(Context context, AttributeSet attrs) {        
        super(context, attrs);
        
        this.mContext = context;
        
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleTimer, 0, 0);
        
        // The attribute is read in seconds and stored in ms, so the default of 100 becomes 100000.
        try {
            // styleable indices: 1 = time in seconds, 0 = show text
            mTime = a.getInteger(1, 100);
            mTime*=1000;
            mCurrentTime = mTime;
            mShowText = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
        init();
    }

    public CircleTimer(Context context, AttributeSet attrs, int defStyle) {
        
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }
    
    public void setOnTimeEndListener(OnTimeEndListener listener){
    	
    	this.listener = listener;
    }
    
    /**
     * The timer is stopped here only when a listener is set.
     */
    private void fireTimeEndEvent(){
    	
    	if(null != listener){
    		
    		listener.onTimeEnd();
    		
    		stopTimer();
    	}
    }

    private void init() {    	
    	
    	mFillCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	
    	mFillCirclePaint.setStyle(Paint.Style.FILL);
    	    	
        mBackCirclePaint =  new Paint(mFillCirclePaint);        
        mBottomCirclePaint = new Paint(mFillCirclePaint);
        
        darkblueColor = Color.parseColor("#00604E");
        darkorangeColor = Color.parseColor("#BB5E1B");
        darkredColor = Color.parseColor("#BA3612");
        
        // The gradients span 0 to oval.bottom as it is when init runs, which is 100 px before any
        // measuring; MIRROR tiling repeats them past that.
        blueGradient = new LinearGradient(0, 0, 0, oval.bottom, 0xFF13B99A, 0xFF019A77, Shader.TileMode.MIRROR);
        orangeGradient = new LinearGradient(0, 0, 0, oval.bottom, 0xFFF57618, 0xFFF57618, Shader.TileMode.MIRROR);
        redGradient = new LinearGradient(0, 0, 0, oval.bottom, 0xFFF53C18, 0xFFF53C18, Shader.TileMode.MIRROR);
                
        mFillCirclePaint.setShader(blueGradient);
        mBottomCirclePaint.setColor(darkblueColor);
        mBackCirclePaint.setColor(0x33000000);
    }
    
    public void startTimer(){
    	
    	// A second call while running is ignored. stopTimer nulls the field so the timer can start
    	// again.
    	if(timer==null){
    		
    		timer = new Timer();
    		
    		timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					synchronized(CircleTimer.this){
					// While paused, ticks still run but skip the decrement, so the remaining time
					// stays frozen.
					if(!pausedForCall){
					
						if(mCurrentTime>0){
							
							// Clamps at zero: with 100 ms left, the tick sets 0 instead of -50.
							if(mCurrentTime<REFRESH_RATE)
								
								mCurrentTime = 0;
							
							else
							
								mCurrentTime-=REFRESH_RATE;
							
							// For example, mTime 100000 and mCurrentTime 25000 give 360 * 0.25 =
							// 90 degrees.
							mAngle = 360f*((float)mCurrentTime/(float)mTime);
							
				        	// With 100 s: above 50000 ms is blue, 25001 to 50000 is orange, and
				        	// 25000 or less is red. The equals checks set the shader only when the
				        	// band changes.
				        	if(mCurrentTime>mTime/2){
				        		
				        		if(!mFillCirclePaint.getShader().equals(blueGradient)){
				        			
				        			mFillCirclePaint.setShader(blueGradient);
				        			mBottomCirclePaint.setColor(darkblueColor);
				        		}
				        	}else if(mCurrentTime<=mTime/2&&mCurrentTime>mTime/4){
				            	
				        		if(!mFillCirclePaint.getShader().equals(orangeGradient)){
				            		
				        			mFillCirclePaint.setShader(orangeGradient);
				        			mBottomCirclePaint.setColor(darkorangeColor);
				            	}
				        	}else{
				        		
				        		if(!mFillCirclePaint.getShader().equals(redGradient)){
				            		
				        			mFillCirclePaint.setShader(redGradient);
				        			mBottomCirclePaint.setColor(darkredColor);
				        		}
				        	}
				        	
							// postInvalidate is used because this runs on the Timer thread, not
							// the UI thread.
							postInvalidate();
						}else{
							
							// Reached on the tick after the one that hit zero, so the end event
							// comes about REFRESH_RATE ms after the pie empties.
							fireTimeEndEvent();
							
							// Cancels this task so the tick does not repeat, even when no listener
							// is set.
							this.cancel();
						}
					}
					}
				}
			}, 0, REFRESH_RATE);
    	}
    }
    
    public void stopTimer(){
    	
    	if(timer!=null){
    		
    		timer.cancel();
    		timer = null;
    	}
    }
    
    public synchronized void setPausedForCall(boolean pausedForCall){
    	
    	this.pausedForCall = pausedForCall;
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	    	    	
        // Translucent full circle as the track, then the dark shadow pie shifted down, then the
        // gradient pie on top. A negative sweep runs counterclockwise from -90 degrees.
        canvas.drawArc(bottomOval, 0, 360f, true, mBackCirclePaint);
        canvas.drawArc(bottomOval, -90f, mAngle*-1f, true, mBottomCirclePaint);
        canvas.drawArc(oval, -90f, mAngle*-1f, true, mFillCirclePaint); 
        
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	int height = MeasureSpec.getSize(heightMeasureSpec);
    	
    	// Squares the view to the smaller side; 300x200 becomes 200x200.
    	if(width>height){
    		
    		width = height;
    	}
    	
    	else{
    		
    		height = width;
    	}
    	
    	int offset = (int)Toolkit.dpToPixels(5, mContext.getResources());
    	int bottomOffset = (int)Toolkit.dpToPixels(2, mContext.getResources());
    	
    	// Insets the pie by 5 dp; bottomOval is the same box moved 2 dp down to form the shadow.
    	oval.set(offset, offset, width-offset, height-offset);
    	
    	bottomOval.set(oval.left, oval.top+bottomOffset, oval.right, oval.bottom+bottomOffset);
    	    	
    	super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * @return the mShowText
     */
    public boolean isShowText() {
        return mShowText;
    }
    
    public int getTime(){
    	
    	// The cast applies to mTime before the division, so this truncates to whole seconds.
    	return (int)mTime/1000;
    }
    
    public synchronized void setTime(int time){
    	
    	// Resets to a full, blue circle; the new length takes effect at once if the timer is
    	// running.
    	mTime = time*1000;
        
        mCurrentTime = mTime;
        
        mAngle = 360f;
        
        mFillCirclePaint.setShader(blueGradient);
        mBottomCirclePaint.setColor(darkblueColor);
        
        postInvalidate();
    }
    
    public long getCurrentTime(){
    	
    	return mCurrentTime;
    }
    
    public void setCurrentTime(long cTime){
    	
    	// Not locked, and mAngle and the colours change only on the next tick.
    	mCurrentTime = cTime;
    }

    /**
     * @param showText the mShowText to set
     */
    public void setShowText(boolean showText) {
        this.mShowText = showText;
        invalidate();
        requestLayout();
    }
    
    /**
     * onTimeEnd is called on the Timer thread, so UI work inside it must be posted to the main
     * thread.
     */
    public interface OnTimeEndListener {
    	
    	void onTimeEnd();
    }
}
