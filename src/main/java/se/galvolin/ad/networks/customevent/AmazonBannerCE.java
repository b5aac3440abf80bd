/*
 * Loads one 320x50 Amazon banner per loadBanner call and relays the outcome to the CE banner
 * listener. A successful load hands the AdLayout view over, and a failure reports onBannerFailed.
 * This object is its own Amazon AdListener, so the listener field is stored before loadAd can
 * trigger callbacks.
 */
package se.galvolin.ad.networks.customevent;

import android.app.Activity;
import android.view.ViewGroup;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdSize;

import java.util.Map;

import se.galvolin.ad.generic.BannerCE;
import se.galvolin.ad.generic.CEBannerListener;
import se.galvolin.ad.util.AdUtil;

public class AmazonBannerCE implements AdListener, BannerCE
{

	private AdLayout adView;
	private CEBannerListener listener;

	@Override
	public void loadBanner(Activity activity, CEBannerListener l, Map<String, String> serverParameter)
	{
		this.listener = l;
		adView = new AdLayout(activity, AdSize.SIZE_320x50);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		adView.setLayoutParams(layoutParams);
		adView.setListener(this);
		// The load timeout is 3000 milliseconds.
		adView.setTimeout(3000);
		adView.loadAd();
	}
	
	@Override
	public void destroy()
	{
		// Needs a prior loadBanner call, because adView is only created there.
		adView.destroy();
	}

	@Override
	public void onAdCollapsed(Ad arg0) {
	}

	@Override
	public void onAdDismissed(Ad arg0) {
	}

	@Override
	public void onAdExpanded(Ad arg0) {
	}

	@Override
	public void onAdFailedToLoad(Ad arg0, AdError arg1)
	{
		// The log text names requestInterstitialAd even though this is the banner load path.
		AdUtil.logE("Ads", this.getClass().getName() + "::requestInterstitialAd -> Failed to load ad. " + arg1.getMessage());
		listener.onBannerFailed();
	}

	@Override
	public void onAdLoaded(Ad arg0, AdProperties arg1) 
	{
		listener.onBannerLoaded(adView);
	}

}
