package se.galvolin.ad.interval;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import se.galvolin.ad.AdConfig;

/**
 * Decides whether an ad may show, from counters stored per interval id. Tick and impression
 * updates happen once per session until resetSession is called.
 */
public class IntervalSession {

    private SharedPreferences pref;
    private AdConfig.Interval interval;
    private boolean tickResult;

    private boolean tickCalled = false;
    private boolean trackImpressionCalled = false;

    /**
     * Static, so session tick counts survive new instances within the process but reset on process
     * restart.
     */
    private static Map<String, ColdStartPersistence> coldStartPersistence =  new HashMap<String, ColdStartPersistence>();

    static private class ColdStartPersistence {
        // Allow cold start session tick count
        // to still have value on re-init.
        int ticksSession;
    }

    /**
     * The different types of Persists data that we store
     */
    public static enum IntervalParameter{
        TICK, TIME_STAMP_DAY_TRACK, TIME_STAMP_AT_LAST_IMPRESSION, TOTAL_TICKS, IMPRESSIONS
    }

    public IntervalSession(Context context, AdConfig.Interval interval){
        this.interval = interval;
        // Each interval id gets its own preferences file; changing the prefix loses all stored
        // counters. Mode 0 is private.
        pref = context.getSharedPreferences("interval_data_" + getId(), 0);
    }

    /**
     * Lets the next tick and trackImpression update the counters again.
     */
    public void resetSession(){
        tickCalled = false;
        trackImpressionCalled = false;
    }

    public boolean tick(){
        // Hopefully this tick method can be called many time
        // without having any side effects. Only increment the
        // logic at the first call.
        if(tickCalled){
            return tickResult;
        }else {

            // One shared counter object per interval id, created on first use.
            ColdStartPersistence csp = coldStartPersistence.get(getId());
            if(csp==null){
                csp = new ColdStartPersistence();
                coldStartPersistence.put(getId(), csp);
            }

            // Check if we need to reset the day tracking
            long timeSinceDayReseteMs = System.currentTimeMillis() - get(IntervalParameter.TIME_STAMP_DAY_TRACK);
            // 86400000 ms is 24 hours. The window starts at the stored stamp, not at midnight. A
            // missing stamp reads 0, so the first tick always resets IMPRESSIONS and starts a
            // window.
            if(timeSinceDayReseteMs > 86400000){
                reset(IntervalParameter.IMPRESSIONS);
                put(IntervalParameter.TIME_STAMP_DAY_TRACK, System.currentTimeMillis());
            }

            // Each term is a reason to block; the result is negated at the end. The
            // non-short-circuit | makes every increment run on each first tick; || would skip
            // later counters. Example: tickDelay 2 blocks ticks 1 and 2 after an impression and
            // allows tick 3.
            tickResult = false;
            tickResult = tickResult | (interval.getTotalTickDelay() >= increment(IntervalParameter.TOTAL_TICKS));
            tickResult = tickResult | (interval.getSessionTickDelay() >= ++csp.ticksSession);
            // Minutes to ms: a delay of 5 gives 300000 ms since the last impression.
            tickResult = tickResult | ((interval.getTimeDelay() * 60 * 1000) > System.currentTimeMillis() - get(IntervalParameter.TIME_STAMP_AT_LAST_IMPRESSION));
            // Blocks once today's impressions reach the cap; a cap of 0 always blocks.
            tickResult = tickResult | (interval.getMaxImpressions() <= get(IntervalParameter.IMPRESSIONS));
            tickResult = tickResult | (interval.getTickDelay() >= increment(IntervalParameter.TICK));
            tickResult = !tickResult;

            tickCalled = true;

            return tickResult;
        }
    }

    public void trackImpression(){
        if(!trackImpressionCalled){
            // Resetting TICK restarts the tick delay count from this impression.
            put(IntervalParameter.TIME_STAMP_AT_LAST_IMPRESSION, System.currentTimeMillis());
            increment(IntervalParameter.IMPRESSIONS);
            reset(IntervalParameter.TICK);
            trackImpressionCalled = true;
        }
    }

    public String getId() {
        return interval.getId();
    }

    /**
     * Get a parameter from the saved prefrence on disk.
     * @param parameter name
     * @return the value
     */
    public long get(IntervalParameter parameter){
        // Missing keys read as 0.
        return pref.getLong(parameter.name(), 0);
    }

    /**
     * Increment a parameter on the disk persist store.
     * @param parameter to increment
     * @return the new value
     */
    public long increment(IntervalParameter parameter){
        long l = get(parameter);
        l = l + 1;
        put(parameter, l);
        return l;
    }

    /**
     * Decrement a value
     * @param parameter to decrement
     * @return the new value
     */
    public long decrement(IntervalParameter parameter){
        // Floors at zero, so decrementing 0 stays 0.
        long l = get(parameter);
        l = l - 1;
        if(l<0){
            l=0;
        }
        put(parameter, l);
        return l;
    }

    /**
     * Reset a value
     * @param parameter to reset
     * @return the new value
     */
    public long reset(IntervalParameter parameter){
        put(parameter, 0);
        return 0;
    }

    /**
     * Put a value on disk
     * @param parameter to put
     * @param value the value
     * @return the value
     */
    public long put(IntervalParameter parameter, long value){
        // commit writes synchronously, so the value is on disk when this returns.
        pref.edit().putLong(parameter.name(), value).commit();
        return value;
    }
}
