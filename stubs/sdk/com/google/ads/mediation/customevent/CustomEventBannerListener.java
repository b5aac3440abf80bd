// Stand-in for the legacy AdMob SDK's custom-event banner listener.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

	void onClick();

	void onFailedToReceiveAd();

	void onReceivedAd(View view);
}
