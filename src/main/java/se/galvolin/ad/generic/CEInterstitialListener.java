/*
 * Callbacks for an interstitial's load, show, dismissal and failure, none carrying a payload or
 * error detail.
 */
package se.galvolin.ad.generic;

public interface CEInterstitialListener {

    public void onInterstitialLoaded();
    public void onInterstitialDismissed();
    public void onInterstitialShow();
    public void onInterstitialFailed();

}
