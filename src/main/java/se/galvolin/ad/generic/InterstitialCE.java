/*
 * Declares an interstitial loader that requests with an activity, listener and string extras,
 * shows, and is destroyed.
 */
package se.galvolin.ad.generic;

import android.app.Activity;

import java.util.Map;

public interface InterstitialCE {

    public void requestInterstitialAd(Activity activity, CEInterstitialListener listener, Map<String, String> serverExtras);
    public void showInterstitial();
    public void destroy();
}
