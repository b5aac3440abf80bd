// Stand-in for Google Mobile Ads' banner view with its custom-event mediation; it shows a placeholder or the custom event's view.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.standin.ads.StandInAd;

public class AdView extends FrameLayout {

	private String adUnitId;
	private AdListener listener = new AdListener() {
	};
	private CustomEventBanner customEvent;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * The size is ignored here, while the real view needs it set and throws from loadAd without
	 * it.
	 */
	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		StandInAd.post(() -> {
			String[] ce = AdUnits.customEvent(adUnitId);
			if (ce == null) {
				fill(StandInAd.view(getContext(), "AdMob"));
				return;
			}
			try {
				customEvent = (CustomEventBanner) AdUnits.create(ce[0]);
				customEvent.requestBannerAd(new CustomEventBannerListener() {
					@Override
					public void onClick() {
					}

					@Override
					public void onFailedToReceiveAd() {
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
					}

					@Override
					public void onReceivedAd(View view) {
						fill(view);
					}
				}, (Activity) getContext(), ce[1], ce[2], com.google.ads.AdSize.BANNER, new MediationAdRequest(), null);
			} catch (Exception e) {
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			}
		});
	}

	private void fill(View ad) {
		removeAllViews();
		addView(ad);
		listener.onAdLoaded();
	}

	public void destroy() {
		if (customEvent != null) {
			customEvent.destroy();
		}
		removeAllViews();
	}
}
