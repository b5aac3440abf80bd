package se.galvolin.quizcross.views;

/**
 * Callback from FlipClock. It is called at most once per countdown, on the Timer thread, after
 * the countdown passes zero.
 */
public interface OnClockTickedListener {
	
	public void onClockFinished();

}
