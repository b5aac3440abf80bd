// Stand-in for the legacy AdMob SDK's custom-event banner interface, called by the gms.ads stand-in's mediation.
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {

	void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest request, Object customEventExtra);

	void destroy();
}
