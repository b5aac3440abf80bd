// Stand-in for the legacy AdMob SDK's custom-event interstitial listener.
package com.google.ads.mediation.customevent;

public interface CustomEventInterstitialListener {

	void onFailedToReceiveAd();

	void onReceivedAd();

	void onDismissScreen();

	void onPresentScreen();
}
