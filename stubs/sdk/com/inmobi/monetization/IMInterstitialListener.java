// Stand-in for the InMobi 4.x SDK's interstitial listener.
package com.inmobi.monetization;

import java.util.Map;

public interface IMInterstitialListener {

	void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorCode);

	void onInterstitialLoaded(IMInterstitial interstitial);

	void onShowInterstitialScreen(IMInterstitial interstitial);

	void onDismissInterstitialScreen(IMInterstitial interstitial);

	void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> params);

	void onLeaveApplication(IMInterstitial interstitial);
}
