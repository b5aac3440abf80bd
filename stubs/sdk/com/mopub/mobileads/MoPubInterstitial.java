// Stand-in for the MoPub SDK's interstitial with its custom-event mediation; it shows a placeholder or the custom event's ad.
package com.mopub.mobileads;

import android.app.Activity;

import com.standin.ads.StandInAd;

import java.util.HashMap;

public class MoPubInterstitial {

	private final Activity activity;
	private final String adUnitId;
	private InterstitialAdListener listener;
	private CustomEventInterstitial customEvent;
	private boolean ready;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		// Unlike MoPub, which fetches ads over the network, this stub asks no server: the AdUnits
		// setup alone picks a ready placeholder or the named custom event.
		StandInAd.post(() -> {
			String className = AdUnits.className(adUnitId);
			if (className == null) {
				loaded();
				return;
			}
			try {
				customEvent = (CustomEventInterstitial) AdUnits.create(className);
				customEvent.loadInterstitial(activity, new CustomEventInterstitial.CustomEventInterstitialListener() {
					@Override
					public void onInterstitialLoaded() {
						loaded();
					}

					@Override
					public void onInterstitialFailed(MoPubErrorCode errorCode) {
						failed(errorCode);
					}

					@Override
					public void onInterstitialShown() {
						shown();
					}

					@Override
					public void onInterstitialDismissed() {
						dismissed();
					}
				}, new HashMap<String, Object>(), AdUnits.serverExtras(adUnitId));
			} catch (Exception e) {
				failed(MoPubErrorCode.UNSPECIFIED);
			}
		});
	}

	private void loaded() {
		ready = true;
		if (listener != null) {
			listener.onInterstitialLoaded(this);
		}
	}

	private void failed(MoPubErrorCode errorCode) {
		if (listener != null) {
			listener.onInterstitialFailed(this, errorCode);
		}
	}

	private void shown() {
		if (listener != null) {
			listener.onInterstitialShown(this);
		}
	}

	private void dismissed() {
		if (listener != null) {
			listener.onInterstitialDismissed(this);
		}
	}

	public boolean show() {
		if (!ready) {
			return false;
		}
		ready = false;
		if (customEvent != null) {
			customEvent.showInterstitial();
		} else {
			StandInAd.show(activity, "MoPub", this::shown, this::dismissed);
		}
		return true;
	}

	public boolean isReady() {
		return ready;
	}

	public void destroy() {
		if (customEvent != null) {
			customEvent.onInvalidate();
		}
		ready = false;
	}

	/**
	 * Unlike MoPub, nothing here ever calls onInterstitialClicked.
	 */
	public interface InterstitialAdListener {

		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}
}
