// Stand-in for the Amazon Mobile Ads SDK's banner view; a load fills it with a placeholder.
package com.amazon.device.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.standin.ads.StandInAd;

public class AdLayout extends FrameLayout implements Ad {

	private AdListener listener;

	public AdLayout(Activity activity, AdSize adSize) {
		super(activity);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void setTimeout(int timeoutMs) {
	}

	public boolean loadAd() {
		StandInAd.post(() -> {
			removeAllViews();
			addView(StandInAd.view(getContext(), "Amazon"));
			listener.onAdLoaded(this, new AdProperties());
		});
		return true;
	}

	public void destroy() {
		removeAllViews();
	}
}
