/*
 * Decides whether an interstitial may be displayed by looking up an interval session named by the
 * "intervalId" extra and ticking it, then records an impression when the ad is shown. Call
 * requestInterstitialAd before showInterstitial, since showInterstitial does nothing until a
 * session has been found. Any exception is logged rather than thrown.
 */
package se.galvolin.ad.interval;

import android.app.Activity;

import java.util.Map;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.util.AdUtil;

public class IntervalManager  {

    private final static String INTERVAL_ID = "intervalId";
    private IntervalSession interval;
    /**
     * Starts as true, so missing extras, a missing id or an unknown session leave the ad allowed;
     * only a session's tick result changes it.
     */
    private boolean displayAd = true;
    public void requestInterstitialAd(Activity activity, Map<String, String> serverExtras) {
        try {
            if (serverExtras != null) {
                String id = serverExtras.get(INTERVAL_ID);

                if (id != null) {
                    interval = AdHandler.getInstance().getAdSession().getIntervalSession(id);
                    if(interval != null){
                        // The session's tick answers repeat calls with the same result, so
                        // requesting twice does not advance the counters twice.
                        displayAd = interval.tick();
                    }
                }
            }
        } catch (Exception e) {
            AdUtil.logE("Ads", getClass().getName() + "::requestInterstitialAd", e);
        }
    }

    public boolean isDisplayAd(){
        return displayAd;
    }

    public void showInterstitial(){
        try {
            if (interval != null) {
                interval.trackImpression();
            }
        } catch (Exception e) {
            AdUtil.logE("Ads", getClass().getName() + "::showInterstitial", e);
        }
    }
}
