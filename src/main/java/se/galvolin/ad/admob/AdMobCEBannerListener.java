/*
 * Adapts the library's CEBannerListener callbacks to an AdMob custom-event banner listener,
 * forwarding click, failure and load one-to-one; a load hands the ad container view through so
 * AdMob can display it.
 */
package se.galvolin.ad.admob;

import android.view.View;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

import se.galvolin.ad.generic.CEBannerListener;

public class AdMobCEBannerListener implements CEBannerListener {
	CustomEventBannerListener listener;
	public AdMobCEBannerListener(CustomEventBannerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onBannerClicked() {
		listener.onClick();
	}

	@Override
	public void onBannerFailed() {
		listener.onFailedToReceiveAd();
	}

	@Override
	public void onBannerLoaded(View adContainer) {
		listener.onReceivedAd(adContainer);
	}

}
