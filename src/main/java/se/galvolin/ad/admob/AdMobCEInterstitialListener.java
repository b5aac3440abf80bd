/*
 * Forwards the library's CEInterstitialListener events to an AdMob custom-event interstitial
 * listener: failure and load map to failed and received ad, dismissal to onDismissScreen, and
 * showing to onPresentScreen; only the wrapped listener is held.
 */
package se.galvolin.ad.admob;

import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import se.galvolin.ad.generic.CEInterstitialListener;

public class AdMobCEInterstitialListener implements CEInterstitialListener {
	private CustomEventInterstitialListener listener;
	
	public AdMobCEInterstitialListener(CustomEventInterstitialListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onInterstitialFailed() {
		listener.onFailedToReceiveAd();
	}

	@Override
	public void onInterstitialLoaded() {
		listener.onReceivedAd();
	}

	@Override
	public void onInterstitialDismissed() {
		listener.onDismissScreen();
	}

	@Override
	public void onInterstitialShow() {
		listener.onPresentScreen();
	}

}
