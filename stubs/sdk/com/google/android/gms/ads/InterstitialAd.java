// Stand-in for Google Mobile Ads' interstitial with its custom-event mediation; it shows a placeholder or the custom event's ad.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.standin.ads.StandInAd;

public class InterstitialAd {

	private final Context context;
	private String adUnitId;
	private AdListener listener = new AdListener() {
	};
	private CustomEventInterstitial customEvent;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		StandInAd.post(() -> {
			String[] ce = AdUnits.customEvent(adUnitId);
			// A null ad unit id also lands here and loads a placeholder, whereas the real
			// interstitial throws when loadAd runs without an id.
			if (ce == null) {
				loaded();
				return;
			}
			try {
				customEvent = (CustomEventInterstitial) AdUnits.create(ce[0]);
				customEvent.requestInterstitialAd(new CustomEventInterstitialListener() {
					@Override
					public void onFailedToReceiveAd() {
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
					}

					@Override
					public void onReceivedAd() {
						loaded();
					}

					@Override
					public void onDismissScreen() {
						listener.onAdClosed();
					}

					@Override
					public void onPresentScreen() {
						listener.onAdOpened();
					}
				}, (Activity) context, ce[1], ce[2], new MediationAdRequest(), null);
			} catch (Exception e) {
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			}
		});
	}

	private void loaded() {
		loaded = true;
		listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		if (customEvent != null) {
			customEvent.showInterstitial();
		} else {
			StandInAd.show(context, "AdMob", () -> listener.onAdOpened(), () -> listener.onAdClosed());
		}
	}
}
