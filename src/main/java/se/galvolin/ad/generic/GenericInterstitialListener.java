/*
 * Notifications a GenericInterstitial sends on load, show, dismissal and failure.
 */
package se.galvolin.ad.generic;

public interface GenericInterstitialListener {

    public void onLoaded();
    public void onDismiss();
    public void onShow();
    public void onFail();

}
