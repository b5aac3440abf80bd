/*
 * Declares an interstitial that loads, shows, reports readiness or failure, and accepts listeners.
 */
package se.galvolin.ad.generic;

/**
 * Generic interstitial
 */
public interface GenericInterstitial {

    public void load();
    public void show();

    public boolean isFailed();
    public boolean isReady();

    public void destroy();

    public void addListener(GenericInterstitialListener listener);
}
