// Stand-in for the InMobi 4.x SDK's interstitial; showing it opens a full-screen placeholder.
package com.inmobi.monetization;

import android.app.Activity;

import com.standin.ads.StandInAd;

import java.util.Map;

public class IMInterstitial {

	private final Activity activity;
	private IMInterstitialListener listener;
	private boolean loaded;

	public IMInterstitial(Activity activity, String appId) {
		this.activity = activity;
	}

	public void setRequestParams(Map<String, String> params) {
	}

	public void setIMInterstitialListener(IMInterstitialListener listener) {
		this.listener = listener;
	}

	public void loadInterstitial() {
		StandInAd.post(() -> {
			// Without a listener nothing loads and show stays a no-op, unlike InMobi, which loads
			// regardless.
			if (listener != null) {
				loaded = true;
				listener.onInterstitialLoaded(this);
			}
		});
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		StandInAd.show(activity, "InMobi", () -> listener.onShowInterstitialScreen(this),
				() -> listener.onDismissInterstitialScreen(this));
	}
}
