// Stand-in for the legacy AdMob SDK's custom-event interstitial interface, called by the gms.ads stand-in's mediation.
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial {

	void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label,
			String serverParameter, MediationAdRequest request, Object customEventExtra);

	void showInterstitial();

	void destroy();
}
