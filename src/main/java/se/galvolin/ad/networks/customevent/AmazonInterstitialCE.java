/*
 * Loads and shows an Amazon interstitial, gated by isDisplayAd from IntervalManager.
 * requestInterstitialAd first passes the request to the superclass. It then either reports failure
 * at once when no ad should be displayed, or builds an InterstitialAd that calls back into this
 * object. showInterstitial shows the loaded ad and then calls the superclass. Load, dismiss and
 * load-failure callbacks are forwarded to the CE listener.
 */
package se.galvolin.ad.networks.customevent;

import android.app.Activity;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.InterstitialAd;

import java.util.Map;

import se.galvolin.ad.generic.CEInterstitialListener;
import se.galvolin.ad.generic.InterstitialCE;
import se.galvolin.ad.interval.IntervalManager;
import se.galvolin.ad.util.AdUtil;

public class AmazonInterstitialCE extends IntervalManager implements AdListener, InterstitialCE
{

	private CEInterstitialListener listener;
	private InterstitialAd interstitialAd;

	@Override
	public void requestInterstitialAd(Activity activity, CEInterstitialListener l, Map<String, String> serverExtras)
	{
		// Runs on every request, before isDisplayAd is consulted, including requests that are then
		// declined.
		super.requestInterstitialAd(activity, serverExtras);
		this.listener = l;
		try
		{
			// A declined request creates no InterstitialAd, so interstitialAd keeps whatever value
			// it had before.
			if(!isDisplayAd())
			{
				listener.onInterstitialFailed();
				AdUtil.logD("Ads", this.getClass().getName() + "::requestInterstitialAd -> Not displaying ad.");
			}
			else
			{
				interstitialAd = new InterstitialAd(activity);
				interstitialAd.setListener(this);
				interstitialAd.setTimeout(3000);
				interstitialAd.loadAd();
			}
		}
		catch(Exception e)
		{
			listener.onInterstitialFailed();	
			AdUtil.logE("Ads", this.getClass().getName() + "::requestInterstitialAd -> Failed to load ad.", e);
		}
	}

	@Override
	public void showInterstitial()
	{
		try
		{
			interstitialAd.showAd();
			// The superclass is told about the show only when showAd returned without throwing.
			super.showInterstitial();
		}
		catch(Exception e)
		{
			listener.onInterstitialFailed();	
			AdUtil.logE("Ads", this.getClass().getName() + "::showInterstitial -> Failed to show ad.", e);
		}
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void onAdCollapsed(Ad arg0)
	{
	}

	@Override
	public void onAdDismissed(Ad arg0)
	{
		// Dismissal is the only display-side event forwarded; collapse and expand are ignored.
		listener.onInterstitialDismissed();
	}

	@Override
	public void onAdExpanded(Ad arg0)
	{
	}

	@Override
	public void onAdFailedToLoad(Ad arg0, AdError arg1)
	{
		listener.onInterstitialFailed();	
		AdUtil.logE("Ads", this.getClass().getName() + "::requestInterstitialAd -> Failed to load ad. " + arg1.getMessage());
	}

	@Override
	public void onAdLoaded(Ad arg0, AdProperties arg1)
	{
		listener.onInterstitialLoaded();
	}

}
