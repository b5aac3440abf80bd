/*
 * Loads and shows a Facebook Audience Network interstitial, gated by isDisplayAd from
 * IntervalManager. The placement id comes from the serverExtras placementId entry. When that entry
 * is null or empty, it comes from the defaults of the FacebookNetwork in the current ad session.
 * This object is the SDK ad's listener and forwards load, error, display and dismiss events to the
 * CE listener, and destroy releases the SDK ad.
 */
package se.galvolin.ad.networks.customevent;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Map;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.generic.CEInterstitialListener;
import se.galvolin.ad.generic.InterstitialCE;
import se.galvolin.ad.interval.IntervalManager;
import se.galvolin.ad.networks.FacebookNetwork;
import se.galvolin.ad.util.AdUtil;

public class FacebookAdInterstitialCE extends IntervalManager implements InterstitialAdListener, InterstitialCE 
{

	private InterstitialAd interstitialAd;
	private CEInterstitialListener listener;
	private static final String SP_PLACEMENT_ID = "placementId";

	@Override
	public void requestInterstitialAd(Activity activity, CEInterstitialListener l, Map<String, String> serverExtras)
	{
		super.requestInterstitialAd(activity, serverExtras);
		this.listener = l;
		try
		{
			if(!isDisplayAd())
			{
				this.listener.onInterstitialFailed();
				AdUtil.logD("Ads", this.getClass().getName() + "::requestInterstitialAd -> Not displaying ad.");
			}
			else
			{
				// The network is looked up only to reach its defaults. If it is null and a
				// fallback is needed, the exception lands in the catch below and is reported as a
				// failure.
				FacebookNetwork network = AdHandler.getInstance().getAdSession().getNetworkInstance(FacebookNetwork.class);
				// A null serverExtras map throws here and is reported through the catch as a
				// failed load.
				String placementId = serverExtras.get(SP_PLACEMENT_ID);
				if(AdUtil.nullOrEmpty(placementId))
				{
					placementId = network.getDefaults().getFacebookInterstitialPlacementId();
				}
				interstitialAd = new InterstitialAd(activity, placementId);
				interstitialAd.setAdListener(this);
				interstitialAd.loadAd();
			}
		}
		catch(Exception e)
		{
			this.listener.onInterstitialFailed();
			AdUtil.logE("Ads", this.getClass().getName() + "::requestInterstitialAd -> Failed to load ad.", e);
		}
	}

	@Override
	public void showInterstitial()
	{
		try
		{
			interstitialAd.show();
			// The superclass is told about the show only when show() returned without throwing.
			super.showInterstitial();
		}
		catch(Exception e)
		{
			this.listener.onInterstitialFailed();
			AdUtil.logE("Ads", this.getClass().getName() + "::showInterstitial -> Failed to show ad.", e);
		}
	}

	@Override
	public void destroy()
	{
		// Nulling the field after destroying the SDK ad makes a repeated destroy call do nothing.
		if(interstitialAd != null)
		{
			interstitialAd.destroy();
			interstitialAd = null;
		}
	}

	@Override
	public void onAdClicked(Ad arg0)
	{
	}

	@Override
	public void onAdLoaded(Ad arg0)
	{
		listener.onInterstitialLoaded();
	}

	@Override
	public void onError(Ad arg0, AdError arg1)
	{
		// The AdError details are neither logged nor passed on; the listener only learns that
		// loading failed.
		listener.onInterstitialFailed();	
	}

	@Override
	public void onInterstitialDismissed(Ad arg0)
	{
		listener.onInterstitialDismissed();
	}

	@Override
	public void onInterstitialDisplayed(Ad arg0)
	{
		listener.onInterstitialShow();
	}

}
