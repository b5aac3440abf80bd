/*
 * Wraps an AdMob AdView as a GenericBanner. The AdView's load and load-failure callbacks become
 * onLoad and onFailed calls on every listener in the inherited listeners collection, and destroy
 * releases the AdView.
 */
package se.galvolin.ad.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import se.galvolin.ad.generic.GenericBanner;
import se.galvolin.ad.generic.GenericBannerListener;

public class AdMobBanner extends GenericBanner {
	public AdMobBanner(AdView adView) {
		super(adView);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// The error code is not passed on, because GenericBannerListener.onFailed takes no
				// argument.
				super.onAdFailedToLoad(errorCode);
				for(GenericBannerListener listener:listeners){
					listener.onFailed();
				}
			}
			
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				for(GenericBannerListener listener:listeners){
					listener.onLoad();
				}
			}
		});
	}

	@Override
	public void destroy() {
		((AdView)getView()).destroy();
	}

}
