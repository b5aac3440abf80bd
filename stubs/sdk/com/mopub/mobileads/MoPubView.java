// Stand-in for the MoPub SDK's banner view with its custom-event mediation; it shows a placeholder or the custom event's view.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.standin.ads.StandInAd;

import java.util.HashMap;

public class MoPubView extends FrameLayout {

	private String adUnitId;
	private BannerAdListener listener;
	private CustomEventBanner customEvent;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		StandInAd.post(() -> {
			String className = AdUnits.className(adUnitId);
			// A null ad unit id also lands here and gets the placeholder, whereas the real view
			// refuses to load without an id.
			if (className == null) {
				fill(StandInAd.view(getContext(), "MoPub"));
				return;
			}
			try {
				customEvent = (CustomEventBanner) AdUnits.create(className);
				customEvent.loadBanner(getContext(), new CustomEventBanner.CustomEventBannerListener() {
					@Override
					public void onBannerLoaded(View view) {
						fill(view);
					}

					@Override
					public void onBannerFailed(MoPubErrorCode errorCode) {
						failed(errorCode);
					}

					@Override
					public void onBannerClicked() {
						if (listener != null) {
							listener.onBannerClicked(MoPubView.this);
						}
					}
				}, new HashMap<String, Object>(), AdUnits.serverExtras(adUnitId));
			} catch (Exception e) {
				failed(MoPubErrorCode.UNSPECIFIED);
			}
		});
	}

	private void fill(View ad) {
		removeAllViews();
		addView(ad);
		if (listener != null) {
			listener.onBannerLoaded(this);
		}
	}

	private void failed(MoPubErrorCode errorCode) {
		if (listener != null) {
			listener.onBannerFailed(this, errorCode);
		}
	}

	public void destroy() {
		if (customEvent != null) {
			customEvent.onInvalidate();
		}
		removeAllViews();
	}

	public interface BannerAdListener {

		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}
}
