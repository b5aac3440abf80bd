// Stand-in for the Facebook Audience Network SDK's interstitial; showing it opens a full-screen placeholder.
package com.facebook.ads;

import android.content.Context;

import com.standin.ads.StandInAd;

public class InterstitialAd implements Ad {

	private final Context context;
	private InterstitialAdListener listener;
	private boolean loaded;

	/**
	 * The placement id is ignored here, whereas the real SDK requests its ads for that placement.
	 */
	public InterstitialAd(Context context, String placementId) {
		this.context = context;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		StandInAd.post(() -> {
			if (listener != null) {
				loaded = true;
				listener.onAdLoaded(this);
			}
		});
	}

	public boolean show() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		StandInAd.show(context, "Facebook", () -> listener.onInterstitialDisplayed(this),
				() -> listener.onInterstitialDismissed(this));
		return true;
	}

	public void destroy() {
		listener = null;
		loaded = false;
	}
}
