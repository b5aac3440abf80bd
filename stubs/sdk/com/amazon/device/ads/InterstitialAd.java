// Stand-in for the Amazon Mobile Ads SDK's interstitial; showing it opens a full-screen placeholder.
package com.amazon.device.ads;

import android.app.Activity;

import com.standin.ads.StandInAd;

/**
 * Every load succeeds here, and setTimeout is ignored; the SDK's loads can fail.
 */
public class InterstitialAd implements Ad {

	private final Activity activity;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Activity activity) {
		this.activity = activity;
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void setTimeout(int timeoutMs) {
	}

	public boolean loadAd() {
		StandInAd.post(() -> {
			loaded = true;
			listener.onAdLoaded(this, new AdProperties());
		});
		return true;
	}

	public boolean showAd() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		StandInAd.show(activity, "Amazon", () -> listener.onAdExpanded(this), () -> listener.onAdDismissed(this));
		return true;
	}
}
