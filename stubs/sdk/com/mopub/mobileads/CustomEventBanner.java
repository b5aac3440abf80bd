// Stand-in for the MoPub SDK's custom-event banner base class, driven by the MoPubView stand-in.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class CustomEventBanner {

	protected abstract void loadBanner(Context context, CustomEventBannerListener listener,
			Map<String, Object> localExtras, Map<String, String> serverExtras);

	protected abstract void onInvalidate();

	public interface CustomEventBannerListener {

		void onBannerLoaded(View view);

		void onBannerFailed(MoPubErrorCode errorCode);

		void onBannerClicked();
	}
}
