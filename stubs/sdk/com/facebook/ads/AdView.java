// Stand-in for the Facebook Audience Network SDK's banner view; a load fills it with a placeholder.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.standin.ads.StandInAd;

public class AdView extends FrameLayout implements Ad {

	private AdListener listener;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		StandInAd.post(() -> {
			removeAllViews();
			addView(StandInAd.view(getContext(), "Facebook"));
			if (listener != null) {
				listener.onAdLoaded(this);
			}
		});
	}

	public void destroy() {
		listener = null;
		removeAllViews();
	}
}
