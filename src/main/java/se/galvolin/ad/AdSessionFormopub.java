/*
 * Connects the ad session to MoPub. The session is built over the network names that Static
 * collects, and its two factory hooks turn an ad unit id into a MoPub banner view or a MoPub
 * interstitial wrapper.
 */
package se.galvolin.ad;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubView;

import se.galvolin.ad.generic.GenericBanner;
import se.galvolin.ad.generic.GenericInterstitial;
import se.galvolin.ad.mopub.MoPubBanner;
import se.galvolin.ad.mopub.MoPubInterstitialAd;

public class  AdSessionFormopub extends AdSession
{

	public AdSessionFormopub (Activity activity, AdHandler adHandler, AdConfig adConfig)
	{
		super(activity, adHandler, adConfig, Static.getNetworks());
	}
	
	@Override
	protected GenericBanner generateBannerAd(Activity activity, String id)
	{
		MoPubView mMoPubView = new MoPubView(activity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Bottom alignment only takes effect when the view is placed in a RelativeLayout parent.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMoPubView.setLayoutParams(lp);
		mMoPubView.setAdUnitId(id);  
		// Loading starts here, before the wrapper is returned, so the banner begins fetching
		// before any caller attaches it.
		mMoPubView.loadAd();
		return new MoPubBanner(mMoPubView);
	}

	@Override
	protected GenericInterstitial generateInterstitialAd(Activity activity, String id)
	{
		return new MoPubInterstitialAd(activity, id); 
	}
	
}
