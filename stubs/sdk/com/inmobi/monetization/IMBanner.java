// Stand-in for the InMobi 4.x SDK's banner view; a load fills it with a placeholder.
package com.inmobi.monetization;

import android.app.Activity;
import android.widget.FrameLayout;

import com.standin.ads.StandInAd;

import java.util.Map;

public class IMBanner extends FrameLayout {

	private IMBannerListener listener;

	public IMBanner(Activity activity, String appId, int adSize) {
		super(activity);
	}

	public void setRequestParams(Map<String, String> params) {
	}

	public void setIMBannerListener(IMBannerListener listener) {
		this.listener = listener;
	}

	/**
	 * This is ignored, so the banner never reloads by itself, unlike InMobi's, which refreshes at
	 * this interval.
	 */
	public void setRefreshInterval(int seconds) {
	}

	public void loadBanner() {
		StandInAd.post(() -> {
			removeAllViews();
			addView(StandInAd.view(getContext(), "InMobi"));
			if (listener != null) {
				listener.onBannerRequestSucceeded(this);
			}
		});
	}

	public void destroy() {
		removeAllViews();
	}
}
