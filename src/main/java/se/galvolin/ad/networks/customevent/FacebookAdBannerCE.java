/*
 * Loads a Facebook AdView for the ad framework and reports the outcome to a CEBannerListener.
 * loadBanner stores the listener, chooses the placement id, then builds and starts the view. The
 * AdListener callbacks on this object later report a click, load or error back to that listener,
 * and destroy releases the view.
 */
package se.galvolin.ad.networks.customevent;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.Map;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.generic.BannerCE;
import se.galvolin.ad.generic.CEBannerListener;
import se.galvolin.ad.networks.FacebookNetwork;
import se.galvolin.ad.util.AdUtil;

/**
 * Facebook 320x50 banner, with a placement id from server extras or defaults.
 */
public class FacebookAdBannerCE implements AdListener, BannerCE
{

	private AdView adView;
	private CEBannerListener listener;
	private static final String SP_PLACEMENT_ID = "placementId";

	@Override
	public void loadBanner(Activity activity, CEBannerListener l, Map<String, String> serverExtras)
	{
		// Stored first so that the catch block and the later callbacks can report through it.
		this.listener = l;
		try
		{
			// Any exception from here to loadAd is caught below and reported as a failed banner
			// instead of being thrown to the caller.
			FacebookNetwork network = AdHandler.getInstance().getAdSession().getNetworkInstance(FacebookNetwork.class);
			String placementId = serverExtras.get(SP_PLACEMENT_ID);
			if(AdUtil.nullOrEmpty(placementId))
			{
				placementId = network.getDefaults().getFacebookBannerPlacementId();
			}
			adView = new AdView(activity, placementId, AdSize.BANNER_320_50);
			// Registered before loadAd so that the load result reaches this object.
			adView.setAdListener(this);
			adView.loadAd();
		}
		catch(Exception e)
		{
			AdUtil.logE("Ads", this.getClass().getName() + "::loadBanner -> Failed to load ad.", e);
			listener.onBannerFailed();
		}
	}

	@Override
	public void destroy()
	{
		if(adView != null)
		{
			adView.destroy();
		}
	}

	@Override
	public void onAdClicked(Ad arg0)
	{
		listener.onBannerClicked();
	}

	@Override
	public void onAdLoaded(Ad arg0)
	{
		// The view itself is passed on so that the caller can place it.
		listener.onBannerLoaded(adView);
	}

	@Override
	public void onError(Ad arg0, AdError arg1)
	{
		listener.onBannerFailed();
	}

}
