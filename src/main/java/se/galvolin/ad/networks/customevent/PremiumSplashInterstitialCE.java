/*
 * Treats an in-app premium splash screen as an interstitial. A request that passes isDisplayAd is
 * reported as loaded at once with nothing fetched, and showing starts the splash activity through
 * the external code assets. The activity is stored only on that allowed path, so show depends on
 * an allowed request having come first.
 */
package se.galvolin.ad.networks.customevent;

import android.app.Activity;

import java.util.Map;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.generic.CEInterstitialListener;
import se.galvolin.ad.generic.InterstitialCE;
import se.galvolin.ad.interval.IntervalManager;
import se.galvolin.ad.util.AdUtil;

public class PremiumSplashInterstitialCE extends IntervalManager implements InterstitialCE
{

	private CEInterstitialListener listener;
	private Activity activity = null;

	@Override
	public void requestInterstitialAd(Activity activity, CEInterstitialListener l, Map<String, String> serverExtras)
	{
		super.requestInterstitialAd(activity, serverExtras);
		this.listener = l;

		if(!isDisplayAd())
		{
			this.listener.onInterstitialFailed();
			AdUtil.logD("Ads", this.getClass().getName() + "::loadInterstitial -> Not displaying ad.");
		}
		else
		{
			// A declined request leaves the previously stored activity in place.
			this.activity = activity;
			this.listener.onInterstitialLoaded();
			AdUtil.logD("Ads", this.getClass().getName() + "::loadInterstitial -> Loading ad.");
		}
	}

	@Override
	public void showInterstitial()
	{
		try
		{

			// onInterstitialShow and the superclass update happen only if starting the splash
			// activity did not throw. This class never reports a dismissal.
			AdHandler.getInstance().getExternalCodeAssets().startPremiumSplashActivity(activity);
			listener.onInterstitialShow();
			super.showInterstitial();
		}
		catch(Exception e)
		{
			listener.onInterstitialFailed();
			AdUtil.logE("Ads", this.getClass().getName() + "::showInterstitial -> Failed to show ad.", e);
		}
	}

	@Override
	public void destroy() {
	}

}
